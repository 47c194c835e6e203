/*
 * Gives the web layer the installation's vault key. The first getKey makes a random 256-bit key
 * and keeps it in private preferences, sealed with an AES-GCM key held in the Android keystore, as
 * WidgetStore seals its snapshot; every later call unseals and returns the same key. A sealed key
 * that can no longer be opened is an error, never silently replaced.
 */
package com.cynedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "VaultKey")
public class VaultKeyPlugin extends Plugin {
    private static final String ALIAS = "KinioVaultKeyV1";

    @PluginMethod
    public void getKey(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("key", Base64.encodeToString(key(), Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Vault key unavailable");
        }
    }

    private synchronized byte[] key() throws Exception {
        SharedPreferences prefs = getContext().getSharedPreferences("kinio_vault", Context.MODE_PRIVATE);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String sealed = prefs.getString("key", null);
        String iv = prefs.getString("iv", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (sealed != null && iv != null) {
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) store.getKey(ALIAS, null), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP));
        }
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) store.getKey(ALIAS, null));
        byte[] encrypted = cipher.doFinal(key);
        if (!prefs.edit()
                .putString("key", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit()) {
            throw new Exception("Vault key could not be saved");
        }
        return key;
    }
}
