// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: turns the intents that Google Play
// services sends into onMessageReceived and onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		} else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
			onNewToken(intent.getStringExtra("token"));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}
}
