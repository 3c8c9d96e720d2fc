package com.lanmeren.trinity.lib.dryrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class DryRunResourceTest {

	@Test
	void dryRunOfADayStreamsProgressAndEndsWithTheResult() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
				+ "/current/jfdesigner-function-resource/dry-run?selectedDate=20270105&applyDateRule=false"))
				.timeout(Duration.ofSeconds(120)).header("Accept", "text/event-stream")
				.header("Authorization", "Bearer " + TestWebService.token()).GET().build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		String body = response.body().replace(" ", "");
		assertTrue(body.contains("\"Percentage\":0"), body);
		assertTrue(body.contains("\"IsError\":false"), body);
		assertTrue(body.contains("\"finishList\""), body);
		assertTrue(body.contains("\"warnList\""), body);
	}
}
