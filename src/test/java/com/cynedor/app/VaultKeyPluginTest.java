/*
 * Checks through the web layer's bridge that two getKey calls on the VaultKey plugin answer with
 * the same key under data.key, a Base64 string without line breaks that decodes to 32 bytes.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.cynedor.host.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultKeyPluginTest {
    @Test
    public void givesTheSameKeyOnEveryCall() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject first = web.call("VaultKey", "getKey");
        JSONObject second = web.call("VaultKey", "getKey");
        String key = first.getJSONObject("data").getString("key");
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
        assertEquals(key, second.getJSONObject("data").getString("key"));
    }
}
