// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services and Google's
// servers: it issues this install's token itself, random and as long as a real one.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private String token;

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public synchronized Task<String> getToken() {
		if (token == null) {
			byte[] bytes = new byte[120];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		}
		return Tasks.forResult(token);
	}
}
