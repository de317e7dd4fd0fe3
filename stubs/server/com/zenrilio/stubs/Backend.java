/*
 * Stand-in for the app's backend, which is not reachable here: an HTTP server on this machine that
 * takes POST .../device/updatepushid and keeps each JSON body it gets.
 * Run: java com.zenrilio.stubs.Backend [port]; the app's endpoint is then
 * http://127.0.0.1:port/app/AppService.svc/ (the zenrilio.endpoint setting).
 */
package com.zenrilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Backend implements Closeable {
	private final HttpServer server;
	/** The JSON bodies of the device/updatepushid posts, oldest first. */
	public final BlockingQueue<String> pushIdUpdates = new LinkedBlockingQueue<>();

	public Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/AppService.svc/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/device/updatepushid")) {
			pushIdUpdates.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			status = 200;
		}
		byte[] answer = (status == 200 ? "true" : "").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("endpoint: " + backend.getEndpoint());
	}
}
