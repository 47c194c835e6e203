/*
 * Derives the snooze time, ten minutes after the event, and a separate notification id for the
 * snoozed alarm.
 */
package com.cynedor.app;

/**
 * Calcula datas e identificações dos avisos posteriores ao primeiro toque.
 */
public final class AlarmActionPolicy {
  private static final long SNOOZE_MILLIS = 10L * 60L * 1000L;
  private static final int SNOOZE_ID_LIMIT = 1_000_000_000;

  public static long snoozeAt(long eventMillis) {
    return Math.addExact(eventMillis, SNOOZE_MILLIS);
  }

  /**
   * Example: 42 becomes 1000000042 and -7 becomes -1000000007, so snooze ids sit at or above one
   * billion in magnitude.
   */
  public static int snoozeId(int eventId) {
    // Desloca a identificação para uma faixa própria, mantendo o sinal original.
    return (Math.abs(eventId % SNOOZE_ID_LIMIT) + SNOOZE_ID_LIMIT) * (eventId < 0 ? -1 : 1);
  }
}
