/*
 * Stand-in for the WebView's JavaScript engine on Robolectric's WebView: it records every script
 * that the bridge evaluates in the page, in order, so that the web layer's stand-in (WebLayer)
 * reads each answer and event that the bridge sends back, not only the last one.
 */
package com.cynedor.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowBridgeWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    /** The scripts evaluated since the last call. */
    public List<String> takeScripts() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
