/*
 * Launches MainActivity and calls its plug-ins as Cordova's bridge does. exec finds the plug-in by
 * service name, passes the arguments as a JSONArray with an Answers callback, then idles the main
 * looper so posted work has run before the caller reads the results. The fields initialize in
 * order: the set-up controller, its activity, then the plug-in manager of the private appView.
 */
package com.zenrilio.securitysystems;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the web layer: launches MainActivity and calls its plug-ins as Cordova's bridge does. */
class WebLayer {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final PluginManager plugins = ((CordovaWebView) ReflectionHelpers.getField(activity, "appView")).getPluginManager();

    Answers exec(String service, String action, Object... args) throws JSONException {
        Answers answers = new Answers();
        // Each varargs element becomes one array element, so a single JSONObject argument arrives
        // as args.getJSONObject(0).
        answers.handled = plugins.getPlugin(service).execute(action, new JSONArray(args), answers);
        idle();
        return answers;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback that keeps what the plug-in sends to the web layer. */
    static class Answers extends CallbackContext {
        boolean handled;
        final List<PluginResult> results = new ArrayList<>();

        Answers() {
            // No web view is given; sendPluginResult is overridden so that results are only kept.
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        synchronized JSONObject json(int index) throws JSONException {
            // The message must be JSON object text, or this throws JSONException.
            return new JSONObject(results.get(index).getMessage());
        }
    }
}
