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
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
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
		HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofLines());
		assertEquals(200, response.statusCode());

		String event = "{\"taskuid\":\"" + UUID.randomUUID() + "\",\"taskstatus\":\"R\"}";
		CompletableFuture<Boolean> seen = CompletableFuture.supplyAsync(() -> {
			Iterator<String> lines = response.body().iterator();
			while (lines.hasNext()) {
				if (lines.next().contains(event)) {
					return true;
				}
			}
			return false;
		});
		try (Connection nats = Nats.connect("nats://127.0.0.1:4222")) {
			nats.publish("trinity.jcs.taskstatus", event.getBytes(StandardCharsets.UTF_8));
			nats.flush(Duration.ofSeconds(5));
		}
		assertTrue(seen.get(), "event not streamed");
		response.body().close();
	}
}
