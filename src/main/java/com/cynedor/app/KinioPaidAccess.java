/*
 * Manages paid access in two steps. proof() checks a short-lived server-signed readiness token,
 * signs a request with a per-installation Android keystore key, and records the nonce as pending.
 * accept() and acceptSubscription() later verify a server-signed receipt that must echo that
 * nonce, product and purchase hash, then store it in SharedPreferences and mirror it in memory
 * fields. status(), hasLifetime() and subscriptionReceipt() re-verify the stored receipts and
 * judge expiry from boot-count and elapsedRealtime snapshots through KinioLicenseClock. The
 * website flag selects a separate preferences file and adds wall-clock high-water tracking, and
 * every public method locks the instance that owns this shared state.
 */
package com.cynedor.app;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;

final class KinioPaidAccess {
    /**
     * Keystore alias for the installation key; keyId() derives from it, so a different alias
     * yields a new key and stored receipts then fail the installationKey check in validRecipient.
     */
    private static final String KEY = "kinio_paid_identity_v2";
    private static final String PACKAGE = "com.cynedor.app";
    private final Context context;
    private final android.content.SharedPreferences prefs;
    /**
     * In-memory copy of the last accepted main receipt: token, server issuedAt, elapsedRealtime
     * and boot count at acceptance; readers prefer these over preferences while the token is
     * non-null.
     */
    private String memoryToken;
    private long memoryTime;
    private long memoryElapsed;
    private int memoryBoot;
    private final boolean website;
    /**
     * Nonces issued by proof() that await a receipt, keyed by nonce; each entry expires 120000 ms
     * of elapsedRealtime after creation.
     */
    private final java.util.Map<String, Pending> pending = new java.util.HashMap<>();
    /**
     * Reset at the start of every accept and set only after all checks pass, before the commit, so
     * it can be true even when the commit returned false.
     */
    private boolean lastAccepted;
    private String memorySubscriptionToken;
    private long memorySubscriptionTime;
    private long memorySubscriptionElapsed;
    private int memorySubscriptionBoot;

    KinioPaidAccess(Context context) { this(context, false); }
    KinioPaidAccess(Context context, boolean website) {
        this.context = context;
        this.website = website;
        // The website flag chooses its own preferences file, so website and store receipts never
        // share keys.
        prefs = context.getSharedPreferences(website ? "kinio_website_paid_v2" : "kinio_paid_v2", Context.MODE_PRIVATE);
    }

    /**
     * Compares the embedded server key literal with the empty string; with the literal shown it
     * returns true.
     */
    boolean configured() {
        return !"MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArrIfEAyk0BsC7gLyEly3s0q6tMwS5Bn/7j7iJ5Jm2Qb0TLO0+Wgi3lKusNhcFjRXSP7I73AExfl3fQwCQCmgFO+0S7CnyaQGBc+SDJCdDTBQDn0j1oQUioTgZww+uk00oLOfQ9gzcx1LgEZnt898h80KjMphyyrBcoUO1040nD4cq9Q6/AxUvFgP5d2hkRXn+nxASrvmBTHhY3gTp1bPGA8UQFSqqzng+C2d66P6zuDJcG2h7W3XB4tf3tceBjrswbguWTsX3+X4Zpg08TEJ+f84xCF+0XVRJuK8xgE3rE0OteFoIhP38YtiddnopQtPCw6bxvyO/trdwXqgXqR26CZA/5iApsQU1eNGLqAzTNhPLXhPyeibC3/9aymNdWbeJE069HcrLvay1Jz7mI4ioG0Pk6vYpmsbHV5cB0rfd0Q+3RpJVjKK7ycNUJlRRlHnsOt5ogEqpwprMjk4DoOC80jpIFtUA4aU3j+9mhfa9Gzj/n3pdFtHwOzof30ULXfhAgMBAAE=".isEmpty();
    }

    // Lazily creates the installation's RSA signing key in the Android keystore.
    private java.security.KeyStore keys() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
        store.load(null);
        // The pair is generated only once; later calls reuse it, so publicKey() and keyId() stay
        // stable until the keystore entry is removed.
        if (!store.containsAlias(KEY)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
        }
        return store;
    }

    String publicKey() throws Exception {
        // Encoded X.509 public key bytes, Base64 without line breaks; keyId() hashes these same
        // bytes.
        return Base64.encodeToString(keys().getCertificate(KEY).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    static String hash(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        // Masking with 255 keeps each byte in 0..255, so byte -1 prints as "ff"; the result is
        // always 64 lowercase hex characters.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format(java.util.Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    String keyId() throws Exception { return hash(Base64.decode(publicKey(), Base64.DEFAULT)); }
    /**
     * JWT segments are base64url without padding, so the URL-safe alphabet is needed here.
     */
    private byte[] decode(String value) { return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    // Verifies an RS256 JWT against the embedded server key and returns its payload.
    JSONObject verified(String token) throws Exception {
        // split drops trailing empty strings, so a token such as "a.b." yields two parts and is
        // rejected.
        String[] parts = token.split("\\.");
        if (parts.length != 3) throw new SecurityException();
        JSONObject header = new JSONObject(new String(decode(parts[0]), java.nio.charset.StandardCharsets.UTF_8));
        // The algorithm is pinned to RS256, so the header cannot select a different scheme.
        if (!"RS256".equals(header.optString("alg"))) throw new SecurityException();
        // The replacements strip PEM armor and whitespace; the literal shown has neither, so it
        // passes through unchanged.
        String key = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArrIfEAyk0BsC7gLyEly3s0q6tMwS5Bn/7j7iJ5Jm2Qb0TLO0+Wgi3lKusNhcFjRXSP7I73AExfl3fQwCQCmgFO+0S7CnyaQGBc+SDJCdDTBQDn0j1oQUioTgZww+uk00oLOfQ9gzcx1LgEZnt898h80KjMphyyrBcoUO1040nD4cq9Q6/AxUvFgP5d2hkRXn+nxASrvmBTHhY3gTp1bPGA8UQFSqqzng+C2d66P6zuDJcG2h7W3XB4tf3tceBjrswbguWTsX3+X4Zpg08TEJ+f84xCF+0XVRJuK8xgE3rE0OteFoIhP38YtiddnopQtPCw6bxvyO/trdwXqgXqR26CZA/5iApsQU1eNGLqAzTNhPLXhPyeibC3/9aymNdWbeJE069HcrLvay1Jz7mI4ioG0Pk6vYpmsbHV5cB0rfd0Q+3RpJVjKK7ycNUJlRRlHnsOt5ogEqpwprMjk4DoOC80jpIFtUA4aU3j+9mhfa9Gzj/n3pdFtHwOzof30ULXfhAgMBAAE=".replaceAll("-----[^-]+-----","").replaceAll("\\s","");
        java.security.PublicKey server = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(server);
        // The signature covers the first two segments exactly as received, not re-encoded JSON.
        verifier.update((parts[0] + "." + parts[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (!verifier.verify(decode(parts[2]))) throw new SecurityException();
        // The payload is parsed only after the signature checks out; time and audience checks are
        // left to callers.
        return new JSONObject(new String(decode(parts[1]), java.nio.charset.StandardCharsets.UTF_8));
    }

    synchronized JSObject proof(String readiness, String productId, String purchaseToken) throws Exception {
        JSONObject claims = verified(readiness);
        // The readiness token must be version 2, have the billing-ready audience, and span more
        // than 0 and at most 120000: issuedAt 1000 with expiresAt 121000 passes, while 121001
        // fails.
        if (claims.optInt("version") != 2 || !"com.cynedor.app:billing-ready".equals(claims.optString("aud")) || claims.optLong("expiresAt") <= claims.optLong("issuedAt") || claims.optLong("expiresAt") - claims.optLong("issuedAt") > 120000) throw new SecurityException();
        String nonce = claims.getString("nonce"); String installation = publicKey();
        // Newline-joined signed message: package, nonce, product, hex SHA-256 of the purchase
        // token, then keyId; the raw token appears only as its hash.
        String message = PACKAGE + "\n" + nonce + "\n" + productId + "\n" + hash(purchaseToken.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "\n" + keyId();
        Signature key = Signature.getInstance("SHA256withRSA");
        key.initSign((PrivateKey) keys().getKey(KEY, null)); key.update(message.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Expired entries are dropped first, so only live nonces count as duplicates and the map
        // does not grow without bound.
        java.util.Iterator<java.util.Map.Entry<String, Pending>> rows = pending.entrySet().iterator();
        while (rows.hasNext()) if (rows.next().getValue().deadline < SystemClock.elapsedRealtime()) rows.remove();
        // Only the last accepted nonce is persisted, so older accepted nonces are not blocked by
        // this check.
        if (pending.containsKey(nonce) || nonce.equals(prefs.getString("lastNonce", ""))) throw new SecurityException();
        // The deadline uses elapsedRealtime, so wall-clock changes cannot extend or shorten the
        // 120000 ms window; accept() matches against the product and hash stored here.
        pending.put(nonce, new Pending(SystemClock.elapsedRealtime() + 120000, productId, hash(purchaseToken.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        // requestHash is the SHA-256 of the signed message in unpadded base64url, unlike the hex
        // hash placed inside the message.
        JSObject result = new JSObject(); result.put("installationPublicKey", installation); result.put("installationSignature", Base64.encodeToString(key.sign(), Base64.NO_WRAP)); result.put("readiness", readiness); result.put("productId", productId); result.put("purchaseToken", purchaseToken); result.put("requestHash", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(message.getBytes(java.nio.charset.StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)); return result;
    }

    synchronized boolean accept(String token) throws Exception { return accept(token, false); }
    synchronized boolean acceptSubscription(String token) throws Exception { return accept(token, true); }
    /**
     * With subscriptionOnly the receipt must be a subscription, and only the subscription slot is
     * written.
     */
    private boolean accept(String token, boolean subscriptionOnly) throws Exception {
        lastAccepted = false;
        JSONObject claims = verified(token);
        if (!validRecipient(claims) || (subscriptionOnly && !"subscription".equals(claims.optString("kind")))) return false;
        // The entry is removed before any check, so every nonce is consumed by its first attempt
        // even when that attempt fails.
        String nonce = claims.optString("verificationNonce"); Pending attempt = pending.remove(nonce);
        if (attempt == null || attempt.deadline < SystemClock.elapsedRealtime() || !attempt.product.equals(claims.optString("productId")) || !attempt.hash.equals(claims.optString("purchaseHash"))) return false;
        long time = claims.getLong("issuedAt");
        // Receipts must be no older than the newest stored issuedAt of either slot; an equal time
        // is allowed.
        long latest = Math.max(prefs.getLong("serverTime", 0), prefs.getLong("subscriptionServerTime", 0));
        if (time < latest) return false;
        // A subscription whose validUntil is not after its issuedAt is rejected as already
        // expired.
        if ("subscription".equals(claims.optString("kind")) && claims.optLong("validUntil") <= time) return false;
        long elapsed = SystemClock.elapsedRealtime(); int boot = boot(); lastAccepted = true;
        android.content.SharedPreferences.Editor edit = prefs.edit().putString("lastNonce", nonce);
        // Website receipts record the wall time at acceptance and use issuedAt as the high-water
        // baseline for websiteTime.
        if (website) edit.putLong("websiteWall", System.currentTimeMillis()).putLong("websiteHighWater", time);
        // A subscription arriving through accept() fills both slots; a lifetime receipt fills only
        // the main slot.
        if ("subscription".equals(claims.optString("kind"))) {
            memorySubscriptionToken = token; memorySubscriptionTime = time; memorySubscriptionElapsed = elapsed; memorySubscriptionBoot = boot;
            edit.putString("subscriptionReceipt", token).putLong("subscriptionServerTime", time).putLong("subscriptionElapsed", elapsed).putInt("subscriptionBoot", boot);
        }
        if (!subscriptionOnly) {
            memoryToken = token; memoryTime = time; memoryElapsed = elapsed; memoryBoot = boot;
            edit.putString("receipt", token).putLong("serverTime", time).putLong("elapsed", elapsed).putInt("boot", boot);
        }
        // commit writes synchronously and returns false on failure; the memory fields are already
        // updated by then.
        return edit.commit();
    }
    synchronized boolean wasAccepted() { return lastAccepted; }

    /**
     * Falls back to -1 when BOOT_COUNT is unavailable, which differs from the -2 default used for
     * missing stored boot values.
     */
    private int boot() { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
    private boolean validRecipient(JSONObject claims) throws Exception {
        // The receipt must name this installation's keyId, so one issued for another key fails
        // here.
        if (claims.optInt("version") != 2 || !"com.cynedor.app".equals(claims.optString("aud")) || !keyId().equals(claims.optString("installationKey"))) return false;
        // Website receipts must come from the website provider with livemode present and true.
        if (website && (!"website".equals(claims.optString("provider")) || !claims.has("livemode") || !claims.optBoolean("livemode"))) return false;
        // autoRenewing may be absent, null or a Boolean; any other type disqualifies a
        // subscription but not a lifetime receipt.
        boolean validAutoRenewing = !claims.has("autoRenewing") || claims.isNull("autoRenewing") || claims.opt("autoRenewing") instanceof Boolean;
        if (claims.has("basePlanId") && !knownBasePlan(claims.optString("basePlanId"))) validAutoRenewing = false;
        // Accepts either a lifetime receipt for the lifetime product with an explicit null
        // validUntil, or a kinio_premium subscription with a positive validUntil.
        return ("lifetime".equals(claims.optString("kind")) && "kinio_premium_local_lifetime".equals(claims.optString("productId")) && claims.has("validUntil") && claims.isNull("validUntil")) || (validAutoRenewing && "subscription".equals(claims.optString("kind")) && "kinio_premium".equals(claims.optString("productId")) && claims.optLong("validUntil") > 0);
    }

    /**
     * The parameter holds a base plan id, matched exactly and case-sensitively against the list.
     */
    static boolean knownBasePlan(String productId) {
        java.util.List<String> products = java.util.Arrays.asList("monthly", "yearly", "yearly-launch", "yearly-welcome", "yearly-seasonal", "yearly-christmas");
        return products.contains(productId);
    }

    synchronized boolean hasLifetime() {
        try {
            // A missing receipt fails verification and yields false; lifetime receipts get no time
            // check.
            JSONObject claims = verified(memoryToken != null ? memoryToken : prefs.getString("receipt", ""));
            return validRecipient(claims) && "lifetime".equals(claims.optString("kind"));
        } catch (Exception ignored) { return false; }
    }

    // Falls back to the main receipt when no dedicated subscription receipt is stored.
    synchronized JSONObject subscriptionReceipt() {
        try {
            // With neither a memory nor a stored subscription receipt, the main receipt is read
            // instead and must itself be a subscription.
            boolean lifetimeSource = memorySubscriptionToken == null && prefs.getString("subscriptionReceipt", "").isEmpty();
            String token = memorySubscriptionToken != null ? memorySubscriptionToken : lifetimeSource ? (memoryToken != null ? memoryToken : prefs.getString("receipt", "")) : prefs.getString("subscriptionReceipt", "");
            JSONObject claims = verified(token);
            if (!validRecipient(claims) || !"subscription".equals(claims.optString("kind"))) return null;
            // Elapsed, server time and boot all come from the same slot as the token, defaulting
            // to -1, 0 and -2.
            long elapsed = lifetimeSource ? (memoryToken != null ? memoryElapsed : prefs.getLong("elapsed", -1)) : (memorySubscriptionToken != null ? memorySubscriptionElapsed : prefs.getLong("subscriptionElapsed", -1));
            long time = lifetimeSource ? (memoryToken != null ? memoryTime : prefs.getLong("serverTime", 0)) : (memorySubscriptionToken != null ? memorySubscriptionTime : prefs.getLong("subscriptionServerTime", 0));
            int boot = lifetimeSource ? (memoryToken != null ? memoryBoot : prefs.getInt("boot", -2)) : (memorySubscriptionToken != null ? memorySubscriptionBoot : prefs.getInt("subscriptionBoot", -2));
            return active(false, time, claims.optLong("validUntil"), boot, elapsed) ? claims : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Lifetime receipts report autoRenewing false; subscriptions report the stored value or JSON
     * null, and basePlanId defaults to "".
     */
    static JSObject metadata(JSONObject claims) {
        JSObject result = new JSObject();
        result.put("productId", claims.optString("productId")); result.put("validUntil", claims.opt("validUntil")); result.put("basePlanId", claims.optString("basePlanId", ""));
        result.put("autoRenewing", "lifetime".equals(claims.optString("kind")) ? Boolean.FALSE : (claims.opt("autoRenewing") == null ? JSONObject.NULL : claims.opt("autoRenewing")));
        return result;
    }

    private long websiteTime(long serverTime, int boot, long elapsed) {
        // The stored wall-clock anchor, current wall time, high-water mark, boot counts and
        // elapsed snapshots are handed to KinioLicenseClock.
        long trusted = KinioLicenseClock.websiteTime(serverTime, prefs.getLong("websiteWall", 0), System.currentTimeMillis(), prefs.getLong("websiteHighWater", 0), boot, boot(), elapsed, SystemClock.elapsedRealtime());
        // The high-water mark only moves forward and is persisted, so later results start from at
        // least this value.
        if (trusted > prefs.getLong("websiteHighWater", 0)) prefs.edit().putLong("websiteHighWater", trusted).commit();
        return trusted;
    }

    private boolean active(boolean lifetime, long time, long validUntil, int boot, long elapsed) {
        if (lifetime) return true;
        if (!website) return KinioLicenseClock.active(false, time, validUntil, boot, boot(), elapsed, SystemClock.elapsedRealtime());
        long trusted = websiteTime(time, boot, elapsed);
        // Website access is active only while the derived time is positive and strictly before
        // validUntil.
        return trusted > 0 && trusted < validUntil;
    }

    synchronized JSObject status() {
        JSObject result = new JSObject(); result.put("active", false); result.put("kind", "");
        // storageAvailable reports whether a probe write to preferences committed.
        result.put("storageAvailable", prefs.edit().putLong("storageProbe", SystemClock.elapsedRealtime()).commit());
        try {
            JSONObject claims = verified(memoryToken != null ? memoryToken : prefs.getString("receipt", ""));
            // An invalid receipt jumps to the catch, leaving active false and kind empty.
            if (!validRecipient(claims)) throw new SecurityException();
            boolean lifetime = "lifetime".equals(claims.optString("kind"));
            long elapsed = memoryToken != null ? memoryElapsed : prefs.getLong("elapsed", -1);
            long serverTime = memoryToken != null ? memoryTime : prefs.getLong("serverTime", 0);
            int boot = memoryToken != null ? memoryBoot : prefs.getInt("boot", -2);
            boolean known = KinioLicenseClock.trusted(boot, boot(), elapsed, SystemClock.elapsedRealtime());
            boolean activeBase = active(lifetime, serverTime, claims.optLong("validUntil"), boot, elapsed);
            result.put("active", activeBase); result.put("kind", activeBase ? claims.optString("kind") : "");
            // needsConnection is set only for non-lifetime, non-website receipts whose timing
            // snapshots are not trusted.
            result.put("needsConnection", !lifetime && !known && !website);
            // Server time advanced by the elapsed time since acceptance: serverTime 1000000,
            // accepted at elapsed 5000, now 65000, gives 1060000.
            if (known) result.put("trustedTime", serverTime + SystemClock.elapsedRealtime() - elapsed);
            else if (website) result.put("trustedTime", websiteTime(serverTime, boot, elapsed));
            // Receipt metadata is copied to the top level only when access is active.
            if (activeBase) { JSObject meta = metadata(claims); java.util.Iterator<String> names = meta.keys(); while (names.hasNext()) { String name = names.next(); result.put(name, meta.opt(name)); } }
        } catch (Exception ignored) {}
        // The subscription section is evaluated independently, even when the main receipt failed.
        JSONObject subscription = subscriptionReceipt();
        if (subscription != null) { JSObject data = metadata(subscription); data.put("active", true); result.put("subscription", data); } else result.put("subscription", JSONObject.NULL);
        return result;
    }

    /**
     * Receipts, memory state and pending nonces are cleared, but stored server times and lastNonce
     * remain, so accept still rejects receipts older than those times.
     */
    synchronized boolean clear() { memoryToken = null; memoryTime = 0; memoryElapsed = 0; memorySubscriptionToken = null; memorySubscriptionTime = 0; memorySubscriptionElapsed = 0; pending.clear(); return prefs.edit().remove("receipt").remove("subscriptionReceipt").commit(); }
    /**
     * Leaves the main receipt and pending nonces untouched.
     */
    synchronized boolean clearSubscription() { memorySubscriptionToken = null; memorySubscriptionTime = 0; memorySubscriptionElapsed = 0; return prefs.edit().remove("subscriptionReceipt").commit(); }
    /**
     * Pending nonce record: elapsedRealtime deadline in ms, product id and hex purchase-token
     * hash.
     */
    private static final class Pending { long deadline; String product; String hash; Pending(long d, String p, String h) { deadline=d; product=p; hash=h; } }
}
