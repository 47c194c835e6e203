/*
 * Runs AlarmSoundService under Robolectric the way alarm delivery starts it. prepare saves an
 * audio policy through criarCanal, sets the alarm volume to 5 and registers the default alarm tone
 * with the shadow media player. ring posts a notification and calls AlarmSoundService.begin, then
 * reads from the application's queue whether a start was requested and runs that intent through a
 * ServiceController. The tests check audio focus for sound, the shadow vibrator for vibration and
 * isStoppedBySelf for when the service ends.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import com.cynedor.host.WebLayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The alarm sound and vibration, as AlarmDelivery starts the service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundServiceTest {
    /**
     * Set by prepare and used by ring, vibrating and the assertions, so each test calls prepare
     * first.
     */
    private Application app;
    private AudioManager audio;

    /** The phone: its alarm tone, alarm volume up, the channels made with criarCanal for this mode. */
    private void prepare(String mode) throws Exception {
        prepare(new JSONObject().put("modo", mode));
    }

    private void prepare(JSONObject policy) throws Exception {
        WebLayer web = WebLayer.start();
        app = RuntimeEnvironment.getApplication();
        // criarCanal saves the mode and the sound-in-silent choice that begin reads later; the
        // nothing-starts test rewrites the saved mode directly in alarm_audio_policy.
        web.call("AlarmeCanal", "criarCanal", policy);
        shadowOf(Looper.getMainLooper()).idle();
        audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Registers a 3000 ms media entry for the default alarm tone so the shadow media player
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Posts an alarm notification and starts the service for it as AlarmDelivery.delivered does; null when it is not started. */
    private ServiceController<AlarmSoundService> ring(int id, String channel, ServiceController<AlarmSoundService> running) {
        Notification alarm = new Notification.Builder(app, channel).setSmallIcon(R.drawable.kinio_alarm_clock).build();
        app.getSystemService(NotificationManager.class).notify(id, alarm);
        // begin decides whether to start the service. When it declines, no intent is queued and
        // ring returns null.
        AlarmSoundService.begin(app, id, alarm);
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) return null;
        // A second alarm goes to the service already running, with start id 2, so a single
        // instance handles both alarms.
        if (running != null) return running.withIntent(start).startCommand(0, 2);
        return Robolectric.buildService(AlarmSoundService.class, start).create().startCommand(0, 1);
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void ringsAndVibratesUntilTheAlarmIsGone() throws Exception {
        prepare("somEVibrar");
        ServiceController<AlarmSoundService> service = ring(61, "remedio_alarme", null);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(vibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds of ringing the service is still running; only cancelling the
        // notification makes it stop, within a second.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        app.getSystemService(NotificationManager.class).cancel(61);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service is what ends the vibration.
        service.destroy();
        assertFalse(vibrating());
    }

    @Test
    public void stopsAfterTwoMinutes() throws Exception {
        prepare("somEVibrar");
        ServiceController<AlarmSoundService> service = ring(62, "remedio_alarme", null);
        // The clock is advanced directly and the looper idled 600 ms so the service's pending work
        // runs: at 119 s the service keeps ringing, at 120 s it stops.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void silenceStopsOneAlarmAndTheLastStopsTheService() throws Exception {
        prepare("somEVibrar");
        ServiceController<AlarmSoundService> service = ring(63, "remedio_alarme", null);
        ring(64, "remedio_alarme", service);
        // Silencing one of two alarms keeps the service running; silencing the last one stops it.
        AlarmSoundService.silence(63);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        AlarmSoundService.silence(64);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theSavedModeChoosesSoundOrVibration() throws Exception {
        prepare("vibrar");
        // The vibrar mode has its own channel id; the service vibrates without requesting audio
        // focus.
        ring(65, "remedio_alarme-vibrar-v1", null);
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(vibrating());
    }

    @Test
    public void soundOnlyDoesNotVibrate() throws Exception {
        prepare("som");
        ring(66, "remedio_alarme-som-v1", null);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertFalse(vibrating());
    }

    @Test
    public void nothingStartsWhenNeitherSoundNorVibrationIsAllowed() throws Exception {
        prepare("som");
        // At volume 0 in sound-only mode, begin starts nothing. Then, with sound and vibration
        // both allowed and the volume back up, an ongoing call also blocks the start.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        assertNull(ring(67, "remedio_alarme-som-v1", null));
        app.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE).edit().putString("modo", "somEVibrar").commit();
        audio.setMode(AudioManager.MODE_IN_CALL);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        assertNull(ring(68, "remedio_alarme", null));
    }

    @Test
    public void withoutSoundInSilentModeItRingsOnlyWhenTheRingerIsOn() throws Exception {
        prepare(new JSONObject().put("modo", "som").put("somNoSilencioso", false));
        // With somNoSilencioso false, a silent ringer blocks the start, while a normal ringer lets
        // sound begin.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(ring(69, "remedio_aviso-som-v1", null));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertNotNull(ring(70, "remedio_aviso-som-v1", null));
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
    }
}
