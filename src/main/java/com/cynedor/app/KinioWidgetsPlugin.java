/*
 * Capacitor plugin "KinioWidgets" that lets the web layer control the home-screen widgets. It
 * reads and sets the enabled flag, stores the day snapshot, looks up a dose by token, clears
 * stored data and asks the launcher to pin a widget. Every call that changes stored data then runs
 * KinioWidgetProvider.refreshAll, so placed widgets redraw at once. Failures come back to
 * JavaScript as localized rejections.
 */
package com.cynedor.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "KinioWidgets")
public class KinioWidgetsPlugin extends Plugin {
    @PluginMethod public void status(PluginCall call) {
        JSObject value = new JSObject();
        value.put("enabled", WidgetStore.enabled(getContext()));
        // Pin requests exist only from API 26, and the short-circuit keeps
        // isRequestPinAppWidgetSupported from being called on older systems.
        value.put("pinSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported());
        call.resolve(value);
    }

    @PluginMethod public void setEnabled(PluginCall call) {
        try {
            // Boolean.TRUE.equals turns a null result into false instead of throwing on unboxing.
            WidgetStore.setEnabled(getContext(), Boolean.TRUE.equals(call.getBoolean("enabled", false)));
            KinioWidgetProvider.refreshAll(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject(KinioLocale.text(getContext(), "Não foi possível guardar a escolha dos widgets."));
        }
    }

    @PluginMethod public void sync(PluginCall call) {
        try {
            JSObject snapshot = call.getObject("snapshot");
            // A missing snapshot is treated as a failure and rejected. The JSObject is copied
            // through its string form into a plain JSONObject for WidgetStore.
            if (snapshot == null) throw new Exception();
            WidgetStore.write(getContext(), new JSONObject(snapshot.toString()));
            KinioWidgetProvider.refreshAll(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject(KinioLocale.text(getContext(), "Não foi possível atualizar as doses no widget."));
        }
    }

    @PluginMethod public void getDose(PluginCall call) {
        try {
            JSONObject dose = WidgetStore.dose(getContext(), call.getString("token"));
            // A null dose means the token matched nothing in the stored snapshot.
            if (dose == null) {
                call.reject(KinioLocale.text(getContext(), "A dose mudou ou já foi registrada. Confira a rotina no app."));
                return;
            }
            JSObject value = new JSObject();
            value.put("dose", new JSObject(dose.toString()));
            call.resolve(value);
        } catch (Exception error) {
            call.reject(KinioLocale.text(getContext(), "Abra a rotina para atualizar o widget."));
        }
    }

    @PluginMethod public void invalidate(PluginCall call) {
        try { WidgetStore.invalidate(getContext()); KinioWidgetProvider.refreshAll(getContext()); call.resolve(); }
        catch (Exception error) { call.reject(KinioLocale.text(getContext(), "Não foi possível limpar a rotina antiga do widget.")); }
    }

    @PluginMethod public void pin(PluginCall call) {
        Class<?> provider;
        // Only these three kinds map to a provider, and any other value is rejected.
        switch (call.getString("kind", "")) {
            case "remedios" -> provider = RemediosWidgetProvider.class;
            case "medicoes" -> provider = MedicoesWidgetProvider.class;
            case "nota" -> provider = NotaWidgetProvider.class;
            default -> { call.reject(KinioLocale.text(getContext(), "Widget indisponível.")); return; }
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        // A true result only means the launcher was asked to pin the widget; the user may still
        // decline.
        boolean requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && manager.isRequestPinAppWidgetSupported()
            && manager.requestPinAppWidget(new ComponentName(getContext(), provider), null, null);
        JSObject value = new JSObject();
        value.put("requested", requested);
        call.resolve(value);
    }
}
