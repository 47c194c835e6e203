/*
 * Decides whether an alarm notification may vibrate, and starts the repeating alarm vibration.
 * allowed applies the same call, permission and Do Not Disturb checks as the sound gate, plus its
 * own mode and ringer rules. start returns the Vibrator so AlarmSoundService can cancel it later.
 */
package com.cynedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

final class AlarmVibration {
  static boolean allowed(Context context, Notification notification) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    String mode = context.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE)
      .getString("modo", "somEVibrar");
    // "som" mode means sound only; calls, disabled notifications and total-silence Do Not Disturb
    // block vibration as well.
    if (
      audio == null
        || manager == null
        || "som".equals(mode)
        || audio.getMode() == AudioManager.MODE_IN_CALL
        || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION
        || !NotificationManagerCompat.from(context).areNotificationsEnabled()
        || manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE
    ) return false;
    // The setting only matters in silent ringer mode; in vibrate or normal ringer mode it is not
    // consulted.
    if (
      audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT
        && !context.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE)
          .getBoolean("somNoSilencioso", true)
    ) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
      // From Android O the channel must exist, have at least default importance and have vibration
      // enabled.
      if (channel == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
        || !channel.shouldVibrate()) return false;
    }
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    return vibrator != null && vibrator.hasVibrator();
  }

  static Vibrator start(Context context) {
    // Reached only after allowed returned true for some alarm, which already confirmed a vibrator
    // is present.
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    // Off 0 ms, on 500, off 300, on 500, off 700: a 2000 ms cycle that repeat index 0 loops until
    // cancel.
    long[] pattern = new long[] { 0, 500, 300, 500, 700 };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), attributes);
    else vibrator.vibrate(pattern, 0, attributes);
    return vibrator;
  }
}
