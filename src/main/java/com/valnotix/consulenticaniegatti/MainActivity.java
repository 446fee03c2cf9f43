/*
 * Hosts the Capacitor web app and sends notification taps to a page on the portal host. On each
 * start it makes sure the sound notification channel exists, fetches the FCM token and posts it
 * with activation data on a background thread, and asks the web PushNotifications plugin to
 * register if permission is already granted. Intents carrying notification extras go through
 * handleNotificationIntent, which clears the tray, picks a URL and a body from the extras, builds
 * the page URL and loads it into the bridge WebView. onNewIntent stores a copy of the intent
 * without extras, so the following onResume does not handle the same tap again.
 */
package com.valnotix.consulenticaniegatti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

	/**
	 * Same value as the channel id in the messaging service, so both create and post to one
	 * channel. createNotificationChannel deletes and recreates it once, guarded by a preferences
	 * flag.
	 */
	private static final String DEFAULT_CHANNEL_ID = "fcm_sound_v2";

    /**
     * Runs each time the activity becomes visible, so the channel check, token upload and plugin
     * registration repeat on every return from the stopped state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Assicura canale notifiche con suono di default
		createNotificationChannel();
		requestAndSendFcmToken();
        // Ritrai token/permessi FCM ad ogni apertura/resume
        if (getBridge() != null && getBridge().getWebView() != null) {
			WebView webView = getBridge().getWebView();
			// Optional chaining makes the script do nothing when the PushNotifications plugin is
			// absent. register is called only when the permission is already 'granted', so this
			// path never prompts the user.
			String js = "(() => {" +
				"  const P = window.Capacitor?.Plugins?.PushNotifications;" +
				"  if (!P || !P.register) return;" +
				"  P.checkPermissions().then(s => { if (s.receive === 'granted' && P.register) P.register(); });" +
				"})();";
			// post queues the call on the WebView's thread after pending work. The result callback
			// is null because nothing is read back.
			webView.post(() -> webView.evaluateJavascript(js, null));
		}
    }

    @Override
    public void onResume() {
        super.onResume();
	        // Se l'intent contiene dati FCM riconosciuti, processa
	        Intent intent = getIntent();
	        boolean hasFcm = false;
	        if (intent != null) {
	            Bundle ex = intent.getExtras();
	            if (ex != null) {
	                // Any one of these keys counts as a notification tap. An intent with only a
	                // source key still qualifies, and handleNotificationIntent then falls back to
	                // the agenda page when it finds no URL.
	                hasFcm = ex.containsKey("url") || ex.containsKey("data.url") || ex.containsKey("gcm.notification.url") || ex.containsKey("source") || ex.containsKey("google.message_id");
	            }
	        }
	        if (hasFcm) {
	            // onNewIntent, which BridgeActivity.load also calls on a cold start, keeps the intent
	            // without its extras, so a later resume finds none and keeps the user's page.
	            setIntent(intent);
	            handleNotificationIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Delega a handleNotificationIntent (include cancelAll)
        // onResume follows onNewIntent, so the intent is kept without its extras and is not handled
        // a second time there.
        setIntent(new Intent(intent).replaceExtras((Bundle) null));
        // The original intent, with its extras, is the one handled; only the stored copy is
        // stripped.
        handleNotificationIntent(intent);
    }

	/**
	 * Resolves one target in order: the url extra, else data.url (or the url field of a JSON data
	 * extra), else gcm.notification.url. A relative data URL is made absolute on the portal host.
	 * If a body is found in the extras or in the URL's body parameter, body and title parameters
	 * are added to the target. An empty target, or one not on the portal host, becomes the agenda
	 * page.
	 */
	private void handleNotificationIntent(Intent intent) {
            String target = null;
            String targetFromUrlExtra = null; // priorità se presente extra 'url'
            String targetFromDataUrl = null;  // campo data.url
            String source = null;
            String finalBody = null;
        try {
	        Bundle extras = (intent != null) ? intent.getExtras() : null;
	            // Svuota SEMPRE la tray all'apertura/tap, indipendentemente dalla presenza di extra
	            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            // cancelAll runs before the extras are checked, so every handled intent clears all
	            // of this app's notifications, not just the tapped one.
	            if (nm != null) nm.cancelAll();
	        if (extras != null) {
	            // Priorità 1: campo preferito 'url' (stringa completa) oppure 'data.url'
	            if (extras.containsKey("url")) {
	                // Only the first key present among url, data.url and gcm.notification.url is
	                // read. A present but empty url extra still blocks the other two and leaves
	                // the target empty.
	                targetFromUrlExtra = extras.getString("url");
	            } else if (extras.containsKey("data.url")) {
	                targetFromDataUrl = extras.getString("data.url");
	            } else if (extras.containsKey("gcm.notification.url")) {
	                // Goes straight into target, without the relative-path handling that data.url
	                // gets.
	                target = extras.getString("gcm.notification.url");
	            }

            // Estrai source/body
	            if (extras.containsKey("source")) {
	                source = extras.getString("source");
	            } else if (extras.containsKey("data.source")) {
	                source = extras.getString("data.source");
	            } else if (extras.containsKey("data")) {
	                try {
	                    // The JSON data extra is read only when neither source key exists. Its url
	                    // fills targetFromDataUrl only if data.url gave nothing, and optString
	                    // returns the given fallback when a field is missing.
	                    JSONObject obj = new JSONObject(extras.getString("data"));
	                    if ((targetFromDataUrl == null || targetFromDataUrl.trim().isEmpty())) {
	                        targetFromDataUrl = obj.optString("url", targetFromDataUrl);
	                    }
                    if ((source == null || source.trim().isEmpty())) {
                        source = obj.optString("source", source);
                    }
                } catch (Exception e) {
                    // A malformed data string is only logged; source and the URL keep the values
                    // they already had.
                    Log.w("FCM_TOKEN", "handleNotificationIntent parse data error", e);
                }
            }
            // Prova a leggere il body esplicito dai vari possibili nomi di chiave
            String finalBodyCandidate = extras.getString("gcm.notification.body");
            if (finalBodyCandidate == null || finalBodyCandidate.trim().isEmpty()) finalBodyCandidate = extras.getString("body");
            if (finalBodyCandidate == null || finalBodyCandidate.trim().isEmpty()) finalBodyCandidate = extras.getString("message");
            if (finalBodyCandidate == null || finalBodyCandidate.trim().isEmpty()) finalBodyCandidate = extras.getString("data.message");
            finalBody = finalBodyCandidate;
	        }
        } catch (Exception e) {
            Log.w("FCM_TOKEN", "handleNotificationIntent error", e);
        }
	            // Costruisci l'URL preferrendo 'url' se presente, altrimenti 'data.url', altrimenti fallback
	        if (targetFromUrlExtra != null && !targetFromUrlExtra.trim().isEmpty()) {
	            target = targetFromUrlExtra;
	        } else if (targetFromDataUrl != null && !targetFromDataUrl.trim().isEmpty()) {
	            try {
	                // se è path relativo, rendilo assoluto sul nostro dominio
	                if (!(targetFromDataUrl.startsWith("http://") || targetFromDataUrl.startsWith("https://"))) {
	                    // For data.url '/path/page.html?x=1', the single leading slash is dropped,
	                    // giving the portal base plus 'path/page.html?x=1'.
	                    String relative = targetFromDataUrl.startsWith("/") ? targetFromDataUrl.substring(1) : targetFromDataUrl;
	                    target = "https://portal.example/" + relative;
	                } else {
	                    target = targetFromDataUrl;
	                }
	            } catch (Exception e) { Log.w("FCM_TOKEN", "handleNotificationIntent encode url error", e); }
		    }

            // Se manca il body, prova a leggerlo dai parametri dell'URL
            String titleHintFromUrl = null;
            // A body taken from the URL's body parameter means the target already contains
            // 'body=', so the block below adds only a title.
            if (finalBody == null || finalBody.trim().isEmpty()) {
                if (target != null && target.contains("?")) {
                    try {
                        Uri u = Uri.parse(target);
                        String uBody = u.getQueryParameter("body");
                        String uTitle = u.getQueryParameter("title");
                        if (finalBody == null || finalBody.trim().isEmpty()) finalBody = uBody;
                        if (uTitle != null && !uTitle.trim().isEmpty()) titleHintFromUrl = uTitle;
                    } catch (Exception e) { Log.w("FCM_TOKEN", "parse url params error", e); }
                }
            }

            // Normalizza l'URL per la pagina di visualizzazione messaggi
            if (finalBody != null && !finalBody.trim().isEmpty()) {
                // When there is a body but no target, the message view page becomes the base.
                String base = (target != null && !target.trim().isEmpty()) ? target : "https://portal.example/view-messaggio.html";
                try {
                    // These are plain substring tests, so a query with 'nobody=' counts as already
                    // having a body. Example: base '…/view?x=1' with body 'a b' becomes
                    // '…/view?x=1&body=a+b', because URLEncoder writes spaces as '+'.
                    if (!base.contains("body=")) {
                        base += (base.contains("?") ? "&" : "?") + "body=" + java.net.URLEncoder.encode(finalBody, "UTF-8");
                    }
                    if (!base.contains("title=")) {
                        String computedTitle;
                        // The title depends only on whether the base names the confirmation page;
                        // every other page gets the calendar-reply title.
                        if (base.contains("conferma-push.html")) {
                            computedTitle = "Appuntamento Confermato";
                        } else {
                            computedTitle = "Risposta dal calendario";
                        }
                        base += (base.contains("?") ? "&" : "?") + "title=" + java.net.URLEncoder.encode(computedTitle, "UTF-8");
                    }
	                } catch (Exception e) { Log.w("FCM_TOKEN", "handleNotificationIntent encode error", e); }
                target = base;
            }
	            // The host check runs after all URL building, so even a url extra from the
	            // messaging service is replaced by the agenda page if its host is not the portal.
	            if (target == null || target.trim().isEmpty() || !isPortalUrl(target)) {
	                // Fallback: apri l'agenda se non ci sono dati specifici o l'URL non è del nostro dominio
	                target = "https://portal.example/agenda-cliente-001-v2.html";
	            }
		    // Aggiorna WebView con URL target
		    if (getBridge() != null && getBridge().getWebView() != null) {
			    WebView webView = getBridge().getWebView();
			    String urlToLoad = target;
			    // Copied into an effectively final local for the lambda. loadUrl runs later on the
			    // WebView's thread.
			    webView.post(() -> webView.loadUrl(urlToLoad));
		    }
    }

    /**
     * Asynchronous: the listener runs when the token task completes. Only a successful result is
     * uploaded; a failure is logged and not retried here.
     */
    private void requestAndSendFcmToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Log.d("FCM_TOKEN", "Token (native) received");
                    sendTokenWithActivationData(token);
                } else {
                    Log.w("FCM_TOKEN", "Fetching FCM token failed", task.getException());
                }
            });
    }

	/**
	 * Attaches the activation code and phone values set here to the token before upload.
	 */
	private void sendTokenWithActivationData(String token) {
		String codice = "YOUR_ACTIVATION_CODE";
		String telefono = "5550100000";
		postTokenToBackend(token, codice, telefono);
	}

	/**
	 * Starts a new thread per call, because network I/O cannot run on the main thread. The JSON
	 * body has the keys codice_attivazione, fcm_token and telefono; getResponseCode sends the
	 * request, and only the status is read and logged.
	 */
	private void postTokenToBackend(String token, String codice, String telefono) {
		new Thread(() -> {
			try {
				java.net.URL url = new java.net.URL("https://portal.example/register_push_native.php");
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setDoOutput(true);
				JSONObject body = new JSONObject();
				body.put("codice_attivazione", codice);
				body.put("fcm_token", token);
				body.put("telefono", telefono);
				String payload = body.toString();
				Log.d("FCM_TOKEN", "register_push_native payload prepared");
				byte[] out = payload.getBytes();
				java.io.OutputStream os = conn.getOutputStream();
				os.write(out);
				os.close();
				int status = conn.getResponseCode();
				Log.d("FCM_TOKEN", "register_push_native status=" + status);
				conn.disconnect();
			} catch (Exception e) {
				Log.e("FCM_TOKEN", "register_push_native error", e);
			}
		}).start();
	}

	/**
	 * Works only on API 26 and later. On the first run it deletes the old default channel and any
	 * channel with this id, then sets the migration flag, so the channel is recreated once with
	 * the default sound. After that an existing channel is left alone, since its sound cannot be
	 * changed once created.
	 */
	private void createNotificationChannel() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			if (nm == null) return;
			// migrazione a canale nuovo con suono
			android.content.SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
			boolean migrated = prefs.getBoolean("notif_channel_migrated_v2", false);
			if (!migrated) {
				nm.deleteNotificationChannel("fcm_default_channel");
				nm.deleteNotificationChannel(DEFAULT_CHANNEL_ID);
				prefs.edit().putBoolean("notif_channel_migrated_v2", true).apply();
			}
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
	 * True only for an http or https URL whose host matches the portal host exactly, ignoring
	 * case, so subdomains fail. A null argument throws on trim and returns false through the
	 * catch.
	 */
	private boolean isPortalUrl(String u) {
		try {
			Uri parsed = Uri.parse(u.trim());
			String scheme = parsed.getScheme();
			return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
				&& "portal.example".equalsIgnoreCase(parsed.getHost());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Backslashes are escaped first so the escapes added for quotes are not doubled. Carriage
	 * returns are dropped and newlines become \n, giving text for a single-quoted JS literal. Null
	 * gives an empty string.
	 */
	private String escapeJsString(String s) {
		if (s == null) return "";
		return s.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\r", "")
				.replace("\n", "\\n");
	}

}
