/*
 * Checks that AlarmSnooze.schedule undoes its copy when renewal is reconfigured while the copy is
 * written, and refuses to snooze while renewal is off. A listener on the NOTIFICATION_STORE
 * preferences fires on the copy's write and calls AlarmRenewalReceiver.configure with a new
 * generation, so the alarm's generation is out of date when schedule checks it. The test expects
 * the error message, an empty storage and an unchanged count of scheduled alarms.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.cynedor.host.WebLayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmSnoozeTest {
    @Test
    public void aSnoozeIsUndoneWhenTheScheduleChangesMeanwhileAndRefusedWhilePaused() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = AlarmDeliveryTest.prepare(web);
        String alarm = AlarmDeliveryTest.medicine(41, "remedio", AlarmDeliveryTest.tomorrowAtEight(), "3_0", "Losartana", generation).toString();
        // The number of scheduled alarms before snoozing, used afterwards to show that no alarm
        // for the copy remains.
        int before = shadowOf(web.activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
        // The web layer renews the schedule while the copy is being saved.
        SharedPreferences store = web.activity.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener renewal = (prefs, key) -> {
            try {
                // Runs on each change to the store and sets a generation different from the
                // alarm's.
                AlarmRenewalReceiver.configure(web.activity, true, "cd".repeat(32));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        };
        store.registerOnSharedPreferenceChangeListener(renewal);
        try {
            AlarmSnooze.schedule(web.activity, alarm, System.currentTimeMillis());
            fail();
        } catch (Exception expected) {
            assertEquals("A agenda mudou. Confira os alarmes no app.", expected.getMessage());
        }
        // Unregistered so that the second case runs with renewal left as configure(false) sets it.
        store.unregisterOnSharedPreferenceChangeListener(renewal);
        assertEquals(List.of(), new NotificationStorage(web.activity).getSavedNotificationIds());
        assertEquals(before, shadowOf(web.activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // With renewal paused, schedule throws and stores nothing.
        AlarmRenewalReceiver.configure(web.activity, false);
        try {
            AlarmSnooze.schedule(web.activity, alarm, System.currentTimeMillis());
            fail();
        } catch (Exception expected) {
            assertTrue(new NotificationStorage(web.activity).getSavedNotificationIds().isEmpty());
        }
    }
}
