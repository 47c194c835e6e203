/*
 * Shows a full-screen medicine alarm over the lock screen and turns the user's choice into a saved
 * action. showAlarm checks the incoming intent, picks the alarm group to display and applies any
 * action the intent carries. refreshAlarm then polls AlarmGroupReader.active every 350 ms and
 * rebuilds the view only when the set of active alarms changes. The confirm and snooze actions
 * append an entry to the "pending" queue in SharedPreferences before stopping the sound and
 * notifications. The silence and back actions stop them without saving anything. The fields
 * groupKey, payload, scroll and responding carry state between these paths.
 */
package com.cynedor.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemedioAlarmActivity extends ComponentActivity {
  /**
   * SharedPreferences file whose "pending" key holds the JSON array of saved actions; it is
   * package-visible rather than private.
   */
  static final String STORE = "remedio_alarm_actions";
  /**
   * Parsed payload from the opening intent; showSnoozed sets it to null, which stops polling and
   * makes back simply finish.
   */
  private JSONObject payload;
  private int alarmId;
  /**
   * Group currently on screen; null until the first showAlarm, and refreshAlarm moves it to
   * another active group when this one empties.
   */
  private String groupKey;
  /**
   * Current root view; reset to null when the group changes so the next rebuild starts scrolled to
   * the top.
   */
  private ScrollView scroll;
  /**
   * Wake-up time of the latest snooze saved by saveDose, used as the time shown on the snoozed
   * screen.
   */
  private long lastSnoozedAt;
  /**
   * Set while saves run, so a second tap cannot start another save and the poll does not rebuild
   * mid-save.
   */
  private boolean responding;
  /**
   * State string of the last rebuild; polling skips rebuilding while a freshly computed string
   * equals it.
   */
  private String signature = "";
  private final Handler refreshHandler = new Handler(Looper.getMainLooper());
  /**
   * Self-rescheduling poll: it keeps posting itself until the activity finishes or payload is
   * cleared.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (!responding && payload != null) refreshAlarm(false);
      if (!isFinishing() && payload != null) refreshHandler.postDelayed(this, 350);
    }
  };

  @Override protected void onResume() {
    super.onResume();
    // Removing before posting keeps a second resume from starting a parallel polling loop.
    refreshHandler.removeCallbacks(refresh);
    refreshHandler.post(refresh);
  }
  @Override protected void onPause() {
    refreshHandler.removeCallbacks(refresh);
    super.onPause();
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // A back press never records a dose: on the snoozed screen it closes, otherwise it silences
    // the shown group and closes.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (payload == null) finish(); else silenceGroup(true);
      }
    });
    // API 27 and above use the activity methods; older versions need the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    showAlarm(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    showAlarm(intent);
  }

  private void showAlarm(Intent intent) {
    try {
      // MIN_VALUE marks a missing id and is rejected below; a missing payload or "extra" object
      // throws and reaches the catch, which finishes.
      alarmId = intent.getIntExtra("alarmId", Integer.MIN_VALUE);
      payload = new JSONObject(intent.getStringExtra("alarmPayload"));
      String origin = payload.getJSONObject("extra").optString("origem");
      boolean test = origin.equals("remedio_teste");
      // Only the three listed origins are handled; any other alarm closes the screen.
      if (alarmId == Integer.MIN_VALUE || (!origin.equals("remedio") && !origin.equals("remedio_soneca") && !test)) { finish(); return; }
      // If the notification that opened the screen is gone, only refresh;
      // its action is not applied.
      boolean active = false;
      // Only an untagged notification with this id counts as the opening one.
      for (StatusBarNotification notification : getSystemService(NotificationManager.class).getActiveNotifications())
        if (notification.getId() == alarmId && notification.getTag() == null) active = true;
      // With a null groupKey no entry matches, so refreshAlarm falls back to the first active
      // group or finishes if none remain.
      if (!active) { refreshAlarm(true); return; }
      AlarmGroupReader.Entry selected = new AlarmGroupReader.Entry(payload, alarmId);
      String action = intent.getStringExtra("alarmAction");
      // Switch to the group of the opening notification when an action was
      // requested or the current group is no longer active.
      if (groupKey == null || currentGroup().isEmpty() || action != null) {
        // Clearing scroll makes the new group open at the top instead of the old offset.
        groupKey = selected.group; scroll = null;
      }
      // The screen is built before any action runs, so it exists even when the action then fails
      // and refreshes.
      refreshAlarm(true);
      // A silence action is honoured for any alarm, a test action only for test alarms; both stop
      // sound and notifications without queuing anything.
      if ("SILENCIAR".equals(action) || (test && "TESTE".equals(action))) {
        clear(selected); refreshAlarm(true);
      }
      else if (!test && ("TOMEI".equals(action) || "SONECA".equals(action))) respond(selected, action);
      // Keep polling the active alarms while the screen is open.
      refreshHandler.removeCallbacks(refresh);
      if (!isFinishing() && payload != null) refreshHandler.postDelayed(refresh, 350);
    } catch (Exception e) { finish(); }
  }

  /**
   * Filters the active alarms to the shown group; the result may be empty.
   */
  private ArrayList<AlarmGroupReader.Entry> currentGroup() {
    ArrayList<AlarmGroupReader.Entry> result = new ArrayList<>();
    for (AlarmGroupReader.Entry entry : AlarmGroupReader.active(this, payload))
      if (entry.group.equals(groupKey)) result.add(entry);
    return result;
  }

  /**
   * Reads the active alarms and keeps those of groupKey, moving to another group or finishing when
   * none match. It then builds a signature from every active alarm and, unless force is set,
   * returns early when the signature is unchanged. Otherwise it replaces the whole view tree and
   * restores the previous scroll offset.
   */
  private void refreshAlarm(boolean force) {
    ArrayList<AlarmGroupReader.Entry> active = AlarmGroupReader.active(this, payload);
    ArrayList<AlarmGroupReader.Entry> entries = new ArrayList<>();
    for (AlarmGroupReader.Entry candidate : active) if (candidate.group.equals(groupKey)) entries.add(candidate);
    if (entries.isEmpty()) {
      if (active.isEmpty()) { finish(); return; }
      // active is not sorted yet here, so the fallback group follows the reader's order; it opens
      // at the top.
      groupKey = active.get(0).group; scroll = null;
      for (AlarmGroupReader.Entry candidate : active) if (candidate.group.equals(groupKey)) entries.add(candidate);
    }
    // Sorting by occurrence makes the signature independent of the reader's order and puts the
    // other-group buttons in time order.
    active.sort((left, right) -> left.occurrence.compareTo(right.occurrence));
    entries.sort((left, right) -> left.shown.medicine.compareToIgnoreCase(right.shown.medicine));
    StringBuilder signatureBuilder = new StringBuilder(groupKey);
    for (AlarmGroupReader.Entry candidate : active)
      signatureBuilder.append('|').append(candidate.occurrence).append(candidate.ids).append(candidate.payload);
    // Polling rebuilds only on change, so scrolling and taps aren't disturbed every 350 ms.
    if (!force && signature.equals(signatureBuilder.toString())) return;
    signature = signatureBuilder.toString();
    // The header (test flag, time, person) comes from the entry that sorts first by medicine name.
    AlarmGroupReader.Entry entry = entries.get(0);
    boolean test = entry.test;
    AlarmPresentation shown = entry.shown;
    // Read before setContentView replaces the old ScrollView.
    int previousScroll = scroll == null ? 0 : scroll.getScrollY();
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER);
    int pad = (int) (24 * getResources().getDisplayMetrics().density); layout.setPadding(pad,pad,pad,pad);
    layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffdce8de, 0xfff6f4ee}));

    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.kinio_symbol); icon.setContentDescription("Kinio");
    int iconSize = dp(32);
    layout.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
    layout.addView(text("Kinio", 18));
    ImageView bell = new ImageView(this);
    bell.setImageResource(R.drawable.kinio_alarm_clock);
    bell.setBackground(round(0xffcfe0d2, dp(50)));
    bell.setPadding(dp(22),dp(22),dp(22),dp(22)); bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(dp(92), dp(92));
    bellParams.topMargin = dp(20); bellParams.bottomMargin = dp(16);
    layout.addView(bell, bellParams);
    // Animator state can only be queried from API 26, so older versions always swing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
      // Stop the swing once the bell leaves the window.
      ObjectAnimator swing = ObjectAnimator.ofFloat(bell, View.ROTATION, 0f, -5f, 5f, -3f, 3f, 0f);
      swing.setDuration(1400); swing.setRepeatCount(ValueAnimator.INFINITE); swing.start();
      bell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {}
        // Each rebuild detaches the previous bell, and cancelling here keeps its infinite
        // animation from running on.
        @Override public void onViewDetachedFromWindow(View view) { swing.cancel(); }
      });
    }
    layout.addView(text(KinioLocale.text(this,test?"Teste de alarme":"Hora do remédio"),22));
    if (!shown.time.isEmpty()) { TextView time=text(shown.time,52); time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); layout.addView(time); }
    if (!shown.person.isEmpty()) { TextView person=text(shown.person,20); person.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); layout.addView(person); }
    // The pending count appears only when the group has more than one entry.
    if (entries.size() > 1) layout.addView(text(entries.size() + KinioLocale.text(this," remédios pendentes"), 18));

    for (AlarmGroupReader.Entry item : entries) {
      LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(20),dp(14),dp(20),dp(14)); card.setBackground(round(0xffffffff, dp(24)));
      TextView name=text(test ? KinioLocale.text(this,"Som e tela do alarme") : item.shown.medicine,24);
      name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      card.addView(name);
      if (!test && !item.shown.details.isEmpty()) card.addView(text(item.shown.details,18));
      // Each card confirms only its own entry; item.pet only changes the label.
      if (!test) button(card,KinioLocale.text(this,item.pet?"Administrado":"Já tomei"), true, () -> respond(item, "TOMEI"));
      LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); cardParams.topMargin=dp(16);
      layout.addView(card,cardParams);
    }
    // Test alarms get no snooze, since saveDose rejects them.
    if (!test) button(layout,KinioLocale.text(this,entries.size()>1?"Adiar pendentes 10 minutos":"Lembrar em 10 minutos"), false, this::snoozeGroup);
    Button silent = new Button(this);
    silent.setText(KinioLocale.text(this,test?"Encerrar teste":"Silenciar sem confirmar"));
    // Without finishing, the refresh moves to another active group or closes the screen if none
    // remain.
    styleButton(silent,false); silent.setOnClickListener(v -> silenceGroup(false));
    LinearLayout.LayoutParams silentParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); silentParams.topMargin=dp(8);
    layout.addView(silent,silentParams);

    // One button for each other active alarm group.
    HashSet<String> seenGroups = new HashSet<>();
    // Because active is sorted by occurrence and seenGroups admits each group once, each button
    // uses the earliest alarm of its group for person and time.
    for (AlarmGroupReader.Entry item : active) {
      if (item.group.equals(groupKey) || !seenGroups.add(item.group)) continue;
      String targetGroup = item.group;
      button(layout,KinioLocale.text(this,"Ver ")+(item.shown.person.isEmpty()?KinioLocale.text(this,"outro alarme"):item.shown.person)+" · "+item.shown.time,
          false,()->{groupKey=targetGroup;scroll=null;refreshAlarm(true);});
    }
 
    TextView warning=text(KinioLocale.text(this,test?"Nenhuma dose será registrada.":"Confirme cada remédio que você tomou."),16); warning.setTextColor(0xff50685b); layout.addView(warning);
    scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(layout); setContentView(scroll);
    ScrollView current = scroll;
    // Posted so it runs after layout; a group switch restores offset 0 because scroll was null.
    current.post(() -> current.scrollTo(0, previousScroll));
  }
  private TextView text(String value,int size){TextView t=new TextView(this);t.setText(value);t.setTextSize(size);t.setTextColor(0xff1b4341);t.setGravity(Gravity.CENTER);t.setPadding(0,dp(5),0,dp(5));return t;}
  /**
   * Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5, truncated to 53.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
  private GradientDrawable round(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(radius); return drawable;
  }

  private void styleButton(Button button, boolean primary) {
    button.setAllCaps(false); button.setTextSize(20); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setTextColor(primary?0xfff6f4ee:0xff1b4341);
    // Without clearing the tint, the theme tint would override the custom background colour.
    button.setBackgroundTintList(null);
    GradientDrawable shape = round(primary?0xff1b4341:0xfff6f4ee,dp(20));
    if (!primary) shape.setStroke(dp(1),0xff9bb6a4);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2269957a), shape, null));
    button.setMinHeight(dp(60));
    button.setPadding(dp(16),dp(12),dp(16),dp(12));
  }

  private void button(LinearLayout root,String label,boolean primary,Runnable action){
    Button b=new Button(this);b.setText(label);styleButton(b,primary);b.setOnClickListener(v->action.run());
    // This margin truncates instead of rounding like dp(): 12 at density 2.625 gives 31, while
    // dp(12) gives 32.
    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.topMargin=(int)(12*getResources().getDisplayMetrics().density);root.addView(b,p);
  }

  /**
   * Saves one entry's action. On failure it redraws, since saveDose has already shown the error
   * toast. On success it either leaves the screen or redraws, depending on whether any alarm is
   * still active.
   */
  private void respond(AlarmGroupReader.Entry entry, String actionId) {
    if (responding) return;
    responding = true;
    boolean saved = saveDose(entry, actionId, System.currentTimeMillis());
    responding = false;
    if (!saved) { refreshAlarm(true); return; }
    // When no alarm is left, a confirmation opens the app and a snooze shows
    // the snoozed screen.
    if (AlarmGroupReader.active(this, payload).isEmpty()) {
      if ("TOMEI".equals(actionId)) {
        toast(KinioLocale.text(this,"Confirmação guardada. Será registrada ao desbloquear o app."));
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main); finish();
        return;
      }
      // lastSnoozedAt was just set by saveDose for this snooze.
      showSnoozed(lastSnoozedAt);
      return;
    }
    if ("TOMEI".equals(actionId))
      toast(KinioLocale.text(this,"Confirmação guardada. Será registrada ao desbloquear o app."));
    refreshAlarm(true);
  }

  /**
   * Re-reads the active list and accepts the action only if an entry with the same occurrence and
   * group is still pending and isn't a test. Then it appends a queue item and stops that entry's
   * sound and notifications. It returns false when the entry is gone or when saving fails.
   */
  private boolean saveDose(AlarmGroupReader.Entry entry, String actionId, long now) {
    // Only alarms that are still pending can be acted on, so a stale screen
    // cannot register the same dose twice.
    AlarmGroupReader.Entry live=null;
    for (AlarmGroupReader.Entry pending : AlarmGroupReader.active(this,payload))
      if (pending.occurrence.equals(entry.occurrence) && pending.group.equals(entry.group)) { live=pending; break; }
    if (live==null || live.test) return false;
    // The live entry replaces the passed one, so the current payload and ids are saved and
    // cleared.
    entry=live;
    Integer snoozeId = null;
    try {
      // The class-wide lock serialises the read-append-write of the queue across instances in this
      // process.
      synchronized (RemedioAlarmActivity.class) {
        SharedPreferences store = getSharedPreferences(STORE, MODE_PRIVATE);
        JSONArray pending = new JSONArray(store.getString("pending", "[]"));
        JSONObject item = new JSONObject();
        // A random token gives each queued item its own identity, even for the same alarm and
        // action.
        item.put("token", UUID.randomUUID().toString()); item.put("actionId", actionId);
        item.put("actionAt", now); item.put("notification", entry.payload);
        if ("SONECA".equals(actionId)) {
          // Schedule the 10-minute snooze wake-up.
          snoozeId = AlarmSnooze.schedule(this, entry.payload.toString(), now);
          // 600000 ms is the 10-minute snooze delay, so the screen shows the snooze time without
          // asking the scheduler.
          lastSnoozedAt = now + 600000L;
          item.put("nativeSnoozeId", snoozeId); item.put("nativeSnoozeAt", lastSnoozedAt);
        }
        pending.put(item);
        // Success is reported only after the queue has been written.
        if (!store.edit().putString("pending", pending.toString()).commit()) throw new Exception(KinioLocale.text(this,"Cannot save action"));
      }
      // Sound and notifications stop only after the queue write succeeded, so a failure leaves the
      // alarm ringing.
      clear(entry);
      return true;
    } catch (Exception ignored) {
      // Drop the scheduled snooze when the queue update failed.
      if (snoozeId != null) AlarmSnooze.cancelSchedule(this, snoozeId);
      toast(KinioLocale.text(this,"Não foi possível guardar a ação. O remédio continua pendente."));
      return false;
    }
  }

  /**
   * Snoozes every entry of the shown group with one shared timestamp, so all of them get the same
   * lastSnoozedAt. The snoozed screen appears only when every entry saved and no alarm is left
   * anywhere. For example, with 2 of 3 saved, it shows a partial toast and redraws.
   */
  private void snoozeGroup() {
    if (responding) return;
    responding = true;
    ArrayList<AlarmGroupReader.Entry> group = currentGroup();
    int saved = 0;
    long now = System.currentTimeMillis();
    for (AlarmGroupReader.Entry item : group) if (saveDose(item, "SONECA", now)) saved++;
    responding = false;
    if (saved == group.size() && saved > 0 && AlarmGroupReader.active(this, payload).isEmpty()) { showSnoozed(lastSnoozedAt); return; }
    if (saved > 0) toast(saved + KinioLocale.text(this,saved == 1 ? " remédio adiado." : " remédios adiados.") + (saved < group.size() ? KinioLocale.text(this," Os demais continuam pendentes.") : ""));
    refreshAlarm(true);
  }

  /**
   * Each id is both silenced in the sound service and removed from the notification shade.
   */
  private void clear(AlarmGroupReader.Entry entry) {
    for (int id : entry.ids) { AlarmSoundService.silence(id); getSystemService(NotificationManager.class).cancel(id); }
  }

  private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  /**
   * Clearing payload ends polling, because the runnable checks it, and makes back just finish.
   */
  private void showSnoozed(long until) {
    refreshHandler.removeCallbacks(refresh);
    payload = null;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
    int pad = (int) (24 * getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(0xfff6f4ee);
    root.addView(text(KinioLocale.text(this,"Alarme adiado"), 30));
    java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
    // Uses the device's 12- or 24-hour time format.
    root.addView(text(KinioLocale.text(this,"Novo aviso às ") + time.format(new Date(until)), 24));
    root.addView(text(KinioLocale.text(this,"Nenhuma dose foi registrada."), 22));
    Button close = new Button(this);
    close.setText(KinioLocale.text(this,"Voltar"));
    styleButton(close,true);
    close.setOnClickListener(v -> finish()); root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    ScrollView view = new ScrollView(this); view.setFillViewport(true); view.addView(root); setContentView(view);
  }

  /**
   * Silencing only stops sound and notifications; no queue entry is written, so the doses stay
   * unrecorded.
   */
  private void silenceGroup(boolean finishAfter) {
    for (AlarmGroupReader.Entry item : currentGroup()) clear(item);
    if (finishAfter) finish(); else refreshAlarm(true);
  }
}
