/*
 * Starts JCSServer in its own JVM for each test, in a fresh temp directory. It uses a copy of the
 * built settings file whose TCP and UDP ports are rewritten to free ones and whose database URL
 * points at the test database. The tests then drive it with TCP text commands, UDP datagrams, the
 * jcscmd jar or a file dropped in its msg directory. Each test kills the process in finally, and
 * the tests that write to the database delete their rows by uid prefix. The task-queue test needs
 * no server and checks TaskBaseObjectSort in this JVM.
 */
package com.lanmeren.jcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskBaseObjectSort;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * JCSServer, started on the settings file that the main code ships (on free ports, with the
 * repository database that TRINITY_DB names), answers the text commands that the web service's
 * TrinityRPCAPI sends it and the queries of JCSCmd, and ends on its own -stop.
 */
class JCSServerTest {

	/**
	 * The working directory at test time, taken to be the module root: target/classes,
	 * target/test-classes, target/classpath.txt and target/jcscmd.jar are all resolved against it.
	 */
	static final Path MODULE = Paths.get("").toAbsolutePath();

	@Test
	void startsAnswersTheWebServiceAndStops() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		int tcp = TestProcesses.freePort();
		Process server = start(home, tcp);
		try {
			ServerCommunication client = new ServerCommunication();
			String status = client.sendCommand("127.0.0.1", tcp, "serverstatus");
			assertTrue(status.contains("<prop name=\"serverstatus\" value=\"running\"/>"), status);
			assertTrue(status.contains("<prop name=\"tcpport\" value=\"" + tcp + "\"/>"), status);
			// Reset-Schedule is acknowledged with an empty reply, while an unknown command gets an
			// error text.
			assertEquals("", client.sendCommand("127.0.0.1", tcp, "Reset-Schedule"));
			assertEquals("-Error Unknown command", client.sendCommand("127.0.0.1", tcp, "no-such-command"));

			// A second JVM in the same home reads the same cfg/jcsserver.conf, so -stop reaches
			// this server's port; its console output goes to stop.out.
			Process stop = java(home, "stop.out", "-stop").start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS), "-stop did not end");
			assertTrue(Files.readString(home.resolve("stop.out")).contains("Server is stopped"));
			// Waits for the server process itself to exit after the stop command.
			assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
		} finally {
			// Matters only when an assertion failed before the server exited.
			server.destroyForcibly();
		}
	}

	/** JCSCmd's jar, as the README runs it, queries the server with the shipped key and is refused a wrong one. */
	@Test
	void jcsCmdQueriesWithTheKey() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		int tcp = TestProcesses.freePort();
		Process server = start(home, tcp);
		try (Connection c = TestDatabase.connect();
				PreparedStatement ps = c.prepareStatement("INSERT INTO job (jobuid, jobname) VALUES (?, ?)")) {
			for (String[] job : new String[][] { { "jcscmd-test-1", "load_sales" }, { "jcscmd-test-2", "load_stock" } }) {
				ps.setString(1, job[0]);
				ps.setString(2, job[1]);
				ps.executeUpdate();
			}
			String query = "query=SELECT jobuid, jobname FROM job WHERE jobuid LIKE 'jcscmd-test-%' ORDER BY jobuid";
			// JCSCmd prints a header line of column names and then one line per row, tab-separated
			// and newline-terminated.
			assertEquals("jobuid\tjobname\njcscmd-test-1\tload_sales\njcscmd-test-2\tload_stock\n",
					jcsCmd(tcp, "key=jcscmd", "command=query", query));
			assertEquals("-ERROR KEY PROVIDED\n", jcsCmd(tcp, "key=wrong", "command=query", query));
			// A query the database rejects, here an unknown column, yields a bare -ERROR line.
			assertEquals("-ERROR\n", jcsCmd(tcp, "key=jcscmd", "command=query", "query=SELECT jobuid, nosuchcolumn FROM job"));
		} finally {
			server.destroyForcibly();
			// Runs in finally so the fixed jobuids can be inserted again on the next run.
			try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
				st.executeUpdate("DELETE FROM job WHERE jobuid LIKE 'jcscmd-test-%'");
			}
		}
	}

	/** Step statistics that agents send over UDP, one with no counters and one longer than 1 KB, come back as JSON. */
	@Test
	void statisticRecordsComeBackAsJson() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		int tcp = TestProcesses.freePort();
		Process server = start(home, tcp);
		try {
			ServerCommunication client = new ServerCommunication();
			// The UDP port is read back from serverstatus because start does not return the free
			// port it chose.
			Matcher udpPort = Pattern.compile("<prop name=\"udpport\" value=\"(\\d+)\"/>")
					.matcher(client.sendCommand("127.0.0.1", tcp, "serverstatus"));
			assertTrue(udpPort.find());
			StringBuilder counters = new StringBuilder();
			// Each single-digit counter is 37 characters and each two-digit one 39, so 10 × 37 +
			// 30 × 39 = 1540 characters, which is more than 1 KB.
			for (int i = 0; i < 40; i++) {
				counters.append("<prop name=\"table_" + i + "_rows\" value=\"" + i + "\"/>");
			}
			try (DatagramSocket udp = new DatagramSocket()) {
				// A missing reply fails with a timeout after 10 s instead of blocking the test.
				udp.setSoTimeout(10000);
				for (String xml : new String[] { "<jcs command=\"setrecord\"><statistic taskuid=\"t1\" jobuid=\"j1\" stepuid=\"s1\"/></jcs>",
						"<jcs command=\"setrecord\"><statistic taskuid=\"t2\" jobuid=\"j2\" stepuid=\"s2\">" + counters + "</statistic></jcs>" }) {
					byte[] data = xml.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(udpPort.group(1))));
					// Waits for the server's reply to each datagram, so the statistic query runs
					// only after both have been answered.
					udp.receive(new DatagramPacket(new byte[65535], 65535));
				}
			}
			JsonNode records = new ObjectMapper().readTree(client.sendCommand("127.0.0.1", tcp, "statistic")).get("recinfo");
			assertEquals(2, records.size());
			for (JsonNode record : records) {
				// t1 carries only its three uid attributes; t2 has those three plus 40 counters,
				// which gives 43 fields.
				assertEquals("t1".equals(record.get("taskuid").asText()) ? 3 : 43, record.size(), record.toString());
			}
		} finally {
			server.destroyForcibly();
		}
	}

	/** JCSCmd's rerun of a job reruns its latest task, not an older one. */
	@Test
	void jcsCmdRerunsTheLatestTask() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		int tcp = TestProcesses.freePort();
		Process server = start(home, tcp);
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			// Business entity, category, their link and an active job, so the rerun can find the
			// job from the names busentity, category and job.
			st.executeUpdate("INSERT INTO busentity (busentityuid, busentityname) VALUES ('jcscmd-test-be', 'jcscmd_be')");
			st.executeUpdate("INSERT INTO jobcategory (categoryuid, categoryname) VALUES ('jcscmd-test-cat', 'jcscmd_cat')");
			st.executeUpdate("INSERT INTO busentitycategory (busentityuid, categoryuid) VALUES ('jcscmd-test-be', 'jcscmd-test-cat')");
			st.executeUpdate("INSERT INTO job (jobuid, jobname, categoryuid, activate) VALUES ('jcscmd-test-3', 'rerun_sales', 'jcscmd-test-cat', '1')");
			// Two finished tasks of the same job that differ only in taskdate; the rerun must pick
			// the one with the later date.
			st.executeUpdate("INSERT INTO task (taskuid, tasktype, jobandflowuid, taskdate, tasktime, jcsstatus, taskstatus) VALUES"
					+ " ('jcscmd-test-older', 'J', 'jcscmd-test-3', 20240101, 100000, 'F', 'E'),"
					+ " ('jcscmd-test-latest', 'J', 'jcscmd-test-3', 20240102, 100000, 'F', 'E')");
			String reply = jcsCmd(tcp, "key=jcscmd", "command=rerun", "tasktype=job", "busentity=jcscmd_be",
					"category=jcscmd_cat", "job=rerun_sales");
			assertTrue(reply.contains("<prop name=\"TaskUID\" value=\"jcscmd-test-latest\"/>"), reply);
			assertTrue(reply.contains("<prop name=\"update\" value=\"true\"/>"), reply);
		} finally {
			server.destroyForcibly();
			// Deletes the test rows in reverse order of their inserts.
			try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
				st.executeUpdate("DELETE FROM task WHERE jobandflowuid = 'jcscmd-test-3'");
				st.executeUpdate("DELETE FROM job WHERE jobuid = 'jcscmd-test-3'");
				st.executeUpdate("DELETE FROM busentitycategory WHERE busentityuid = 'jcscmd-test-be'");
				st.executeUpdate("DELETE FROM jobcategory WHERE categoryuid = 'jcscmd-test-cat'");
				st.executeUpdate("DELETE FROM busentity WHERE busentityuid = 'jcscmd-test-be'");
			}
		}
	}

	/** An external-command notification whose command writes more than a pipe holds runs to its end. */
	@Test
	void externalCommandWithLongOutputRunsToItsEnd() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		// 2000 lines of 100 bytes give 200000 bytes of output for the command to write.
		Path output = Files.writeString(home.resolve("output.txt"), ("x".repeat(99) + "\n").repeat(2000));
		Path done = home.resolve("done");
		// The command touches done only after cat has written everything, so done appears only if
		// the server lets the output run to its end.
		Files.writeString(Files.createDirectories(home.resolve("msg")).resolve("exc-test.exc"), new XMLDataUtility().toXml(true,
				Map.of("cmdLine", "sh -c 'cat " + output + "; touch " + done + "'", "taskuid", "exc-test")));
		// This test never uses the port, but start needs one to poll for readiness.
		Process server = start(home, TestProcesses.freePort());
		try {
			long end = System.currentTimeMillis() + 20000;
			while (!Files.exists(done) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
			assertTrue(Files.exists(done), "the command did not run to its end");
		} finally {
			server.destroyForcibly();
		}
	}

	/** The task queue hands out a task of priority 100 or more before lower ones, also when one of those waits for a retry (status X). */
	@Test
	void taskQueueHandsOutTheHighPriorityTaskFirst() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		// A settings file with only the bin path, loaded into PropertyReader before any
		// TaskBaseObject is made.
		Path conf = Files.writeString(home.resolve("jcsserver.conf"), "JCS_SERVER_BIN_PATH=" + home.toString().replace('\\', '/') + "\n");
		PropertyReader.initBinPath(conf.toString());
		PriorityBlockingQueue queue = new PriorityBlockingQueue(10, new TaskBaseObjectSort());
		// high has the latest scheduled time yet comes first because of its priority 150; between
		// the two priority-50 tasks, early (time 1, W) comes before retry (time 2, X).
		queue.add(task("retry", 50, "X", 2));
		queue.add(task("high", 150, "W", 3));
		queue.add(task("early", 50, "W", 1));
		List<String> order = new ArrayList<>();
		while (!queue.isEmpty()) {
			order.add(((TaskBaseObject) queue.poll()).getTaskUid());
		}
		assertEquals(List.of("high", "early", "retry"), order);
	}

	/**
	 * All tasks share one scheduled date, so only priority, status and time tell them apart.
	 */
	private static TaskBaseObject task(String uid, int priority, String status, int time) {
		TaskBaseObject task = new TaskBaseObject(uid);
		task.setPriority(priority);
		task.setTaskStatus(status);
		task.setScheduledDate(20260101);
		task.setScheduledTime(time);
		return task;
	}

	/** JCSServer in the home, on the shipped settings with the given TCP port, once it answers. */
	private static Process start(Path home, int tcp) throws Exception {
		// (?m) lets ^ and $ match at each line, so only the two port settings are replaced; the
		// database name in the URL is swapped for the test one.
		String conf = Files.readString(MODULE.resolve("target/classes/cfg/jcsserver.conf"))
				.replaceAll("(?m)^JCS_SERVER_PORT_TCP=.*$", "JCS_SERVER_PORT_TCP=" + tcp)
				.replaceAll("(?m)^JCS_SERVER_PORT_UDP=.*$", "JCS_SERVER_PORT_UDP=" + TestProcesses.freePort())
				.replace("5432/trinity", "5432/" + TestDatabase.NAME);
		Files.writeString(Files.createDirectories(home.resolve("cfg")).resolve("jcsserver.conf"), conf);
		Process server = java(home, "server.out").start();
		long end = System.currentTimeMillis() + 60000;
		// sendCommand returns "I/O Error" while nothing listens. The loop polls every 500 ms for
		// up to 60 s and then returns the process anyway, leaving the test's own asserts to fail.
		while ("I/O Error".equals(new ServerCommunication().sendCommand("127.0.0.1", tcp, "serverstatus"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		return server;
	}

	/** What java -jar target/jcscmd.jar prints, with the port and the arguments. */
	private static String jcsCmd(int tcp, String... args) throws Exception {
		// Uses the java binary of the JVM that runs the tests.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", MODULE.resolve("target/jcscmd.jar").toString(), "-port", String.valueOf(tcp)));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reads all output, with stderr merged in, before waitFor, so a full pipe cannot stall the
		// child; the bytes are decoded with the platform default charset.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "JCSCmd did not end");
		return out;
	}

	private static ProcessBuilder java(Path home, String out, String... args) throws Exception {
		// The server's classpath: the main classes, the test classes, then the dependency list
		// stored in target/classpath.txt.
		String cp = MODULE.resolve("target/classes") + File.pathSeparator + MODULE.resolve("target/test-classes")
				+ File.pathSeparator + Files.readString(MODULE.resolve("target/classpath.txt")).trim();
		// Four fixed slots (java, -cp, classpath, main class), followed by the extra arguments.
		String[] cmd = new String[4 + args.length];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = JCSServer.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The server runs with home as its working directory, which is where start wrote
		// cfg/jcsserver.conf; all output goes to the named file.
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve(out).toFile());
	}
}
