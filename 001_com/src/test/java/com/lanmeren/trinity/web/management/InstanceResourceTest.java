/*
 * Checks the instance endpoints and the version segment that each path must start with, with the
 * web service started once for the class. The alive check and the instance listing are called with
 * no token. The test expects both instance uids written at start-up to be listed, a path without a
 * version to be refused, and a second current segment to be kept as part of the path.
 */
package com.lanmeren.trinity.web.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstanceResourceTest {

	@BeforeAll
	static void start() throws Exception {
		TestWebService.start();
	}

	@Test
	void instancesThatTheStartWroteAreListed() throws Exception {
		HttpResponse<String> alive = TestWebService.call("GET", "/4100/instance-resource/is-alive", null, null);
		assertEquals(200, alive.statusCode());
		assertEquals("true", alive.body());

		HttpResponse<String> all = TestWebService.call("GET", "/current/instance-resource/visit-all-instances", null, null);
		assertEquals(200, all.statusCode());
		assertTrue(all.body().contains("6a0f3c1e-2b7d-4c59-9e41-0d2a8f5b7c31"), all.body());
		assertTrue(all.body().contains("9c4e2a7b-5d13-4f86-a0b2-3e7f1c9d6a54"), all.body());
	}

	@Test
	void pathWithoutVersionIsRefused() throws Exception {
		// Without a leading version segment the service answers 404 with its own message.
		HttpResponse<String> response = TestWebService.call("GET", "/instance-resource/is-alive", null, null);
		assertEquals(404, response.statusCode());
		assertTrue(response.body().contains("Not support version."), response.body());
	}

	@Test
	void onlyTheLeadingVersionIsStripped() throws Exception {
		// Only the first current is taken as the version, so the rest of the path still names the
		// current-task resource.
		HttpResponse<String> response = TestWebService.call("GET", "/current/current-task-resource/visit-waiting-tasks", null,
				TestWebService.token());
		assertEquals(200, response.statusCode(), response.body());
	}
}
