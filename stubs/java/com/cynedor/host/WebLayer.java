/*
 * Stand-in for the web layer, which lives outside this repository. It starts MainActivity under
 * Robolectric with the device stand-ins in place, posts plugin calls to the bridge's message
 * handler (the WebView's "androidBridge" interface) exactly as the page does, and reads back the
 * answers and events that the bridge sends to the page as window.Capacitor.fromNative(...).
 */
package com.cynedor.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.cynedor.app.MainActivity;
import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class WebLayer {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ShadowBridgeWebView webView;
    private final MessageHandler handler;
    private final List<JSONObject> received = new ArrayList<>();
    private int nextCallback = 1;

    private WebLayer(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = Shadow.extract(activity.getBridge().getWebView());
        handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /**
     * What the phone has before the app starts: its keystore, an up-to-date WebView, and the app
     * installed with the certificate that signed it (this build's own, not the store's).
     */
    public static void prepareDevice() {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature[] signers = { new Signature("cynedor local build".getBytes(StandardCharsets.UTF_8)) };
        installed.signatures = signers;
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(installed.signingInfo).setSignatures(signers);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    /** Launches the app as the launcher does, and connects to its bridge. */
    public static WebLayer start() {
        return start(null);
    }

    /** Launches the app with this intent (null: the launcher's), as a link from outside does, and connects to its bridge. */
    public static WebLayer start(Intent launch) {
        prepareDevice();
        return new WebLayer(Robolectric.buildActivity(MainActivity.class, launch).setup());
    }

    /** Posts one message to the bridge as the page does. */
    public void post(String message) {
        handler.postMessage(message);
    }

    /** Calls a plugin method and waits for its answer: the fromNative object, with success and data or error. */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = "call-" + nextCallback++;
        post(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", method)
            .put("options", options == null ? new JSONObject() : options).toString());
        return await(callbackId);
    }

    public JSONObject call(String pluginId, String method) throws Exception {
        return call(pluginId, method, null);
    }

    /** Registers for a plugin event; the events then arrive under the returned callback id. */
    public String listen(String pluginId, String eventName) throws Exception {
        String callbackId = "listener-" + nextCallback++;
        post(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", "addListener")
            .put("options", new JSONObject().put("eventName", eventName)).toString());
        pump(50);
        return callbackId;
    }

    /** Waits up to ten seconds for the next message under this callback id, and takes it. */
    public JSONObject await(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            collect();
            for (Iterator<JSONObject> messages = received.iterator(); messages.hasNext(); ) {
                JSONObject message = messages.next();
                if (callbackId.equals(message.optString("callbackId"))) {
                    messages.remove();
                    return message;
                }
            }
            step(5);
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    /** Lets the app run for about this long, and takes every message that arrived. */
    public List<JSONObject> pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            step(5);
        } while (System.currentTimeMillis() < end);
        collect();
        List<JSONObject> taken = new ArrayList<>(received);
        received.clear();
        return taken;
    }

    private void step(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void collect() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : webView.takeScripts()) {
            if (script.startsWith(PREFIX) && script.endsWith(")")) {
                received.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
            }
        }
    }
}
