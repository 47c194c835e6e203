/*
 * Pure decision helpers: which types count as medication alarms, how long one may ring, and the
 * gate that every sound condition must pass.
 */
package com.cynedor.app;

public final class AlarmSoundPolicy {
  public static final long RING_LIMIT_MS = 120_000L;
  public static boolean isAlarm(String type) {
    return "remedio".equals(type) || "remedio_soneca".equals(type) || "remedio_teste".equals(type);
  }
  public static boolean shouldPlay(
    boolean ringerAllowsSound,
    boolean displayAllowed,
    boolean channelAllowsSound,
    int alarmVolume,
    boolean doNotDisturb,
    boolean voiceCallActive
  ) {
    // All six must hold; for example, alarm volume 0 or an active call alone blocks sound.
    return ringerAllowsSound && displayAllowed && channelAllowsSound && alarmVolume > 0 && !doNotDisturb && !voiceCallActive;
  }
}
