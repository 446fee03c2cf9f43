package com.valnotix.consulenticaniegatti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import example.portal.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start: runs the app in its host with the portal stand-in up and prints what it did.
 * -Dextra.KEY=VALUE are the launch intent's extras, -Dpush.KEY=VALUE a message that Google Play
 * services delivers, -Dtoken=VALUE a new token.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		try (PortalStub portal = new PortalStub()) {
			NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
			var activity = Host.launch(properties("extra."));
			ShadowWebView webView = shadowOf(Host.webView(activity));
			System.out.println("page loaded: " + webView.getLastLoadedUrl());
			System.out.println("javascript evaluated: " + webView.getLastEvaluatedJavascript());
			portal.await("/register_push_native.php", "fcm_token");
			Bundle push = properties("push.");
			if (!push.isEmpty()) {
				Host.deliver("com.google.android.c2dm.intent.RECEIVE", push);
				// Read before the activity gets its intent: opening a page clears the app's notifications.
				for (Notification n : shadowOf(notifications).getAllNotifications()) {
					Intent tap = shadowOf(n.contentIntent).getSavedIntent();
					System.out.println("notification posted: channel=" + n.getChannelId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
							+ " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " tap url=" + tap.getStringExtra("url"));
				}
				Intent started = Host.route(activity);
				System.out.println("activity started: " + started + " url=" + (started == null ? null : started.getStringExtra("url")));
				System.out.println("page loaded: " + webView.getLastLoadedUrl());
				// Each report is posted from its own thread, so wait for every one of them.
				for (String event : new String[] {"native_push_received", "native_payload_parsed", "native_open_mainactivity", "native_local_notification_shown"}) {
					portal.await("/diagnostic/diagnostic-log.php", event);
				}
			}
			if (System.getProperty("token") != null) {
				Host.deliver("com.google.firebase.messaging.NEW_TOKEN", Host.extras("token", System.getProperty("token")));
				portal.await("/register_push_native.php", System.getProperty("token"));
				portal.await("/diagnostic/diagnostic-log.php", "native_token_refreshed");
			}
			for (NotificationChannel channel : notifications.getNotificationChannels()) {
				System.out.println("notification channel: " + channel.getId() + " \"" + channel.getName() + "\" importance=" + channel.getImportance()
						+ " sound=" + channel.getSound());
			}
		}
	}

	private static Bundle properties(String prefix) {
		Bundle extras = new Bundle();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(prefix)) extras.putString(name.substring(prefix.length()), System.getProperty(name));
		}
		return extras;
	}
}
