/*
 * Draws the app's three home-screen widgets from the day snapshot kept in WidgetStore. One is a
 * medication widget that shows a single family member's pending doses; the other two are shortcuts
 * for logging a measurement or a note. Every path ends in update, which first fills the
 * RemoteViews with setup defaults and then overwrites them from the snapshot, so a missing or
 * broken snapshot still leaves a usable widget. The medication widget remembers its chosen person
 * per widget id under "person:<id>" in WidgetStore prefs. Its previous/next buttons send a
 * WIDGET_PERSON broadcast back here, which moves that choice and redraws.
 */
package com.cynedor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KinioWidgetProvider extends AppWidgetProvider {
    /**
     * Redraws every placed instance of all three providers. The plugin calls it after the snapshot
     * or the enabled flag changes, and onReceive calls it on clock and boot events.
     */
    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = { RemediosWidgetProvider.class, MedicoesWidgetProvider.class, NotaWidgetProvider.class };
        for (Class<?> provider : providers) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) update(context, manager, id, provider);
        }
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // getClass() passes the runtime receiver class, so update picks the layout that matches
        // the provider being updated.
        for (int id : ids) update(context, manager, id, getClass());
    }

    /**
     * A resize changes the widget's minimum height, and that height decides how many dose rows
     * fit, so the widget is redrawn.
     */
    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        update(context, manager, id, getClass());
    }

    @Override public void onDeleted(Context context, int[] ids) {
        // Removes the saved person for widgets that were deleted, so no stale selection stays
        // behind under a reused key.
        for (int id : ids) WidgetStore.prefs(context).edit().remove("person:" + id).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Calls super first so the standard update, delete and options broadcasts still reach the
        // overrides above.
        super.onReceive(context, intent);
        if ("com.cynedor.app.WIDGET_PERSON".equals(intent.getAction())) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
            // Only ids that belong to the medication widget are handled here. Other ids fall
            // through to the time checks below, which do not match this action, so nothing happens
            // for them.
            if (info != null && info.provider.equals(new ComponentName(context, RemediosWidgetProvider.class))) {
                try {
                    JSONObject snapshot = WidgetStore.day(context);
                    if (snapshot != null) {
                        JSONArray people = snapshot.getJSONArray("pessoas");
                        if (people.length() > 0) {
                            // step forward or back through the family, wrapping around
                            int next = Math.floorMod(selectedIndex(context, id, people) + intent.getIntExtra("step", 1), people.length());
                            // Stores the person's id rather than the index, so the selection
                            // follows that person even if the order of the list changes.
                            WidgetStore.prefs(context).edit().putString("person:" + id, people.getJSONObject(next).optString("id")).commit();
                        }
                    }
                } catch (Exception ignored) {}
                // Redraws even when the JSON could not be read, which leaves the selection
                // unchanged.
                update(context, manager, id, RemediosWidgetProvider.class);
                return;
            }
        }
        // A new day, a clock or timezone change, a reboot or an app update can all make the shown
        // date and doses stale, so every widget is redrawn.
        if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
            || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
            || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
            || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
            refreshAll(context);
    }

    private static PendingIntent cycle(Context context, int widgetId, int step) {
        // The data Uri holds the widget id and the step because PendingIntent matching ignores
        // extras. With request code 0 for every button, identical Uris would share one
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its step and widget id.
        Intent action = new Intent(context, RemediosWidgetProvider.class)
            .setAction("com.cynedor.app.WIDGET_PERSON")
            .setData(Uri.parse("kinio-widget://person/" + widgetId + "/" + step))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra("step", step);
        return PendingIntent.getBroadcast(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int selectedIndex(Context context, int widgetId, JSONArray people) throws Exception {
        // Reads through getAll() so a value that is not a String is ignored instead of throwing.
        // When no saved id matches anyone, for example after that person is removed, the first
        // person is chosen.
        Object stored = WidgetStore.prefs(context).getAll().get("person:" + widgetId);
        String savedId = stored instanceof String ? (String) stored : "";
        for (int index = 0; index < people.length(); index++) {
            if (savedId.equals(people.getJSONObject(index).optString("id"))) return index;
        }
        return 0;
    }

    static void update(Context context, AppWidgetManager manager, int id, Class<?> provider) {
        RemoteViews views;
        if (provider == RemediosWidgetProvider.class) {
            // All defaults are set before the snapshot is read: dose rows and arrows hidden, and
            // setup text shown. The code below only reveals views or replaces text, so any early
            // exit still shows a consistent widget.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_remedios);
            views.setOnClickPendingIntent(R.id.widget_settings, open(context, "widgets", ""));
            views.setOnClickPendingIntent(R.id.widget_open, open(context, "rotina", ""));
            views.setOnClickPendingIntent(R.id.widget_previous, cycle(context, id, -1));
            views.setOnClickPendingIntent(R.id.widget_next, cycle(context, id, 1));
            int[] doseIds = { R.id.widget_dose_0, R.id.widget_dose_1, R.id.widget_dose_2 };
            for (int doseId : doseIds) views.setViewVisibility(doseId, View.GONE);
            views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
            views.setTextViewText(R.id.widget_person, KinioLocale.text(context, "Sua família"));
            views.setTextViewText(R.id.widget_progress, KinioLocale.text(context, "Abra o Kinio para configurar"));
            views.setTextViewText(R.id.widget_empty, KinioLocale.text(context, "Abra o Kinio e ative\n“Mostrar nomes e remédios”."));
            views.setOnClickPendingIntent(R.id.widget_empty, open(context, "widgets", ""));
            views.setViewVisibility(R.id.widget_previous, View.GONE);
            views.setViewVisibility(R.id.widget_next, View.GONE);
            try {
                JSONObject day = WidgetStore.day(context);
                // The widget is enabled but has no snapshot, so the setup prompt is swapped for
                // one asking the user to refresh the routine.
                if (WidgetStore.enabled(context) && day == null) {
                    views.setTextViewText(R.id.widget_empty, KinioLocale.text(context, "Abra o Kinio para\natualizar sua rotina."));
                    views.setTextViewText(R.id.widget_progress, KinioLocale.text(context, "Rotina precisa ser atualizada"));
                }
                if (day != null) {
                    JSONArray people = day.getJSONArray("pessoas");
                    if (people.length() == 0) {
                        views.setTextViewText(R.id.widget_empty, KinioLocale.text(context, "Cadastre um familiar\nno Kinio para começar."));
                        views.setTextViewText(R.id.widget_progress, KinioLocale.text(context, "Nenhum familiar cadastrado"));
                    } else {
                        JSONObject person = people.getJSONObject(selectedIndex(context, id, people));
                        views.setTextViewText(R.id.widget_person, person.getString("name") + (person.optBoolean("pet") ? KinioLocale.text(context, " · Pet") : ""));
                        // The person id is encoded so the deep link opens the routine for that
                        // profile even when the id contains reserved characters.
                        String profileQuery = "profile=" + Uri.encode(person.optString("id"));
                        views.setOnClickPendingIntent(R.id.widget_open, open(context, "rotina", profileQuery));
                        // The arrows appear only when there is someone to switch to.
                        if (people.length() > 1) {
                            views.setViewVisibility(R.id.widget_previous, View.VISIBLE);
                            views.setViewVisibility(R.id.widget_next, View.VISIBLE);
                        }
                        List<JSONObject> pending = new ArrayList<>();
                        JSONArray doses = person.getJSONArray("doses");
                        int recorded = 0;
                        for (int index = 0; index < doses.length(); index++) {
                            JSONObject dose = doses.getJSONObject(index);
                            if (dose.optBoolean("tomado")) recorded++;
                            else pending.add(dose);
                        }
                        // Pending doses are sorted by minute of the day. A dose without "minutes"
                        // gets 9999, which is above any real minute (at most 1439), so unscheduled
                        // doses sort last.
                        pending.sort(Comparator.comparingInt(dose -> dose.optInt("minutes", 9999)));
                        // For example, with 2 of 5 doses taken the line reads the localized date
                        // followed by " · 2 de 5 registradas".
                        views.setTextViewText(R.id.widget_progress, KinioLocale.date(context, day.optString("date"))
                            + (doses.length() == 0 ? KinioLocale.text(context, " · Remédios de hoje") : " · " + recorded + KinioLocale.text(context, " de ") + doses.length() + KinioLocale.text(context, " registradas")));
                        // The message covers two cases: no doses today, or every dose recorded.
                        // When doses are still pending the text is blank, and the view is hidden
                        // just below.
                        views.setTextViewText(R.id.widget_empty, doses.length() == 0
                            ? KinioLocale.text(context, "Sem doses programadas hoje")
                            : pending.isEmpty() ? KinioLocale.text(context, "Todas as doses foram registradas") : "");
                        views.setOnClickPendingIntent(R.id.widget_empty, open(context, "rotina", profileQuery));
                        if (!pending.isEmpty()) views.setViewVisibility(R.id.widget_empty, View.GONE);
                        // taller widgets (adjusted for large fonts) show more pending doses
                        int minHeight = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
                        float fontScale = Math.max(1f, context.getResources().getConfiguration().fontScale);
                        // Height is divided by the font scale, and the scale is clamped to at
                        // least 1 so small fonts never add rows. For example, 300 at scale 1.0
                        // gives 2 rows, while 300 at scale 1.3 is about 231 and gives 1 row; 365
                        // or more gives 3.
                        int rows = minHeight / fontScale < 285 ? 1 : minHeight / fontScale < 365 ? 2 : 3;
                        int[] rowIds = { R.id.widget_dose_0, R.id.widget_dose_1, R.id.widget_dose_2 };
                        int[] nameIds = { R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2 };
                        int[] detailIds = { R.id.widget_detail_0, R.id.widget_detail_1, R.id.widget_detail_2 };
                        int[] takeIds = { R.id.widget_take_0, R.id.widget_take_1, R.id.widget_take_2 };
                        // The loop is capped by both rows and pending size, and never goes past
                        // the three row views in the layout.
                        for (int index = 0; index < Math.min(rows, pending.size()); index++) {
                            JSONObject dose = pending.get(index);
                            views.setViewVisibility(rowIds[index], View.VISIBLE);
                            views.setTextViewText(nameIds[index], dose.optString("name"));
                            views.setTextViewText(detailIds[index], (dose.optString("time").isEmpty() ? KinioLocale.text(context, "Sem horário fixo") : dose.optString("time")) + (dose.optString("dosage").isEmpty() ? "" : " · " + dose.optString("dosage")));
                            views.setTextViewText(takeIds[index], KinioLocale.text(context, person.optBoolean("pet") ? "Já dei" : "Tomei"));
                            // The dose token goes into the query, so each take button gets its own
                            // Uri and therefore its own PendingIntent request code in open.
                            views.setOnClickPendingIntent(takeIds[index], open(context, "tomada", "token=" + Uri.encode(dose.getString("token"))));
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any JSON or lookup failure keeps the defaults and views already set, and only
                // the empty message changes.
                views.setTextViewText(R.id.widget_empty, KinioLocale.text(context, "Não foi possível atualizar.\nAbra o Kinio."));
            }
        } else {
            // Both shortcut widgets share one layout. NotaWidgetProvider gets the note text and
            // icon, and every other provider gets the measurement version.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_registro);
            boolean note = provider == NotaWidgetProvider.class;
            views.setTextViewText(R.id.widget_title, KinioLocale.text(context, note ? "Nota rápida" : "Registrar medição"));
            views.setTextViewText(R.id.widget_subtitle, KinioLocale.text(context, note ? "Sintoma ou observação" : "Digite o valor medido"));
            views.setTextViewText(R.id.widget_add, KinioLocale.text(context, note ? "+  Escrever nota" : "+  Registrar"));
            views.setImageViewResource(R.id.widget_icon, note ? R.drawable.widget_note_icon : R.drawable.widget_vital_icon);
            views.setOnClickPendingIntent(R.id.widget_add, open(context, note ? "nota-rapida" : "sinal", ""));
            views.setOnClickPendingIntent(R.id.widget_settings, open(context, "widgets", ""));
        }
        manager.updateAppWidget(id, views);
    }

    static PendingIntent open(Context context, String section, String query) {
        Uri uri = Uri.parse("cynedor://acao/" + section + (query.isEmpty() ? "" : "?" + query));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The Uri hash is used as the request code so links to different sections or profiles do
        // not replace one another's PendingIntent.
        return PendingIntent.getActivity(context, uri.toString().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
