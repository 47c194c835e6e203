/*
 * Checks the KinioLocale plugin in one sequence. deviceInfo is read before any choice. setLocale
 * stores the country and language in kinio_locale preferences and applies the UI language through
 * LocaleManager. KinioLocale.text and date then follow the applied language. Each step depends on
 * the state left by the one before it.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.cynedor.host.WebLayer;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's language, the device's, and the native texts and dates that follow it. */
@RunWith(RobolectricTestRunner.class)
public class KinioLocalePluginTest {
    @Test
    public void setLocaleStoresAndAppliesTheLanguageThatNativeTextsThenUse() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject before = web.call("KinioLocale", "deviceInfo").getJSONObject("data");
        assertEquals("en-US", before.getString("systemLanguages"));
        assertEquals(TimeZone.getDefault().getID(), before.getString("timezone"));
        assertFalse(before.getBoolean("managed"));

        assertTrue(web.call("KinioLocale", "setLocale", new JSONObject().put("language", "pt-PT").put("uiLanguage", "pt-PT").put("country", "PT")).getBoolean("success"));
        SharedPreferences stored = web.activity.getSharedPreferences("kinio_locale", Context.MODE_PRIVATE);
        assertEquals("PT", stored.getString("country", ""));
        assertEquals("pt-PT", web.activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals("Tomei", KinioLocale.text(web.activity, "Tomei"));
        // Under pt-PT, dates come out day first with a two-digit year, so 2026-12-18 gives
        // 18/12/26.
        assertEquals("18/12/26", KinioLocale.date(web.activity, "2026-12-18"));

        // Without a country, the stored country falls back to BR. uiLanguage en-GB is what
        // languages reports, and text follows it, turning Tomei into Taken. The date still comes
        // out month first, as 12/18/26.
        assertTrue(web.call("KinioLocale", "setLocale", new JSONObject().put("language", "en-US").put("uiLanguage", "en-GB")).getBoolean("success"));
        assertEquals("BR", stored.getString("country", ""));
        JSONObject after = web.call("KinioLocale", "deviceInfo").getJSONObject("data");
        assertTrue(after.getBoolean("explicit"));
        assertTrue(after.getBoolean("managed"));
        assertEquals("en-GB", after.getString("languages"));
        assertEquals("Taken", KinioLocale.text(web.activity, "Tomei"));
        assertEquals("12/18/26", KinioLocale.date(web.activity, "2026-12-18"));
        // Input that is not in year-month-day form, such as 18-12, comes back unchanged.
        assertEquals("18-12", KinioLocale.date(web.activity, "18-12"));

        // A lower-case region, a bare language and a three-letter region are each refused, and the
        // stored language stays en-US.
        for (String invalid : new String[] { "en-us", "zh", "en-USA" }) {
            assertFalse(invalid, web.call("KinioLocale", "setLocale", new JSONObject().put("language", invalid)).getBoolean("success"));
        }
        assertEquals("en-US", stored.getString("language", ""));
    }
}
