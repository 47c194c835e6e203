/*
 * Bridges the web layer to Android alarm plumbing for medicine reminders. It creates the
 * notification channels, picks which channel a reminder should use, reports device settings that
 * can silence or delay an alarm, and opens the matching settings screens. The channel choice comes
 * from two call options, somNoSilencioso and modo; criarCanal also saves them to the
 * alarm_audio_policy preferences. diagnostico and abrirAjustes reuse the same choice, so they look
 * at the channel reminders actually go to. Alarm actions wait as JSON in the remedio_alarm_actions
 * preferences; after each resume the UI is told to read them with acoesPendentes and to drop each
 * handled one with confirmarAcao.
 */
package com.cynedor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cria canais de notificação de alta importância para alarmes de remédio.
 */
@CapacitorPlugin(name = "AlarmeCanal")
public class AlarmeCanalPlugin extends Plugin {

    private static final String TAG = "AlarmeCanal";
    /**
     * Base channel id for reminders that play the alarm ringtone through the alarm audio usage;
     * the mode variants append a suffix to it.
     */
    private static final String CANAL_ID = "remedio_alarme";
    /**
     * Base id for reminders that use the notification sound and notification usage instead of the
     * alarm ones.
     */
    private static final String CANAL_AVISO_ID = "remedio_aviso";

    /**
     * Passes ligados (false when absent or null) and revision to AlarmRenewalReceiver.configure
     * and hands back the generation string it returns; any exception becomes a single rejection
     * with no detail.
     */
    @PluginMethod
    public void iniciarRenovacao(PluginCall call) {
        try {
            String generation = AlarmRenewalReceiver.configure(
                getContext(),
                Boolean.TRUE.equals(call.getBoolean("ligados", false)),
                call.getString("revision")
            );
            JSObject result = new JSObject();
            result.put("generation", generation);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(KinioLocale.text(getContext(), "Não foi possível preparar a renovação dos alarmes."));
        }
    }

    /**
     * Fires on every resume, even when the queue is empty, so listeners must cope with getting an
     * empty list back.
     */
    @Override
    protected void handleOnResume() {
        // Avisa a interface para pedir a fila de ações pendentes.
        notifyListeners("acoesDisponiveis", new JSObject());
    }

    /**
     * Returns the whole pending queue without removing anything; entries stay until confirmarAcao
     * drops them by token, so two calls in a row return the same list.
     */
    @PluginMethod
    public void acoesPendentes(PluginCall call) {
        // Holds the lock on RemedioAlarmActivity.class for the whole read-stamp-write, so it
        // cannot interleave with confirmarAcao or other code taking the same lock and lose an
        // entry.
        synchronized (RemedioAlarmActivity.class) {
            try {
                JSObject result = new JSObject();
                SharedPreferences prefs = getContext().getSharedPreferences("remedio_alarm_actions", Context.MODE_PRIVATE);
                // The queue is a JSON array string under pending; a missing key reads as an empty
                // array, and malformed JSON throws and ends in the rejection below.
                JSONArray actions = new JSONArray(prefs.getString("pending", "[]"));
                boolean recuperouTempo = false;
                for (int index = 0; index < actions.length(); index++) {
                    JSONObject action = actions.getJSONObject(index);
                    // Ações salvas sem horário recebem o horário atual.
                    if (!action.has("actionAt")) {
                        // The stamp is written back below, so later reads see the same time
                        // instead of a new one each call; if the first read stamps 1000 ms, a read
                        // seconds later still reports 1000.
                        action.put("actionAt", System.currentTimeMillis());
                        recuperouTempo = true;
                    }
                }
                // commit is used because it is synchronous and reports failure; the write happens
                // only when at least one entry was stamped, and a failed write rejects rather than
                // return times that would change on the next read.
                if (recuperouTempo && !prefs.edit().putString("pending", actions.toString()).commit()) {
                    throw new Exception(KinioLocale.text(getContext(), "Cannot persist recovery time"));
                }
                // Converts through the string form so the result carries the possibly updated
                // entries as a JSArray.
                result.put("actions", new JSArray(actions.toString()));
                call.resolve(result);
            } catch (Exception error) {
                call.reject(KinioLocale.text(getContext(), "Não foi possível ler a ação do alarme."));
            }
        }
    }

    /**
     * Removes every queued entry whose token equals the call's token, so duplicates with that
     * token all go; a missing call token matches nothing, because String.equals(null) is false,
     * and the queue is rewritten unchanged.
     */
    @PluginMethod
    public void confirmarAcao(PluginCall call) {
        synchronized (RemedioAlarmActivity.class) {
            try {
                SharedPreferences prefs = getContext().getSharedPreferences("remedio_alarm_actions", Context.MODE_PRIVATE);
                JSONArray actions = new JSONArray(prefs.getString("pending", "[]"));
                // Builds a new array of the entries that remain instead of removing in place,
                // which keeps the index loop valid.
                JSONArray restantes = new JSONArray();
                for (int index = 0; index < actions.length(); index++) {
                    JSONObject action = actions.getJSONObject(index);
                    if (!action.optString("token").equals(call.getString("token"))) restantes.put(action);
                }
                // Always rewrites pending, even when nothing was removed, and rejects if the
                // synchronous commit reports failure so the UI can repeat the confirmation.
                if (!prefs.edit().putString("pending", restantes.toString()).commit()) {
                    throw new Exception(KinioLocale.text(getContext(), "commit failed"));
                }
                call.resolve();
            } catch (Exception error) {
                call.reject(KinioLocale.text(getContext(), "Não foi possível concluir a ação do alarme."));
            }
        }
    }

    /**
     * Escolhe o canal a partir de somNoSilencioso (canal de alarme ou de aviso)
     * e do modo ("som" e "vibrar" têm canais próprios; os demais usam o canal base).
     */
    private String canalEscolhido(PluginCall call) {
        // somNoSilencioso defaults to true, so only an explicit false selects the
        // notification-sound base; a null value keeps the alarm base.
        String base = Boolean.FALSE.equals(call.getBoolean("somNoSilencioso", true)) ? CANAL_AVISO_ID : CANAL_ID;
        String modo = call.getString("modo", "somEVibrar");
        if (!"som".equals(modo) && !"vibrar".equals(modo)) return base;
        // Examples: somNoSilencioso false with modo som gives remedio_aviso-som-v1; modo vibrar
        // with defaults gives remedio_alarme-vibrar-v1; modo absent or somEVibrar gives just
        // remedio_alarme. These strings must match the ids criarCanal builds.
        return base + "-" + modo + "-v1";
    }

    /**
     * Collects the ids of this app's shown notifications that belong to medicine reminders. They
     * match by the cynedor_remedios group or, from Android 8 on, by a base channel id or an
     * id starting with a base and a hyphen, which covers the mode variants.
     */
    @PluginMethod
    public void idsEntreguesRemedio(PluginCall call) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the manager the call rejects rather than return an empty list, which would read
        // as nothing delivered.
        if (manager == null) {
            call.reject(KinioLocale.text(getContext(), "Não foi possível consultar os avisos entregues."));
            return;
        }
        JSArray ids = new JSArray();
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            Notification notification = item.getNotification();
            boolean group = "cynedor_remedios".equals(notification.getGroup());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // && binds tighter than ||, so the null check guards both startsWith calls.
                group = group
                    || "remedio_alarme".equals(notification.getChannelId())
                    || "remedio_aviso".equals(notification.getChannelId())
                    || notification.getChannelId() != null &&
                        (notification.getChannelId().startsWith("remedio_alarme-") ||
                         notification.getChannelId().startsWith("remedio_aviso-"));
            }
            // Só entram notificações de remédio entregues sem tag.
            if (item.getTag() == null && group) ids.put(item.getId());
        }
        JSObject result = new JSObject();
        result.put("ids", ids);
        call.resolve(result);
    }

    @PluginMethod
    public void criarCanal(PluginCall call) {
        Context context = getContext();
        // The policy is saved on every version and before any channel work, so it persists even if
        // creation fails; apply writes in the background and gives no failure signal.
        // somNoSilencioso is stored as true unless the call passed an explicit false.
        context.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE).edit()
            .putBoolean("somNoSilencioso", !Boolean.FALSE.equals(call.getBoolean("somNoSilencioso", true)))
            .putString("modo", call.getString("modo", "somEVibrar"))
            .apply();

        JSObject result = new JSObject();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // A null manager reports criado false, but canalId is still returned below.
                if (nm != null) {
                    // The alarm usage routes the sound through the alarm stream; diagnostico later
                    // reads it back through getAudioAttributes to set usoAlarme.
                    AudioAttributes audioAttrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                    NotificationChannel alarmChannel = new NotificationChannel(
                        CANAL_ID,
                        KinioLocale.text(getContext(), "Alarme de remédio"),
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    // The base alarm channel both sounds and vibrates, matching the default
                    // somEVibrar mode.
                    alarmChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), audioAttrs);
                    alarmChannel.enableVibration(true);
                    alarmChannel.setShowBadge(true);
                    alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // Creating a channel that already exists does not reset its sound, vibration
                    // or importance, since the platform keeps those once the channel exists; only
                    // the name is refreshed.
                    nm.createNotificationChannel(alarmChannel);

                    // Canal de aviso: usa o som de notificação do celular.
                    NotificationChannel warningChannel = new NotificationChannel(
                        CANAL_AVISO_ID,
                        KinioLocale.text(getContext(), "Aviso de remédio (som do celular)"),
                        NotificationManager.IMPORTANCE_HIGH
                    );
                    warningChannel.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    );
                    warningChannel.enableVibration(true);
                    warningChannel.setShowBadge(true);
                    warningChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(warningChannel);

                    // Um canal próprio para cada combinação de canal base e modo.
                    for (String base : new String[] { CANAL_ID, CANAL_AVISO_ID }) {
                        for (String modo : new String[] { "som", "vibrar" }) {
                            NotificationChannel channel = new NotificationChannel(
                                base + "-" + modo + "-v1",
                                KinioLocale.text(getContext(), "Alarme de remédio") + " · " + ("som".equals(modo) ? KinioLocale.text(getContext(), "Só som") : KinioLocale.text(getContext(), "Só vibrar")),
                                NotificationManager.IMPORTANCE_HIGH
                            );
                            // vibrar channels have no sound and som channels do not vibrate; the
                            // ringtone and the usage follow the base, alarm or notification.
                            channel.setSound(
                                "vibrar".equals(modo) ? null : RingtoneManager.getDefaultUri(CANAL_ID.equals(base) ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION),
                                new AudioAttributes.Builder().setUsage(CANAL_ID.equals(base) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION).build()
                            );
                            channel.enableVibration("vibrar".equals(modo));
                            channel.setShowBadge(true);
                            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            nm.createNotificationChannel(channel);
                        }
                    }
                    result.put("criado", true);
                } else {
                    result.put("criado", false);
                }
            } catch (Exception e) {
                // Any failure is logged and reported as criado false instead of rejecting, so the
                // caller still receives canalId.
                Log.w(TAG, KinioLocale.text(getContext(), "Falha ao criar canal de alarme"), e);
                result.put("criado", false);
            }
        } else {
            // API < 26 não tem canais.
            result.put("criado", true);
        }

        // canalId comes from the call options, not from what was created, so it is returned even
        // when creation failed.
        result.put("canalId", canalEscolhido(call));
        call.resolve(result);
    }

    /**
     * Informa o estado do canal usado pelos avisos e dos ajustes do aparelho
     * que afetam o alarme.
     */
    @PluginMethod
    public void diagnostico(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();

        // True only when the call passes an explicit somNoSilencioso false, which selects the
        // notification-sound base.
        boolean usaCanalAviso = Boolean.FALSE.equals(call.getBoolean("somNoSilencioso", true));
        String canalId = canalEscolhido(call);
        // Only modo vibrar counts as no sound; som, somEVibrar and any unknown mode report
        // somAtivo true.
        boolean somAtivo = !"vibrar".equals(call.getString("modo", "somEVibrar"));
        boolean canalSilenciado = false;
        boolean usaSomAlarme;

        result.put("somNoSilencioso", !usaCanalAviso);
        result.put("somAtivo", somAtivo);
        result.put("suportaSomNoSilencioso", true);
        result.put("canalId", canalId);
        // Errors stored under the alarm_renewal and alarm_delivery preferences are passed through,
        // empty when none was stored.
        result.put("erroRenovacao", context.getSharedPreferences("alarm_renewal", Context.MODE_PRIVATE).getString("error", ""));
        result.put("erroEntrega", context.getSharedPreferences("alarm_delivery", Context.MODE_PRIVATE).getString("error", ""));
        result.put("somContinuo", true);
        result.put("vibracaoContinua", true);
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        result.put("notificacoesAtivas", notificationsEnabled);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 34 the answer is true with no query; from 34 on the manager is asked, and a
        // missing manager gives false.
        boolean canFullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || (notificationManager != null && notificationManager.canUseFullScreenIntent());
        result.put("podeTelaCheia", canFullScreen);

        // These defaults stand when the channel cannot be read: default importance, not silenced,
        // not missing. Below Android 8 there are no channels, so they also stand there.
        int canalImportance = NotificationManager.IMPORTANCE_DEFAULT;
        boolean canalMudo = false;
        boolean canalAusente = false;
        // A partir do Android 8 o uso do áudio vem do próprio canal.
        usaSomAlarme = Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !usaCanalAviso;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                // Reads the live channel, so changes the user made in system settings, such as
                // turning the sound off, show up here.
                NotificationChannel canal = notificationManager.getNotificationChannel(canalId);
                canalAusente = canal == null;
                if (canal != null) {
                    canalImportance = canal.getImportance();
                    // For vibrar the channel counts as silenced when it no longer vibrates; for
                    // every other mode, when its sound was removed. A user who muted
                    // remedio_alarme gets canalSilenciado true even at high importance.
                    canalMudo = "vibrar".equals(call.getString("modo", "somEVibrar")) ? !canal.shouldVibrate() : canal.getSound() == null;
                    canalSilenciado = canalImportance < NotificationManager.IMPORTANCE_DEFAULT || canalMudo;
                    // The usage is taken from the channel itself; a channel with no audio
                    // attributes reports false.
                    usaSomAlarme = canal.getAudioAttributes() != null &&
                        canal.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ALARM;
                }
            } else {
                canalAusente = true;
            }
        }
        result.put("canalSilenciado", canalSilenciado);
        // Visible heads-up alerts need at least high importance, so a channel lowered to default
        // gives false here while canalSilenciado stays false. Below API 26 the answer is always
        // true.
        result.put("podeAlertaVisivel", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (notificationManager != null && notificationManager.getNotificationChannel(canalId) != null &&
            notificationManager.getNotificationChannel(canalId).getImportance() >= NotificationManager.IMPORTANCE_HIGH));
        result.put("canalAusente", canalAusente);
        result.put("usoAlarme", usaSomAlarme);
        result.put("usaVolumeAlarme", usaSomAlarme);

        // Exact alarms need a grant only from Android 12; earlier versions report true.
        boolean exactAlarm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            exactAlarm = alarmManager != null && alarmManager.canScheduleExactAlarms();
        }
        result.put("podeAlarmeExato", exactAlarm);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports false, as if optimisation still applied.
        boolean ignorandoBateria = pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        result.put("ignorandoOtimizacaoBateria", ignorandoBateria);

        // Any filter value not listed keeps desconhecido.
        String modoDisturbio = "desconhecido";
        if (notificationManager != null) {
            switch (notificationManager.getCurrentInterruptionFilter()) {
                case NotificationManager.INTERRUPTION_FILTER_ALL: modoDisturbio = "todas"; break;
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY: modoDisturbio = "prioridade"; break;
                case NotificationManager.INTERRUPTION_FILTER_ALARMS: modoDisturbio = "alarmes"; break;
                case NotificationManager.INTERRUPTION_FILTER_NONE: modoDisturbio = "nenhuma"; break;
            }
        }
        result.put("modoDisturbio", modoDisturbio);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager both volumes report 0, which looks the same as a muted stream.
        int volumeAlarme = audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int volumeMaximo = audioManager == null ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        result.put("volumeAlarme", volumeAlarme);
        result.put("volumeAlarmeMaximo", volumeMaximo);

        // Volume do stream usado pelo canal: alarme ou notificação.
        result.put("volumeSom", audioManager == null ? 0 : audioManager.getStreamVolume(
            usaSomAlarme ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION));
        // Ringer values other than the three listed keep desconhecido.
        String modoToque = "desconhecido";
        if (audioManager != null) {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT: modoToque = "silencioso"; break;
                case AudioManager.RINGER_MODE_VIBRATE: modoToque = "vibrando"; break;
                case AudioManager.RINGER_MODE_NORMAL: modoToque = "normal"; break;
            }
        }
        result.put("modoToque", modoToque);

        result.put("fabricante", Build.MANUFACTURER);
        call.resolve(result);
    }

    /**
     * Abre a tela de ajustes certa para cada permissão. Tentamos primeiro a tela
     * específica; se ela não abrir, caímos pra tela genérica do app. Tipos
     * desconhecidos são rejeitados.
     */
    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        // A missing tipo rejects here; an unknown one rejects at the default branch before
        // anything is launched.
        String type = call.getString("tipo");
        if (type == null) {
            call.reject(KinioLocale.text(getContext(), "Parâmetro tipo é obrigatório."));
            return;
        }

        Context appCtx = getContext();
        Intent specific;
        switch (type) {
            case "notificacoes":
                // Each version gate falls back to the app details screen, which exists on every
                // version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    specific = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    specific.putExtra(Settings.EXTRA_APP_PACKAGE, appCtx.getPackageName());
                } else {
                    specific = appDetailsIntent(appCtx);
                }
                break;
            case "alarmeExato":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    specific = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // The package URI targets this app's own entry in the exact alarm screen.
                    specific.setData(Uri.parse("package:" + appCtx.getPackageName()));
                } else {
                    specific = appDetailsIntent(appCtx);
                }
                break;
            case "telaCheia":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    specific = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    specific.setData(Uri.parse("package:" + appCtx.getPackageName()));
                } else {
                    specific = appDetailsIntent(appCtx);
                }
                break;
            case "naoPerturbe":
                // A raw action string with no version gate; if no activity handles it, the
                // fallback below opens app details.
                specific = new Intent("android.settings.ZEN_MODE_SETTINGS");
                break;
            case "som":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    specific = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    specific.putExtra(Settings.EXTRA_APP_PACKAGE, appCtx.getPackageName());
                    // Opens the channel screen for the same channel the current options select, so
                    // the user edits the channel reminders actually use.
                    specific.putExtra(Settings.EXTRA_CHANNEL_ID, canalEscolhido(call));
                } else specific = appDetailsIntent(appCtx);
                break;
            case "bateria":
                // There is no direct battery optimisation screen here; the user is sent to app
                // details.
                specific = appDetailsIntent(appCtx);
                break;
            case "volume":
                specific = new Intent(Settings.ACTION_SOUND_SETTINGS);
                break;
            case "fabricante":
                // Samsung: ajustes de notificação do app; demais: tela de permissões da MIUI.
                if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    specific = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    specific.putExtra(Settings.EXTRA_APP_PACKAGE, appCtx.getPackageName());
                    break;
                }
                // Any other device, or that manufacturer below Android 8, gets an explicit
                // component that exists only on some devices; where it is absent startActivity
                // throws and the fallback runs.
                specific = new Intent();
                specific.setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                ));
                specific.putExtra("extra_pkgname", appCtx.getPackageName());
                break;
            default:
                call.reject(KinioLocale.text(getContext(), "Tipo de ajuste desconhecido."));
                return;
        }

        JSObject result = new JSObject();
        try {
            // These intents carry no NEW_TASK flag, so they are started from the activity; if
            // getActivity returns null the call throws and also reaches the fallback.
            getActivity().startActivity(specific);
            result.put("aberto", true);
        } catch (Exception e) {
            Log.w(TAG, KinioLocale.text(getContext(), "Ajuste '") + type + KinioLocale.text(getContext(), "' indisponível neste aparelho, usando tela do app"), e);
            // The fallback opens app details; if that fails too, aberto is false and the call
            // still resolves instead of rejecting.
            try {
                getActivity().startActivity(appDetailsIntent(appCtx));
                result.put("aberto", true);
            } catch (Exception e2) {
                Log.w(TAG, KinioLocale.text(getContext(), "Não foi possível abrir nenhuma tela de ajustes"), e2);
                result.put("aberto", false);
            }
        }
        call.resolve(result);
    }

    /**
     * Builds the generic per-app settings intent; NEW_TASK lets it start from a non-activity
     * context as well.
     */
    private Intent appDetailsIntent(Context ctx) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
