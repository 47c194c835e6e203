/*
 * Keeps an encrypted snapshot of a per-day, per-person dose schedule in private shared
 * preferences, sealed with an AES-GCM key held in the Android keystore. Nothing is stored until
 * setEnabled turns the feature on. write stamps every dose with a token, reusing the previous
 * token when the dose is unchanged, and then stores the ciphertext together with its IV. Lookups
 * go from read to day, which rejects the snapshot if the device time zone rules changed and picks
 * today's entry, and then to dose, which finds an untaken dose by its token.
 */
package com.cynedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetStore {
    /**
     * Keystore alias of the encryption key. If it changes, read calls key(false), finds no key and
     * throws, so any stored snapshot becomes unreadable.
     */
    private static final String ALIAS = "KinioWidgetProjectionV1";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("kinio_widgets", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Removes ciphertext and IV in one commit, so read sees neither and returns null. The enabled
     * flag stays set, so the next write fills the cache again.
     */
    static synchronized void invalidate(Context context) throws Exception {
        if (!prefs(context).edit().remove("data").remove("iv").commit()) {
            throw new Exception("Falha ao limpar a rotina antiga.");
        }
    }

    static synchronized void setEnabled(Context context, boolean on) throws Exception {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean("enabled", on);
        // Switching off also drops the snapshot, so a disabled store never keeps ciphertext
        // behind.
        if (!on) editor.remove("data").remove("iv");
        if (!editor.commit()) throw new Exception("Falha ao guardar a escolha.");
    }

    /**
     * With create false a missing key throws instead of being generated. A freshly made key could
     * never decrypt data sealed under the old one, so read passes false and only write passes
     * true.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) throw new Exception("Cache indisponível.");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    static synchronized JSONObject read(Context context) throws Exception {
        // A disabled store returns null even if stale data is still present.
        if (!enabled(context)) return null;
        String encrypted = prefs(context).getString("data", null);
        String ivEncoded = prefs(context).getString("iv", null);
        if (encrypted == null || ivEncoded == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked in doFinal. A changed ciphertext, a mismatched IV or a
        // different key makes it throw instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.decode(ivEncoded, Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    static synchronized void write(Context context, JSONObject data) throws Exception {
        if (!enabled(context)) return;
        JSONObject previous = null;
        // Any failure reading the old snapshot, such as a missing key or a bad tag, is swallowed.
        // In that case every dose simply gets a fresh token.
        try { previous = read(context); } catch (Exception ignored) {}
        JSONArray days = data.getJSONArray("days");
        // More than seven days is rejected before anything is written. A missing days, pessoas or
        // doses array makes getJSONArray throw.
        if (days.length() > 7) throw new Exception("Agenda inválida.");
        for (int d = 0; d < days.length(); d++) {
            JSONArray persons = days.getJSONObject(d).getJSONArray("pessoas");
            for (int p = 0; p < persons.length(); p++) {
                JSONArray doses = persons.getJSONObject(p).getJSONArray("doses");
                for (int i = 0; i < doses.length(); i++) {
                    JSONObject dose = doses.getJSONObject(i);
                    // The date is read from the dose object itself, not from its enclosing day.
                    // Matching therefore needs each dose to carry its own date, profileId and
                    // itemKey.
                    JSONObject old = findOccurrence(previous, dose);
                    // Reuse the previous token only if the dose is unchanged; otherwise issue a fresh one.
                    boolean keep = old != null
                            && old.optString("plan").equals(dose.optString("plan"))
                            && old.optBoolean("tomado") == dose.optBoolean("tomado");
                    // This modifies the caller's JSONObject in place, so the caller also sees the
                    // tokens.
                    dose.put("token", keep ? old.optString("token") : UUID.randomUUID().toString());
                }
            }
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh random one on each write. getIV then
        // returns it for storage beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        // Ciphertext and IV go into one editor and one synchronous commit, so they are always
        // replaced as a pair.
        if (!editor.commit()) throw new Exception("Falha ao atualizar o widget.");
    }

    private static JSONObject findOccurrence(JSONObject previous, JSONObject target) throws Exception {
        if (previous == null) return null;
        JSONArray days = previous.optJSONArray("days");
        if (days == null) return null;
        for (int d = 0; d < days.length(); d++) {
            JSONObject day = days.getJSONObject(d);
            if (!day.optString("date").equals(target.optString("date"))) continue;
            JSONArray persons = day.getJSONArray("pessoas");
            for (int p = 0; p < persons.length(); p++) {
                JSONArray doses = persons.getJSONObject(p).getJSONArray("doses");
                for (int i = 0; i < doses.length(); i++) {
                    JSONObject dose = doses.getJSONObject(i);
                    // The first dose matching profileId and itemKey on that date wins. Duplicates
                    // after it are never reused.
                    if (dose.optString("profileId").equals(target.optString("profileId"))
                            && dose.optString("itemKey").equals(target.optString("itemKey"))) return dose;
                }
            }
        }
        return null;
    }

    static String today() {
        // Formats in the device's default time zone, so today's date follows local wall-clock
        // time. Locale.US keeps the digits ASCII so they compare equal to the stored dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static JSONObject day(Context context) throws Exception {
        JSONObject data = read(context);
        if (data == null) return null;
        TimeZone current = TimeZone.getDefault();
        // An empty or unknown zone ID makes getTimeZone return GMT. The snapshot is then shown
        // only where the local rules equal GMT's.
        TimeZone original = TimeZone.getTimeZone(data.optString("zone"));
        // hasSameRules compares offsets and daylight-saving rules rather than IDs. Two differently
        // named zones with identical rules still pass.
        if (!current.hasSameRules(original)) return null;
        JSONArray days = data.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) if (days.getJSONObject(i).optString("date").equals(today())) return days.getJSONObject(i);
        return null;
    }

    static JSONObject dose(Context context, String token) throws Exception {
        JSONObject day = day(context);
        if (day == null || token == null) return null;
        JSONArray persons = day.getJSONArray("pessoas");
        for (int p = 0; p < persons.length(); p++) {
            JSONArray doses = persons.getJSONObject(p).getJSONArray("doses");
            for (int i = 0; i < doses.length(); i++) {
                JSONObject dose = doses.getJSONObject(i);
                // Doses already marked tomado are skipped, so a token for a taken dose yields null
                // just like an unknown token.
                if (token.equals(dose.optString("token")) && !dose.optBoolean("tomado")) return dose;
            }
        }
        return null;
    }
}
