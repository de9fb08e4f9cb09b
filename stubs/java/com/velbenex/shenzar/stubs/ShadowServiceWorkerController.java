/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: a
 * Robolectric shadow whose getInstance() gives one controller that keeps the client the app sets
 * (or clears), so the host can send service-worker fetches through it.
 */
package com.velbenex.shenzar.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** The client the app set last, or null once it was cleared. */
    public static ServiceWorkerClient client() {
        return CONTROLLER.client;
    }

    private static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Throws in this stub, unlike Android's controller, which returns the service workers'
            // settings; app code asking for them fails here.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
