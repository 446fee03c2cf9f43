/*
 * Handles FCM messages delivered to this service. It takes a title, body and target URL from the
 * notification and data parts, starts MainActivity at that URL, and posts a local notification
 * that reopens it there. The URL depends on the data type: conferma builds a confirmation-page
 * URL, messaggio uses data.url or a message-view URL with the body, and any other type uses
 * data.url or the promotion page. Steps along the way send fire-and-forget diagnostic POSTs tagged
 * with the message's run_id. New tokens go to the same registration endpoint that MainActivity
 * uses.
 */
package com.valnotix.consulenticaniegatti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Same channel id that MainActivity creates; ensureNotificationChannel also creates it here if
	 * it is missing.
	 */
	private static final String DEFAULT_CHANNEL_ID = "fcm_sound_v2";

	// Invia evento diagnostico al backend (non-blocking, non-bloccante)
	private void sendDiagnosticEvent(String eventName, String status, String message, String runId) {
		// Each call starts its own thread and returns at once. The 4-second connect and read
		// timeouts bound how long the thread waits, and failures are only logged. run_id is sent
		// only when non-empty, so the backend can match the event to the sender's run.
		new Thread(() -> {
			try {
				java.net.URL url = new java.net.URL("https://portal.example/diagnostic/diagnostic-log.php");
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setConnectTimeout(4000);
				conn.setReadTimeout(4000);
				conn.setDoOutput(true);
				JSONObject body = new JSONObject();
				body.put("app_id", "YOUR_APP_ID");
				body.put("event_name", eventName);
				body.put("status", status);
				body.put("message", message != null ? message : "");
				if (runId != null && !runId.isEmpty()) {
					body.put("run_id", runId);
				}
				java.io.OutputStream os = conn.getOutputStream();
				os.write(body.toString().getBytes("UTF-8"));
				os.close();
				int responseCode = conn.getResponseCode();
				Log.d("FCM_DIAG", "diagnostic response: " + responseCode);
				conn.disconnect();
			} catch (Exception e) {
				Log.w("FCM_DIAG", "sendDiagnosticEvent error: " + e.getMessage());
			}
		}).start();
	}

	/**
	 * Title comes from the notification part, else data title. Body comes from the notification,
	 * else data message, else data body. The same title and body are then saved to default
	 * preferences and shown locally, and the url chosen by the type branch becomes the
	 * notification's tap target.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("FCM_DEBUG", "DATA=" + remoteMessage.getData());
		if (remoteMessage.getNotification() != null) {
			Log.d("FCM_DEBUG", "NOTIF title=" + remoteMessage.getNotification().getTitle() + " body=" + remoteMessage.getNotification().getBody());
		}
		
		// Invia evento diagnostico alla ricezione (usa eventuale run_id per correlare con sender)
		String diagRunId = (remoteMessage.getData() != null) ? remoteMessage.getData().get("run_id") : null;
		sendDiagnosticEvent("native_push_received", "ok", "Da FCM \u2014 type: " + (remoteMessage.getData() != null ? remoteMessage.getData().get("type") : "n/a"), diagRunId);	
		// Leggi sempre dati e notification separatamente
				String title = null;
				String body = null;
				if (remoteMessage.getNotification() != null) {
					title = remoteMessage.getNotification().getTitle();
					body = remoteMessage.getNotification().getBody();
				}
				Map<String, String> data = remoteMessage.getData();
				if ((title == null || title.trim().isEmpty()) && data != null) {
					title = data.get("title");
				}
					if ((body == null || body.trim().isEmpty()) && data != null) {
						body = data.get("message");
					}
				if ((body == null || body.trim().isEmpty()) && data != null) {
					body = data.get("body");
				}
			
				// Log parsing completato
				sendDiagnosticEvent("native_payload_parsed", "ok", "title=" + (title != null ? title : "null") + " body=" + (body != null ? body : "null"), diagRunId);			String url = null;
			
				// Handling speciale: conferma prenotazioni
				if (data != null && "conferma".equalsIgnoreCase(data.get("type"))) {
					// For conferma, the data message wins over the body resolved above. A null
					// message gives an empty message parameter. Example: 'Ok 10:00' is encoded as
					// 'message=Ok+10%3A00'.
					String msg = data.get("message");
					if (msg == null || msg.trim().isEmpty()) {
						msg = body;
					}
					try {
						String encoded = msg != null ? java.net.URLEncoder.encode(msg, "UTF-8") : "";
						url = "https://portal.example/conferma-push.html?message=" + encoded;
						// NEW_TASK is needed to start an activity from a service context.
						// SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward,
						// so it receives the url extra through onNewIntent.
						Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("url", url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Log apertura MainActivity
						sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
						startActivity(intent);
					} catch (Exception e) { 
						Log.w("FCM_MSG", "open conferma url error", e);
						sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
					}
				} else if ("messaggio".equalsIgnoreCase(data.get("type"))) {
					// Prefers data message over data body. Unlike the chain above, the
					// notification body is not used here.
					String msg = data != null ? data.get("message") : null;
					if (msg == null || msg.trim().isEmpty()) { msg = data != null ? data.get("body") : null; }
					url = (data != null) ? data.get("url") : null;
					// A supplied data.url is used unchanged, with no body appended. Only the
					// fallback page gets a body parameter; for example, 'Ciao a tutti' becomes
					// '?body=Ciao+a+tutti'.
					if (url == null || url.trim().isEmpty()) {
						url = "https://portal.example/view-messaggio.html";
						if (msg != null && !msg.trim().isEmpty()) { try { url += "?body=" + java.net.URLEncoder.encode(msg, "UTF-8"); } catch (Exception e) { Log.w("FCM_MSG", "encode body error", e); } }
					}
					try {
						Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("url", url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Log apertura MainActivity
						sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
						startActivity(intent);
					} catch (Exception e) { 
						Log.w("FCM_MSG", "open messaggio url error", e);
						sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
					}
				} else {
					// Any other type, including none, uses data.url or the promotion page.
					url = (data != null) ? data.get("url") : null;
					if (url == null || url.trim().isEmpty()) {
						url = "https://portal.example/view-promozione.html";
					}
					try {
						Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("url", url);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Log apertura MainActivity
						sendDiagnosticEvent("native_open_mainactivity_attempt", "ok", "Apertura MainActivity", diagRunId);
						startActivity(intent);
					} catch (Exception e) { 
						Log.w("FCM_MSG", "open url error", e);
						sendDiagnosticEvent("native_open_mainactivity_error", "error", e.getMessage(), diagRunId);
					}
				}
			
				// Log conciso
				String dataJson = "";
				// dataJson stays empty for an empty map or a failed conversion, and that same
				// string is saved as last_fcm_data.
				if (data != null && !data.isEmpty()) {
					try { dataJson = new JSONObject(data).toString(); } catch (Exception e) { Log.w("FCM_MSG", "data json error", e); }
				}
				Log.d("FCM_MSG", "onMessageReceived title=" + title + " body=" + body + " data=" + dataJson);

		// Salva ultime info ricevute
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each message overwrites the previous values, with null stored as an empty string. apply
		// writes asynchronously.
		prefs.edit()
			.putString("last_fcm_title", title == null ? "" : title)
			.putString("last_fcm_body", body == null ? "" : body)
			.putString("last_fcm_data", dataJson)
			.apply();

		// Mostra sempre una notifica locale
		String finalTitle = (title != null && !title.isEmpty()) ? title : (data != null && data.get("title") != null ? data.get("title") : "Notifica");
			// Adds 'testo' as a body key, plus defaults of 'Notifica' and an empty body, so the
			// notification never gets a null title or body.
			String finalBody = (body != null && !body.isEmpty()) ? body : (
				(data != null && data.get("body") != null) ? data.get("body") :
				(data != null && data.get("testo") != null) ? data.get("testo") :
				(data != null && data.get("message") != null) ? data.get("message") : ""
			);
			// url is whatever the type branch chose, so tapping the notification opens the same
			// page that startActivity already tried.
			showLocalNotification(finalTitle, finalBody, url);
	}

	/**
	 * Called when the registration token changes. The upload runs on its own thread, and the
	 * diagnostic event carries only the first ten characters of the token.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d("FCM_MSG", "onNewToken received");
		// Invia il nuovo token al backend
		sendTokenToBackend(token);
			
		// Log evento token refresh
		sendDiagnosticEvent("native_token_refreshed", "ok", "Token aggiornato: " + token.substring(0, 10) + "...", null);
	}

	/**
	 * Sends the same request as MainActivity's token upload, with the activation code and phone
	 * set inline. Only the status code is read and logged.
	 */
	private void sendTokenToBackend(String token) {
		new Thread(() -> {
			try {
				String codice = "YOUR_ACTIVATION_CODE";
				String telefono = "5550100000";
				java.net.URL url = new java.net.URL("https://portal.example/register_push_native.php");
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setDoOutput(true);
				JSONObject body = new JSONObject();
				body.put("codice_attivazione", codice);
				body.put("fcm_token", token);
				body.put("telefono", telefono);
				byte[] out = body.toString().getBytes();
				java.io.OutputStream os = conn.getOutputStream();
				os.write(out);
				os.close();
				int status = conn.getResponseCode();
				Log.d("FCM_MSG", "register_push_native status=" + status);
				conn.disconnect();
			} catch (Exception e) {
				Log.e("FCM_MSG", "register_push_native error", e);
			}
		}).start();
	}

	/**
	 * Creates the channel only when it is missing, without MainActivity's one-time delete, so an
	 * existing channel keeps its settings. Below API 26 nothing is done.
	 */
	private void ensureNotificationChannel() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			if (nm == null) return;
			NotificationChannel existing = nm.getNotificationChannel(DEFAULT_CHANNEL_ID);
			if (existing != null) return;
			NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, "Notifiche Agenda", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("Notifiche push dell'app");
			// Usa suono di default di Android
			Uri sound = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
			android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
				.setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
				.build();
			channel.setSound(sound, attrs);
			nm.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Each call posts a new notification rather than replacing an earlier one, because the id
	 * comes from the current time in milliseconds cast to int.
	 */
	private void showLocalNotification(String title, String body, String url) {
		// Assicura che il canale esista
		ensureNotificationChannel();
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers the url through
		// onNewIntent instead of creating a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (url != null && !url.trim().isEmpty()) {
			intent.putExtra("url", url);
		}
				
		// Extras do not distinguish intents, so the notification's id is also the request code;
		// otherwise UPDATE_CURRENT would give an older notification the newest URL. FLAG_IMMUTABLE
		// is required on Android 12 and later.
		int id = (int) System.currentTimeMillis();
		PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
		// setAutoCancel removes the notification when tapped. PRIORITY_HIGH matters only below API
		// 26, where channel importance does not apply.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(title)
			.setContentText(body)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setAutoCancel(true)
			.setContentIntent(pi);
			
		NotificationManagerCompat.from(this).notify(id, builder.build());
			
		// Log notifica locale mostrata
		sendDiagnosticEvent("native_local_notification_shown", "ok", "title=" + title, null);
	}
}
