/*
 * Tests KinioBilling through WebLayer with no Play billing service present, so store calls report
 * unavailable or rejected and the stored access stays inactive. An entitlement from
 * KinioWebsiteBillingPluginTest.madeUpEntitlement, keyed to this device's key id, is refused by
 * both accept methods, while the clear methods still report stored. The last test hands a billing
 * result straight to the plugin to check that it reaches the web layer as an event.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.cynedor.host.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored paid access and the store calls, with no Play service on this machine. */
@RunWith(RobolectricTestRunner.class)
public class KinioBillingPluginTest {
    /**
     * Returns only the data object, so a reply without data fails the test with a JSONException.
     */
    private static JSONObject data(WebLayer web, String method, JSONObject options) throws Exception {
        return web.call("KinioBilling", method, options).getJSONObject("data");
    }

    @Test
    public void storedAccessRefusesAMadeUpEntitlementAndStaysInactive() throws Exception {
        WebLayer web = WebLayer.start();
        String entitlement = KinioWebsiteBillingPluginTest.madeUpEntitlement(new KinioPaidAccess(web.activity).keyId());
        assertEquals("rejected", data(web, "acceptEntitlement", new JSONObject().put("entitlement", entitlement)).getString("status"));
        assertEquals("rejected", data(web, "setSubscriptionEntitlement", new JSONObject().put("entitlement", entitlement)).getString("status"));
        JSONObject status = data(web, "paidStatus", null);
        assertFalse(status.getBoolean("active"));
        assertTrue(status.getBoolean("storageAvailable"));
        // With nothing accepted, paidStatus reports storage as usable but no subscription.
        assertTrue(status.isNull("subscription"));
        assertTrue(data(web, "clearSubscriptionEntitlement", null).getBoolean("stored"));
        JSONObject cleared = data(web, "clearPaidAccess", null);
        assertTrue(cleared.getBoolean("stored"));
        assertFalse(cleared.getBoolean("active"));
    }

    @Test
    public void storeCallsFindNothingWithoutPlay() throws Exception {
        WebLayer web = WebLayer.start();
        // A product id other than kinio_premium is rejected for proof; kinio_premium is rejected
        // as well further down.
        assertEquals("rejected", data(web, "verificationProof", new JSONObject().put("productId", "kinio_other").put("purchaseToken", "t")).getString("status"));
        assertEquals("unavailable", data(web, "offers", null).getString("status"));
        assertEquals("unavailable", data(web, "purchases", null).getString("status"));
        // No offer could be listed, and no purchase found to prove.
        assertEquals("offer_changed", data(web, "purchase", new JSONObject().put("offerId", "subs:monthly")).getString("status"));
        assertEquals("rejected", data(web, "verificationProof", new JSONObject().put("productId", "kinio_premium").put("purchaseToken", "t")).getString("status"));

        // manage works without the service: it starts a view of the store's subscription page for
        // kinio_premium and this package, as the data string below shows.
        assertEquals("ok", data(web, "manage", null).getString("status"));
        Intent store = shadowOf(web.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=kinio_premium&package=com.cynedor.app", store.getDataString());
    }

    @Test
    public void purchaseUpdatesFromThePlayServiceReachTheWebLayer() throws Exception {
        WebLayer web = WebLayer.start();
        String listener = web.listen("KinioBilling", "purchaseUpdated");
        // The plugin instance is taken from the bridge and called on the UI thread, as the billing
        // client would call it; USER_CANCELED with a null purchase list reaches the
        // purchaseUpdated listener as cancelled.
        KinioBillingPlugin plugin = (KinioBillingPlugin) web.activity.getBridge().getPlugin("KinioBilling").getInstance();
        web.activity.runOnUiThread(() -> plugin.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null));
        assertEquals("cancelled", web.await(listener).getJSONObject("data").getString("status"));
    }
}
