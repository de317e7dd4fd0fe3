/*
 * Forwards the call details in a received broadcast to a new CallAnswerActivity, copying the
 * extras one by one; port defaults to 0 when absent.
 */
package com.obnerel.zenrilio.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/// <summary>
/// Bootup receiver.
/// </summary>
public class BootupReceiver extends BroadcastReceiver {

	/// <summary>
	/// On receive the specified context and intent.
	/// </summary>
	/// <param name="context">Context.</param>
	/// <param name="intent">Intent.</param>
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, CallAnswerActivity.class);
		i.putExtra("type", intent.getStringExtra("type"));
		i.putExtra("uuid", intent.getStringExtra("uuid"));
		i.putExtra("mobileNumber", intent.getStringExtra("mobileNumber"));
		i.putExtra("name", intent.getStringExtra("name"));
		i.putExtra("ipAddress", intent.getStringExtra("ipAddress"));
		i.putExtra("port", intent.getIntExtra("port", 0));

		
		// NEW_TASK is needed because a receiver's context is not an activity. The other flags
		// reuse an existing call screen and keep it out of recents.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		context.startActivity(i);

	}
}
