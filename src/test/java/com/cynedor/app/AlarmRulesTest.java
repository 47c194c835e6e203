/*
 * Unit tests, without Robolectric, for the pure alarm rules: AlarmRecurrence.next and repeated,
 * the group and occurrence keys of AlarmGroupPolicy, how AlarmPresentation splits a notification,
 * the snooze id and time of AlarmActionPolicy and the gates of AlarmSoundPolicy. Instants are
 * built in UTC through utc and shown back as day plus HH:mm through shown, so each case reads as a
 * wall-clock expectation.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The rules that alarm delivery, renewal and the alarm screen rest on. */
public class AlarmRulesTest {
    /**
     * An empty weekday list, passed by these cases for alarms that are not limited to certain
     * weekdays.
     */
    private static final int[] EVERY_DAY = {};

    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the seconds and milliseconds of the current time; month is given 1-based and
        // turned into Calendar's 0-based month on the next line.
        at.clear();
        at.set(year, month - 1, day, hour, minute);
        return at.getTimeInMillis();
    }

    private static String shown(Calendar at) {
        return AlarmRecurrence.day(at) + String.format(" %02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    @Test
    public void intervalsStepPastNowUntilTheEndDate() {
        // Eight-hour interval from 08:00 with now at 19:00: the 16:00 step is already past, so
        // 00:00 the next day is returned. With now at 07:00 the first step, 16:00, is returned. An
        // end date of 2026-03-02 gives null, because the next step falls on 03-03.
        Calendar next = AlarmRecurrence.next(utc(2026, 3, 2, 8, 0), utc(2026, 3, 2, 19, 0), "UTC", 0, 0, 8, false, "", "", EVERY_DAY);
        assertEquals("2026-03-03 00:00", shown(next));
        assertEquals("2026-03-02 16:00", shown(AlarmRecurrence.next(utc(2026, 3, 2, 8, 0), utc(2026, 3, 2, 7, 0), "UTC", 0, 0, 8, false, "", "", EVERY_DAY)));
        assertNull(AlarmRecurrence.next(utc(2026, 3, 2, 8, 0), utc(2026, 3, 2, 19, 0), "UTC", 0, 0, 8, false, "", "2026-03-02", EVERY_DAY));
    }

    @Test
    public void dailyTimesSkipTheDeliveredDayAndKeepToWeekdaysParityAndTheEndDate() {
        // 2026-03-04 is a Wednesday.
        long wednesday = utc(2026, 3, 4, 8, 0);
        // Now, at 07:00, is before the delivered 08:00, yet the delivered day is skipped and
        // Thursday is returned.
        assertEquals("2026-03-05 08:00", shown(AlarmRecurrence.next(wednesday, utc(2026, 3, 4, 7, 0), "UTC", 8, 0, 0, false, "", "", EVERY_DAY)));
        // Weekday 1 is Monday here: from Wednesday 2026-03-04 the next time is Monday 2026-03-09.
        assertEquals("2026-03-09 08:00", shown(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, false, "", "", new int[] { 1 })));
        // Every other day counted from 2026-03-04 skips 03-05 and gives 03-06. Counted from
        // 2026-03-01, 03-05 is four days on, so it is taken.
        assertEquals("2026-03-06 08:00", shown(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, true, "2026-03-04", "", EVERY_DAY)));
        assertEquals("2026-03-05 08:00", shown(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, true, "2026-03-01", "", EVERY_DAY)));
        assertNull(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, false, "", "2026-03-04", EVERY_DAY));
        // A start date not written as yyyy-MM-dd yields null rather than a time; the next line
        // shows that the end date itself is still allowed.
        assertNull(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, true, "2026/03/04", "", EVERY_DAY));
        assertEquals("2026-03-05 08:00", shown(AlarmRecurrence.next(wednesday, wednesday, "UTC", 8, 0, 0, false, "", "2026-03-05", EVERY_DAY)));
    }

    @Test
    public void aWallClockTimeThatTheClockChangeRepeatsIsTakenAtItsFirstInstant() {
        // Lisbon set its clocks back from 02:00 to 01:00 on 2026-10-25, so 01:30 happened twice.
        TimeZone lisbon = TimeZone.getTimeZone("Europe/Lisbon");
        // Asks for 01:30 Lisbon time on 10-25. Its first instant, in summer time at UTC+1, is
        // 00:30 UTC; the second, after the clocks go back, is 01:30 UTC, and repeated marks only
        // that one.
        Calendar next = AlarmRecurrence.next(utc(2026, 10, 24, 0, 30), utc(2026, 10, 24, 12, 0), "Europe/Lisbon", 1, 30, 0, false, "", "", EVERY_DAY);
        assertEquals(utc(2026, 10, 25, 0, 30), next.getTimeInMillis());
        Calendar second = Calendar.getInstance(lisbon);
        second.setTimeInMillis(utc(2026, 10, 25, 1, 30));
        assertTrue(AlarmRecurrence.repeated(second));
        assertFalse(AlarmRecurrence.repeated(next));
    }

    @Test
    public void groupsJoinOnePersonsAlarmsAtTheSameMinuteAndOccurrencesNameOneDose() {
        // The same person, day and zero-padded time join one group. A true fourth flag, a time
        // written as 8:00 or an empty person falls back to single:7.
        assertEquals("p1:2026-03-04:08:00", AlarmGroupPolicy.key("p1", "2026-03-04", "08:00", false, 7));
        assertEquals("single:7", AlarmGroupPolicy.key("p1", "2026-03-04", "08:00", true, 7));
        assertEquals("single:7", AlarmGroupPolicy.key("p1", "2026-03-04", "8:00", false, 7));
        assertEquals("single:7", AlarmGroupPolicy.key("", "2026-03-04", "08:00", false, 7));
        assertEquals("p1:2026-03-04:3_manha", AlarmGroupPolicy.occurrence("p1", "2026-03-04", "3_manha", 7));
        assertEquals("single:7", AlarmGroupPolicy.occurrence("p1", "2026-03-04", "", 7));
    }

    @Test
    public void presentationReadsTheBodyUnlessTheValuesAreGiven() {
        // With the four-argument constructor, person and time come from the body around the dash
        // and the medicine from the title after the colon. Details keep 1 comprimido. and drop the
        // sentence that follows.
        AlarmPresentation parsed = new AlarmPresentation("Hora do remédio: Losartana", "Ana — 8:05 1 comprimido. Toque em \"Tomei\" depois de tomar.", null, "");
        assertEquals("Ana", parsed.person);
        assertEquals("8:05", parsed.time);
        assertEquals("Losartana", parsed.medicine);
        assertEquals("1 comprimido.", parsed.details);
        // Values given to the six-argument constructor win over the body and are trimmed: '
        // Metformina ' becomes Metformina.
        AlarmPresentation given = new AlarmPresentation("t", "Ana — 08:00 1 comprimido", " Metformina ", "09:30", "Bia", "Após o almoço");
        assertEquals("Bia", given.person);
        assertEquals("09:30", given.time);
        assertEquals("Metformina", given.medicine);
        assertEquals("Após o almoço", given.details);
    }

    @Test
    public void snoozeCopiesTakeTheirOwnIdsTenMinutesLater() {
        // A snooze id adds 1_000_000_000 away from zero and keeps the sign: 42 becomes
        // 1_000_000_042 and -7 becomes -1_000_000_007. 1_000_000_042 is returned unchanged.
        // snoozeAt adds 600_000 ms (ten minutes): 1_000_000 gives 1_600_000.
        assertEquals(1_000_000_042, AlarmActionPolicy.snoozeId(42));
        assertEquals(-1_000_000_007, AlarmActionPolicy.snoozeId(-7));
        assertEquals(1_000_000_042, AlarmActionPolicy.snoozeId(1_000_000_042));
        assertEquals(1_600_000L, AlarmActionPolicy.snoozeAt(1_000_000L));
    }

    @Test
    public void soundNeedsEveryGateOpen() {
        // remedio_soneca counts as an alarm channel and consulta does not.
        assertTrue(AlarmSoundPolicy.isAlarm("remedio_soneca"));
        assertFalse(AlarmSoundPolicy.isAlarm("consulta"));
        // Sound plays only with every gate open. A fourth argument of 1 allows it and 0 blocks it;
        // turning the fifth or sixth argument on, or the first off, also blocks it.
        assertTrue(AlarmSoundPolicy.shouldPlay(true, true, true, 1, false, false));
        assertFalse(AlarmSoundPolicy.shouldPlay(true, true, true, 0, false, false));
        assertFalse(AlarmSoundPolicy.shouldPlay(true, true, true, 5, true, false));
        assertFalse(AlarmSoundPolicy.shouldPlay(false, true, true, 5, false, false));
        assertFalse(AlarmSoundPolicy.shouldPlay(true, true, true, 5, false, true));
    }
}
