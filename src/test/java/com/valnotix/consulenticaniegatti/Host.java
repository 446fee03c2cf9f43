package com.valnotix.consulenticaniegatti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's and Google Play services' part under Robolectric: opens the app from its launcher entry,
 * hands intents to the messaging service of its manifest, and routes the activities it starts.
 */
final class Host {

	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the launcher activity with these extras, as a tap on the app or on a notification does. */
	static ActivityController<? extends Activity> launch(Bundle extras) throws Exception {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		intent.putExtras(extras);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).setup();
		idle();
		return activity;
	}

	/** Sends an intent to the app's messaging service, as Google Play services does. */
	static void deliver(String action, Bundle extras) throws Exception {
		Intent filter = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
		String name = app().getPackageManager().resolveService(filter, 0).serviceInfo.name;
		Intent intent = new Intent(action).putExtras(extras);
		Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1).destroy();
		idle();
	}

	/** Hands the activity intent that the app started last to the running activity, as for SINGLE_TOP. */
	static Intent route(ActivityController<? extends Activity> activity) {
		Intent started = shadowOf(app()).getNextStartedActivity();
		if (started != null) {
			activity.newIntent(started);
			idle();
		}
		return started;
	}

	static Bundle extras(String... pairs) {
		Bundle extras = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
		return extras;
	}

	static WebView webView(ActivityController<? extends Activity> activity) {
		return ((BridgeActivity) activity.get()).getBridge().getWebView();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
