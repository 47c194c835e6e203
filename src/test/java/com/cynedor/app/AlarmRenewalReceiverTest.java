/*
 * Checks AlarmRenewalReceiver against notifications saved straight into NotificationStorage, so
 * renewal is seen only through what storage holds afterwards. missed builds a medicine payload
 * with AlarmDeliveryTest.medicine and appends it. The tests then send a boot broadcast or call
 * renew directly with the saved JSON, count the stored ids and read the renewed copy.
 * AlarmDeliveryTest.prepare runs first in each test to make the channels and supply the current
 * generation.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.cynedor.host.WebLayer;
import com.getcapacitor.JSObject;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Renewal of missed alarms, and the guards of AlarmRenewalReceiver.renew that delivery rests on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRenewalReceiverTest {
    /** A medicine notification saved as the plugin saves it, due two days ago and never delivered. */
    private static JSObject missed(Context context, int id, String generation) throws Exception {
        // tomorrowAtEight minus three days is 08:00 UTC two days ago, for example 2026-03-02 08:00
        // when run on 2026-03-04, so the alarm is past due.
        Calendar due = AlarmDeliveryTest.tomorrowAtEight();
        due.add(Calendar.DATE, -3);
        JSObject saved = new JSObject(AlarmDeliveryTest.medicine(id, "remedio", due, "3_manha", "Losartana", generation).toString());
        // The payload is built through the plugin's own LocalNotification parser and appended, so
        // the stored JSON has the shape the receiver reads after a reboot.
        new NotificationStorage(context).appendNotifications(List.of(LocalNotification.Companion.buildNotificationFromJSObject(saved)));
        return saved;
    }

    @Test
    public void aMissedAlarmIsRenewedOnceAfterBoot() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = AlarmDeliveryTest.prepare(web);
        missed(web.activity, 51, generation);
        NotificationStorage storage = new NotificationStorage(web.activity);

        // The boot broadcast goes through the application context, and the looper is idled so the
        // receiver's work is done before storage is read.
        web.activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ids = storage.getSavedNotificationIds();
        assertEquals(2, ids.size());
        // The test does not rely on storage order: the renewed id is whichever of the two ids is
        // not 51.
        String renewedId = ids.get(0).equals("51") ? ids.get(1) : ids.get(0);
        JSObject renewed = storage.getSavedNotificationAsJSObject(renewedId);
        assertTrue(LocalNotification.Companion.buildNotificationFromJSObject(renewed).getSchedule().getAt().getTime() > System.currentTimeMillis());
        // The renewal block is removed from the original. That is why the second boot below renews
        // nothing, and the count stays at 2.
        assertFalse(storage.getSavedNotificationAsJSObject("51").getJSObject("extra").has("renewal"));

        web.activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, storage.getSavedNotificationIds().size());
    }

    @Test
    public void renewSkipsAnOlderGenerationADisabledScheduleAndACancelledCopy() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = AlarmDeliveryTest.prepare(web);
        NotificationStorage storage = new NotificationStorage(web.activity);

        // A generation other than the one prepare returned is skipped, so only id 52 is stored.
        AlarmRenewalReceiver.renew(web.activity, missed(web.activity, 52, "older").toString());
        assertEquals(1, storage.getSavedNotificationIds().size());

        JSObject cancelled = missed(web.activity, 53, generation);
        cancelled.put("cancelled", true);
        // The cancelled flag is written straight into the NOTIFICATION_STORE preferences under the
        // id key, replacing the saved copy, so renew finds it already cancelled and adds nothing.
        web.activity.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE).edit().putString("53", cancelled.toString()).commit();
        AlarmRenewalReceiver.renew(web.activity, cancelled.toString());
        assertEquals(2, storage.getSavedNotificationIds().size());

        JSObject current = missed(web.activity, 54, generation);
        // With renewal configured off, renew adds nothing. The error preference stays empty, so a
        // skip is not recorded as a failure.
        AlarmRenewalReceiver.configure(web.activity, false);
        AlarmRenewalReceiver.renew(web.activity, current.toString());
        assertEquals(3, storage.getSavedNotificationIds().size());
        assertEquals("", web.activity.getSharedPreferences("alarm_renewal", Context.MODE_PRIVATE).getString("error", ""));
    }

    @Test
    public void anIntervalDoseTakesTheNextStepAndItsTime() throws Exception {
        WebLayer web = WebLayer.start();
        String generation = AlarmDeliveryTest.prepare(web);
        JSObject dose = missed(web.activity, 55, generation);
        JSObject extra = dose.getJSObject("extra");
        // An interval renewal steps intervalHours from the missed 08:00 dose, so in UTC the
        // renewed hour is 0, 8 or 16.
        extra.put("renewal", new JSONObject().put("generation", generation).put("mode", "interval").put("intervalHours", 8).put("timeZone", "UTC"));
        dose.put("extra", extra);
        web.activity.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE).edit().putString("55", dose.toString()).commit();
        AlarmRenewalReceiver.renew(web.activity, dose.toString());

        NotificationStorage storage = new NotificationStorage(web.activity);
        List<String> ids = storage.getSavedNotificationIds();
        JSObject renewed = storage.getSavedNotificationAsJSObject(ids.get(0).equals("55") ? ids.get(1) : ids.get(0));
        Calendar at = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        at.setTime(LocalNotification.Companion.buildNotificationFromJSObject(renewed).getSchedule().getAt());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) % 8);
        String time = String.format(java.util.Locale.ROOT, "%02d:00", at.get(Calendar.HOUR_OF_DAY));
        // The renewed dose's itemKey and body are rebuilt from its new time: for 16:00, itemKey
        // becomes 3_hora_16:00 and the body becomes Ana — 16:00 1 comprimido.
        assertEquals("3_hora_" + time, renewed.getJSObject("extra").getString("itemKey"));
        assertEquals("Ana — " + time + " 1 comprimido", renewed.getString("body"));
    }
}
