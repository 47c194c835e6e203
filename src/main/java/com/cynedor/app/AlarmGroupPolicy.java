/*
 * Builds two string keys for an alarm. The group key is shared by one profile's alarms at the same
 * date and minute, and the occurrence key names a single dose. Both fall back to a
 * per-notification single:id key when inputs are missing or malformed.
 */
package com.cynedor.app;

/**
 * Separa a dose individual que deve encerrar o aviso agendado da
 * identificação usada para agrupar horários simultâneos.
 */
public final class AlarmGroupPolicy {
  public static String key(
    String profileId,
    String occurrenceDate,
    String alarmTime,
    boolean isTest,
    int notificationId
  ) {
    // Test alarms and values failing the yyyy-MM-dd or two-digit 24-hour HH:mm shape never group;
    // for example, time 8:05 gives single:id.
    if (
      isTest
      || profileId == null
      || profileId.isEmpty()
      || occurrenceDate == null
      || !occurrenceDate.matches("\\d{4}-\\d{2}-\\d{2}")
      || alarmTime == null
      || !alarmTime.matches("([01]\\d|2[0-3]):[0-5]\\d")
    ) {
      return "single:" + notificationId;
    }
    return profileId + ":" + occurrenceDate + ":" + alarmTime;
  }

  public static String occurrence(
    String profileId,
    String occurrenceDate,
    String itemKey,
    int notificationId
  ) {
    if (
      profileId == null || profileId.isEmpty()
      || occurrenceDate == null || occurrenceDate.isEmpty()
      || itemKey == null || itemKey.isEmpty()
    ) {
      return "single:" + notificationId;
    }
    return profileId + ":" + occurrenceDate + ":" + itemKey;
  }
}
