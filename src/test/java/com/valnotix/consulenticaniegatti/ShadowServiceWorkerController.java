/*
 * A Robolectric shadow that gives Capacitor's bridge a ServiceWorkerController. Each getInstance
 * call returns a new controller whose settings are null and whose client setter ignores its
 * argument, so the bridge's setup can run under Robolectric.
 */
package com.valnotix.consulenticaniegatti;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's service worker controller, which Robolectric lacks and Capacitor's bridge sets up. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
				return null;
			}

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {
			}
		};
	}
}
