/*
 * Tests the dry run two ways: over HTTP, where the dry-run endpoint answers a server-sent event
 * stream read whole as one string, and directly on DryRunFlowRunner, given flow XML and a
 * DryRunRunnable that supplies job statuses. Stream bodies have their spaces removed first so the
 * JSON fragments match whatever spacing the server writes.
 */
package com.lanmeren.trinity.lib.dryrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DryRunResourceTest {

	@Test
	void dryRunOfADayStreamsProgressAndEndsWithTheResult() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
				+ "/current/jfdesigner-function-resource/dry-run?selectedDate=20270105&applyDateRule=false"))
				.timeout(Duration.ofSeconds(120)).header("Accept", "text/event-stream")
				.header("Authorization", "Bearer " + TestWebService.token()).GET().build();
		// ofString completes only when the stream closes, so this waits until the server ends it,
		// within the 120 second timeout.
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		String body = response.body().replace(" ", "");
		// Expects a first progress event at zero, no error, and a result holding finishList and
		// warnList.
		assertTrue(body.contains("\"Percentage\":0"), body);
		assertTrue(body.contains("\"IsError\":false"), body);
		assertTrue(body.contains("\"finishList\""), body);
		assertTrue(body.contains("\"warnList\""), body);
	}

	@Test
	void twoDryRunsAtOnceEachEndWithTheirResult() throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		List<CompletableFuture<HttpResponse<String>>> runs = new ArrayList<>();
		// Both requests go out through sendAsync before either is awaited, so they overlap on the
		// server.
		for (int i = 0; i < 2; i++) {
			runs.add(client.sendAsync(HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
					+ "/current/jfdesigner-function-resource/dry-run?selectedDate=20270105&applyDateRule=false"))
					.timeout(Duration.ofSeconds(120)).header("Accept", "text/event-stream")
					.header("Authorization", "Bearer " + TestWebService.token()).GET().build(),
					HttpResponse.BodyHandlers.ofString()));
		}
		for (CompletableFuture<HttpResponse<String>> run : runs) {
			String body = run.get().body().replace(" ", "");
			assertTrue(body.contains("\"IsError\":false") && body.contains("\"finishList\""), body);
		}
	}

	@Test
	void flowChildWithNoGroupWaitsForEveryParent() {
		String xml = "<flow><level id=\"1\">"
				+ "<job id=\"L1J1\" uuid=\"a\"><next condition=\"IF(SUCCESS)\"><goto jobid=\"L2J1\"/></next></job>"
				+ "<job id=\"L1J2\" uuid=\"b\"><next condition=\"IF(SUCCESS)\"><goto jobid=\"L2J1\"/></next></job>"
				+ "</level><level id=\"2\"><job id=\"L2J1\" uuid=\"c\"/></level></flow>";
		// a has status S and b status R, so one parent of c has not yet succeeded.
		Map<String, String> status = Map.of("a", "S", "b", "R");
		DryRunFlowRunner runner = new DryRunFlowRunner(xml, "f", new DryRunRunnable() {
			@Override
			public String getFlowJobStatus(String flowUid, String jobUid) {
				return status.get(jobUid);
			}
		});
		// Before any step, the jobs to run are those of level 1, in document order.
		assertEquals(List.of("a", "b"), runner.getNeedRunJobUid());
		runner.runNextStep();
		// After one step c is still held back, because b has not reached S.
		assertFalse(runner.getNeedRunJobUid().contains("c"));
		// a flow with no jobs yet starts nothing and is complete
		DryRunFlowRunner empty = new DryRunFlowRunner("<flow/>", "e", new DryRunRunnable());
		empty.runNextStep();
		assertTrue(empty.isComplete());
	}
}
