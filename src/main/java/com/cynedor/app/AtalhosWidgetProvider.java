package com.cynedor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Widget de atalhos na tela inicial. Cada botão é só um PendingIntent com um
 * deep link `cynedor://acao/...` aberto na MainActivity.
 */
public class AtalhosWidgetProvider extends AppWidgetProvider {

    private static final String SCHEME = "cynedor";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id gets an identical, freshly built view, so a newly added widget and a system
        // update produce the same buttons.
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, buildViews(context));
        }
    }

    private RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_atalhos);

        // requestCode distinto por botão para que os PendingIntents não se substituam.
        views.setOnClickPendingIntent(R.id.widget_btn_remedio,    pendingIntentFor(context, "remedio", 1));
        views.setOnClickPendingIntent(R.id.widget_btn_documento,  pendingIntentFor(context, "documento", 2));
        views.setOnClickPendingIntent(R.id.widget_btn_nota,       pendingIntentFor(context, "nota", 3));
        views.setOnClickPendingIntent(R.id.widget_btn_abrir,      pendingIntentFor(context, "abrir", 4));
        return views;
    }

    private PendingIntent pendingIntentFor(Context context, String destino, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Classe explícita: só a MainActivity recebe o deep link.
        intent.setClass(context, MainActivity.class);
        intent.setData(Uri.parse(SCHEME + "://acao/" + destino));
        // NEW_TASK is needed because the launch comes from the home screen, outside this app's
        // tasks.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on, and UPDATE_CURRENT
        // makes a rebuild replace any earlier intent held under the same request code.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
