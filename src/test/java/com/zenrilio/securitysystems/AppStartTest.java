/*
 * Checks the app's start under Robolectric. Launching MainActivity through a fresh WebLayer loads
 * both plug-ins and the start page. VoipPlugin's static flags follow the activity's lifecycle and
 * the audio mode. VoipConnectionService hands telecom a VoipConnection for either direction.
 */
package com.zenrilio.securitysystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.webkit.WebView;

import com.obnerel.zenrilio.application.ApplicationPlugin;
import com.obnerel.zenrilio.voip.VoipConnection;
import com.obnerel.zenrilio.voip.VoipConnectionService;
import com.obnerel.zenrilio.voip.VoipPlugin;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchLoadsBothPluginsFromConfig() {
        WebLayer web = new WebLayer();
        // The private pluginMap is read by reflection because getPlugin creates a missing plug-in
        // on demand, so it could not show whether the plug-in was already loaded.
        Map<String, ?> loaded = ReflectionHelpers.getField(web.plugins, "pluginMap");
        // VoipPlugin loads at start, before the web layer asks for it
        assertTrue(loaded.get("VoipPlugin") instanceof VoipPlugin);
        // Here getPlugin is enough, since it only has to map the configured name to the
        // ApplicationPlugin class.
        assertTrue(web.plugins.getPlugin("ApplicationPlugin") instanceof ApplicationPlugin);
        // The plug-in's CordovaWebView wraps an Android WebView, whose shadow records the last URL
        // given to loadUrl: here the launch URL MainActivity loads in onCreate.
        WebView page = (WebView) web.plugins.getPlugin("VoipPlugin").webView.getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void callStateFollowsWebViewActivityAndAudioMode() throws Exception {
        WebLayer web = new WebLayer();
        web.exec("VoipPlugin", "initialize");
        assertTrue(VoipPlugin.isActive());
        assertTrue(VoipPlugin.isInForeground());
        // Pause and resume go through the controller, so the activity's lifecycle callbacks run as
        // they would on a device.
        web.controller.pause();
        assertFalse(VoipPlugin.isInForeground());
        web.controller.resume();
        assertTrue(VoipPlugin.isInForeground());

        Context context = RuntimeEnvironment.getApplication();
        // isCallActive reads the audio mode: false in the default mode, true once MODE_IN_CALL is
        // set.
        assertFalse(VoipPlugin.isCallActive(context));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        assertTrue(VoipPlugin.isCallActive(context));

        // Destroying the activity clears the active flag that initialize set.
        web.controller.destroy();
        assertFalse(VoipPlugin.isActive());
    }

    @Test
    public void telecomGetsAConnectionNamedAfterTheRequest() {
        VoipConnectionService service = Robolectric.setupService(VoipConnectionService.class);
        Bundle extras = new Bundle();
        extras.putString("name", "Front door");
        // The request has no account handle; the address holds a number while the extras hold the
        // display name.
        ConnectionRequest request = new ConnectionRequest(null, Uri.parse("tel:5550100"), extras);

        Connection outgoing = service.onCreateOutgoingConnection(null, request);
        Connection incoming = service.onCreateIncomingConnection(null, request);
        assertTrue(outgoing instanceof VoipConnection);
        assertTrue(incoming instanceof VoipConnection);
        // The display name is taken from the "name" extra, not from the number in the tel address.
        assertEquals("Front door", outgoing.getCallerDisplayName());
        assertEquals("Front door", incoming.getCallerDisplayName());
    }
}
