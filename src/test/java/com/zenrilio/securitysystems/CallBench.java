package com.zenrilio.securitysystems;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.zenrilio.stubs.CallRelay;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The device and the call server's side of a call: the relay on this machine, a ringtone, a paced microphone. */
class CallBench implements AutoCloseable {
    final CallRelay relay;

    CallBench(boolean microphoneGranted) throws Exception {
        relay = new CallRelay(CallRelay.PORT);
        System.setProperty("zenrilio.host", "127.0.0.1");
        if (microphoneGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a ringtone the media player can play, and the ringer on
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        // a microphone delivers a 93-sample chunk about every 12 ms
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(12);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audio, offset, offset + size, (short) 0x0102);
                return size;
            }
        });
    }

    @Override
    public void close() {
        relay.close();
        System.clearProperty("zenrilio.host");
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            WebLayer.idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Plays the other party of a call: a second UDP client on the relay, under the call's id. */
    static class FarSide implements AutoCloseable {
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final byte[] callId;
        /** What the relay passed on, read as it comes so that no datagram is dropped. */
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();

        FarSide(String callId) throws Exception {
            this.callId = callId.substring(0, 10).getBytes(StandardCharsets.ISO_8859_1);
            Thread reader = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                        socket.receive(packet);
                        frames.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(int operation, byte[] payload) throws Exception {
            ByteBuffer frame = ByteBuffer.allocate(18 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.put(callId).putInt(operation).put(payload).put("\r\n\013\012".getBytes(StandardCharsets.ISO_8859_1));
            socket.send(new DatagramPacket(frame.array(), frame.capacity(), InetAddress.getLoopbackAddress(), CallRelay.PORT));
        }

        /** The payload of the next datagram with this operation under the call's id, or null after ten seconds. */
        byte[] receive(int operation) throws Exception {
            long deadline = System.currentTimeMillis() + 10_000;
            byte[] frame;
            while ((frame = frames.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (Arrays.equals(Arrays.copyOf(frame, 10), callId)
                        && ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(10) == operation)
                    return Arrays.copyOfRange(frame, 14, frame.length - 4);
            }
            return null;
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
