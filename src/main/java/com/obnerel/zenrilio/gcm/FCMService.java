package com.obnerel.zenrilio.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnerel.zenrilio.voip.VoipPlugin;

import java.util.Map;

/**
 * Receives the call pushes and hands each incoming call on to VoipPlugin.
 */
public class FCMService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		// The push carries the port as text.
		VoipPlugin.startIncomingCall(this, data.get("uuid"), data.get("mobileNumber"), data.get("name"),
				data.get("ipAddress"), Integer.parseInt(data.get("port")));
	}
}
