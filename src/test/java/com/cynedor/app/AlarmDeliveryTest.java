/*
 * Drives medicine alarms end to end through the web layer. prepare grants the permissions, makes
 * the channels and turns renewal on. schedule hands LocalNotifications payloads built by medicine,
 * and fireUntil lets the shadow alarm manager fire what is due. Each test then reads the posted
 * notification, the notification storage and the started services. prepare must run before
 * medicine, because medicine puts the generation that prepare returns into the payload's renewal
 * block. The helpers are package-visible, so the renewal and snooze tests reuse them.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.cynedor.host.WebLayer;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A medicine notification scheduled by the web layer fires and is delivered as an alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDeliveryTest {
    /**
     * Formats an instant as an ISO-8601 UTC string with milliseconds, the form the schedule's "at"
     * field carries, so a stored schedule string can be compared with a computed time.
     */
    static String iso(long millis) {
        // The 'Z' is quoted, so the format writes the letter and converts nothing; setting the
        // time zone on the next line is what makes the digits UTC, and Locale.ROOT keeps them
        // ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Tomorrow at 08:00 UTC. */
    static Calendar tomorrowAtEight() {
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The day is added before the clock fields are set, so the result is tomorrow 08:00
        // whatever the current hour; run at 10:15 on 2026-03-04, it yields 2026-03-05
        // 08:00:00.000.
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    /** A medicine alarm as the web layer schedules it through the LocalNotifications plugin. */
    static JSONObject medicine(int id, String origin, Calendar at, String itemKey, String medicine, String generation) throws Exception {
        // occurrenceDate comes from AlarmRecurrence.day for the same calendar, so it lines up with
        // the day the first test computes for the next occurrence.
        JSONObject extra = new JSONObject().put("origem", origin).put("medId", 3).put("profileId", "p1")
            .put("occurrenceDate", AlarmRecurrence.day(at)).put("itemKey", itemKey).put("scheduledTime", "08:00")
            .put("medNome", medicine).put("personName", "Ana");
        // Without a generation the payload has no renewal block, which
        // anotherNotificationIsPostedAsItCame uses for a notification that is not renewed.
        if (generation != null) {
            extra.put("renewal", new JSONObject().put("generation", generation).put("mode", "daily").put("hour", 8)
                .put("minute", 0).put("timeZone", "UTC"));
        }
        return new JSONObject().put("id", id).put("title", "Hora do remédio: " + medicine).put("body", "Ana — 08:00 1 comprimido")
            .put("channelId", "remedio_alarme").put("schedule", new JSONObject().put("at", iso(at.getTimeInMillis())).put("allowWhileIdle", true))
            .put("extra", extra);
    }

    /** The app started with notifications and exact alarms allowed, the channels made and renewal on; returns the generation. */
    static String prepare(WebLayer web) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The channels are made before anything is scheduled, since medicine posts to the
        // remedio_alarme channel.
        web.call("AlarmeCanal", "criarCanal", new JSONObject().put("somNoSilencioso", true).put("modo", "somEVibrar"));
        // iniciarRenovacao answers with the current renewal generation under data, and the tests
        // pass it into medicine; the renewal test shows that a different generation is skipped.
        return web.call("AlarmeCanal", "iniciarRenovacao", new JSONObject().put("ligados", true)).getJSONObject("data").getString("generation");
    }

    static void schedule(WebLayer web, JSONObject... notifications) throws Exception {
        // All the notifications go as one JSON array in one schedule call; the whole answer is the
        // failure message, so a failure shows the plugin's reply.
        JSONObject answer = web.call("LocalNotifications", "schedule", new JSONObject().put("notifications", new JSONArray(List.of(notifications))));
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    /** The alarm manager fires every alarm due by the given time. */
    static void fireUntil(long time) {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Iterates over a copy because firing an alarm can schedule new ones, such as the renewed
        // occurrence, which would change the live list under the loop.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= time) alarms.fireAlarm(alarm);
        }
        // Idling the main looper runs the work the fired alarms posted to it, so the notification
        // and storage are settled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    @Test
    public void aFiredMedicineNotificationBecomesAnAlarmAndRenewsItsNextOccurrence() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = prepare(web);
        Calendar at = tomorrowAtEight();
        schedule(web, medicine(41, "remedio", at, "3_manha", "Losartana", generation));
        fireUntil(at.getTimeInMillis());

        // The posted notification keeps the scheduled id 41. It is treated as an alarm: alarm
        // category, the ongoing flag, a full-screen intent and three actions.
        Notification posted = shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(41);
        assertEquals(Notification.CATEGORY_ALARM, posted.category);
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(posted.fullScreenIntent);
        assertEquals(List.of("Taken", "Snooze 10 min", "Silence"), actions(posted));

        Calendar next = (Calendar) at.clone();
        next.add(Calendar.DATE, 1);
        // Expected id of the renewed copy: medId 3 times 92_160 (64 days of 1_440 minutes), plus
        // 1_000_000, plus the next day's epoch day modulo 64 times 1_440, plus 480 for 08:00.
        int renewedId = 3 * 92_160 + 1_000_000 + (int) Math.floorMod(AlarmRecurrence.epochDay(next), 64L) * 1_440 + 8 * 60;
        JSObject renewed = new NotificationStorage(web.activity).getSavedNotificationAsJSObject(String.valueOf(renewedId));
        assertEquals(AlarmRecurrence.day(next), renewed.getJSObject("extra").getString("occurrenceDate"));
        assertEquals(iso(next.getTimeInMillis()), renewed.getJSObject("schedule").getString("at"));

        // The sound service start is read from the application's queue of started services and
        // carries the notification id as alarmId.
        Intent sound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmSoundService.class.getName(), sound.getComponent().getClassName());
        assertEquals(41, sound.getIntExtra("alarmId", 0));
    }

    @Test
    public void aTestAlarmEndsOrSilencesAndIsNotRenewed() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = prepare(web);
        Calendar at = tomorrowAtEight();
        schedule(web, medicine(42, "remedio_teste", at, "teste", "Teste", generation));
        fireUntil(at.getTimeInMillis());

        Notification posted = shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(42);
        // A test alarm (origin remedio_teste) gets only the end and silence actions. Although it
        // carries a generation, storage still holds only id 42, so no renewal was made.
        assertEquals(List.of("End test", "Silence"), actions(posted));
        assertEquals(List.of("42"), new NotificationStorage(web.activity).getSavedNotificationIds());
    }

    @Test
    public void anotherNotificationIsPostedAsItCame() throws Exception {
        WebLayer web = WebLayer.start();
        prepare(web);
        Calendar at = tomorrowAtEight();
        JSONObject note = medicine(43, "consulta", at, "c", "Consulta", null);
        schedule(web, note);
        fireUntil(at.getTimeInMillis());

        Notification posted = shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(43);
        // A consulta origin is posted with no category and no full-screen intent, and no service
        // is started for it.
        assertNull(posted.category);
        assertNull(posted.fullScreenIntent);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }
}
