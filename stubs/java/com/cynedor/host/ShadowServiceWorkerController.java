/*
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks: the
 * bridge registers its service worker client with it when it loads the WebView. It keeps that
 * client and the settings, and no service worker ever runs.
 */
package com.cynedor.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                private ServiceWorkerClient client;

                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
            };
        }
        return instance;
    }
}
