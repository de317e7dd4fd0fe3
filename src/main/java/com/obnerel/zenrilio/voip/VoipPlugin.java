/*
 * Bridges a Cordova web layer to native VoIP call screens. execute dispatches three actions:
 * initialize keeps a callback open, startVoipCall checks the microphone permission and then opens
 * CallAnswerActivity for an outgoing call, and endVoipCall asks the audio controller to hang up.
 * If the permission is missing, startVoipCall saves its callback and arguments so
 * onRequestPermissionResult can run it again, and onStartCallSuccess later reports connection
 * details through that same saved callback. Static fields hold the instance, web view and
 * foreground state so code outside the plugin can query them, and startIncomingCall broadcasts
 * incoming-call details from the FCMService.
 */
package com.obnerel.zenrilio.voip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.obnerel.zenrilio.gcm.FCMService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipPlugin extends CordovaPlugin implements AudioControllerDelegate {

    private static boolean isInitialized;

    /**
     * Set to true by initialize and onResume, and to false by onPause and onDestroy; read through
     * isInForeground.
     */
    private static boolean gForeground = false;

    /**
     * Assigned by the constructor, so getInstance returns the most recently constructed plugin, or
     * null before any exists.
     */
    private static VoipPlugin instance;
    /**
     * Kept from initialize with keepCallback set, so more results can be sent on it after the
     * first one.
     */
    CallbackContext _callback;

    AudioCallController _audioController;

    /**
     * Set on every execute and cleared in onDestroy; isActive only checks whether it is non-null.
     */
    private static CordovaWebView gWebView;

    BootupReceiver receiver;

    /**
     * Saved by startVoipCall for the permission retry, and reused by onStartCallSuccess to deliver
     * the call result.
     */
    CallbackContext _startCallback;
    JSONArray _startArgs;

    public VoipPlugin() {
        instance = this;
    }

    public static VoipPlugin getInstance() {
        return instance;
    }

    String[] permissions = {Manifest.permission.RECORD_AUDIO};

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Retry the pending outgoing call unless the microphone permission was denied or the
        // request was cancelled (no results); then the web layer gets an error instead
        if (requestCode != 199 || (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            startVoipCall(_startCallback, _startArgs);
        }
        else
            _startCallback.error("RECORD_AUDIO permission denied");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Because this runs before dispatch, the first call of any action from the web layer makes
        // isActive true.
        gWebView = this.webView;

        if (action.equals("initialize")) {
            _callback = callbackContext;

            JSONObject ret = new JSONObject();
            ret.put("initSuccess","operation");

            PluginResult pr = new PluginResult(PluginResult.Status.OK, ret);
            // Keeping the callback leaves the JavaScript success handler registered after this
            // first result.
            pr.setKeepCallback(true);
            _callback.sendPluginResult(pr);
            return true;
        }
        else if (action.equals("startVoipCall"))
        {
            startVoipCall(callbackContext, args);
        }
        else if (action.equals("endVoipCall"))
        {
            endVoipCall(callbackContext);
        }

        // Unrecognised actions also return true, so Cordova never reports them as invalid; they
        // simply get no result.
        return true;
    }

    private void startVoipCall(CallbackContext callbackContext, final JSONArray args) throws JSONException {
        _startCallback = callbackContext;
        _startArgs = args;

        if(!PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionHelper.requestPermissions(this, 199, permissions);
            return;
        }

        // The first argument must be an object with "handle" and "name"; getString throws
        // JSONException if either is missing, and that exception leaves execute.
        JSONObject opts = args.getJSONObject(0);
        String mobileNumber = opts.getString("handle");
        String name = opts.getString("name");

        // An outgoing call starts with an empty uuid and ipAddress and port 0; the plugin is
        // passed as the result target, so onActivityResult receives the activity's result.
        Intent i = new Intent(cordova.getActivity(), CallAnswerActivity.class);
        i.putExtra("type", "outgoing");
        i.putExtra("uuid", "");
        i.putExtra("mobileNumber", mobileNumber);
        i.putExtra("name", name);
        i.putExtra("ipAddress", "");
        i.putExtra("port", 0);
        cordova.startActivityForResult(this, i, 3478);
    }

    /**
     * No keepCallback is set, so this is the final result for the start callback; if building the
     * JSON fails, OK is still sent without a payload so the JavaScript side is not left waiting.
     */
    public void onStartCallSuccess(String ipAddr, int port, String phone, String uuid)
    {
        try
        {
            JSONObject ret = new JSONObject();
            ret.put("ipAddress",ipAddr);
            ret.put("port",port);
            ret.put("mobileNumber",phone);
            ret.put("uuid",uuid);

            PluginResult pr = new PluginResult(PluginResult.Status.OK, ret);
            _startCallback.sendPluginResult(pr);

        }
        catch(Exception ex)
        {
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            _startCallback.sendPluginResult(pr);
        }
    }

    private void endVoipCall(CallbackContext callback) {
        _audioController.requestEndCall();

        // OK is sent right after the end request, without waiting for the call to finish.
        PluginResult pr = new PluginResult(PluginResult.Status.OK);
        callback.sendPluginResult(pr);
    }

    @Override
    public void onStatusChanged(String status, JSONObject conf)
    {
        try {
            if (status.equals("connected")) {
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * The action is prefixed with the package name and the intent is limited to this package, so
     * only this app's receivers filtering on its VOIP_ACTION get it.
     */
    public static void startIncomingCall(FCMService fcmService, String uuid, String mobileNumber, String name, String ipAddress, int port) {
        Intent i = new Intent(fcmService.getPackageName() + ".VOIP_ACTION");
        i.setPackage(fcmService.getPackageName());
        // Uses the same extra keys as the outgoing intent built in startVoipCall, filled with the
        // caller's session details.
        i.putExtra("type", "incoming");
        i.putExtra("uuid", uuid);
        i.putExtra("mobileNumber", mobileNumber);
        i.putExtra("name", name);
        i.putExtra("ipAddress", ipAddress);
        i.putExtra("port", port);
        fcmService.sendBroadcast(i);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The receiver is only created here; it is registered with the activity in onStart and
        // onResume.
        receiver = new BootupReceiver();
        gForeground = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        cordova.getActivity().registerReceiver(receiver,
                new IntentFilter("VoipReceiverIntent")  );
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        gForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        gForeground = true;
        cordova.getActivity().registerReceiver(receiver,
                new IntentFilter("VoipReceiverIntent")  );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        gForeground = false;
        isInitialized = false;
        // Together with clearing gWebView, this makes isActive return false after destruction.
        cordova.getActivity().unregisterReceiver(receiver);
        gWebView = null;
    }

    public static boolean isActive()
    {
        return gWebView != null;
    }

    public static boolean isInForeground()
    {
        return gForeground;
    }

    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only MODE_IN_CALL counts; other audio modes, including MODE_IN_COMMUNICATION, return
        // false.
        if (manager.getMode() == AudioManager.MODE_IN_CALL)
            return true;
        else
            return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}
