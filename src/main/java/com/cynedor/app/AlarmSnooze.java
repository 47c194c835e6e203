/*
 * Schedules a one-shot snoozed copy of a medication alarm through the Capacitor
 * local-notifications plugin, and can cancel such a copy. schedule reads the "alarm_renewal"
 * enabled flag and generation first. It then rewrites the payload with a new id, a UTC time and
 * snooze metadata, schedules and stores the copy, and checks both values again. If saving fails or
 * the schedule changed meanwhile, it undoes its own work through cancel before throwing.
 */
package com.cynedor.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class AlarmSnooze {
  static int schedule(Context context, String notificationJson, long now) throws Exception {
    SharedPreferences watchdog = context.getSharedPreferences("alarm_renewal", Context.MODE_PRIVATE);
    // Captured before any work so that the check after scheduling can tell whether another writer
    // replaced the schedule in the meantime.
    String expectedGeneration = watchdog.getString("generation", "");
    if (!watchdog.getBoolean("enabled", false)) throw new Exception("Alarmes pausados");
    JSObject payload = new JSObject(notificationJson);
    // The copy takes the id from AlarmActionPolicy.snoozeId; the return value and every rollback
    // cancel use this id, not the original one.
    int snoozeId = AlarmActionPolicy.snoozeId(payload.getInt("id"));
    payload.put("id", snoozeId);
    payload.remove("cancelled");
    JSObject extra = payload.getJSObject("extra");
    extra.remove("renewal");
    extra.put("origem", "remedio_soneca");
    // Produces milliseconds and a literal Z suffix; forcing UTC on the next line makes that suffix
    // true.
    SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The same string goes into extra.sonecaEm and schedule.at, so the stored metadata always
    // matches the real trigger time.
    String at = isoFormatter.format(new Date(AlarmActionPolicy.snoozeAt(now)));
    extra.put("sonecaEm", at);
    extra.remove("actionAt");
    payload.put("extra", extra);
    JSObject schedule = new JSObject();
    schedule.put("at", at);
    schedule.put("repeats", false);
    schedule.put("allowWhileIdle", true);
    payload.put("schedule", schedule);
    NotificationStorage storage = new NotificationStorage(context);
    LocalNotification notification = LocalNotification.Companion.buildNotificationFromJSObject(payload);
    // A null result from the plugin's schedule call is treated as failure, before anything is
    // appended to storage.
    if (new LocalNotificationManager(storage, null, context, CapConfig.loadDefault(context)).schedule(null, Collections.singletonList(notification)) == null)
      throw new Exception("Não foi possível agendar");
    storage.appendNotifications(Collections.singletonList(notification));
    // commit writes synchronously and returns false on failure; the alarm is already scheduled at
    // this point, so it is cancelled before the exception.
    if (!context.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE).edit().commit()) {
      cancel(context, snoozeId);
      throw new Exception("Não foi possível salvar o alarme adiado");
    }
    // The second check catches a pause or a generation change that happened during scheduling.
    if (!watchdog.getBoolean("enabled", false) || !expectedGeneration.equals(watchdog.getString("generation", ""))) {
      cancel(context, snoozeId);
      throw new Exception("A agenda mudou. Confira os alarmes no app.");
    }
    return snoozeId;
  }
  static void cancel(Context context, int id) {
    cancelSchedule(context, id);
    context.getSystemService(NotificationManager.class).cancel(id);
  }
  static void cancelSchedule(Context context, int id) {
    // FLAG_NO_CREATE returns null when no matching broadcast exists, so nothing is created just to
    // be cancelled; the match uses the id as request code and the publisher component.
    PendingIntent pending = PendingIntent.getBroadcast(context, id, new Intent(context, TimedNotificationPublisher.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE);
    if (pending != null) {
      context.getSystemService(AlarmManager.class).cancel(pending);
      pending.cancel();
    }
    // The stored entry is deleted even when no pending broadcast was found.
    new NotificationStorage(context).deleteNotification(String.valueOf(id));
  }
}
