/*
 * Gives the web layer access to the camera permission. Status and request both end in result,
 * which resolves with the current state of the camera alias. requestCamera skips the system prompt
 * when the permission is already granted. Otherwise Capacitor calls cameraResult by name once the
 * user answers, and that reports the new state. openSettings sends the user to the app details
 * screen, where a permission denied for good can still be changed.
 */
package com.cynedor.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "AppPermissions",
    permissions = @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
)
public class AppPermissionsPlugin extends Plugin {
    @PluginMethod
    public void cameraStatus(PluginCall call) {
        result(call);
    }

    @PluginMethod
    public void requestCamera(PluginCall call) {
        // Granted returns at once so no dialog appears; denied or never asked goes on to the
        // request.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            result(call);
            return;
        }

        // The string must match the cameraResult method name, which the framework looks up after
        // the dialog closes.
        requestPermissionForAlias("camera", call, "cameraResult");
    }

    @PermissionCallback
    private void cameraResult(PluginCall call) {
        result(call);
    }

    private void result(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the state's string form; the call always resolves, so a denial comes back as a
        // result, not an error.
        result.put("state", getPermissionState("camera").toString());
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
            getActivity().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception error) {
            // Any failure to start the screen, including a null activity, rejects instead of
            // resolving opened false.
            call.reject(KinioLocale.text(getContext(), "Não foi possível abrir a permissão do Kinio."));
        }
    }
}
