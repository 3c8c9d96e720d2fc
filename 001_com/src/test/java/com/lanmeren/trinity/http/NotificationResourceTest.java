/*
 * Starts a local HTTP server from the JDK's com.sun.net.httpserver and asks the web service to
 * send a test notification to it, then checks both what the server received and what the service
 * reported. A second test points the notification at port 1, where nothing is expected to listen,
 * and expects a failed result inside a 200 answer.
 */
package com.lanmeren.trinity.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class NotificationResourceTest {

	/**
	 * JSON settings of one notification: the URL on the given port, the HTTP method, the body task
	 * done and the header X-Test: 1, with parameters and cookies empty.
	 */
	private static String testBody(int port, String method) {
		return "{\"url\":\"http://127.0.0.1:" + port + "/hook\",\"httpMethod\":\"" + method + "\",\"encoding\":\"UTF-8\","
				+ "\"contentType\":\"text/plain\",\"body\":\"task done\",\"parameters\":{},\"headers\":{\"X-Test\":\"1\"},\"cookies\":{}}";
	}

	@Test
	void testNotificationIsPostedToTheUrl() throws Exception {
		// Set on the server's handler thread and read on the test thread, so an AtomicReference
		// carries the value between them.
		AtomicReference<String> received = new AtomicReference<>();
		// Port 0 lets the system pick a free port; a backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "got it".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			// Closing the exchange completes the response, so the service's request ends and it
			// can report the answer got it.
			exchange.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			HttpResponse<String> response = TestWebService.call("POST", "/current/notification-resource/test-http-connection",
					testBody(port, "post"), TestWebService.token());
			assertEquals(200, response.statusCode(), response.body());
			assertTrue(response.body().contains("\"result\":true"), response.body());
			assertTrue(response.body().contains("got it"), response.body());
			// The method was sent as post and arrives as POST; the header value 1 and the body
			// task done show the settings reached the request.
			assertEquals("POST 1 task done", received.get());
		} finally {
			// stop(0) closes the server at once without waiting for exchanges still running.
			server.stop(0);
		}
	}

	@Test
	void unreachableUrlIsReportedAsFailed() throws Exception {
		HttpResponse<String> response = TestWebService.call("POST", "/current/notification-resource/test-http-connection",
				testBody(1, "get"), TestWebService.token());
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"result\":false"), response.body());
	}
}
