/*
 * Checks the NatsSocket wrapper against a live local NATS server. It covers a JetStream stream
 * with a consumer, plain core publish and subscribe, a connection check that must answer false,
 * and closing two sockets in turn. Stream, subject and consumer names carry System.nanoTime
 * suffixes, so repeated runs do not meet leftovers from earlier ones.
 */
package com.lanmeren.trinity.streamjob.nats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.streamjob.nats.enumobj.Subjects;

import io.nats.client.JetStreamApiException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Stream-job messages over the NATS server at 127.0.0.1:4222 (JetStream enabled).
 */
public class NatsSocketTest {

	@Test
	void messageOnAStreamJobSubjectReachesItsJetStreamConsumer() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		String stream = "STREAMJOBTEST" + System.nanoTime();
		// The subject starts from the SDM_STATUS_JOB subject name and adds a unique suffix.
		String subject = Subjects.SDM_STATUS_JOB.getSubjectname() + "." + System.nanoTime();
		// try-with-resources closes the socket even when an assertion fails.
		try (NatsSocket socket = NatsSocket.builder().ip("127.0.0.1").port("4222").timeout(10_000).buildNatsSocket()) {
			assertTrue(socket.isAlive());
			socket.creatJetstream(stream, subject);
			assertTrue(socket.getStream(stream).contains(subject));
			// The handler decodes each message as UTF-8 into the queue that the test polls.
			socket.creatJetstreamConsumer(stream, "consumer" + System.nanoTime(),
					msg -> received.add(new String(msg.getData(), StandardCharsets.UTF_8)), subject);

			// The first argument is true for this JetStream subject and false in the core test
			// below.
			socket.publish(true, subject, "{\"status\":\"R\"}");
			// Waits up to 20 seconds for the one message before failing.
			assertEquals("{\"status\":\"R\"}", received.poll(20, TimeUnit.SECONDS));
			// the consumer acknowledged it, so it is not delivered again
			assertNull(received.poll(2, TimeUnit.SECONDS));
			// subjects for a consumer that the stream does not have are refused, not dropped quietly
			assertThrows(JetStreamApiException.class, () -> socket.addSubjectsForConsumer(stream, "noconsumer" + System.nanoTime(), subject));
			socket.deleteStream(stream);
		}
	}

	@Test
	void coreSubscriberGetsEachMessageOnce() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		String subject = "sdm.coretest." + System.nanoTime();
		try (NatsSocket socket = NatsSocket.builder().ip("127.0.0.1").port("4222").timeout(10_000).buildNatsSocket()) {
			// The subscription is made before anything is published, so both messages have a
			// listener to reach.
			socket.subscribe(msg -> received.add(new String(msg.getData(), StandardCharsets.UTF_8)), subject);
			socket.publish(false, subject, "one");
			socket.publish(false, subject, "two");
			// The messages must arrive in the order they were published.
			assertEquals("one", received.poll(10, TimeUnit.SECONDS));
			assertEquals("two", received.poll(10, TimeUnit.SECONDS));
			// A one-second wait with nothing left shows that each message arrived once.
			assertNull(received.poll(1, TimeUnit.SECONDS));
		}
	}

	@Test
	void unreachableServerIsReported() {
		assertEquals(false, NatsSocket.testNatsConnection("127.0.0.1", "1"));
	}

	@Test
	void secondSocketClosesAfterTheFirst() throws Exception {
		NatsSocket first = NatsSocket.builder().ip("127.0.0.1").port("4222").timeout(10_000).buildNatsSocket();
		NatsSocket second = NatsSocket.builder().ip("127.0.0.1").port("4222").timeout(10_000).buildNatsSocket();
		// Both sockets are closed, the first before the second; the assertion checks only the
		// second.
		first.close();
		second.close();
		assertTrue(second.isbClosed());
	}
}
