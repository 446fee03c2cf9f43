/*
 * Robolectric tests of MainActivity that each open the app through Host.launch and then read what
 * its bridge WebView, NotificationManager, preferences and the portal server from PortalTest saw.
 * A launch is expected to load the agenda, create the channel fcm_sound_v2 with high importance
 * and the default notification sound, and POST the token to register_push_native.php. Later
 * intents go to the running activity through newIntent, and the page it then loads shows how
 * notification extras become a portal URL.
 */
package com.valnotix.consulenticaniegatti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTest {

	/**
	 * The page that a launch or a notification without a usable URL is expected to show.
	 */
	private static final String AGENDA = PORTAL + "agenda-cliente-001-v2.html";

	/**
	 * Reads the last URL passed to loadUrl on the bridge's WebView, so it shows what the app asked
	 * to load, not what a page did next.
	 */
	private static String loaded(ActivityController<? extends Activity> activity) {
		return shadowOf(Host.webView(activity)).getLastLoadedUrl();
	}

	/** Hands a notification intent to the running activity and returns the page it loads. */
	private static String open(ActivityController<? extends Activity> activity, String... pairs) {
		// The intent reaches the activity already running, as a tap does while the app is open;
		// the idle runs the work it posts before the page is read.
		activity.newIntent(new Intent(Host.app(), MainActivity.class).putExtras(Host.extras(pairs)));
		Host.idle();
		return loaded(activity);
	}

	@Test
	public void startShowsTheAgenda() throws Exception {
		assertEquals(AGENDA, loaded(Host.launch(Host.extras())));
	}

	@Test
	public void startCreatesTheChannel() throws Exception {
		Host.launch(Host.extras());
		NotificationChannel channel = Host.app().getSystemService(NotificationManager.class).getNotificationChannel("fcm_sound_v2");
		assertEquals("Notifiche Agenda", channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertEquals("Notifiche push dell'app", channel.getDescription());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
	}

	@Test
	public void firstStartDeletesTheOldChannelAndLaterStartsKeepTheUsersChannel() throws Exception {
		// The old channel exists before the first launch, so the launch must remove it and record
		// the migration flag in app_prefs.
		NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel("fcm_default_channel", "Old", NotificationManager.IMPORTANCE_DEFAULT));
		Host.launch(Host.extras());
		assertNull(notifications.getNotificationChannel("fcm_default_channel"));
		assertTrue(Host.app().getSharedPreferences("app_prefs", 0).getBoolean("notif_channel_migrated_v2", false));

		// Swaps in a channel with another name and lower importance, as a user's edit would, so
		// the second launch must leave it as it is.
		notifications.deleteNotificationChannel("fcm_sound_v2");
		notifications.createNotificationChannel(new NotificationChannel("fcm_sound_v2", "Mine", NotificationManager.IMPORTANCE_LOW));
		Host.launch(Host.extras());
		assertEquals("Mine", notifications.getNotificationChannel("fcm_sound_v2").getName());
		assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("fcm_sound_v2").getImportance());
	}

	@Test
	public void startRegistersTheTokenWithThePortal() throws Exception {
		Host.launch(Host.extras());
		// The same token the app sent, because FirebaseMessaging keeps the one it issued first;
		// await returns the matching body or null after 10 s.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		String body = portal.await("/register_push_native.php", token);
		assertNotNull(body);
		JSONObject json = new JSONObject(body);
		assertEquals(token, json.getString("fcm_token"));
		assertEquals("YOUR_ACTIVATION_CODE", json.getString("codice_attivazione"));
		assertEquals("5550100000", json.getString("telefono"));
	}

	@Test
	public void startEvaluatesThePushReRegistration() throws Exception {
		String js = shadowOf(Host.webView(Host.launch(Host.extras()))).getLastEvaluatedJavascript();
		// Passing js as the message shows the evaluated script when the check fails.
		assertTrue(js, js.contains("Capacitor?.Plugins?.PushNotifications") && js.contains("P.register()"));
	}

	@Test
	public void coldStartFromANotificationLoadsItsUrlVerbatimAndAResumeKeepsTheUsersPage() throws Exception {
		// The query ?id=7 must reach the page unchanged.
		var activity = Host.launch(Host.extras("url", PORTAL + "view-promozione.html?id=7"));
		assertEquals(PORTAL + "view-promozione.html?id=7", loaded(activity));
		Host.webView(activity).loadUrl(PORTAL + "profilo.html");
		// A full pause-to-resume cycle must not load the notification URL again over the page the
		// user opened.
		activity.pause().stop().restart().start().resume();
		Host.idle();
		assertEquals(PORTAL + "profilo.html", loaded(activity));
	}

	@Test
	public void notificationUrlsAreMadeAbsoluteOnThePortalAndOthersShowTheAgenda() throws Exception {
		var activity = Host.launch(Host.extras());
		// A path with a leading slash joins PORTAL with a single slash; a data extra holding JSON
		// yields its url key, made absolute in the same way.
		assertEquals(PORTAL + "view-messaggio.html", open(activity, "data.url", "/view-messaggio.html"));
		assertEquals(PORTAL + "promo.html", open(activity, "data", "{\"url\":\"promo.html\"}"));
		assertEquals(PORTAL + "a.html", open(activity, "gcm.notification.url", PORTAL + "a.html"));
		// A data.url that is present but empty is expected to win over gcm.notification.url, and
		// so the agenda loads.
		assertEquals(AGENDA, open(activity, "gcm.notification.url", PORTAL + "a.html", "data.url", ""));
		// A URL on any other host is not opened; the agenda is shown.
		assertEquals(AGENDA, open(activity, "url", "https://other.example/view-promozione.html"));
	}

	@Test
	public void aBodyIsAddedWithTheTitleOfItsPage() throws Exception {
		var activity = Host.launch(Host.extras());
		// A body alone opens view-messaggio.html, with spaces encoded as "+" and a title chosen
		// for that page.
		assertEquals(PORTAL + "view-messaggio.html?body=Ciao+a+tutti&title=Risposta+dal+calendario", open(activity, "body", "Ciao a tutti"));
		// A URL that already has a query gets body and title appended with "&".
		assertEquals(PORTAL + "conferma-push.html?x=1&body=Alle+10&title=Appuntamento+Confermato",
				open(activity, "url", PORTAL + "conferma-push.html?x=1", "gcm.notification.body", "Alle 10"));
	}

	@Test
	public void anIntentWithoutExtrasClearsTheNotificationsAndShowsTheAgenda() throws Exception {
		var activity = Host.launch(Host.extras("url", PORTAL + "view-promozione.html"));
		NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
		// One active notification on the app's channel, so the check below can see it removed.
		notifications.notify(1, new Notification.Builder(Host.app(), "fcm_sound_v2").setSmallIcon(R.mipmap.ic_launcher).build());
		activity.newIntent(new Intent(Host.app(), MainActivity.class));
		Host.idle();
		assertEquals(0, notifications.getActiveNotifications().length);
		assertEquals(AGENDA, loaded(activity));
	}
}
