/*
 * Tests WidgetStore and the KinioWidgets plugin. snapshot builds two days of doses; sync stores a
 * snapshot after setEnabled, and each dose gains a token that getDose resolves. invalidate drops
 * the stored snapshot but keeps the enabled flag. Disabling removes the "data" preference, and pin
 * accepts one widget kind and refuses another. The second test calls WidgetStore directly to show
 * three things: tokens change when a dose's plan or taken state changes, a refused eight-day write
 * leaves the previous snapshot intact, and read returns null once the flag is off.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import com.cynedor.host.WebLayer;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widgets' day snapshot, the medicine widget and the shortcut widgets. */
@RunWith(RobolectricTestRunner.class)
public class KinioWidgetsTest {
    static JSONObject dose(String date, String person, String key, String name, int minutes, boolean taken) throws Exception {
        // The time is derived from the minutes: 780 gives "13:00" and 1260 gives "21:00". Each
        // plan is "plano-" plus the item key.
        return new JSONObject().put("date", date).put("profileId", person).put("itemKey", key).put("plan", "plano-" + key)
            .put("name", name).put("time", String.format("%02d:%02d", minutes / 60, minutes % 60)).put("minutes", minutes)
            .put("dosage", "1 comprimido").put("tomado", taken);
    }

    /** Today and tomorrow for Ana (four doses, one taken) and Rex, a pet with one dose. */
    static JSONObject snapshot() throws Exception {
        JSONArray days = new JSONArray();
        // The first day is WidgetStore.today(), so the stored day has an entry for today. The
        // second date lies far in the future.
        for (String date : new String[] { WidgetStore.today(), "2099-01-01" }) {
            // Vitamina D (10:00) comes after Metformina (13:00). Because getDose later finds
            // Metformina at index 1, the store keeps this order rather than sorting by time.
            JSONArray ana = new JSONArray().put(dose(date, "ana", "a1", "Losartana", 480, true)).put(dose(date, "ana", "a2", "Metformina", 780, false))
                .put(dose(date, "ana", "a3", "Vitamina D", 600, false)).put(dose(date, "ana", "a4", "Insulina", 1260, false));
            JSONArray rex = new JSONArray().put(dose(date, "rex", "r1", "Vermífugo", 540, false));
            days.put(new JSONObject().put("date", date).put("pessoas", new JSONArray()
                .put(new JSONObject().put("id", "ana").put("name", "Ana").put("doses", ana))
                .put(new JSONObject().put("id", "rex").put("name", "Rex").put("pet", true).put("doses", rex))));
        }
        // The zone is the default time zone, the same clock that WidgetStore.today() is compared
        // against.
        return new JSONObject().put("zone", TimeZone.getDefault().getID()).put("days", days);
    }

    /**
     * Fails with the whole answer as the message. Returns data, which may be null when the answer
     * has none.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void thePluginKeepsTheSnapshotWhileEnabled() throws Exception {
        WebLayer web = WebLayer.start();
        // Widgets start disabled.
        assertFalse(data(web.call("KinioWidgets", "status")).getBoolean("enabled"));
        data(web.call("KinioWidgets", "setEnabled", new JSONObject().put("enabled", true)));
        data(web.call("KinioWidgets", "sync", new JSONObject().put("snapshot", snapshot())));
        JSONObject stored = WidgetStore.day(web.activity);
        // Index 1 is Metformina, not taken, so its token resolves. Index 0 is Losartana, already
        // taken.
        String token = stored.getJSONArray("pessoas").getJSONObject(0).getJSONArray("doses").getJSONObject(1).getString("token");
        String taken = stored.getJSONArray("pessoas").getJSONObject(0).getJSONArray("doses").getJSONObject(0).getString("token");
        assertEquals("Metformina", data(web.call("KinioWidgets", "getDose", new JSONObject().put("token", token))).getJSONObject("dose").getString("name"));
        // Three calls fail: the token of a taken dose, an unknown token, and a sync without a
        // snapshot.
        assertFalse(web.call("KinioWidgets", "getDose", new JSONObject().put("token", taken)).getBoolean("success"));
        assertFalse(web.call("KinioWidgets", "getDose", new JSONObject().put("token", "nenhum")).getBoolean("success"));
        assertFalse(web.call("KinioWidgets", "sync").getBoolean("success"));

        // invalidate clears the stored snapshot but leaves the enabled flag set.
        data(web.call("KinioWidgets", "invalidate"));
        assertNull(WidgetStore.read(web.activity));
        assertTrue(WidgetStore.enabled(web.activity));
        data(web.call("KinioWidgets", "sync", new JSONObject().put("snapshot", snapshot())));
        // Disabling erases the raw "data" preference itself, not just what read returns.
        data(web.call("KinioWidgets", "setEnabled", new JSONObject().put("enabled", false)));
        assertNull(WidgetStore.prefs(web.activity).getString("data", null));

        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(web.activity));
        // Pin requests only proceed when the launcher supports them, so the shadow is told it
        // does.
        launcher.setRequestPinAppWidgetSupported(true);
        assertTrue(data(web.call("KinioWidgets", "pin", new JSONObject().put("kind", "nota"))).getBoolean("requested"));
        // "relogio" is not a kind the plugin accepts.
        assertFalse(web.call("KinioWidgets", "pin", new JSONObject().put("kind", "relogio")).getBoolean("success"));
    }

    private static JSONObject anaDose(JSONObject stored, int index) throws Exception {
        // Selects the first day, then the first person (Ana), then the dose at the given index.
        return stored.getJSONArray("days").getJSONObject(0).getJSONArray("pessoas").getJSONObject(0).getJSONArray("doses").getJSONObject(index);
    }

    @Test
    public void tokensLastWhileADoseIsUnchangedAndTheStoreKeepsItsLimits() throws Exception {
        // No activity is started here. The store is used directly with the application context.
        WebLayer.prepareDevice();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        WidgetStore.setEnabled(app, true);
        WidgetStore.write(app, snapshot());
        JSONObject first = WidgetStore.read(app);
        JSONObject changed = snapshot();
        // Dose 1 gets a new plan and dose 2 becomes taken, while dose 0 is left alone. Only the
        // changed doses receive new tokens.
        anaDose(changed, 1).put("plan", "novo plano");
        anaDose(changed, 2).put("tomado", true);
        WidgetStore.write(app, changed);
        JSONObject second = WidgetStore.read(app);
        assertEquals(anaDose(first, 0).getString("token"), anaDose(second, 0).getString("token"));
        assertNotEquals(anaDose(first, 1).getString("token"), anaDose(second, 1).getString("token"));
        assertNotEquals(anaDose(first, 2).getString("token"), anaDose(second, 2).getString("token"));

        // Eight empty days, dated 2099-01-01 to 2099-01-08, which write refuses by throwing.
        JSONObject eightDays = new JSONObject().put("zone", "UTC").put("days", new JSONArray());
        for (int day = 0; day < 8; day++) eightDays.getJSONArray("days").put(new JSONObject().put("date", "2099-01-0" + (day + 1)).put("pessoas", new JSONArray()));
        try {
            WidgetStore.write(app, eightDays);
            org.junit.Assert.fail();
        } catch (Exception expected) {
            // The failed write left the previously stored snapshot exactly as it was.
            assertEquals(second.toString(), WidgetStore.read(app).toString());
        }
        // Turning the preference off directly makes read return null, so read checks the flag on
        // each call.
        WidgetStore.prefs(app).edit().putBoolean("enabled", false).commit();
        assertNull(WidgetStore.read(app));
    }
}
