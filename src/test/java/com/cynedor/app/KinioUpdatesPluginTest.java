/*
 * Checks the KinioUpdates plugin. getInfo reports the package, the version code and name, the SDK
 * level and a SHA-256 certificate digest. openDownload refuses a URL whose file name doesn't end
 * in .apk, and also refuses a well-formed APK URL because this installation isn't
 * website-eligible. Neither call starts an activity.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.cynedor.host.WebLayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The installation's identity, and the website download that only an eligible one opens. */
@RunWith(RobolectricTestRunner.class)
public class KinioUpdatesPluginTest {
    @Test
    public void getInfoIdentifiesTheInstallationAndOpenDownloadKeepsToTheRules() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject info = web.call("KinioUpdates", "getInfo").getJSONObject("data");
        assertEquals("com.cynedor.app", info.getString("packageName"));
        assertEquals(122, info.getInt("versionCode"));
        assertEquals("1.0.47", info.getString("versionName"));
        assertEquals(35, info.getInt("sdkInt"));
        StringBuilder hex = new StringBuilder();
        // The expected digest is SHA-256 of the UTF-8 string "cynedor local build", with each byte
        // written as two lowercase hex digits in the range 0 to 255.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("cynedor local build".getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 255));
        assertEquals(hex.toString(), info.getString("certificateSha256"));
        assertFalse(info.getBoolean("websiteEligible"));

        // A name ending in ".apk.exe" gets the untrusted-address error, which comes before any
        // channel check.
        JSONObject untrusted = web.call("KinioUpdates", "openDownload", new JSONObject().put("url", "https://app.example/downloads/Kinio-1.2.3-vc45.apk.exe"));
        assertEquals("Untrusted update address", untrusted.getJSONObject("error").getString("message"));
        // A well-formed .apk address is still refused, because getInfo reported websiteEligible as
        // false.
        JSONObject other = web.call("KinioUpdates", "openDownload", new JSONObject().put("url", "https://app.example/downloads/Kinio-1.2.3-vc45.apk"));
        assertEquals("This installation uses a different update channel", other.getJSONObject("error").getString("message"));
        // Neither refusal launched a browser or any other activity.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
