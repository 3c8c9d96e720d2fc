package com.lanmeren.trinity.web.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import io.nats.client.Connection;
import io.nats.client.Nats;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Task events from the NATS server on this machine, that sql/10-operations.sql names in ws.service. */
class NatsTaskEventTest {

	@Test
	void publishedTaskEventReachesTheSubscriber() throws Exception {
		HttpResponse<String> connected = TestWebService.call("GET", "/current/nats-service-resource/is-nats-connected", null,
				TestWebService.token());
		assertEquals("true", connected.body());

		HttpRequest request = HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
				+ "/current/nats-service-resource/subscribe-task"))
				.header("Accept", "text/event-stream").header("Authorization", "Bearer " + TestWebService.token()).GET().build();
		// The stream's headers come with its first event, so the event is published while the request
		// waits. Every 15 s the service completes streams that had nothing to send; like an SSE client,
		// the test subscribes again when its stream was completed before the event came.
		boolean streamed = false;
		for (int attempt = 0; attempt < 3 && !streamed; attempt++) {
			CompletableFuture<HttpResponse<Stream<String>>> pending = HttpClient.newHttpClient().sendAsync(request,
					HttpResponse.BodyHandlers.ofLines());
			Thread.sleep(500);
			String event = "{\"taskuid\":\"" + UUID.randomUUID() + "\",\"taskstatus\":\"R\"}";
			try (Connection nats = Nats.connect("nats://127.0.0.1:4222")) {
				nats.publish("trinity.jcs.taskstatus", event.getBytes(StandardCharsets.UTF_8));
				nats.flush(Duration.ofSeconds(5));
			}
			HttpResponse<Stream<String>> response = pending.get(30, TimeUnit.SECONDS);
			assertEquals(200, response.statusCode());
			try (Stream<String> lines = response.body()) {
				streamed = lines.limit(5).anyMatch(line -> line.contains(event));
			}
		}
		assertTrue(streamed, "event not streamed");
	}
}
