/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no registry serves: a plain Service that
 * Firebase (here, whoever plays it) reaches with the INSTANCE_ID_EVENT action and calls
 * onTokenRefresh on.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
