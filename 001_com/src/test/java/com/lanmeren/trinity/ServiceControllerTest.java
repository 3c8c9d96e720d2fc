/*
 * Runs ServiceController.main in this JVM with System.out captured and checks its messages against
 * the web service the tests share. The main test starts that service, restarts it through a
 * -restart process that TestWebService then adopts, and stops it, after which status and is-alive
 * must both show it gone.
 */
package com.lanmeren.trinity;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * ServiceController's commands against the service the other tests used; runs last, since it
 * restarts and stops that service.
 */
@Order(Integer.MAX_VALUE)
class ServiceControllerTest {

	/**
	 * The previous System.out is restored in finally even when main throws, so later output does
	 * not keep going to the buffer.
	 */
	private static String run(String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			ServiceController.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	void missingOrBadPortIsRefused() throws IOException {
		assertTrue(run("-status").contains("Please specify service binding port!"));
		// A port that is not a number gets the same message as a missing one.
		assertTrue(run("-stop", "port").contains("Please specify service binding port!"));
	}

	@Test
	void statusRestartAndStop() throws Exception {
		TestWebService.start();
		String port = String.valueOf(TestWebService.CONTROL_PORT);
		assertTrue(run("-status", port).contains("Service is running."));

		Process restarted = TestWebService.launch("webservice-restart.log", "-restart", port);
		// The restarted service is a new process, so adopting it makes later stop calls target it
		// and drops the token cached for the old one.
		TestWebService.adopt(restarted);
		TestWebService.awaitAlive(restarted);
		assertTrue(run("-status", port).contains("Service is running."));

		assertTrue(run("-stop", port).contains("Service shutdown succeed!"));
		// Waiting for the process to exit ensures the service is down before inactive is expected.
		restarted.waitFor();
		assertTrue(run("-status", port).contains("Service inactive."));
		assertThrows(IOException.class, () -> TestWebService.call("GET", "/4100/instance-resource/is-alive", null, null));
	}
}
