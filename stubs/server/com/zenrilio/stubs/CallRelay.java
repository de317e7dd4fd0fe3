/*
 * Stand-in for the call server, which is not reachable here: a UDP relay on this machine. Every
 * datagram starts with a 10-byte call id; the relay passes each one to the other party that has sent
 * datagrams under the same call id. What a party sends while it is still alone on its call is kept and
 * passed on when the other party first sends. Run: java com.zenrilio.stubs.CallRelay [port] (3478).
 */
package com.zenrilio.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallRelay implements Closeable {
	public static final int PORT = 3478;

	private final DatagramSocket socket;
	private final Map<String, Set<SocketAddress>> parties = new HashMap<>();
	private final Map<String, List<byte[]>> waiting = new HashMap<>();

	public CallRelay(int port) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this::relay, "call-relay");
		thread.setDaemon(true);
		thread.start();
	}

	private void relay() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (packet.getLength() >= 10)
					pass(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void pass(byte[] datagram, SocketAddress from) throws IOException {
		String callId = new String(datagram, 0, 10, StandardCharsets.ISO_8859_1);
		Set<SocketAddress> call = parties.computeIfAbsent(callId, id -> new LinkedHashSet<>());
		List<byte[]> kept = waiting.computeIfAbsent(callId, id -> new ArrayList<>());
		if (call.add(from) && call.size() > 1) {
			for (byte[] early : kept)
				socket.send(new DatagramPacket(early, early.length, from));
			kept.clear();
		}
		if (call.size() == 1)
			kept.add(datagram);
		for (SocketAddress other : call)
			if (!other.equals(from))
				socket.send(new DatagramPacket(datagram, datagram.length, other));
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		new CallRelay(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		Thread.currentThread().join();
	}
}
