/*
 * Answers the Android telecom framework's requests for outgoing and incoming calls by returning a
 * VoipConnection, labelled with the "name" extra from the request. The failure callbacks do
 * nothing.
 */
package com.obnerel.zenrilio.voip;

import android.annotation.SuppressLint;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/// <summary>
/// Voip connection service.
/// </summary>
@SuppressLint("NewApi")
public class VoipConnectionService extends ConnectionService {
	/// <summary>
	/// Raises the create outgoing connection event.
	/// </summary>
	/// <param name="connectionManagerPhoneAccount">Connection manager phone account.</param>
	/// <param name="request">Request.</param>
	/// <returns>The create outgoing connection.</returns>
	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
		request.getAddress();
		
		VoipConnection connection = new VoipConnection();
		
		// The request's extras must be present and should carry "name"; the name is shown with
		// presentation allowed.
		connection.setCallerDisplayName(request.getExtras().getString("name"),TelecomManager.PRESENTATION_ALLOWED);
		
		return connection;
	}

	/// <summary>
	/// Raises the create incoming connection failed event.
	/// </summary>
	/// <param name="request">Request.</param>
	public void onCreateIncomingConnectionFailed(ConnectionRequest request) {
	}

	/// <summary>
	/// Raises the create outgoing connection failed event.
	/// </summary>
	/// <param name="request">Request.</param>
	public void onCreateOutgoingConnectionFailed(ConnectionRequest request) {
	}
	
		/// <summary>
	/// Raises the create incoming connection event.
	/// </summary>
	/// <param name="connectionManagerPhoneAccount">Connection manager phone account.</param>
	/// <param name="request">Request.</param>
	/// <returns>The create incoming connection.</returns>
	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {	 
		VoipConnection connection = new VoipConnection(); 
		
		// Built the same way as the outgoing case, with the same requirement that extras be
		// present.
		connection.setCallerDisplayName(request.getExtras().getString("name"),TelecomManager.PRESENTATION_ALLOWED);
		
		return connection;
	}
}
