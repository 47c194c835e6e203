/*
 * Rebuilds alarm entries from the notifications currently shown, reading the full JSON payload
 * that AlarmDelivery stores in each notification's extras. active merges notifications that share
 * both group and occurrence keys into one Entry collecting all their ids. group keeps only the
 * entries that share the current alarm's group key and orders them by first id.
 */
package com.cynedor.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** Lê payloads completos para agrupar sem depender do conteúdo do bloqueio. */
final class AlarmGroupReader {
  static final String PAYLOAD = "kinioAlarmPayload";

  static final class Entry {
    final JSONObject payload;
    final ArrayList<Integer> ids = new ArrayList<>();
    final String group;
    final String occurrence;
    final AlarmPresentation shown;
    final boolean test;
    final boolean pet;

    Entry(JSONObject payload, int id) throws Exception {
      this.payload = payload;
      // The constructor writes the given id into the payload object itself, so the caller's
      // JSONObject is changed; a missing extra object throws.
      payload.put("id", id);
      ids.add(id);
      JSONObject extra = payload.getJSONObject("extra");
      test = "remedio_teste".equals(extra.optString("origem"));
      pet = "pet".equals(extra.optString("ownerType"));
      shown = new AlarmPresentation(
        payload.optString("title"),
        payload.optString("body"),
        extra.optString("medNome"),
        extra.optString("scheduledTime"),
        extra.has("personName") ? extra.optString("personName") : null,
        extra.has("doseDetails") ? extra.optString("doseDetails") : null
      );
      // A four-character time such as 8:05 is padded to 08:05 so it passes AlarmGroupPolicy's
      // two-digit hour check.
      String displayedTime = shown.time.length() == 4 ? "0" + shown.time : shown.time;
      group = AlarmGroupPolicy.key(
        extra.optString("profileId"),
        extra.optString("occurrenceDate"),
        displayedTime,
        test,
        id
      );
      occurrence = AlarmGroupPolicy.occurrence(
        extra.optString("profileId"),
        extra.optString("occurrenceDate"),
        extra.optString("itemKey"),
        id
      );
    }
  }

  static ArrayList<Entry> active(Context context, JSONObject current) {
    LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      if (active.getTag() != null) continue;
      try {
        Bundle bundle = active.getNotification().extras;
        String source = bundle.getString(PAYLOAD);
        // When the extras hold no payload, a copy of the current alarm's JSON is used for the
        // notification with the same id, so the current alarm is still found.
        JSONObject payload = source != null
          ? new JSONObject(source)
          : current != null && active.getId() == current.optInt("id") ? new JSONObject(current.toString()) : null;
        if (payload == null || !AlarmSoundPolicy.isAlarm(payload.getJSONObject("extra").optString("origem"))) continue;
        Entry entry = new Entry(payload, active.getId());
        // Notifications for the same dose in the same group collapse into the entry seen first,
        // and LinkedHashMap keeps first-seen order.
        String duplicate = entry.group + "|" + entry.occurrence;
        Entry existing = entries.get(duplicate);
        if (existing != null) existing.ids.add(active.getId());
        else entries.put(duplicate, entry);
      } catch (Exception ignored) {
        // Ignora entradas antigas ou externas sem payload válido.
      }
    }
    return new ArrayList<>(entries.values());
  }

  static ArrayList<Entry> group(Context context, JSONObject current) throws Exception {
    // current must contain an integer id and an extra object; the sample only supplies the group
    // key to match.
    Entry sample = new Entry(current, current.getInt("id"));
    ArrayList<Entry> result = new ArrayList<>();
    for (Entry item : active(context, current)) {
      if (item.group.equals(sample.group)) result.add(item);
    }
    // Sorting by each entry's first collected id keeps the result order independent of the order
    // in which the system lists notifications.
    result.sort((first, second) -> Integer.compare(first.ids.get(0), second.ids.get(0)));
    return result;
  }
}
