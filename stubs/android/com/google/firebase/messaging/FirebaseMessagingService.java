/*
 * Stand-in for Firebase's FirebaseMessagingService, which no registry serves: a plain Service whose
 * onMessageReceived is called by whoever plays Firebase with each data message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
