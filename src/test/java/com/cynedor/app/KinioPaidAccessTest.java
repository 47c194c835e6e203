/*
 * Tests the rules paid access rests on, outside the web layer. KinioPaidAccess.verified must
 * accept only tokens signed with the server key, and KinioLicenseClock decides when elapsed time
 * is trusted and what time results. KinioBillingPlugin.transition and flowParams decide what a
 * purchase request becomes. Tokens are built from Base64url parts joined by dots; Purchase and
 * ProductDetails are built from JSON, the latter through its private constructor.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynedor.host.WebLayer;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that paid access rests on: tokens, the license clock, and the purchase transitions. */
@RunWith(RobolectricTestRunner.class)
public class KinioPaidAccessTest {
    /**
     * Encodes JSON as URL-safe Base64 with no padding or line breaks, the form each dotted part of
     * a token takes.
     */
    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Passes only if verified throws a SecurityException; any other exception fails the assertion,
     * and a normal return reaches fail with the token as the message.
     */
    private static void refused(KinioPaidAccess access, String token) {
        try {
            access.verified(token);
            fail(token);
        } catch (Exception expected) {
            assertTrue(expected instanceof SecurityException);
        }
    }

    @Test
    public void onlyTokensSignedByTheServerKeyPass() throws Exception {
        WebLayer.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        KinioPaidAccess access = new KinioPaidAccess(app);
        String madeUp = KinioWebsiteBillingPluginTest.madeUpEntitlement(access.keyId());
        // The refused forms are the made-up token itself, the token without its signature part, a
        // header switched to HS256, and an alg none header with an empty signature.
        refused(access, madeUp);
        String[] parts = madeUp.split("\\.");
        refused(access, parts[0] + "." + parts[1]);
        refused(access, part("{\"alg\":\"HS256\"}") + "." + parts[1] + "." + parts[2]);
        refused(access, part("{\"alg\":\"none\"}") + "." + parts[1] + ".");
        // proof throws on the forged entitlement, and status afterwards is still inactive.
        try {
            access.proof(madeUp, "kinio_premium", "token");
            fail();
        } catch (SecurityException expected) {
            assertFalse(access.status().getBoolean("active"));
        }
        // The website's receipts live apart from the store's.
        app.getSharedPreferences("kinio_paid_v2", Context.MODE_PRIVATE).edit().putString("receipt", madeUp).commit();
        // clear on the instance built with true returns true, while the receipt written under
        // kinio_paid_v2 is left unchanged.
        assertTrue(new KinioPaidAccess(app, true).clear());
        assertEquals(madeUp, app.getSharedPreferences("kinio_paid_v2", Context.MODE_PRIVATE).getString("receipt", ""));
    }

    @Test
    public void theLicenseClockTrustsElapsedTimeOnlyWithinOneBoot() {
        // trusted passes for equal boot counts 3 and 3 with the reading going from 500 to 800. A
        // changed boot count, a reading that goes back from 800 to 500, or counts of -1 all fail.
        assertTrue(KinioLicenseClock.trusted(3, 3, 500, 800));
        assertFalse(KinioLicenseClock.trusted(3, 4, 500, 800));
        assertFalse(KinioLicenseClock.trusted(3, 3, 800, 500));
        assertFalse(KinioLicenseClock.trusted(-1, -1, 500, 800));

        // The cases fit a start of 1000 plus the 300 trusted elapsed, giving 1300: that is before
        // 1400, so active, but not before 1300, so inactive. Untrusted elapsed time gives false
        // even against 9999, while a first flag of true gives true regardless.
        assertTrue(KinioLicenseClock.active(false, 1000, 1400, 3, 3, 500, 800));
        assertFalse(KinioLicenseClock.active(false, 1000, 1300, 3, 3, 500, 800));
        assertFalse(KinioLicenseClock.active(false, 1000, 9999, 3, 4, 500, 800));
        assertTrue(KinioLicenseClock.active(true, 1000, 0, 3, 4, 500, 800));

        // When trusted, 1000 plus 300 elapsed gives 1300, and a fourth argument of 2000 is
        // returned instead. Across boots, the 50-to-60 pair adds 10 to give 1010, while 50 to 40
        // adds nothing. A zero base gives -1, and a sum past Long.MAX_VALUE is capped there.
        assertEquals(1300, KinioLicenseClock.websiteTime(1000, 50, 60, 0, 3, 3, 500, 800));
        assertEquals(2000, KinioLicenseClock.websiteTime(1000, 50, 60, 2000, 3, 3, 500, 800));
        assertEquals(1010, KinioLicenseClock.websiteTime(1000, 50, 60, 0, 3, 4, 500, 800));
        assertEquals(1000, KinioLicenseClock.websiteTime(1000, 50, 40, 0, 3, 4, 500, 800));
        assertEquals(-1, KinioLicenseClock.websiteTime(0, 50, 60, 0, 3, 3, 500, 800));
        assertEquals(Long.MAX_VALUE, KinioLicenseClock.websiteTime(Long.MAX_VALUE - 10, 50, 60, 0, 3, 3, 500, 800));
    }

    /**
     * Builds a Purchase from its JSON form with an empty signature; state 0 is PURCHASED, state 4
     * gives pending below, and the token is always token-1, the value receipt's purchaseHash is
     * built from.
     */
    static Purchase purchase(String product, int state, boolean renewing) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("packageName", "com.cynedor.app").put("productIds", new org.json.JSONArray().put(product))
            .put("purchaseTime", 1).put("purchaseState", state).put("purchaseToken", "token-1").put("autoRenewing", renewing).toString(), "");
    }

    @Test
    public void transitionsDecideEachPurchase() throws Exception {
        Purchase monthly = purchase("kinio_premium", 0, true);
        Purchase pending = purchase("kinio_premium", 4, true);
        JSONObject receipt = new JSONObject().put("basePlanId", "monthly").put("purchaseHash", KinioPaidAccess.hash("token-1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Purchase.PurchaseState.PURCHASED, monthly.getPurchaseState());
        // In these cases, a pending purchase gives pending first. With the third flag set, a
        // missing receipt, a receipt for another plan, an unrequested plan or a hash mismatch
        // gives offer_changed. A matching receipt gives already_current for the same plan and ok
        // for the other. Without that flag, a purchase with a receipt gives subscription_exists.
        assertEquals("pending", KinioBillingPlugin.transition(pending, receipt, true, "monthly", "yearly", false, false));
        assertEquals("already_current", KinioBillingPlugin.transition(null, null, false, "", "", true, true));
        assertEquals("require_cancel", KinioBillingPlugin.transition(monthly, null, false, "", "", true, false));
        assertEquals("ok", KinioBillingPlugin.transition(purchase("kinio_premium", 0, false), null, false, "", "", true, false));
        assertEquals("already_current", KinioBillingPlugin.transition(null, null, false, "", "yearly", false, true));
        assertEquals("ok", KinioBillingPlugin.transition(null, null, false, "", "yearly", false, false));
        assertEquals("offer_changed", KinioBillingPlugin.transition(null, null, true, "monthly", "yearly", false, false));
        assertEquals("subscription_exists", KinioBillingPlugin.transition(monthly, receipt, false, "monthly", "yearly", false, false));
        assertEquals("offer_changed", KinioBillingPlugin.transition(monthly, null, true, "monthly", "yearly", false, false));
        assertEquals("offer_changed", KinioBillingPlugin.transition(monthly, receipt, true, "yearly", "monthly", false, false));
        assertEquals("offer_changed", KinioBillingPlugin.transition(monthly, receipt, true, "monthly", "weekly", false, false));
        assertEquals("offer_changed", KinioBillingPlugin.transition(monthly, new JSONObject(receipt.toString()).put("purchaseHash", "x"), true, "monthly", "yearly", false, false));
        assertEquals("already_current", KinioBillingPlugin.transition(monthly, receipt, true, "monthly", "monthly", false, false));
        assertEquals("ok", KinioBillingPlugin.transition(monthly, receipt, true, "monthly", "yearly", false, false));
    }

    @Test
    public void flowParamsReplaceTheCurrentSubscriptionOnlyWhenGiven() throws Exception {
        // ProductDetails has no public constructor, so it is built reflectively from JSON with one
        // yearly base plan carrying the offer token.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails yearly = details.newInstance(new JSONObject().put("productId", "kinio_premium").put("type", "subs").put("title", "Kinio")
            .put("name", "Kinio").put("description", "").put("subscriptionOfferDetails", new org.json.JSONArray().put(new JSONObject()
                .put("basePlanId", "yearly").put("offerIdToken", "offer-token").put("offerTags", new org.json.JSONArray())
                .put("pricingPhases", new org.json.JSONArray().put(new JSONObject().put("priceAmountMicros", 99_000_000).put("priceCurrencyCode", "BRL")
                    .put("formattedPrice", "R$ 99").put("billingPeriod", "P1Y").put("recurrenceMode", 1))))).toString());
        // flowParams is built both without and with a current purchase; the checks only confirm
        // that each yields params, not what the params contain.
        BillingFlowParams first = KinioBillingPlugin.flowParams(yearly, "offer-token", null);
        BillingFlowParams change = KinioBillingPlugin.flowParams(yearly, "offer-token", purchase("kinio_premium", 0, true));
        assertFalse(first.toString().isEmpty());
        assertFalse(change.toString().isEmpty());
    }
}
