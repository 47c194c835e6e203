/*
 * Tests RemedioAlarmActivity. Medicine alarms are scheduled through AlarmDeliveryTest's helpers
 * and fired at tomorrow 08:00. The activity is opened from the posted notification's full-screen
 * intent or action intent. Buttons are found by their exact label and clicked, then the main
 * looper is idled so the resulting work runs. Results are read from the AlarmeCanal acoesPendentes
 * queue, the notification manager and saved notification storage. The tests cover confirming,
 * snoozing ten minutes, silencing, back, and a group of two medicines due together.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.cynedor.host.WebLayer;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The alarm screen that the full-screen intent and the notification's buttons open. */
@RunWith(RobolectricTestRunner.class)
public class RemedioAlarmActivityTest {
    /**
     * Set by deliver and read by queue and posted, so each test must call deliver first.
     */
    private WebLayer web;

    /** Delivers medicine alarms for Ana at tomorrow 08:00, as alarm delivery does; returns the first one posted. */
    private Notification deliver(String... medicines) throws Exception {
        web = WebLayer.start();
        String generation = AlarmDeliveryTest.prepare(web);
        Calendar at = AlarmDeliveryTest.tomorrowAtEight();
        for (int index = 0; index < medicines.length; index++) {
            // Ids are numbered from 41 (41, 42, …) and item keys run "3_0", "3_1", …. All the
            // alarms share the same time and generation.
            AlarmDeliveryTest.schedule(web, AlarmDeliveryTest.medicine(41 + index, "remedio", at, "3_" + index, medicines[index], generation));
        }
        AlarmDeliveryTest.fireUntil(at.getTimeInMillis());
        // Only notification 41 is returned. With two medicines, this is the first one passed in.
        return shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(41);
    }

    private static ActivityController<RemedioAlarmActivity> open(PendingIntent intent) {
        // Rebuilds the activity from the intent saved in the PendingIntent. setup runs it through
        // create, start and resume.
        return Robolectric.buildActivity(RemedioAlarmActivity.class, shadowOf(intent).getSavedIntent()).setup();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Walks the tree depth first, adding a view's own text before its children's.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
        }
        return texts;
    }

    private static void tap(RemedioAlarmActivity activity, String label) {
        View root = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so exact equality is checked
        // before clicking.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The error lists every visible text, which shows which labels were on screen.
        throw new AssertionError("no button " + label + " in " + texts(root));
    }

    private JSONArray queue() throws Exception {
        return web.call("AlarmeCanal", "acoesPendentes").getJSONObject("data").getJSONArray("actions");
    }

    private boolean posted(int id) {
        return shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(id) != null;
    }

    @Test
    public void takenQueuesOneConfirmation() throws Exception {
        Notification alarm = deliver("Losartana");
        ActivityController<RemedioAlarmActivity> screen = open(alarm.fullScreenIntent);
        List<String> shown = texts(screen.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Medicine time", "08:00", "Ana", "Losartana", "1 comprimido")));
        tap(screen.get(), "I took it");

        JSONArray queue = queue();
        // Exactly one TOMEI action is queued, for notification 41. The notification is cancelled,
        // and MainActivity is started.
        assertEquals(1, queue.length());
        assertEquals("TOMEI", queue.getJSONObject(0).getString("actionId"));
        assertEquals(41, queue.getJSONObject(0).getJSONObject("notification").getInt("id"));
        assertTrue(!posted(41));
        assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTakenButtonOfTheNotificationQueuesOnce() throws Exception {
        Notification alarm = deliver("Losartana");
        // The first action button opens the activity. Opening it alone, with no tap, queues
        // exactly one action.
        open(alarm.actions[0].actionIntent);
        assertEquals(1, queue().length());
    }

    @Test
    public void snoozeSchedulesTheCopyTenMinutesLaterAndShowsItsTime() throws Exception {
        Notification alarm = deliver("Losartana");
        ActivityController<RemedioAlarmActivity> screen = open(alarm.fullScreenIntent);
        long before = System.currentTimeMillis();
        tap(screen.get(), "Remind me in 10 minutes");

        // The snooze copy's id is derived from 41 by AlarmActionPolicy.snoozeId.
        int copyId = AlarmActionPolicy.snoozeId(41);
        JSObject copy = new NotificationStorage(web.activity).getSavedNotificationAsJSObject(String.valueOf(copyId));
        assertEquals("remedio_soneca", copy.getJSObject("extra").getString("origem"));
        long at = LocalNotification.Companion.buildNotificationFromJSObject(copy).getSchedule().getAt().getTime();
        // The scheduled time must be ten minutes (600,000 ms) after the tap, with one second of
        // slack below.
        assertTrue(at >= before + 600_000 - 1000 && at <= System.currentTimeMillis() + 600_000);
        JSONArray queue = queue();
        assertEquals("SONECA", queue.getJSONObject(0).getString("actionId"));
        assertEquals(copyId, queue.getJSONObject(0).getInt("nativeSnoozeId"));
        // Formats nativeSnoozeAt with the device's time format, which is how the screen shows the
        // new alert time.
        String time = android.text.format.DateFormat.getTimeFormat(screen.get()).format(new java.util.Date(queue.getJSONObject(0).getLong("nativeSnoozeAt")));
        List<String> shown = texts(screen.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Alarm snoozed") && shown.contains("New alert at " + time));
    }

    @Test
    public void silenceAndBackQueueNothing() throws Exception {
        Notification alarm = deliver("Losartana");
        ActivityController<RemedioAlarmActivity> screen = open(alarm.fullScreenIntent);
        tap(screen.get(), "Silence without confirming");
        assertEquals(0, queue().length());
        assertTrue(!posted(41));
        assertTrue(screen.get().isFinishing());

        // deliver starts a new WebLayer and replaces the field, so the queue and notification
        // checks read the new one.
        Notification second = deliver("Losartana");
        ActivityController<RemedioAlarmActivity> again = open(second.fullScreenIntent);
        again.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, queue().length());
        assertTrue(again.get().isFinishing());
        // Back also removes notification 41.
        assertNull(shadowOf(web.activity.getSystemService(NotificationManager.class)).getNotification(41));
    }

    @Test
    public void twoMedicinesDueTogetherShowAsOneGroup() throws Exception {
        Notification alarm = deliver("Metformina", "Losartana");
        ActivityController<RemedioAlarmActivity> screen = open(alarm.fullScreenIntent);
        List<String> shown = texts(screen.get().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("2 medicines pending", "Losartana", "Metformina", "Snooze pending for 10 minutes")));
        tap(screen.get(), "Snooze pending for 10 minutes");
        // Snoozing the group queues one action for each pending medicine, two here.
        assertEquals(2, queue().length());
    }
}
