/*
 * Turns an alarm-origin local notification into an ongoing alarm. prepare rebuilds it with the
 * full payload stored in its extras, a full-screen intent and action buttons that all open
 * RemedioAlarmActivity. delivered runs after posting to schedule the next recurrence and to hand
 * the notification to AlarmSoundService. Non-alarm payloads pass through both methods unchanged.
 * Sound start failures are only written to the alarm_delivery preferences.
 */
package com.cynedor.app;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Prepara a notificação real, abre a tela de parada e mantém o som até a atuação.
 */
public final class AlarmDelivery {
  public static Notification prepare(Context context, int notificationId, Notification notification, String payloadJson) throws Exception {
    JSONObject payload = new JSONObject(payloadJson);
    JSONObject extra = payload.optJSONObject("extra");
    // Only payloads whose extra.origem AlarmSoundPolicy treats as an alarm are changed; any other
    // notification is returned as the same object.
    if (extra == null || !AlarmSoundPolicy.isAlarm(extra.optString("origem"))) return notification;

    // The id and delivery time go into the payload so AlarmGroupReader can read them back from the
    // notification extras; notification.when is used when positive, otherwise the current clock.
    payload.put("id", notificationId);
    extra.put("deliveredAt", notification.when > 0 ? notification.when : System.currentTimeMillis());
    payload.put("extra", extra);
    String completePayload = payload.toString();
    Bundle payloadExtras = new Bundle();
    payloadExtras.putString(AlarmGroupReader.PAYLOAD, completePayload);

    // setActions() with no arguments clears any buttons carried over from the recovered builder
    // before the alarm buttons below are added.
    Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification)
      .setCategory(Notification.CATEGORY_ALARM)
      .setPriority(Notification.PRIORITY_MAX)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(false)
      .setSmallIcon(R.drawable.kinio_alarm_clock)
      .addExtras(payloadExtras)
      .setContentIntent(open(context, notificationId, completePayload, "OPEN"))
      .setFullScreenIntent(open(context, notificationId, completePayload, "OPEN"), true)
      .setActions();
    // A test alarm gets only an end-test button. Real doses get a taken button, worded for pets
    // when ownerType is pet, and a snooze button. Every alarm gets silence.
    if ("remedio_teste".equals(extra.optString("origem"))) {
      builder.addAction(0, KinioLocale.text(context, "Encerrar teste"), open(context, notificationId, completePayload, "TESTE"));
    } else {
      builder.addAction(0, KinioLocale.text(context, "pet".equals(extra.optString("ownerType")) ? "Administrado" : "Tomei"), open(context, notificationId, completePayload, "TOMEI"));
      builder.addAction(0, KinioLocale.text(context, "Adiar 10 min"), open(context, notificationId, completePayload, "SONECA"));
    }
    builder.addAction(0, KinioLocale.text(context, "Silenciar"), open(context, notificationId, completePayload, "SILENCIAR"));

    // Before Android O the sound is set per notification rather than by channel. The alarm
    // ringtone on the alarm stream is used unless somNoSilencioso is false or the mode is vibrate
    // only.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      && extra.optBoolean("somNoSilencioso", true)
      && !"vibrar".equals(extra.optString("modo"))) {
      builder.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        AudioManager.STREAM_ALARM
      );
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      String mode = extra.optString("modo", "somEVibrar");
      // Any mode other than the default sound-and-vibrate clears system defaults. Vibrate-only
      // drops the sound and uses a fixed pattern. Sound-only sets a zero vibration and picks the
      // notification ringtone when somNoSilencioso is false.
      if (!"somEVibrar".equals(mode)) builder.setDefaults(0);
      if ("vibrar".equals(mode)) builder.setSound(null).setVibrate(new long[] { 0, 500, 300, 500 });
      if ("som".equals(mode)) {
        builder.setVibrate(new long[] { 0 })
          .setSound(RingtoneManager.getDefaultUri(
            extra.optBoolean("somNoSilencioso", true) ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION
          ));
      }
    }
    return builder.build();
  }

  /**
   * The tap target and every button use this one activity. The data URI carries id and action, so
   * each PendingIntent with the same request code stays a distinct intent instead of replacing the
   * others.
   */
  private static PendingIntent open(Context context, int id, String payloadJson, String action) {
    Intent activity = new Intent(context, RemedioAlarmActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .setData(Uri.parse("kinio-alarm://" + id + "/" + action))
      .putExtra("alarmId", id)
      .putExtra("alarmPayload", payloadJson);
    // The tap and full-screen intents carry no alarmAction, so the activity receives an action
    // only from a button.
    if (!"OPEN".equals(action)) activity.putExtra("alarmAction", action);
    ActivityOptions options = ActivityOptions.makeBasic();
    // On API 35 and newer, the creator's background activity start is allowed explicitly so the
    // alarm screen can open from the background; level 36 uses the ALLOW_ALWAYS mode.
    if (Build.VERSION.SDK_INT >= 36) {
      // MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS (API 36), by value for the API 35 SDK.
      options.setPendingIntentCreatorBackgroundActivityStartMode(3);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      options.setPendingIntentCreatorBackgroundActivityStartMode(
        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
      );
    }
    // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier intent with the newest
    // payload.
    return PendingIntent.getActivity(
      context,
      id,
      activity,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
      options.toBundle()
    );
  }

  public static void delivered(Context context, int id, Notification notification, String payloadJson) throws Exception {
    JSONObject payload = new JSONObject(payloadJson);
    JSONObject extra = payload.optJSONObject("extra");
    if (extra == null || !AlarmSoundPolicy.isAlarm(extra.optString("origem"))) return;
    // Test alarms are never renewed. Renewal runs before the sound starts, so a sound failure
    // cannot block it.
    if (!"remedio_teste".equals(extra.optString("origem"))) {
      AlarmRenewalReceiver.renew(context, payloadJson);
    }
    // A failure to start the sound is recorded instead of thrown, so the caller is not
    // interrupted.
    try {
      AlarmSoundService.begin(context, id, notification);
    } catch (Exception error) {
      recordError(context, KinioLocale.text(context, "Não foi possível preparar os avisos."));
    }
  }

  /**
   * apply() writes asynchronously, and only the latest message is kept under the error key.
   */
  static void recordError(Context context, String message) {
    context.getSharedPreferences("alarm_delivery", Context.MODE_PRIVATE)
      .edit()
      .putString("error", message)
      .apply();
  }
}
