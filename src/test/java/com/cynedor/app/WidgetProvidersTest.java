/*
 * Robolectric tests of the home-screen widgets: each test places widgets through the shadow
 * AppWidgetManager, changes what they hold through plugin calls on a started WebLayer, direct
 * WidgetStore writes, system broadcasts or option changes, then reads the views the launcher keeps
 * and taps them. Every tap goes through open, which clicks, idles the main looper and takes the
 * activity start the click made, so a tap that starts nothing but MainActivity fails there. The
 * medicine widget shows doses only once widgets are enabled and a snapshot is stored, and how many
 * dose rows it shows depends on the height given through height.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynedor.host.WebLayer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The widgets as a launcher places them and as their buttons are tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AppWidgetManager; it creates the widgets and holds each one's
     * latest drawn view, which the helpers below read and click.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget as the launcher does: created with its provider's info, then updated. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int widget = launcher.createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // Robolectric's createWidget keeps no provider info, which the launcher's binding gives.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(launcher, "widgetInfos");
        // widgets.get(widget) is the record createWidget just made for this id, so the info set
        // here belongs to that widget alone; the call depends on the private field names
        // widgetInfos and info and fails with a reflection error where they are absent.
        ReflectionHelpers.setField(widgets.get(widget), "info", info);
        return widget;
    }

    private String text(int widget, int id) {
        // The id must name a TextView in the widget's current view, or the lookup or the cast
        // throws and the test errors.
        return ((TextView) launcher.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private boolean shown(int widget, int id) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both give false.
        return launcher.getViewFor(widget).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget and returns the intent that opens MainActivity. */
    private Intent open(int widget, int id) {
        launcher.getViewFor(widget).findViewById(id).performClick();
        // Runs the work the click queued on the main looper, so the activity start is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the start it returns and gives null when there is none,
        // which makes the next line fail; each tap is therefore read exactly once.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** Taps a view of the widget and returns the deep link that opens MainActivity. */
    private String tap(int widget, int id) {
        return open(widget, id).getDataString();
    }

    private void height(int widget, int minHeight) {
        Bundle options = new Bundle();
        // Only the minimum height is set; the dose rows shown follow it, as
        // doseRowsFollowTheHeightOverTheFontScale checks.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options);
        // Redraws the widget as a medicine widget whatever provider placed it, so this helper
        // suits medicine widgets only.
        KinioWidgetProvider.update(app, AppWidgetManager.getInstance(app), widget, RemediosWidgetProvider.class);
    }

    @Test
    public void theMedicineWidgetShowsTodaysPendingDosesOfOnePerson() throws Exception {
        int widget = place(RemediosWidgetProvider.class, R.layout.widget_remedios);
        // Before widgets are enabled the widget asks for the setting, and its settings button
        // links to the widgets screen.
        assertEquals("Open Kinio and turn on\n“Show names and medicines”.", text(widget, R.id.widget_empty));
        assertEquals("cynedor://acao/widgets", tap(widget, R.id.widget_settings));

        WebLayer web = WebLayer.start();
        // Enabling through the plugin redraws at once: with no snapshot stored yet, the widget
        // asks for the app to be opened.
        web.call("KinioWidgets", "setEnabled", new JSONObject().put("enabled", true));
        assertEquals("Open Kinio to\nupdate your routine.", text(widget, R.id.widget_empty));
        web.call("KinioWidgets", "sync", new JSONObject().put("snapshot", KinioWidgetsTest.snapshot()));
        assertEquals("Ana", text(widget, R.id.widget_person));
        // The assertion message is the progress text itself, so a failure shows the whole line;
        // the first person has one of four doses recorded.
        assertTrue(text(widget, R.id.widget_progress), text(widget, R.id.widget_progress).endsWith(" · 1 of 4 recorded"));
        assertEquals("Vitamina D", text(widget, R.id.widget_name_0));
        assertEquals("10:00 · 1 comprimido", text(widget, R.id.widget_detail_0));
        assertEquals("Taken", text(widget, R.id.widget_take_0));
        // At the default height only the first dose row shows, and the empty text is hidden once
        // doses are drawn.
        assertTrue(!shown(widget, R.id.widget_dose_1) && !shown(widget, R.id.widget_empty));
        // The first row shows the third stored dose of the first person, so its Take link carries
        // that dose's token from the stored day.
        String token = WidgetStore.day(app).getJSONArray("pessoas").getJSONObject(0).getJSONArray("doses").getJSONObject(2).getString("token");
        assertEquals("cynedor://acao/tomada?token=" + token, tap(widget, R.id.widget_take_0));
        assertEquals("cynedor://acao/rotina?profile=ana", tap(widget, R.id.widget_open));

        // 300 shows a second row but not a third; 400 also shows the third, Insulina.
        height(widget, 300);
        assertTrue(shown(widget, R.id.widget_dose_1) && !shown(widget, R.id.widget_dose_2));
        height(widget, 400);
        assertEquals("Insulina", text(widget, R.id.widget_name_2));

        // Next moves to the second person, labelled Pet, whose button reads Given; next again
        // wraps round to Ana and previous from Ana wraps back to Rex, so the snapshot holds two
        // people.
        launcher.getViewFor(widget).findViewById(R.id.widget_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rex · Pet", text(widget, R.id.widget_person));
        assertEquals("Given", text(widget, R.id.widget_take_0));
        launcher.getViewFor(widget).findViewById(R.id.widget_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana", text(widget, R.id.widget_person));
        launcher.getViewFor(widget).findViewById(R.id.widget_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rex · Pet", text(widget, R.id.widget_person));
    }

    @Test
    public void aTappedLinkReachesThePageWhileTheAppRunsAndOnAColdStart() throws Exception {
        int widget = place(RemediosWidgetProvider.class, R.layout.widget_remedios);
        int shortcuts = place(AtalhosWidgetProvider.class, R.layout.widget_atalhos);
        WebLayer web = WebLayer.start();
        // Started without an intent, the app reports no launch URL: the answer has no data field.
        assertFalse(web.call("App", "getLaunchUrl").has("data"));
        // Registers for appUrlOpen before any tap, so links that reach the running app come to
        // this listener.
        String listener = web.listen("App", "appUrlOpen");
        web.call("KinioWidgets", "setEnabled", new JSONObject().put("enabled", true));
        web.call("KinioWidgets", "sync", new JSONObject().put("snapshot", KinioWidgetsTest.snapshot()));
        // newIntent hands the tapped intent to the running activity, as a tap does while the app
        // is open, and the event carries its link.
        web.controller.newIntent(open(widget, R.id.widget_take_0));
        String link = web.await(listener).getJSONObject("data").getString("url");
        // The token is whatever follows the fixed prefix; getDose resolves it back to the dose
        // shown in the first row.
        String token = link.substring("cynedor://acao/tomada?token=".length());
        JSONObject dose = web.call("KinioWidgets", "getDose", new JSONObject().put("token", token)).getJSONObject("data").getJSONObject("dose");
        assertEquals("Vitamina D", dose.getString("name"));
        web.controller.newIntent(open(shortcuts, R.id.widget_btn_nota));
        assertEquals("cynedor://acao/nota", web.await(listener).getJSONObject("data").getString("url"));

        // A new WebLayer started with the tapped intent is a cold start, and getLaunchUrl then
        // answers with that intent's link.
        WebLayer cold = WebLayer.start(open(shortcuts, R.id.widget_btn_remedio));
        assertEquals("cynedor://acao/remedio", cold.call("App", "getLaunchUrl").getJSONObject("data").getString("url"));
    }

    @Test
    public void theMedicineWidgetRedrawsOnClockBroadcastsAndHidesAnotherZonesSnapshot() throws Exception {
        // Prepares the device without starting the web layer; WidgetStore is written directly
        // below.
        WebLayer.prepareDevice();
        int widget = place(RemediosWidgetProvider.class, R.layout.widget_remedios);
        WidgetStore.setEnabled(app, true);
        // The same snapshot stamped with another zone; after the zone-change broadcast the widget
        // asks for the app to be opened instead of showing it.
        JSONObject foreign = KinioWidgetsTest.snapshot().put("zone", "Asia/Tokyo");
        WidgetStore.write(app, foreign);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open Kinio to\nupdate your routine.", text(widget, R.id.widget_empty));
        // The stored state changes without a redraw; each broadcast then redraws the widget.
        for (String action : new String[] { Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
            WidgetStore.write(app, KinioWidgetsTest.snapshot());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // The action is the assertion message, naming the broadcast that did not redraw.
            assertEquals(action, "Ana", text(widget, R.id.widget_person));
            WidgetStore.setEnabled(app, false);
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            // Disabled, the widget falls back to a generic header with no name.
            assertEquals(action, "Your family", text(widget, R.id.widget_person));
            // Re-enabling makes each round start from the same state.
            WidgetStore.setEnabled(app, true);
        }
    }

    @Test
    public void doseRowsFollowTheHeightOverTheFontScale() throws Exception {
        WebLayer.prepareDevice();
        int widget = place(RemediosWidgetProvider.class, R.layout.widget_remedios);
        WidgetStore.setEnabled(app, true);
        WidgetStore.write(app, KinioWidgetsTest.snapshot());
        // The font scale stays set for the rest of the test; at 1.3 a height of 300 holds one row,
        // where the default scale of the first test held two.
        RuntimeEnvironment.setFontScale(1.3f);
        height(widget, 300);
        assertTrue(shown(widget, R.id.widget_dose_0) && !shown(widget, R.id.widget_dose_1));
        RuntimeEnvironment.setFontScale(0.85f);
        // At 0.85 the smaller 290 still holds two rows but not three, so the row count weighs
        // height against font scale.
        height(widget, 290);
        assertTrue(shown(widget, R.id.widget_dose_1) && !shown(widget, R.id.widget_dose_2));
    }

    @Test
    public void aNewLanguageRedrawsTheWidgets() throws Exception {
        int widget = place(NotaWidgetProvider.class, R.layout.widget_registro);
        WebLayer web = WebLayer.start();
        // Setting the language through the plugin redraws placed widgets: the title follows pt-BR,
        // then en-US.
        web.call("KinioLocale", "setLocale", new JSONObject().put("language", "pt-BR"));
        assertEquals("Nota rápida", text(widget, R.id.widget_title));
        web.call("KinioLocale", "setLocale", new JSONObject().put("language", "en-US"));
        assertEquals("Quick note", text(widget, R.id.widget_title));
    }

    @Test
    public void theShortcutWidgetsOpenTheirScreens() {
        int note = place(NotaWidgetProvider.class, R.layout.widget_registro);
        // Both providers share the widget_registro layout and differ in texts, icon and link.
        int measure = place(MedicoesWidgetProvider.class, R.layout.widget_registro);
        assertEquals("Quick note", text(note, R.id.widget_title));
        assertEquals("Symptom or observation", text(note, R.id.widget_subtitle));
        assertEquals("+  Write note", text(note, R.id.widget_add));
        // getCreatedFromResId gives the drawable resource the icon was set from.
        assertEquals(R.drawable.widget_note_icon, shadowOf(((ImageView) launcher.getViewFor(note).findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("cynedor://acao/nota-rapida", tap(note, R.id.widget_add));
        assertEquals("Record measurement", text(measure, R.id.widget_title));
        assertEquals("Enter the measured value", text(measure, R.id.widget_subtitle));
        assertEquals("+  Record", text(measure, R.id.widget_add));
        assertEquals(R.drawable.widget_vital_icon, shadowOf(((ImageView) launcher.getViewFor(measure).findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("cynedor://acao/sinal", tap(measure, R.id.widget_add));
        assertEquals("cynedor://acao/widgets", tap(measure, R.id.widget_settings));

        // The shortcuts widget has four buttons, each opening MainActivity with its own link.
        int shortcuts = place(AtalhosWidgetProvider.class, R.layout.widget_atalhos);
        assertEquals("cynedor://acao/remedio", tap(shortcuts, R.id.widget_btn_remedio));
        assertEquals("cynedor://acao/documento", tap(shortcuts, R.id.widget_btn_documento));
        assertEquals("cynedor://acao/nota", tap(shortcuts, R.id.widget_btn_nota));
        assertEquals("cynedor://acao/abrir", tap(shortcuts, R.id.widget_btn_abrir));
    }
}
