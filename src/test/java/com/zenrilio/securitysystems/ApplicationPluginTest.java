/*
 * Calls ApplicationPlugin's actions as the web layer would and checks what they do: the task moves
 * to the back, an info object is built from the package and a system property, a store page opens
 * with a web fallback, and user sounds are stored by key. JUnit makes a new test instance for each
 * test, so the web field gives each test its own MainActivity.
 */
package com.zenrilio.securitysystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPluginTest {

    private final WebLayer web = new WebLayer();

    @Test
    public void suspendMovesTheTaskToTheBack() throws Exception {
        // handled is the boolean that execute returned for the action.
        assertTrue(web.exec("ApplicationPlugin", "suspendApplication").handled);
        assertTrue(shadowOf(web.activity).isTaskMovedToBack());
    }

    @Test
    public void applicationInfoComesFromTheManifest() throws Exception {
        // The endpoint comes from the zenrilio.endpoint system property; the finally block clears
        // it so later tests do not inherit it.
        System.setProperty("zenrilio.endpoint", "http://127.0.0.1:9/app/");
        try {
            WebLayer.Answers answers = web.exec("ApplicationPlugin", "getApplicationInfo");
            // getStatus returns an int, so it is compared with the enum's ordinal.
            assertEquals(PluginResult.Status.OK.ordinal(), answers.results.get(0).getStatus());
            JSONObject info = answers.json(0);
            assertEquals("1.0.0", info.getString("applicationVersion"));
            assertEquals(1, info.getInt("buildVersion"));
            assertEquals("com.zenrilio.securitysystems", info.getString("packageName"));
            assertTrue(info.getBoolean("backgroundTaskAvailable"));
            assertEquals("http://127.0.0.1:9/app/", info.getString("endpoint"));
        } finally {
            System.clearProperty("zenrilio.endpoint");
        }
    }

    @Test
    public void storeUpdateOpensTheStoreApp() throws Exception {
        // Robolectric by default records a started intent without resolving it, so the store URI
        // is started as is.
        assertTrue(web.exec("ApplicationPlugin", "lauchAppStoreUpdate").handled);
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.zenrilio.securitysystems", started.getDataString());
    }

    @Test
    public void storeUpdateFallsBackToTheWebPageWithoutAStoreApp() throws Exception {
        // With activity checks on, starting an intent that no activity handles throws. Only the
        // web page intent is given a handler below, so the store intent fails and the plug-in
        // falls back to the page.
        shadowOf(web.activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        String page = "https://play.google.com/store/apps/details?id=com.zenrilio.securitysystems";
        shadowOf(web.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);

        assertTrue(web.exec("ApplicationPlugin", "lauchAppStoreUpdate").handled);
        assertEquals(page, shadowOf(web.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void userSoundsComeBackKeyedAndSkipValuesThatAreNotJson() throws Exception {
        // The third value is not JSON text.
        web.exec("ApplicationPlugin", "setUserSound", "alarm", "{\"file\":\"call_alarm\",\"volume\":7}");
        web.exec("ApplicationPlugin", "setUserSound", "panic", "{\"file\":\"panic_activate\"}");
        web.exec("ApplicationPlugin", "setUserSound", "broken", "not json");

        JSONObject sounds = web.exec("ApplicationPlugin", "getUserSounds").json(0);
        // Two entries come back: the value that is not JSON is skipped rather than failing the
        // whole answer.
        assertEquals(2, sounds.length());
        // Numbers in a stored value come back as numbers, here volume 7.
        assertEquals(7, sounds.getJSONObject("alarm").getInt("volume"));
        assertEquals("panic_activate", sounds.getJSONObject("panic").getString("file"));
    }
}
