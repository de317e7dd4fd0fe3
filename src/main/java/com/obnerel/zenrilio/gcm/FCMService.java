package com.obnerel.zenrilio.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnerel.zenrilio.voip.VoipPlugin;

import java.util.Map;

/**
 * Receives the call pushes and hands each incoming call on to VoipPlugin.
 */
public class FCMService extends FirebaseMessagingService {

	public static final String LOG_TAG = "Push_FCMService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		Log.d(LOG_TAG, "Call push: " + data);

		// The push carries the port as text.
		VoipPlugin.startIncomingCall(this, data.get("uuid"), data.get("mobileNumber"), data.get("name"),
				data.get("ipAddress"), Integer.parseInt(data.get("port")));
	}
}
