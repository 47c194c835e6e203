/*
 * Hosts the Capacitor bridge. It registers the app's plugins before super.onCreate builds the
 * bridge, redirects picture storage into the private cache, strips local-notification extras from
 * new intents, and pins WebView text zoom at 100%.
 */
package com.cynedor.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    @Override
    public File getExternalFilesDir(String type) {
        if (Environment.DIRECTORY_PICTURES.equals(type)) {
            File directory = new File(getCacheDir(), "camera_captures");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("Private camera storage unavailable");
            }
            return directory;
        }
        return super.getExternalFilesDir(type);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Drop local-notification extras before the bridge handles the intent.
            intent.removeExtra("LocalNotificationId");
            intent.removeExtra("LocalNotficationObject");
            intent.removeExtra("LocalNotificationUserAction");
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android 13 (API 33) and later: the recents screenshot of this activity is disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
        // Registration must come before super.onCreate, which creates the bridge that loads these
        // plugins.
        registerPlugin(KinioLocalePlugin.class);
        registerPlugin(KinioUpdatesPlugin.class);
        registerPlugin(KinioWebsiteBillingPlugin.class);
        registerPlugin(KinioBillingPlugin.class);
        registerPlugin(VaultKeyPlugin.class);
        registerPlugin(LocalShareServerPlugin.class);
        registerPlugin(AlarmeCanalPlugin.class);
        registerPlugin(DriveDocumentPlugin.class);
        registerPlugin(AppPermissionsPlugin.class);
        registerPlugin(KinioWidgetsPlugin.class);
        registerPlugin(KinioPrintPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge and WebView exist; the null checks make it a
        // no-op otherwise.
        padronizarTexto();
    }

    private void padronizarTexto()
    {
        if (getBridge() != null && getBridge().getWebView() != null)
            getBridge().getWebView().getSettings().setTextZoom(100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Keep the WebView text zoom fixed at 100% regardless of system font scale.
        padronizarTexto();
    }
}
