// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from the extras of the intent that
// Google Play services delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras;
	}

	/** The message's data payload: every extra but those that Play services and the notification use. */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : extras.keySet()) {
			if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("collapse_key")) {
				data.put(key, extras.getString(key));
			}
		}
		return data;
	}

	/** The notification payload, or null when the message has none. */
	public Notification getNotification() {
		return extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body") ? new Notification() : null;
	}

	public class Notification {

		public String getTitle() {
			return extras.getString("gcm.notification.title");
		}

		public String getBody() {
			return extras.getString("gcm.notification.body");
		}
	}
}
