/*
 * Foreground service that plays looping alarm sound and vibration while one or more alarm
 * notifications stay posted. begin starts it, and each start adds an id to alarms. The first start
 * promotes a silent playback notification to foreground and begins the check loop. Every 500 ms
 * the loop drops ids whose notifications are gone, recomputes sound and vibration, re-promotes
 * when the foreground alarm left, and stops after RING_LIMIT_MS or when nothing plays. silence
 * removes ids via the static running reference, hopping to the main thread so alarms is only
 * changed there.
 */
package com.cynedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlarmSoundService extends Service {
  /**
   * Fixed id for the playback notification, kept apart from alarm ids so startForeground always
   * replaces the same entry.
   */
  private static final int PLAYBACK_ID = Integer.MAX_VALUE - 648;
  private static final String PLAYBACK_CHANNEL = "kinio_alarm_playback";
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at this instance.
   */
  private static AlarmSoundService running;
  /**
   * Insertion order matters: promote falls back to the oldest remaining alarm via
   * iterator().next().
   */
  private final Map<Integer, Notification> alarms = new LinkedHashMap<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AudioManager audio;
  private AudioFocusRequest focus;
  private MediaPlayer player;
  private Vibrator vibrator;
  /**
   * MIN_VALUE means not yet in foreground; the same value marks a missing alarmId extra.
   */
  private int foregroundId = Integer.MIN_VALUE;
  /**
   * Measured on elapsedRealtime, so wall-clock changes do not shorten or extend the ring limit.
   */
  private long started;

  static void begin(Context context, int id, Notification notification) {
    // When neither sound nor vibration is allowed, the service is never started.
    if (!audible(context, notification) && !AlarmVibration.allowed(context, notification)) return;
    Intent starter = new Intent(context, AlarmSoundService.class)
      .putExtra("alarmId", id)
      .putExtra("alarmNotification", notification);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      context.startForegroundService(starter);
    else context.startService(starter);
  }

  static void silence(int id) {
    AlarmSoundService service = running;
    if (service == null) return;
    // Removing the last alarm stops the service; removing the foreground one hands the playback
    // notification to the next alarm.
    Runnable stop = () -> {
      service.alarms.remove(id);
      if (service.alarms.isEmpty()) service.stopSelf();
      else if (service.foregroundId == id)
        service.promote(service.alarms.keySet().iterator().next());
    };
    if (Looper.myLooper() == Looper.getMainLooper()) stop.run();
    else service.handler.post(stop);
  }

  private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
    // Permanent or transient focus loss stops the whole service, vibration included; a duckable
    // loss is ignored.
    if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stopSelf();
  };

  private final Runnable check = new Runnable() {
    @Override
    public void run() {
      NotificationManager manager = getSystemService(NotificationManager.class);
      HashSet<Integer> active = new HashSet<>();
      // Only untagged notifications count, matching alarms that are keyed by plain id.
      for (StatusBarNotification item : manager.getActiveNotifications())
        if (item.getTag() == null) active.add(item.getId());
      alarms.keySet().retainAll(active);
      // For example, with started at T, the tick at or after T plus 120000 ms stops the service
      // even if the notification is still posted.
      if (alarms.isEmpty()
        || SystemClock.elapsedRealtime() - started >= AlarmSoundPolicy.RING_LIMIT_MS
        || !reconcile()) {
        stopSelf();
        return;
      }
      if (!alarms.containsKey(foregroundId)) promote(alarms.keySet().iterator().next());
      // The loop re-posts itself; onDestroy ends it by removing all handler callbacks.
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    running = this;
  }

  private static boolean audible(Context context, Notification notification) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Before Android O there are no channels, so the channel check below is skipped and sound is
    // allowed by it.
    NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? manager.getNotificationChannel(notification.getChannelId())
      : null;
    boolean channelAllowsSound = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
      || (channel != null
        && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
        && channel.getSound() != null);
    String mode = context.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE)
      .getString("modo", "somEVibrar");
    // "vibrar" mode never plays sound; AlarmVibration likewise rejects vibration in "som" mode.
    if ("vibrar".equals(mode)) return false;
    // Turning off sound in silent mode keeps the alarm audible while the ringer is on normal.
    return AlarmSoundPolicy.shouldPlay(
      context.getSharedPreferences("alarm_audio_policy", Context.MODE_PRIVATE)
        .getBoolean("somNoSilencioso", true) || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL,
      NotificationManagerCompat.from(context).areNotificationsEnabled(),
      channelAllowsSound,
      audio.getStreamVolume(AudioManager.STREAM_ALARM),
      manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE,
      audio.getMode() == AudioManager.MODE_IN_CALL || audio.getMode() == AudioManager.MODE_IN_COMMUNICATION
    );
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    int id = intent.getIntExtra("alarmId", Integer.MIN_VALUE);
    Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? intent.getParcelableExtra("alarmNotification", Notification.class)
      : intent.getParcelableExtra("alarmNotification");
    if (id == Integer.MIN_VALUE || notification == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A new id restarts the ring clock, so a later alarm gets its full window; repeating a start
    // for a known id keeps the clock.
    if (!alarms.containsKey(id)) started = SystemClock.elapsedRealtime();
    alarms.put(id, notification);
    // Only the first alarm starts output and the loop; later alarms are picked up by reconcile on
    // the next tick.
    if (foregroundId == Integer.MIN_VALUE) {
      promote(id);
      started = SystemClock.elapsedRealtime();
      reconcile();
      handler.post(check);
    }
    return START_NOT_STICKY;
  }

  /**
   * The first audible alarm in insertion order chooses the sound, and vibration runs if any alarm
   * allows it. A player that is already running is kept even if that alarm changes.
   */
  private boolean reconcile() {
    Notification audible = null;
    boolean vibrate = false;
    for (Notification notification : alarms.values()) {
      if (audible == null && audible(this, notification)) audible = notification;
      vibrate |= AlarmVibration.allowed(this, notification);
    }
    if (vibrate && vibrator == null) vibrator = AlarmVibration.start(this);
    else if (!vibrate && vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    if (audible == null) stopSound();
    else if (player == null) startSound(audible);
    return player != null || vibrator != null;
  }

  private boolean startSound(Notification notification) {
    audio = getSystemService(AudioManager.class);
    AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(focusListener)
        .build();
      result = audio.requestAudioFocus(focus);
    } else result = audio.requestAudioFocus(focusListener,
      AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    // With focus denied the player stays null, so each later reconcile tick asks for focus again.
    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      AlarmDelivery.recordError(this, KinioLocale.text(this,
        "Outro áudio impediu o som do alarme. Confira o teste no celular."));
      return false;
    }
    // Tone order: the channel's sound on O and later, else the default alarm tone, else the
    // default notification tone.
    Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = getSystemService(NotificationManager.class)
        .getNotificationChannel(notification.getChannelId());
      if (channel != null && channel.getSound() != null) tone = channel.getSound();
    }
    if (tone == null) tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(attributes);
      player.setDataSource(this, tone);
      player.setLooping(true);
      // The error listener releases the player and focus, so the next reconcile tick may try
      // again.
      player.setOnErrorListener((source, what, extra) -> {
        AlarmDelivery.recordError(this, KinioLocale.text(this,
          "O som não pôde ser reproduzido. Escolha um som nos ajustes do alarme."));
        stopSound();
        return true;
      });
      player.prepare();
      player.start();
      // A successful start clears any error stored earlier under alarm_delivery.
      getSharedPreferences("alarm_delivery", MODE_PRIVATE).edit().remove("error").apply();
    } catch (Exception error) {
      AlarmDelivery.recordError(this, KinioLocale.text(this,
        "O som não pôde ser reproduzido. Escolha um som nos ajustes do alarme."));
      stopSound();
      return false;
    }
    return player != null;
  }

  /**
   * Safe to call repeatedly; focus is given up with the same request or listener used to obtain
   * it.
   */
  private void stopSound() {
    if (player != null) {
      try { player.stop(); } catch (Exception ignored) {}
      player.release();
      player = null;
    }
    if (audio != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null)
        audio.abandonAudioFocusRequest(focus);
      else audio.abandonAudioFocus(focusListener);
      audio = null;
      focus = null;
    }
  }

  private void promote(int id) {
    foregroundId = id;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        PLAYBACK_CHANNEL,
        KinioLocale.text(this, "Som do alarme em andamento"),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setSound(null, null);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }
    // Tapping the playback notification opens the foreground alarm's own content intent.
    Notification notification = new NotificationCompat.Builder(this, PLAYBACK_CHANNEL)
      .setSmallIcon(R.drawable.kinio_alarm_clock)
      .setContentTitle(KinioLocale.text(this, "Alarme de remédio em andamento"))
      .setContentText(KinioLocale.text(this, "Abra o aviso do remédio para confirmar ou adiar."))
      .setContentIntent(alarms.get(id).contentIntent)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build();
    // From Android Q the media-playback foreground type is declared explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(PLAYBACK_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(PLAYBACK_ID, notification);
  }

  @Override public void onDestroy() {
    if (running == this) running = null;
    handler.removeCallbacksAndMessages(null);
    stopSound();
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    // Removes the playback notification along with the foreground state.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
