/*
 * Tests the data-movement debug server running as its own process. withController starts the
 * server from its jar and waits for its port. It then hands the test body a controller reached
 * over an RPC session, asks the server to stop, and checks that the process exits. Each test
 * drives one job step through the controller with step counts and breakpoints. It reads per-queue
 * properties through queue and checks both where the debugger paused and what reached the
 * destination table.
 */
package com.lanmeren.dm.debug.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dm.DMJobXml;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.debug.breakpoint.DMBreakOnTransRule;
import com.lanmeren.dm.debug.breakpoint.IDMBreakPoint;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.TestProcesses;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class DMDebugServerTest {

	/**
	 * Scans the maps from getQueueProperties for the one whose "id" entry equals id. An unmatched
	 * id fails the test instead of returning null, so callers can read entries straight from the
	 * result.
	 */
	private static Map<String, Object> queue(IDMDebugController ctrl, String id) throws Exception {
		for (Map<String, Object> q : ctrl.getQueueProperties()) {
			if (id.equals(q.get("id")))
				return q;
		}
		throw new AssertionError("no queue " + id);
	}

	/**
	 * Lets a test body throw checked exceptions, which a plain functional interface such as
	 * Consumer would not allow.
	 */
	private interface ControllerBody {
		void run(IDMDebugController ctrl) throws Exception;
	}

	/** Starts the debug server from its jar, hands the body a controller over RPC, then stops the server. */
	private static void withController(ControllerBody body) throws Exception {
		DisHome home = new DisHome();
		Process server = home.start("lib/service/dmdebug.jar", "-start");
		try {
			// Polls the port every 100 ms for up to 30000 ms. On timeout, a process that has
			// already exited fails with "the server ended"; one that is alive but never listens
			// throws instead.
			if (!TestProcesses.awaitPort(server, home.port, 30000, 100)) {
				assertTrue(server.isAlive(), "the server ended");
				throw new IllegalStateException("the server does not listen");
			}
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				// The ThreadLocal instance type gives this thread its own server-side controller
				// for the whole body.
				body.run(session.getService(IDMDebugController.class, InstanceType.ThreadLocal));
			} finally {
				session.close();
			}
			// The stop request runs only after the RPC session is closed. The outer finally still
			// destroys the process if the stop or the wait fails, so no server outlives the test.
			home.run("lib/service/dmdebug.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS), "-stop ends the server");
		} finally {
			server.destroy();
		}
	}

	@Test
	void stepsAndBreaksADMStepOverRpcAndStops() throws Exception {
		DMJobXml.tables("h8dbg");
		withController(ctrl -> {
			ctrl.init(new SAXBuilder().build(new StringReader(DMJobXml.xml("h8dbg", "lower(name)"))));
			ctrl.setMaxStoredRecords(10);
			// A step count of 1 makes play pause after one record, which queue q1 reports as
			// BreakBy "StepCount = 1". Setting -1 afterwards turns stepping off, so only the
			// breakpoint can pause the next play.
			ctrl.setStepCount(1);
			ctrl.play();
			Map<String, Object> q1 = queue(ctrl, "q1");
			assertEquals("StepCount = 1", q1.get("BreakBy"));
			assertFalse(ctrl.isFinished());

			// break where the reader's record has qty 5
			List<IDMBreakPoint> bps = Collections.singletonList(new DMBreakOnTransRule("qty == 5"));
			ctrl.setStepCount(-1);
			ctrl.setBreakpoints("q1", bps);
			ctrl.play();
			q1 = queue(ctrl, "q1");
			// The paused record holds the reader's "Pear" in field 1, before lower() runs. Once
			// the breakpoints are cleared the job runs to its end, and q2's stored records hold
			// the transformed "pear".
			DMRecord current = (DMRecord) q1.get("CurrentRecord");
			assertEquals("Pear", current.getData(1));

			ctrl.clearBreakpoints("q1");
			ctrl.play();
			assertTrue(ctrl.isFinished());
			DMRecord[] out = (DMRecord[]) queue(ctrl, "q2").get("storedRecords");
			assertEquals("pear", out[0].getData(1));
		});
	}

	@Test
	void runsTheAfterSQLOnceWhenTheStepHasFinished() throws Exception {
		DMJobXml.tables("h8dbga");
		withController(ctrl -> {
			ctrl.init(new SAXBuilder().build(new StringReader(DMJobXml.xml("h8dbga", "lower(name)",
					"INSERT INTO h8dbga_dst VALUES (99, 'after', 0)"))));
			ctrl.setStepCount(1);
			ctrl.play();
			assertFalse(ctrl.isFinished());
			// Waiting two seconds gives an after SQL that ran too early the time to leave its row,
			// which the empty-table assertion would then catch.
			Thread.sleep(2000);
			assertEquals(List.of(), DMJobXml.rows("h8dbga_dst"), "the after SQL ran before the step finished");
			ctrl.setStepCount(-1);
			ctrl.play();
			assertTrue(ctrl.isFinished());
			// The after SQL's row may land some time after isFinished turns true, so the table is
			// polled every 200 ms for up to 30 s.
			long end = System.currentTimeMillis() + 30000;
			while (DMJobXml.rows("h8dbga_dst").isEmpty() && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(List.of("99|after|0"), DMJobXml.rows("h8dbga_dst"));
		});
	}
}
