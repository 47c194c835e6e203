/*
 * Computes the next occurrence of a recurring alarm in a given time zone. It steps either by a
 * fixed hour interval or by a daily time filtered by weekdays and every-other-day parity. An
 * optional inclusive end date is compared as yyyy-MM-dd text. The helpers detect local times
 * repeated by a clock change, format the local date, and number local dates as days since
 * 1970-01-01.
 */
package com.cynedor.app;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Calcula a próxima ocorrência futura da recorrência gravada pelo app. */
public final class AlarmRecurrence {
  /**
   * Returns true when some instant 15 to 180 minutes earlier shows the same local date, hour and
   * minute, meaning this wall-clock time occurs twice after clocks were set back.
   */
  public static boolean repeated(Calendar at) {
    for (int minutes = 15; minutes <= 180; minutes += 15) {
      Calendar previous = (Calendar) at.clone();
      previous.setTimeInMillis(at.getTimeInMillis() - minutes * 60_000L);
      if (
        previous.get(Calendar.YEAR) == at.get(Calendar.YEAR)
        && previous.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR)
        && previous.get(Calendar.HOUR_OF_DAY) == at.get(Calendar.HOUR_OF_DAY)
        && previous.get(Calendar.MINUTE) == at.get(Calendar.MINUTE)
      ) return true;
    }
    return false;
  }

  public static String day(Calendar at) {
    return String.format(
      Locale.ROOT,
      "%04d-%02d-%02d",
      at.get(Calendar.YEAR),
      at.get(Calendar.MONTH) + 1,
      at.get(Calendar.DAY_OF_MONTH)
    );
  }

  /**
   * Placing the local year, month and day at UTC midnight gives a day number free of offset and
   * daylight shifts.
   */
  public static long epochDay(Calendar at) {
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    utc.clear();
    utc.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
    return utc.getTimeInMillis() / 86_400_000L;
  }

  public static Calendar next(
    long from,
    long nowMillis,
    String timeZoneId,
    int hour,
    int minute,
    int intervalHours,
    boolean alternateDays,
    String anchorDate,
    String endDate,
    int[] weekdays
  ) {
    Calendar cursor = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    cursor.setTimeInMillis(from);
    if (intervalHours > 0) {
      long interval = intervalHours * 3_600_000L;
      // Steps past now in whole intervals, at least one. Example: from 08:00 with an 8 h interval
      // and now 19:00 gives 11/8+1 = 2 steps, so 00:00 the next day.
      long occurrences = Math.max(1, ((nowMillis - from) / interval) + 1);
      cursor.setTimeInMillis(from + occurrences * interval);
      // The text comparison orders correctly because both sides are yyyy-MM-dd.
      return endDate.isEmpty() || day(cursor).compareTo(endDate) <= 0 ? cursor : null;
    }
    String firstDay = day(cursor);
    long afterMillis = Math.max(from, nowMillis);
    cursor.setTimeInMillis(afterMillis);
    // A noon cursor means adding days never lands on a missing or repeated hour.
    cursor.set(Calendar.HOUR_OF_DAY, 12);
    cursor.set(Calendar.MINUTE, 0);
    cursor.set(Calendar.SECOND, 0);
    cursor.set(Calendar.MILLISECOND, 0);
    long anchor = 0;
    if (alternateDays) {
      Calendar anchorCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      anchorCalendar.clear();
      String[] parts = anchorDate.split("-");
      // A malformed anchor date yields no occurrence.
      if (parts.length != 3) return null;
      anchorCalendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
      anchor = epochDay(anchorCalendar);
    }
    int limit = 14;
    // Scans fifteen consecutive days, which is enough for any weekday set combined with
    // alternate-day parity.
    for (int scanned = 0; scanned <= limit; ++scanned) {
      Calendar candidate = (Calendar) cursor.clone();
      candidate.set(Calendar.HOUR_OF_DAY, hour);
      candidate.set(Calendar.MINUTE, minute);
      // If the wanted time occurs twice on that day, the earlier of the two instants is taken.
      for (int minutes = 15; minutes <= 180; minutes += 15) {
        Calendar repeat = (Calendar) candidate.clone();
        repeat.setTimeInMillis(candidate.getTimeInMillis() - minutes * 60_000L);
        if (
          day(repeat).equals(day(candidate))
          && repeat.get(Calendar.HOUR_OF_DAY) == candidate.get(Calendar.HOUR_OF_DAY)
          && repeat.get(Calendar.MINUTE) == candidate.get(Calendar.MINUTE)
        ) {
          candidate = repeat;
          break;
        }
      }
      if (!endDate.isEmpty() && day(candidate).compareTo(endDate) > 0) return null;
      // Candidates on the same local day as from, or not after both from and now, are skipped, so
      // the result never falls on the delivered alarm's day.
      if (day(candidate).compareTo(firstDay) > 0 && candidate.getTimeInMillis() > afterMillis) {
        boolean weekDayAllowed = weekdays.length == 0;
        for (int weekday : weekdays) {
          // weekdays uses 0 for Sunday through 6 for Saturday, matching DAY_OF_WEEK minus one; an
          // empty array allows every day.
          if (weekday == candidate.get(Calendar.DAY_OF_WEEK) - 1) weekDayAllowed = true;
        }
        if (
          weekDayAllowed
          && (!alternateDays
            || Math.floorMod(epochDay(candidate) - anchor, 2) == 0)
        ) return candidate;
      }
      cursor.add(Calendar.DATE, 1);
    }
    return null;
  }
}
