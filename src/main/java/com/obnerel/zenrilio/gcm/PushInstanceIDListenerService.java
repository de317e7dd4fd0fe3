/*
 * Firebase instance ID service that, whenever the push token is issued or refreshed, gathers the
 * token, the device's ANDROID_ID and the package name, then POSTs them as JSON to the endpoint
 * from ZenriLioApplication. The upload runs on a new background thread because Android forbids
 * network I/O on the main thread; failures are only logged, with no retry.
 */
package com.obnerel.zenrilio.gcm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obnerel.zenrilio.application.ZenriLioApplication;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushInstanceIDListenerService extends FirebaseInstanceIdService implements PushConstants {

	public static final String LOG_TAG = "Push_InstanceIDListener";

	/**
	 * Called if InstanceID token is updated. This may occur if the security
	 * of the previous token had been compromised. Note that this is called
	 * when the InstanceID token is initially generated so this is where
	 * you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(LOG_TAG, "Refreshed token: " + refreshedToken);
		
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d(LOG_TAG, "Device Id to update: " + deviceId);
		

		// Stays empty if the package lookup fails; the registration is still sent.
		String packageName = "";
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			packageName = info.packageName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		this.sendRegistrationToServer(packageName, deviceId, refreshedToken);
		
	}
	
	/**
	 * Appends device/updatepushid to the endpoint, which ends in a slash by default. Only UDID,
	 * PushID and Make carry real values, with the package name in Make; the other fields are fixed
	 * zeros or empty strings.
	 */
	private void sendRegistrationToServer(final String packageName, final String deviceId, final String token){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					URL url = new URL(((ZenriLioApplication)getApplication()).getEndpoint() + "device/updatepushid");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");


					connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			        connection.setRequestProperty("Accept", "application/json");
			        
			        connection.setDoOutput(true);
			        connection.setDoInput(true);

					JSONObject deviceUpdate = new JSONObject();
					deviceUpdate.put("ID", 0);
					deviceUpdate.put("UserID", 0);
					deviceUpdate.put("UDID", deviceId);
					deviceUpdate.put("OSVersion", "");
					deviceUpdate.put("Platform", 0);
					deviceUpdate.put("PushID", token);
					deviceUpdate.put("PushStatusID", 0);
					deviceUpdate.put("Make", packageName);
					deviceUpdate.put("Model", "");
					deviceUpdate.put("ApplicationVersion", "");
					deviceUpdate.put("BuildVersion", 0);
					deviceUpdate.put("DeviceError", "");
					deviceUpdate.put("AppID", 0);
					
				    //SEND REQUEST
				    Log.i("JSON", deviceUpdate.toString());
				    // The JSON text is written as the request body, and the stream is closed
				    // before the response is read.
				    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				    
				    os.writeBytes(deviceUpdate.toString());
				    os.flush();
				    os.close();
				 
				    // getResponseCode blocks until the server answers; the status and message are
				    // only logged and never checked.
				    Log.i("STATUS", String.valueOf(connection.getResponseCode()));
				    Log.i("MSG" , connection.getResponseMessage());

				    connection.disconnect();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	
	}
}
