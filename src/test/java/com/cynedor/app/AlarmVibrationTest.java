/*
 * Checks how AlarmVibration.allowed combines the stored alarm audio policy, the ringer mode, the
 * audio mode and whether the notification's channel vibrates. The helpers on and policy set up
 * each input, and the single test changes one input at a time, so each assertion depends on the
 * state the lines before it left.
 */
package com.cynedor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmVibrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a high-importance channel with the given vibration setting before building, so the
     * returned notification is bound to that channel id.
     */
    private Notification on(String channelId, boolean vibrates) {
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(vibrates);
        app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new Notification.Builder(app, channelId).build();
    }

    /**
     * Writes the mode and flag that the tests expect allowed to read; commit writes synchronously,
     * so the next assertion already sees the new policy.
     */
    private void policy(String mode, boolean soundWhenSilent) {
        app.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE).edit().putString("modo", mode).putBoolean("somNoSilencioso", soundWhenSilent).commit();
    }

    @Test
    public void vibrationFollowsThePolicyTheRingerTheCallAndTheChannel() {
        Notification alarm = on("remedio_alarme", true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        policy("somEVibrar", true);
        assertTrue(AlarmVibration.allowed(app, alarm));
        assertFalse(AlarmVibration.allowed(app, on("quiet", false)));

        // Under a silent ringer, somEVibrar with the flag true still permits vibration, while
        // vibrar with the flag false does not, until the ringer is normal again.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(AlarmVibration.allowed(app, alarm));
        policy("vibrar", false);
        assertFalse(AlarmVibration.allowed(app, alarm));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(AlarmVibration.allowed(app, alarm));

        policy("som", true);
        assertFalse(AlarmVibration.allowed(app, alarm));
        policy("somEVibrar", true);
        // An audio mode of in-communication blocks vibration even under the permissive somEVibrar
        // policy.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(AlarmVibration.allowed(app, alarm));
    }
}
