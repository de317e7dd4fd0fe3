/*
 * Stand-in for Firebase's FirebaseInstanceId, which no registry serves: the token is made on the
 * device the first time it is asked for and then kept; Firebase's servers are not reached.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized String getToken() {
		if (token == null) {
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			StringBuilder text = new StringBuilder();
			for (byte b : bytes)
				text.append(String.format("%02x", b));
			token = text.toString();
		}
		return token;
	}
}
