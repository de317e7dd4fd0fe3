/*
 * Captures microphone audio and plays received audio, both as 8000 Hz mono 16-bit PCM, each on its
 * own thread. startAudio creates a Recorder and a Player. The Recorder sends each 93-sample chunk
 * through the RecorderCallback. addToBuffer queues incoming chunks for the Player. stopAudio only
 * signals both loops; each thread releases its audio device after its loop ends.
 */
package com.obnerel.zenrilio.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class AudioUnit {
	private RecorderCallback callback;

	public AudioUnit(RecorderCallback recorderCallback) {
		callback = recorderCallback;
	}

	public void addToBuffer(byte[] bytes) {
		player.addToBuffer(bytes);
	}

	private Recorder recorder;
	private Player player;

	/**
	 * New thread objects are built on every call because a Thread can be started only once. The
	 * priority change applies to whichever thread calls this method.
	 */
	public void startAudio() {
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		recorder = new Recorder(callback);
		player = new Player();
		recorder.Start();
		player.Start();
	}

	public void stopAudio() {
		if (recorder != null)
			recorder.Stop();
		if (player != null)
			player.Stop();
		recorder = null;
		player = null;
	}

	public interface RecorderCallback {
		public void recording(byte[] buffer);
	}

	private class Player extends Thread {
		volatile boolean mustRun;
		int bufferLength;
		volatile boolean dequee;
		AudioTrack track;
		CircularFifoQueue<byte[]> fifo;

		public Player() {
			int minSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// The playback buffer is ten times the recording minimum, which gives room for bursty
			// arrivals.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minSize * 10,
					AudioTrack.MODE_STREAM);
			// Holds at most 1024 chunks; adding to a full queue evicts the oldest chunk.
			fifo = new CircularFifoQueue<byte[]>(1024);

		}

		public synchronized void addToBuffer(byte[] bytes) {
			fifo.add(bytes);
			// The flag is recomputed before the count grows. The first 11 chunks leave it false,
			// and the 12th starts playback. If the player then drains the count to 10 or fewer,
			// the next arrival pauses playback until the queue refills.
			if (bufferLength > 10)
				dequee = true;
			else
				dequee = false;
			bufferLength++;
		}

		public synchronized void Start() {
			mustRun = true;
			fifo.clear();
			bufferLength = 0;
			dequee = false;
			start();
		}

		public void Stop() {
			mustRun = false;
		}

		public void run() {
			track.play();
			while (mustRun) {
				try {
					if (dequee && !fifo.isEmpty()) {
						// The network thread adds while this thread removes, so both hold the lock.
						byte[] buffer;
						synchronized (this) {
							buffer = fifo.remove();
							bufferLength--;
						}
						if (buffer != null)
							track.write(buffer, 0, buffer.length);
					}
				} catch (Exception ex) {
					mustRun = false;
				}
			}
			fifo.clear();
			track.stop();
			track.release();
		}
	}

	private class Recorder extends Thread {
		volatile boolean mustRun;
		RecorderCallback callback;
		AudioRecord recorder;

		public Recorder(RecorderCallback recorderCallback) {

			callback = recorderCallback;
			int minSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					minSize * 2);
		}

		public void Start() {
			mustRun = true;
			start();
		}

		public void Stop() {
			mustRun = false;
		}

		public void run() {
			recorder.startRecording();
			while (mustRun) {
				try {
					// 93 samples at 8000 Hz is about 11.6 ms of audio, sent as 186 bytes.
					short buffer[] = new short[93];
					recorder.read(buffer, 0, buffer.length);
					byte[] bytes = ShortToByte_Twiddle_Method(buffer);
					callback.recording(bytes);
				} catch (Exception ex) {
					mustRun = false;
				}
			}
			recorder.stop();
			recorder.release();
		}

		byte[] ShortToByte_Twiddle_Method(short[] input) {
			int index;
			int iterations = input.length;

			byte[] buffer = new byte[input.length * 2];

			int byteIndex = 0;
			for (index = 0; index != iterations; ++index) {
				// Low byte first: the sample 0x1234 becomes 34 12, and -2 (0xFFFE) becomes FE FF.
				buffer[byteIndex] = (byte) (input[index] & 0x00FF);
				buffer[byteIndex + 1] = (byte) ((input[index] & 0xFF00) >> 8);

				++byteIndex;
				++byteIndex;
			}

			return (buffer);
		}
	}
}
