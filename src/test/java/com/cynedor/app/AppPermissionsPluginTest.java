/*
 * Tests the AppPermissions camera calls by posting raw bridge messages and then playing the user's
 * answer to the permission dialog through Robolectric's activity shadow. The state goes from
 * prompt to denied to granted. Once granted, requestCamera returns granted with no answer played.
 * openSettings opens the details page for this package.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cynedor.host.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The camera permission, as the user answers Android's dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsPluginTest {
    /** The user answers the permission dialog that the plugin opened. */
    private static JSONObject answer(WebLayer web, String callbackId, boolean allow) throws Exception {
        // Takes the activity the plugin started for result, which is the permission request, and
        // answers it with the names and results extras that a permission request result carries.
        ShadowActivity.IntentForResult dialog = shadowOf(web.activity).getNextStartedActivityForResult();
        // Granting in the shadow application before replying keeps later status checks consistent
        // with the answer the dialog gave.
        if (allow) shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.CAMERA })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        shadowOf(web.activity).receiveResult(dialog.intent, Activity.RESULT_OK, result);
        return web.await(callbackId);
    }

    private static void request(WebLayer web, String callbackId) throws Exception {
        // Posts without waiting, because the reply only arrives after answer plays the dialog
        // result; pump runs the bridge so the dialog is started before answer looks for it.
        web.post(new JSONObject().put("callbackId", callbackId).put("pluginId", "AppPermissions").put("methodName", "requestCamera").put("options", new JSONObject()).toString());
        web.pump(100);
    }

    @Test
    public void theCameraIsDeniedThenGrantedAsTheUserAnswers() throws Exception {
        WebLayer web = WebLayer.start();
        assertEquals("prompt", web.call("AppPermissions", "cameraStatus").getJSONObject("data").getString("state"));
        request(web, "deny");
        assertEquals("denied", answer(web, "deny", false).getJSONObject("data").getString("state"));
        request(web, "allow");
        assertEquals("granted", answer(web, "allow", true).getJSONObject("data").getString("state"));
        assertEquals("granted", web.call("AppPermissions", "requestCamera").getJSONObject("data").getString("state"));

        assertEquals(true, web.call("AppPermissions", "openSettings").getJSONObject("data").getBoolean("opened"));
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.cynedor.app", settings.getDataString());
    }
}
