/*
 * Plays a call that the web layer starts. VoipPlugin's initialize and startVoipCall run first.
 * CallAnswerActivity is then built from the intent the plug-in started, and a FarSide is keyed on
 * the uuid returned in the start answer. Helpers fill the fields in order (startCall, then
 * openScreen, then accept), and connectedCall runs all three. Frames on the relay use operation 0
 * for "connect", 1 for "accept", 2 for audio and -1 for "endCall".
 */
package com.zenrilio.securitysystems;

import static com.zenrilio.securitysystems.CallBench.await;
import static com.zenrilio.securitysystems.CallBench.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obnerel.zenrilio.voip.CallAnswerActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private CallBench bench;
    private CallBench.FarSide farSide;
    private WebLayer web;
    private WebLayer.Answers startAnswers;
    private CallAnswerActivity screen;

    @After
    public void tearDown() {
        // farSide stays null in tests that never open the call screen, such as those that refuse
        // the microphone.
        if (farSide != null)
            farSide.close();
        bench.close();
    }

    /** The web layer starts a call to the gate; the call screen opens as Android opens it. */
    private void startCall(boolean microphoneGranted) throws Exception {
        // The bench is built here rather than in a @Before method because each test chooses
        // whether the microphone is granted.
        bench = new CallBench(microphoneGranted);
        web = new WebLayer();
        // initialize answers with a JSON object whose initSuccess is "operation".
        assertEquals("operation", web.exec("VoipPlugin", "initialize").json(0).getString("initSuccess"));
        dial();
    }

    private void dial() throws Exception {
        // The single argument is a JSON object with handle and name. startAnswers keeps the
        // callback, so an answer sent later, after a permission result, still lands in it; each
        // dial replaces it.
        startAnswers = web.exec("VoipPlugin", "startVoipCall", new JSONObject().put("handle", "5550100").put("name", "Gate"));
    }

    private void openScreen() throws Exception {
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(CallAnswerActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(CallAnswerActivity.class, started).setup().get();
        // The uuid is ten characters long, so FarSide keys on the whole of it.
        farSide = new CallBench.FarSide(startAnswers.json(0).getString("uuid"));
    }

    /** The far side accepts; the call is connected once the microphone's first chunk reaches it. */
    private void accept() throws Exception {
        farSide.send(1, "accept".getBytes());
        // After the far side accepts, the device answers with an operation-0 "connect" frame.
        assertArrayEquals("connect".getBytes(), farSide.receive(0));
        assertTrue(await(() -> text(screen, R.id.txtStatus).equals("Connected")));
        // The first audio frame, operation 2, shows that the microphone is running; receive waits
        // up to ten seconds for it.
        assertNotNull(farSide.receive(2));
    }

    private void connectedCall() throws Exception {
        startCall(true);
        openScreen();
        accept();
    }

    @Test
    public void callConnectsWhenTheFarSideAccepts() throws Exception {
        startCall(true);
        openScreen();
        // Only the start of the status text is checked.
        assertTrue(await(() -> text(screen, R.id.txtStatus).startsWith("Connecting")));
        assertEquals("Gate", text(screen, R.id.txtName));

        JSONObject call = startAnswers.json(0);
        assertEquals("5550100", call.getString("mobileNumber"));
        assertEquals(10, call.getString("uuid").length());
        assertTrue(call.has("ipAddress") && call.has("port"));

        accept();
        web.exec("VoipPlugin", "endVoipCall");
    }

    @Test
    public void missingMicrophoneIsAskedForAndTheCallReplaysOnceGranted() throws Exception {
        startCall(false);
        // Without the permission, startVoipCall asks for it, and Robolectric records
        // requestPermissions as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(web.activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result reaches MainActivity as Android would deliver it. The plug-in then replays
        // the held start, which opens the screen and answers startAnswers.
        web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        openScreen();
        assertEquals("5550100", startAnswers.json(0).getString("mobileNumber"));
        web.exec("VoipPlugin", "endVoipCall");
    }

    @Test
    public void deniedOrCancelledMicrophoneAnswersTheWebLayerWithAnError() throws Exception {
        startCall(false);
        // First a denial, then a new dial answered with empty arrays as on a cancelled request.
        // Each check reads answer 0 of the current startAnswers.
        refuseMicrophone(new int[] {PackageManager.PERMISSION_DENIED});
        dial();
        refuseMicrophone(new int[0]);
    }

    /** Answers the microphone request with these results; the start call gets an error. */
    private void refuseMicrophone(int[] results) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
        web.activity.onRequestPermissionsResult(asked.requestCode, results.length == 0 ? new String[0] : asked.requestedPermissions, results);
        assertEquals(PluginResult.Status.ERROR.ordinal(), startAnswers.results.get(0).getStatus());
    }

    @Test
    public void audioGoesBothWays() throws Exception {
        // A copy-on-write list is used because the listener may add from the player thread while
        // await reads on the test thread. The listener is static, so the finally block removes it.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.add(audio);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            connectedCall();
            byte[] spoken = farSide.receive(2);
            // The microphone fills each chunk with 93 samples of 0x0102, sent little-endian: 93 ×
            // 2 = 186 bytes, low byte 0x02 first.
            assertEquals(186, spoken.length);
            assertEquals(0x02, spoken[0]);
            assertEquals(0x01, spoken[1]);

            // Bytes 0 to 185, so a played buffer equal to this one shows that the payload reached
            // the player unchanged.
            byte[] heard = new byte[186];
            for (int i = 0; i < heard.length; i++)
                heard[i] = (byte) i;
            for (int chunk = 0; chunk < 16; chunk++)
                farSide.send(2, heard);
            // Passes once any buffer written to an AudioTrack equals the chunk that was sent.
            assertTrue(await(() -> played.stream().anyMatch(audio -> Arrays.equals(audio, heard))));
            web.exec("VoipPlugin", "endVoipCall");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void farSideHangUpClosesTheScreenAndStopsTheAudio() throws Exception {
        connectedCall();
        // The far side hangs up with operation -1; the screen then finishes, shows "Disconneted",
        // and the audio threads end.
        farSide.send(-1, "endCall".getBytes());
        assertTrue(await(() -> screen.isFinishing()));
        assertEquals("Disconneted", text(screen, R.id.txtStatus));
        assertTrue(await(OutgoingCallTest::audioStopped));
    }

    @Test
    public void endVoipCallEndsTheRunningCall() throws Exception {
        connectedCall();
        WebLayer.Answers ended = web.exec("VoipPlugin", "endVoipCall");
        // endVoipCall answers OK at once; the end frame and the stop of the audio threads are then
        // awaited.
        assertEquals(PluginResult.Status.OK.ordinal(), ended.results.get(0).getStatus());
        assertArrayEquals("endCall".getBytes(), farSide.receive(-1));
        assertTrue(await(OutgoingCallTest::audioStopped));
    }

    @Test
    public void endButtonSendsEndCallAndCloses() throws Exception {
        connectedCall();
        screen.findViewById(R.id.btnEnd).performClick();
        assertArrayEquals("endCall".getBytes(), farSide.receive(-1));
        assertTrue(screen.isFinishing());
    }

    /** The microphone and the player threads of AudioUnit have ended. */
    private static boolean audioStopped() {
        // Any live thread whose class name starts with "AudioUnit$", that is, a class nested in
        // AudioUnit, counts as audio still running. getAllStackTraces lists only live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith("com.obnerel.zenrilio.voip.AudioUnit$"));
    }
}
