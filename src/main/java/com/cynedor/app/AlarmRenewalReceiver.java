/*
 * Keeps recurring alarms going by scheduling each next occurrence natively through the Capacitor
 * local-notifications storage and manager. configure stores an enabled flag, a content revision
 * and a generation token. renew acts on a delivered payload only when its renewal policy carries
 * the current generation; it then computes the next time with AlarmRecurrence and schedules a
 * one-shot notification under a derived id. onReceive runs renew for every saved notification
 * whose time has passed. All static methods synchronize on the class and share the alarm_renewal
 * preferences, where failures are stored under error.
 */
package com.cynedor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

/** Mantém alarmes recorrentes devolvidos ao Android sem depender do app aberto. */
public class AlarmRenewalReceiver extends BroadcastReceiver {
  public static synchronized String configure(Context context, boolean enabled) throws Exception {
    return configure(context, enabled, null);
  }

  /**
   * Returns the generation token to embed in scheduled payloads. It is kept only while renewal
   * stays enabled and the revision is unchanged; otherwise a new random UUID invalidates every
   * payload carrying the old one.
   */
  public static synchronized String configure(Context context, boolean enabled, String revision) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences(
      "alarm_renewal",
      Context.MODE_PRIVATE
    );
    String current = preferences.getString("generation", "");
    String storedRevision = preferences.getString("revision", "");
    // A null revision keeps the stored one; a given revision must be empty or 64 lowercase hex
    // characters.
    String nextRevision = revision == null ? storedRevision : revision;
    if (!nextRevision.isEmpty() && !nextRevision.matches("[a-f0-9]{64}")) {
      throw new Exception("Invalid alarm revision");
    }
    if (
      !enabled
      || !preferences.getBoolean("enabled", false)
      || current.isEmpty()
      || !nextRevision.equals(storedRevision)
    ) {
      current = UUID.randomUUID().toString();
    }
    // commit() is synchronous, so a failed write surfaces as an exception rather than returning a
    // token that was never stored.
    if (
      !preferences
        .edit()
        .putString("generation", current)
        .putString("revision", nextRevision)
        .putBoolean("enabled", enabled)
        .remove("error")
        .commit()
    ) {
      throw new Exception("Alarm renewal policy could not be saved");
    }
    return current;
  }

  public static synchronized void renew(Context context, String deliveredPayload) {
    SharedPreferences preferences = context.getSharedPreferences(
      "alarm_renewal",
      Context.MODE_PRIVATE
    );
    try {
      JSObject delivered = new JSObject(deliveredPayload);
      JSObject deliveredExtra = delivered.getJSObject("extra");
      JSObject policy = deliveredExtra == null ? null : deliveredExtra.getJSObject("renewal");
      // Payloads without a renewal block, payloads from an older generation, or any payload while
      // renewal is disabled are ignored without recording an error.
      if (
        policy == null
        || !preferences.getBoolean("enabled", false)
        || !preferences.getString("generation", "").equals(policy.getString("generation"))
      ) return;
      NotificationStorage storage = new NotificationStorage(context);
      // The saved copy must still exist under the delivered id and must not be flagged cancelled.
      JSObject stored = storage.getSavedNotificationAsJSObject(String.valueOf(delivered.getInt("id")));
      if (stored == null || stored.optBoolean("cancelled", false)) {
        return;
      }
      LocalNotification deliveredNotification =
        LocalNotification.Companion.buildNotificationFromJSObject(delivered);
      if (
        deliveredNotification.getSchedule() == null
        || deliveredNotification.getSchedule().getAt() == null
      ) return;
      // A missing weekdays array yields an empty array, which means no weekday filter.
      JSONArray days = policy.optJSONArray("weekdays");
      int[] weekdays = new int[days == null ? 0 : days.length()];
      for (int index = 0; index < weekdays.length; ++index) weekdays[index] = days.getInt(index);
      Calendar next = AlarmRecurrence.next(
        deliveredNotification.getSchedule().getAt().getTime(),
        System.currentTimeMillis(),
        policy.optString("timeZone", TimeZone.getDefault().getID()),
        policy.optInt("hour"),
        policy.optInt("minute"),
        policy.optInt("intervalHours"),
        policy.optBoolean("alternate"),
        policy.optString("anchorDate"),
        policy.optString("endDate"),
        weekdays
      );
      if (next == null) return;
      int minuteOfDay = next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE);
      int medId = deliveredExtra.getInt("medId");
      int block = Math.abs(medId) % 10_000;
      int epochSlot = (int) Math.floorMod(AlarmRecurrence.epochDay(next), 64L);
      // The id packs block, day and minute, with each block spanning 92160 = 64 days × 1440
      // minutes above one million. Example: medId 3, epoch slot 5, 08:30 gives
      // 276480+1000000+7200+510 = 1284190.
      int notificationId = block * 92_160 + 1_000_000 + epochSlot * 1_440 + minuteOfDay;
      // In interval mode, when the computed wall-clock time already occurred earlier that night,
      // the id is negated so it differs from the id of that earlier instant.
      boolean repeatedTime = "interval".equals(policy.getString("mode")) && AlarmRecurrence.repeated(next);
      int finalId = repeatedTime ? -notificationId : notificationId;
      // The new entry is built from copies of the delivered JSON, so the delivered objects stay
      // untouched; the cancelled flag is dropped.
      JSObject scheduled = new JSObject(delivered.toString());
      scheduled.put("id", finalId);
      scheduled.remove("cancelled");
      JSObject scheduledExtra = new JSObject(deliveredExtra.toString());
      // deliveredAt belongs to the past delivery; the date, hour and minute fields describe the
      // new occurrence.
      scheduledExtra.remove("deliveredAt");
      scheduledExtra.put("occurrenceDate", AlarmRecurrence.day(next));
      scheduledExtra.put("alarmHour", next.get(Calendar.HOUR_OF_DAY));
      scheduledExtra.put(
        "alarmMinute",
        next.get(Calendar.MINUTE)
      );
      if ("interval".equals(policy.getString("mode"))) {
        int hour = next.get(Calendar.HOUR_OF_DAY);
        String slot = "deitar";
        // Hours map to slots: 6–11 manha, 12–17 tarde, 18–21 noite, and 22–5 deitar.
        if (hour >= 6) {
          if (hour < 12) {
            slot = "manha";
          } else if (hour < 18) {
            slot = "tarde";
          } else if (hour < 22) {
            slot = "noite";
          }
        }
        String time = String.format(
          Locale.ROOT,
          "%02d:%02d",
          hour,
          next.get(Calendar.MINUTE)
        );
        scheduledExtra.put("turnoId", slot);
        // The item key holds the time and, for a repeated wall-clock time, the instant in
        // milliseconds, so AlarmGroupPolicy.occurrence tells the two doses apart.
        scheduledExtra.put(
          "itemKey",
          medId
            + "_hora_"
            + time
              + (repeatedTime ? "_instante_" + next.getTimeInMillis() : "")
        );
        // Only the first HH:mm in the body is replaced with the new time.
        scheduled.put(
          "body",
          delivered.optString("body").replaceFirst("\\b(?:[01]\\d|2[0-3]):[0-5]\\d\\b", time)
        );
      }
      scheduled.put("extra", scheduledExtra);

      // The at field is written as UTC ISO text with milliseconds, built from the computed
      // instant.
      SimpleDateFormat format =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      JSObject schedule = new JSObject();
      schedule.put("at", format.format(next.getTime()));
      // Each renewal schedules exactly one occurrence; the next is scheduled when this one is
      // delivered.
      schedule.put("repeats", false);
      schedule.put("allowWhileIdle", true);
      scheduled.put("schedule", schedule);

      LocalNotification scheduledNotification =
        LocalNotification.Companion.buildNotificationFromJSObject(scheduled);
      LocalNotificationManager manager =
        new LocalNotificationManager(storage, null, context, CapConfig.loadDefault(context));
      // A null result from schedule is treated as failure and ends in the stored error message.
      if (
        manager.schedule(
          null,
          Collections.singletonList(scheduledNotification)
        ) == null
      ) {
        throw new Exception("schedule failed");
      }
      // The new entry is added to storage so a later renew call can find it by id.
      storage.appendNotifications(
        Collections.singletonList(scheduledNotification)
      );
      // The renewal block is removed from the delivered entry's saved copy, written straight to
      // NOTIFICATION_STORE under the same id, so onReceive, which passes saved copies, does not
      // renew it a second time.
      JSObject storedExtra = stored.getJSObject("extra");
      if (storedExtra != null) {
        storedExtra.remove("renewal");
        stored.put("extra", storedExtra);
        context.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE)
          .edit()
          .putString(String.valueOf(delivered.getInt("id")), stored.toString())
          .commit();
      }
      preferences.edit().remove("error").commit();
    } catch (Exception error) {
      // Any failure, including parse errors and a failed schedule, is stored as a message for the
      // app to show.
      preferences
        .edit()
        .putString(
          "error",
          "Não foi possível renovar os alarmes. Abra o app para atualizar."
        )
        .commit();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Recupera apenas alarmes cuja data/hora de disparo já chegou.
    NotificationStorage storage = new NotificationStorage(context);
    // Every saved notification whose scheduled time is not in the future goes to renew, and the
    // generation and stored-copy checks there decide whether anything is scheduled; the intent
    // contents are not read.
    for (String id : storage.getSavedNotificationIds()) {
      try {
        JSObject pending = storage.getSavedNotificationAsJSObject(id);
        if (pending == null) {
          continue;
        }
        LocalNotification notification =
          LocalNotification.Companion.buildNotificationFromJSObject(pending);
        if (
          notification.getSchedule() != null
          && notification.getSchedule().getAt() != null
          && notification.getSchedule().getAt().getTime() <= System.currentTimeMillis()
        ) {
          renew(context, pending.toString());
        }
      } catch (Exception ignored) {
      }
    }
  }
}
