/*
 * Checks that a token refresh on PushInstanceIDListenerService posts the device's record to a
 * local Backend, whose endpoint reaches the app through the zenrilio.endpoint property.
 */
package com.zenrilio.securitysystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnerel.zenrilio.gcm.PushInstanceIDListenerService;
import com.zenrilio.stubs.Backend;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void tokenRefreshPostsTheDeviceToTheBackend() throws Exception {
        try (Backend backend = new Backend(0)) {
            System.setProperty("zenrilio.endpoint", backend.getEndpoint());
            // A fixed ANDROID_ID gives a known UDID to compare against.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

            Robolectric.setupService(PushInstanceIDListenerService.class).onTokenRefresh();

            // poll returns null after ten seconds without a POST, and the message below reports
            // that case.
            String body = backend.pushIdUpdates.poll(10, TimeUnit.SECONDS);
            assertNotNull("no POST to device/updatepushid", body);
            JSONObject device = new JSONObject(body);
            assertEquals("a1b2c3d4e5f60718", device.getString("UDID"));
            // getToken keeps its first token, so this call returns the same value the service
            // sent.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("PushID"));
            assertEquals("com.zenrilio.securitysystems", device.getString("Make"));
        } finally {
            System.clearProperty("zenrilio.endpoint");
        }
    }
}
