/*
 * Checks that KinioWebsiteBilling refuses an entitlement whose signature doesn't verify.
 * madeUpEntitlement builds a dot-joined RS256 token whose claims name this installation's key, and
 * signs it with a freshly generated RSA key. The test sends the token to acceptEntitlement and to
 * verificationProof and expects "rejected" from both. It also confirms that paidStatus stays
 * inactive with an empty kind, and ends by clearing paid access.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cynedor.host.WebLayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KinioWebsiteBillingPluginTest {
    /** An RS256 token whose claims would grant lifetime access, signed by a key other than the server's. */
    static String madeUpEntitlement(String installationKey) throws Exception {
        // All three segments use URL-safe, unpadded, single-line Base64, matching the usual form
        // of a signed JSON token.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String header = Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags);
        JSONObject claims = new JSONObject().put("version", 2).put("aud", "com.cynedor.app").put("kind", "lifetime")
            .put("productId", "kinio_premium_local_lifetime").put("validUntil", JSONObject.NULL).put("provider", "website")
            .put("livemode", true).put("installationKey", installationKey).put("issuedAt", 1).put("verificationNonce", "n");
        String payload = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags);
        // A new 2048-bit pair is generated on every call, and only its private half is used.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        // The signing input is header "." payload, as for a genuine token, so the signing key is
        // the only thing that differs.
        signer.update((header + "." + payload).getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + Base64.encodeToString(signer.sign(), flags);
    }

    @Test
    public void doesNotStoreAMadeUpEntitlement() throws Exception {
        WebLayer web = WebLayer.start();
        // The claims carry the installation's own key id, so only the signature can be the reason
        // for rejection.
        String installation = new KinioPaidAccess(web.activity, true).keyId();
        JSONObject answer = web.call("KinioWebsiteBilling", "acceptEntitlement",
            new JSONObject().put("entitlement", madeUpEntitlement(installation)));
        assertEquals("rejected", answer.getJSONObject("data").getString("status"));
        JSONObject status = web.call("KinioWebsiteBilling", "paidStatus").getJSONObject("data");
        assertFalse(status.getBoolean("active"));
        assertEquals("", status.getString("kind"));
        // verificationProof receives the same forged token as "readiness", and must also answer
        // "rejected".
        JSONObject proof = web.call("KinioWebsiteBilling", "verificationProof", new JSONObject().put("readiness", madeUpEntitlement(installation))
            .put("productId", "checkout").put("purchaseToken", "")).getJSONObject("data");
        assertEquals("rejected", proof.getString("status"));
        // clearPaidAccess reports stored as true even when nothing was ever accepted.
        assertTrue(web.call("KinioWebsiteBilling", "clearPaidAccess").getJSONObject("data").getBoolean("stored"));
    }
}
