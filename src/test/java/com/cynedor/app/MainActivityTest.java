/*
 * Checks MainActivity's startup. The bridge holds each of twelve named plugins. The WebView text
 * zoom returns to 100 after being changed and after a font-scale change. Picture storage resolves
 * to camera_captures under the cache, and a KinioLocale call answers with the default time zone. A
 * second test delivers a deep-link intent and checks that the LocalNotification extras are removed
 * while the data URI stays.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;

import com.cynedor.host.WebLayer;

import java.io.File;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithEveryPluginAndAnswersACall() throws Exception {
        WebLayer web = WebLayer.start();
        for (String plugin : new String[] { "KinioLocale", "KinioUpdates", "KinioWebsiteBilling", "KinioBilling", "VaultKey",
                "LocalShareServer", "AlarmeCanal", "DriveDocument", "AppPermissions", "KinioWidgets", "KinioPrint", "LocalNotifications" }) {
            assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(100, web.activity.getBridge().getWebView().getSettings().getTextZoom());
        // Setting 130 first shows that the configuration change actively resets the zoom rather
        // than leaving it alone.
        web.activity.getBridge().getWebView().getSettings().setTextZoom(130);
        Configuration larger = new Configuration(web.activity.getResources().getConfiguration());
        larger.fontScale = 1.3f;
        // A font scale of 1.3 must not change the page's text zoom.
        web.controller.configurationChange(larger);
        assertEquals(100, web.activity.getBridge().getWebView().getSettings().getTextZoom());
        // The external pictures directory is redirected to camera_captures inside the cache.
        assertEquals(new File(web.activity.getCacheDir(), "camera_captures"), web.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        JSONObject answer = web.call("KinioLocale", "deviceInfo");
        assertTrue(answer.getBoolean("success"));
        assertEquals(TimeZone.getDefault().getID(), answer.getJSONObject("data").getString("timezone"));
    }

    @Test
    public void deepLinkArrivesWithoutLocalNotificationExtras() {
        WebLayer web = WebLayer.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cynedor://acao/remedio"))
            .putExtra("LocalNotificationId", 7).putExtra("LocalNotificationUserAction", "tap");
        // newIntent acts on this same Intent object, so the assertions read its extras directly.
        web.controller.newIntent(link);
        assertFalse(link.hasExtra("LocalNotificationId"));
        assertFalse(link.hasExtra("LocalNotificationUserAction"));
        assertEquals("cynedor://acao/remedio", link.getDataString());
    }
}
