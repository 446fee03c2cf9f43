/*
 * Robolectric tests that hand push and new-token intents to the app's messaging service through
 * Host.deliver. They check the MainActivity intent it starts, the notification it posts, the
 * preferences it writes and the POSTs the portal server receives. Reports are matched by
 * substring, so the exact JSON field order and spacing in the expected text matter.
 */
package com.valnotix.consulenticaniegatti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends PortalTest {

	/** Delivers a push message with this data and returns the url of the activity that it starts. */
	private static String receive(String... data) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call reads only the
		// activity this message started.
		Host.deliver("com.google.android.c2dm.intent.RECEIVE", Host.extras(data));
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra("url");
	}

	@Test
	public void aConfirmationOpensItsPageNotifiesAndReportsToThePortal() throws Exception {
		// The gcm.notification.title extra is left out of the data map but gives the notification
		// its title; the message text goes into the page query, with spaces as "+".
		String url = receive("type", "conferma", "message", "Confermato alle 10", "run_id", "r-7", "gcm.notification.title", "Prenotazione");
		assertEquals(PORTAL + "conferma-push.html?message=Confermato+alle+10", url);

		Notification notification = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("fcm_sound_v2", notification.getChannelId());
		assertEquals("Prenotazione", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Confermato alle 10", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification must open the same URL that the service opened directly.
		assertEquals(url, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		assertEquals("Prenotazione", prefs.getString("last_fcm_title", null));
		assertEquals("Confermato alle 10", prefs.getString("last_fcm_body", null));
		// last_fcm_data holds the data map as JSON.
		assertEquals("conferma", new JSONObject(prefs.getString("last_fcm_data", null)).getString("type"));

		// run_id from the data is echoed in the report.
		assertNotNull(portal.await("/diagnostic/diagnostic-log.php", "\"event_name\":\"native_push_received\",\"status\":\"ok\",\"message\":\"Da FCM — type: conferma\",\"run_id\":\"r-7\""));
		assertNotNull(portal.await("/diagnostic/diagnostic-log.php", "\"event_name\":\"native_local_notification_shown\""));
	}

	@Test
	public void eachTypeOpensItsPage() throws Exception {
		assertEquals(PORTAL + "view-messaggio.html?body=Ciao+a+tutti", receive("type", "messaggio", "body", "Ciao a tutti"));
		// An explicit url wins over the page that the type would choose.
		assertEquals(PORTAL + "m.html", receive("type", "messaggio", "message", "Ciao", "url", PORTAL + "m.html"));
		assertEquals(PORTAL + "view-promozione.html", receive("type", "promo"));
		// With no type, the url is used as it is.
		assertEquals(PORTAL + "p.html", receive("url", PORTAL + "p.html"));
	}

	@Test
	public void aNewTokenIsRegisteredAndReported() throws Exception {
		Host.deliver("com.google.firebase.messaging.NEW_TOKEN", Host.extras("token", "dGVzdC10b2tlbi0xMjM0NTY3ODkw"));
		assertNotNull(portal.await("/register_push_native.php", "\"fcm_token\":\"dGVzdC10b2tlbi0xMjM0NTY3ODkw\""));
		// The report shows only the token's first ten characters, followed by "...".
		assertNotNull(portal.await("/diagnostic/diagnostic-log.php", "Token aggiornato: dGVzdC10b2..."));
	}
}
