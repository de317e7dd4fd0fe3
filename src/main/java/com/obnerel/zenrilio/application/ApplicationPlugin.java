/*
 * Cordova plugin that dispatches JavaScript calls by action name: it backgrounds the app, reports
 * package version data with the service endpoint, opens the store listing, and saves or lists
 * per-key sound settings in a private SharedPreferences file named "userSounds". Most actions post
 * their work to the UI thread and return true at once, so results reach JavaScript later through
 * the CallbackContext.
 */
package com.obnerel.zenrilio.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// moveTaskToBack(true) works from any activity in the task, sending the app to the
		// background without finishing it.
		if(action.equals("suspendApplication")) {
			Log.d("ApplicationPlugin", "Firing Back button event");
			cordova.getActivity().runOnUiThread(new Runnable(){
				public void run(){
					cordova.getActivity().moveTaskToBack(true);
				}
			});
			return true;
		}
		else if(action.equals("getApplicationInfo")) {
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// If the package lookup fails, these defaults are reported: version "0", build
					// 1 and an empty package name.
					String version = "0";
					String packageName = "";
					int buildVersion = 1;
					PackageManager manager = cordova.getActivity().getPackageManager();
					try {
						PackageInfo info = manager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
						version = info.versionName;
						buildVersion = info.versionCode;
						packageName = info.packageName;

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					JSONObject result = new JSONObject();
					// Assumes the application class is ZenriLioApplication; any other class throws
					// ClassCastException on the UI thread.
					String endpoint = ((ZenriLioApplication)cordova.getActivity().getApplication()).getEndpoint();
					try {
						result.put("applicationVersion", version);
						result.put("buildVersion", buildVersion);
						result.put("packageName", packageName);
						result.put("backgroundTaskAvailable", true);
						result.put("endpoint", endpoint);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					callbackContext.success(result);
				}
			});
			
			return true;
		}
		else if(action.equals("lauchAppStoreUpdate")){
			String packageName = cordova.getActivity().getPackageName();
			try {
				cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
				cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
			return true;
		}
		else if(action.equals("getUserSounds")){
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					JSONObject result = getUserSounds();
					callbackContext.success(result);
				}
			});
			return true;
		}
		else if(action.equals("setUserSound")){
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					setUserSound(args);
				}
			});
			return true;
		}
		
		// Cordova reports an unmatched action name to JavaScript as an invalid action.
		return false;
	}

	/**
	 * Each stored string is parsed back into a nested JSON object under its own key; a value that
	 * is not valid JSON is logged and left out.
	 */
	private JSONObject getUserSounds(){
		JSONObject jo = new JSONObject();
		SharedPreferences sp = cordova.getActivity().getSharedPreferences("userSounds", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
		    try {
				jo.put(entry.getKey(), new JSONObject((String)entry.getValue()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo;
	}
	
	/**
	 * Expects args[0] as the key and args[1] as a JSON string; if either is missing, the empty
	 * defaults are stored. commit writes synchronously before returning.
	 */
	private void setUserSound(JSONArray args){
		String key = "";
		String value = "";
		try {
			key = args.getString(0);
			value = args.getString(1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SharedPreferences sp = cordova.getActivity().getSharedPreferences("userSounds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
}
