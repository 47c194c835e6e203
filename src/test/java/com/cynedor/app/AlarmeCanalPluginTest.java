/*
 * Drives the AlarmeCanal plugin through WebLayer, reading the success, data and error fields of
 * each reply. The tests cover channel creation and the stored policy, the diagnostico report, the
 * settings screens abrirAjustes opens, the delivered notifications it lists, the generation from
 * iniciarRenovacao, and the pending action queue kept in RemedioAlarmActivity's store. Each test
 * starts its own WebLayer.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cynedor.host.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channels and diagnostics, the renewal generation, the queue of alarm actions. */
@RunWith(RobolectricTestRunner.class)
public class AlarmeCanalPluginTest {
    @Test
    public void criarCanalSavesThePolicyMakesTheChannelsAndDiagnosticoReadsThem() throws Exception {
        WebLayer web = WebLayer.start();
        // With modo som and somNoSilencioso false, criarCanal answers with the aviso som channel
        // and persists both options in alarm_audio_policy, the same store AlarmVibrationTest
        // writes.
        JSONObject made = web.call("AlarmeCanal", "criarCanal", new JSONObject().put("somNoSilencioso", false).put("modo", "som")).getJSONObject("data");
        assertTrue(made.getBoolean("criado"));
        assertEquals("remedio_aviso-som-v1", made.getString("canalId"));
        SharedPreferences policy = web.activity.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE);
        assertFalse(policy.getBoolean("somNoSilencioso", true));
        assertEquals("som", policy.getString("modo", ""));
        NotificationManager manager = web.activity.getSystemService(NotificationManager.class);
        // One call is expected to create all six channels: the two base ids, plus a som and a
        // vibrar variant with the v1 suffix for each of them; the aviso som variant must not
        // vibrate and the alarme vibrar variant must have no sound.
        for (String channel : new String[] { "remedio_alarme", "remedio_aviso", "remedio_alarme-som-v1", "remedio_alarme-vibrar-v1", "remedio_aviso-som-v1", "remedio_aviso-vibrar-v1" }) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        assertFalse(manager.getNotificationChannel("remedio_aviso-som-v1").shouldVibrate());
        assertEquals(null, manager.getNotificationChannel("remedio_alarme-vibrar-v1").getSound());

        // modo vibrar selects the alarme vibrar channel, reported present, not silenced and with
        // usoAlarme true; passing only somNoSilencioso false selects the base remedio_aviso
        // channel with usoAlarme false.
        JSONObject vibrate = web.call("AlarmeCanal", "diagnostico", new JSONObject().put("modo", "vibrar")).getJSONObject("data");
        assertEquals("remedio_alarme-vibrar-v1", vibrate.getString("canalId"));
        assertFalse(vibrate.getBoolean("somAtivo"));
        assertFalse(vibrate.getBoolean("canalAusente"));
        assertFalse(vibrate.getBoolean("canalSilenciado"));
        assertTrue(vibrate.getBoolean("usoAlarme"));
        JSONObject warning = web.call("AlarmeCanal", "diagnostico", new JSONObject().put("somNoSilencioso", false)).getJSONObject("data");
        assertEquals("remedio_aviso", warning.getString("canalId"));
        assertFalse(warning.getBoolean("somNoSilencioso"));
        assertFalse(warning.getBoolean("usoAlarme"));
    }

    @Test
    public void diagnosticoReportsAMissingChannel() throws Exception {
        WebLayer web = WebLayer.start();
        // No channel exists before criarCanal runs, so the report flags canalAusente and
        // podeAlertaVisivel comes back false.
        JSONObject report = web.call("AlarmeCanal", "diagnostico").getJSONObject("data");
        assertTrue(report.getBoolean("canalAusente"));
        assertFalse(report.getBoolean("podeAlertaVisivel"));
    }

    @Test
    public void abrirAjustesOpensTheScreenOfEachKindAndRejectsOthers() throws Exception {
        WebLayer web = WebLayer.start();
        // For tipo som, the plugin opens the channel settings page of the channel that modo
        // selects, passing that channel's id as the extra.
        assertTrue(web.call("AlarmeCanal", "abrirAjustes", new JSONObject().put("tipo", "som").put("modo", "vibrar")).getJSONObject("data").getBoolean("aberto"));
        Intent channel = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("remedio_alarme-vibrar-v1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Pairs each remaining tipo with the intent action the plugin must start; one of these
        // actions is given as a literal string rather than a Settings constant.
        String[][] kinds = {
            { "notificacoes", Settings.ACTION_APP_NOTIFICATION_SETTINGS }, { "alarmeExato", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM },
            { "telaCheia", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT }, { "naoPerturbe", "android.settings.ZEN_MODE_SETTINGS" },
            { "bateria", Settings.ACTION_APPLICATION_DETAILS_SETTINGS }, { "volume", Settings.ACTION_SOUND_SETTINGS } };
        for (String[] kind : kinds) {
            web.call("AlarmeCanal", "abrirAjustes", new JSONObject().put("tipo", kind[0]));
            assertEquals(kind[0], kind[1], shadowOf(web.activity).getNextStartedActivity().getAction());
        }
        // A call with no tipo fails, and so does one with an unknown tipo; only the unknown one is
        // checked for its message.
        assertFalse(web.call("AlarmeCanal", "abrirAjustes").getBoolean("success"));
        JSONObject unknown = web.call("AlarmeCanal", "abrirAjustes", new JSONObject().put("tipo", "wifi"));
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Unknown settings type.", unknown.getJSONObject("error").getString("message"));
    }

    @Test
    public void idsEntreguesRemedioListsTheDeliveredMedicineNotifications() throws Exception {
        WebLayer web = WebLayer.start();
        web.call("AlarmeCanal", "criarCanal");
        NotificationManager manager = web.activity.getSystemService(NotificationManager.class);
        // Only id 5 is listed. Id 6 is on a channel outside the remedio set. Id 7, posted with a
        // tag on the base remedio_alarme channel, is also left out.
        manager.notify(5, new Notification.Builder(web.activity, "remedio_alarme-som-v1").setSmallIcon(R.drawable.kinio_alarm_clock).build());
        manager.notify(6, new Notification.Builder(web.activity, "outro").setSmallIcon(R.drawable.kinio_alarm_clock).build());
        manager.notify("tag", 7, new Notification.Builder(web.activity, "remedio_alarme").setSmallIcon(R.drawable.kinio_alarm_clock).build());
        JSONArray ids = web.call("AlarmeCanal", "idsEntreguesRemedio").getJSONObject("data").getJSONArray("ids");
        assertEquals("[5]", ids.toString());
    }

    @Test
    public void iniciarRenovacaoKeepsTheGenerationOnlyWhileNothingChanged() throws Exception {
        WebLayer web = WebLayer.start();
        // The generation stays the same for equal options, and it changes when a revision is added
        // or ligados turns false. Turning ligados back on gives a value different from the paused
        // one.
        String first = generation(web, new JSONObject().put("ligados", true));
        assertEquals(first, generation(web, new JSONObject().put("ligados", true)));
        // A 64-character lowercase revision is accepted; the same length in uppercase makes the
        // call fail, as checked at the end.
        String revision = "ab".repeat(32);
        String revised = generation(web, new JSONObject().put("ligados", true).put("revision", revision));
        assertNotEquals(first, revised);
        assertEquals(revised, generation(web, new JSONObject().put("ligados", true).put("revision", revision)));
        String paused = generation(web, new JSONObject().put("ligados", false));
        assertNotEquals(revised, paused);
        assertNotEquals(paused, generation(web, new JSONObject().put("ligados", true)));
        assertFalse(web.call("AlarmeCanal", "iniciarRenovacao", new JSONObject().put("ligados", true).put("revision", "AB".repeat(32))).getBoolean("success"));
    }

    /**
     * Calls iniciarRenovacao and returns only the generation string from its data.
     */
    private static String generation(WebLayer web, JSONObject options) throws Exception {
        return web.call("AlarmeCanal", "iniciarRenovacao", options).getJSONObject("data").getString("generation");
    }

    @Test
    public void theActionQueueIsReadUntilConfirmedAndAnnouncedOnResume() throws Exception {
        WebLayer web = WebLayer.start();
        String listener = web.listen("AlarmeCanal", "acoesDisponiveis");
        // Seeds the queue directly as a JSON array under the pending key. Action a carries an
        // actionAt of 1000, and action b carries none.
        web.activity.getSharedPreferences(RemedioAlarmActivity.STORE, Context.MODE_PRIVATE).edit().putString("pending",
            "[{\"token\":\"a\",\"actionId\":\"TOMEI\",\"actionAt\":1000},{\"token\":\"b\",\"actionId\":\"SONECA\"}]").commit();
        JSONArray first = web.call("AlarmeCanal", "acoesPendentes").getJSONObject("data").getJSONArray("actions");
        assertEquals(2, first.length());
        // Action b had no actionAt, so the plugin stamps one. The second read returns the same
        // stamp, so it is kept across reads rather than taken anew, while a keeps its 1000.
        long stamped = first.getJSONObject(1).getLong("actionAt");
        JSONArray second = web.call("AlarmeCanal", "acoesPendentes").getJSONObject("data").getJSONArray("actions");
        assertEquals(stamped, second.getJSONObject(1).getLong("actionAt"));
        assertEquals(1000, second.getJSONObject(0).getLong("actionAt"));

        // Confirming token a removes only that entry, and b stays queued until it is confirmed.
        assertTrue(web.call("AlarmeCanal", "confirmarAcao", new JSONObject().put("token", "a")).getBoolean("success"));
        JSONArray left = web.call("AlarmeCanal", "acoesPendentes").getJSONObject("data").getJSONArray("actions");
        assertEquals(1, left.length());
        assertEquals("b", left.getJSONObject(0).getString("token"));

        // Pausing and then resuming the activity fires acoesDisponiveis to the listener registered
        // earlier, matched by its callbackId.
        web.controller.pause().resume();
        assertEquals(listener, web.await(listener).getString("callbackId"));
    }
}
