/*
 * Reports the installed app's identity and decides whether it may update itself from the website.
 * info hashes the package's single signer into SHA-256 hex and reads the installer name and a
 * bundled distribution file. It then combines them into a websiteEligible flag. getInfo returns
 * that object to the web layer. openDownload first checks the URL against a fixed APK download
 * pattern, then recomputes info and opens the URL only when the install is eligible.
 */
package com.cynedor.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(name = "KinioUpdates")
public class KinioUpdatesPlugin extends Plugin {
    private static final String PUBLIC_CERT =
        "8f2d5a9b9d51786cc0b69660edc8385cddf7410b4b80f442128152d13087eb59";

    private JSObject info() throws Exception {
        var packageManager = getContext().getPackageManager();
        var packageName = getContext().getPackageName();
        var flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        var packageInfo = packageManager.getPackageInfo(packageName, flags);
        var signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.signingInfo.getApkContentsSigners()
            : packageInfo.signatures;
        // Exactly one signer is required. None or several throws, and both plugin methods turn
        // that into a rejection.
        if (signers == null || signers.length != 1) {
            throw new IllegalStateException("Unexpected signing identity");
        }

        // Each digest byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
        // characters in the same form as PUBLIC_CERT.
        var digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        var builder = new StringBuilder();
        for (var data : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", data & 0xff));
        }
        var certificate = builder.toString();
        var installer = packageManager.getInstallerPackageName(packageName);

        // Stays false when the asset is empty. A missing asset or invalid JSON throws and rejects
        // the call. Because allImplementedFeatures defaults to true, a file without that key never
        // counts as commercial.
        boolean commercial = false;
        try (var input = getContext().getAssets().open("public/kinio-distribution.json")) {
            var data = new byte[4096];
            var length = input.read(data);
            if (length > 0) {
                var configuration = new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8));
                commercial =
                    "commercial".equals(configuration.optString("distribution")) &&
                    !configuration.optBoolean("allImplementedFeatures", true);
            }
        }

        // Website updates only for commercial builds signed with the public certificate and not installed from Play
        boolean eligible = commercial &&
            PUBLIC_CERT.equals(certificate) &&
            !"com.android.vending".equals(installer);
        var result = new JSObject();
        result.put("packageName", packageName);
        // Android P and later give a long version code; older releases fall back to the int field.
        result.put(
            "versionCode",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode
        );
        result.put("versionName", packageInfo.versionName);
        result.put("sdkInt", Build.VERSION.SDK_INT);
        result.put("certificateSha256", certificate);
        result.put("websiteEligible", eligible);
        return result;
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            call.resolve(info());
        } catch (Exception exception) {
            call.reject("Could not identify installation");
        }
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        var url = call.getString("url", "");
        // The whole string must match, which pins the host, path and file name shape, e.g.
        // Kinio-1.2.3-vc45.apk. Anything else is rejected before identity is checked.
        if (
            !url.matches(
                "https://app\\.example/downloads/Kinio-[0-9]+\\.[0-9]+\\.[0-9]+-vc[0-9]+\\.apk"
            )
        ) {
            call.reject("Untrusted update address");
            return;
        }

        try {
            // Recomputed on every call, so eligibility reflects the current installation rather
            // than a value from an earlier getInfo.
            var info = info();
            if (!info.optBoolean("websiteEligible", false)) {
                call.reject("This installation uses a different update channel");
                return;
            }
            // ACTION_VIEW hands the URL to whichever app handles it; nothing is downloaded or
            // installed in this method.
            getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            );
            call.resolve();
        } catch (Exception exception) {
            call.reject("Could not open the official download");
        }
    }
}
