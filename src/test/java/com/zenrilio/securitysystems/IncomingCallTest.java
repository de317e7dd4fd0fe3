/*
 * Plays an incoming call end to end. A push handed to FCMService starts CallAnswerActivity, whose
 * buttons send frames through the local CallRelay to a FarSide playing the caller under the same
 * call id. setUp grants the microphone through CallBench and has the caller send an operation-0
 * "connect" frame before each test. tearDown closes the caller's socket before the relay. The
 * operations checked are 1 for "accept" and -1 for "endCall".
 */
package com.zenrilio.securitysystems;

import static com.zenrilio.securitysystems.CallBench.await;
import static com.zenrilio.securitysystems.CallBench.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;

import com.google.firebase.messaging.RemoteMessage;
import com.obnerel.zenrilio.gcm.FCMService;
import com.obnerel.zenrilio.voip.CallAnswerActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Eleven characters; FarSide keys frames on the first ten, "7f3a9c21-b".
     */
    private static final String CALL_ID = "7f3a9c21-b4";

    private CallBench bench;
    private CallBench.FarSide caller;

    @Before
    public void setUp() throws Exception {
        bench = new CallBench(true);
        caller = new CallBench.FarSide(CALL_ID);
        caller.send(0, "connect".getBytes());
    }

    @After
    public void tearDown() {
        caller.close();
        bench.close();
    }

    /** Delivers a call push as Firebase does; answers what it started. */
    private Intent pushCall() {
        // The keys match those FCMService reads. The port travels as text, and Integer.parseInt
        // turns "3478" into the 3478 checked below; a missing or non-numeric port would throw out
        // of onMessageReceived.
        Map<String, String> data = new HashMap<>();
        data.put("uuid", CALL_ID);
        data.put("mobileNumber", "5550100");
        data.put("name", "Front door");
        data.put("ipAddress", "127.0.0.1");
        data.put("port", "3478");
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        // Idling runs the work posted to the main looper before the started activity is read.
        WebLayer.idle();
        // getNextStartedActivity removes the intent it returns, so each push's intent can be read
        // only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private CallAnswerActivity openScreen() {
        // setup runs create, start and resume with the pushed intent, as Android would.
        return Robolectric.buildActivity(CallAnswerActivity.class, pushCall()).setup().get();
    }

    @Test
    public void callPushOpensTheCallScreenWithTheCallsExtras() {
        Intent started = pushCall();
        assertEquals(CallAnswerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("incoming", started.getStringExtra("type"));
        assertEquals(CALL_ID, started.getStringExtra("uuid"));
        assertEquals("5550100", started.getStringExtra("mobileNumber"));
        assertEquals("Front door", started.getStringExtra("name"));
        assertEquals(3478, started.getIntExtra("port", 0));
        // the call's details stay inside the app
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The broadcast carries this app's package, so only the app's own receivers get it.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcast.getPackage());
    }

    @Test
    public void acceptSendsAcceptAndConnects() throws Exception {
        CallAnswerActivity screen = openScreen();
        assertEquals("New incoming call...", text(screen, R.id.txtStatus));
        assertEquals("Front door", text(screen, R.id.txtName));
        assertEquals("00:00", text(screen, R.id.txtTime));
        // The ringtone can play because CallBench gave the media player a source and turned the
        // ring volume up to its maximum.
        assertTrue(((Ringtone) ReflectionHelpers.getField(screen, "ringtone")).isPlaying());

        screen.findViewById(R.id.btnAccept).performClick();
        // receive skips frames of other operations and returns the payload without the 14-byte
        // header or the 4-byte trailer.
        assertArrayEquals("accept".getBytes(), caller.receive(1));
        assertEquals("Connected", text(screen, R.id.txtStatus));
        // await idles the main looper between checks, for up to ten seconds, until the timer shows
        // one second.
        assertTrue(await(() -> text(screen, R.id.txtTime).equals("00:01")));

        screen.findViewById(R.id.btnEnd).performClick();
        assertArrayEquals("endCall".getBytes(), caller.receive(-1));
    }

    @Test
    public void rejectSendsEndCallAndCloses() throws Exception {
        CallAnswerActivity screen = openScreen();
        screen.findViewById(R.id.btnReject).performClick();

        assertArrayEquals("endCall".getBytes(), caller.receive(-1));
        assertEquals("Ending...", text(screen, R.id.txtStatus));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedOrCancelledMicrophoneEndsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // There are two rounds: an explicit denial, and the empty arrays that Android delivers
        // when the request is cancelled.
        for (int[] results : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
            CallAnswerActivity screen = openScreen();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // A cancelled request comes with no permissions as well as no results.
            screen.onRequestPermissionsResult(asked.requestCode, results.length == 0 ? new String[0] : asked.requestedPermissions, results);
            assertArrayEquals("endCall".getBytes(), caller.receive(-1));
            assertTrue(screen.isFinishing());
        }
    }
}
