package com.lanmeren.jcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanmeren.jcs.server.communication.ServerCommunication;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * JCSServer, started on the settings file that the main code ships (on free ports, with the
 * repository database that TRINITY_DB names), answers the text commands that the web service's
 * TrinityRPCAPI sends it, and ends on its own -stop.
 */
class JCSServerTest {

	static final Path MODULE = Paths.get("").toAbsolutePath();

	@Test
	void startsAnswersTheWebServiceAndStops() throws Exception {
		Path home = Files.createTempDirectory("jcsserver");
		int tcp = TestProcesses.freePort();
		String conf = Files.readString(MODULE.resolve("target/classes/cfg/jcsserver.conf"))
				.replaceAll("(?m)^JCS_SERVER_PORT_TCP=.*$", "JCS_SERVER_PORT_TCP=" + tcp)
				.replaceAll("(?m)^JCS_SERVER_PORT_UDP=.*$", "JCS_SERVER_PORT_UDP=" + TestProcesses.freePort())
				.replace("5432/trinity", "5432/" + TestDatabase.NAME);
		Files.writeString(Files.createDirectories(home.resolve("cfg")).resolve("jcsserver.conf"), conf);
		Process server = java(home, "server.out").start();
		try {
			ServerCommunication client = new ServerCommunication();
			String status = "I/O Error";
			long end = System.currentTimeMillis() + 60000;
			while ("I/O Error".equals(status) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
				status = client.sendCommand("127.0.0.1", tcp, "serverstatus");
			}
			assertTrue(status.contains("<prop name=\"serverstatus\" value=\"running\"/>"), status);
			assertTrue(status.contains("<prop name=\"tcpport\" value=\"" + tcp + "\"/>"), status);
			assertEquals("", client.sendCommand("127.0.0.1", tcp, "Reset-Schedule"));
			assertEquals("-Error Unknown command", client.sendCommand("127.0.0.1", tcp, "no-such-command"));
			// an XML command of JCSCmd is read as XMLData: without the server's key it is refused
			assertEquals("-ERROR KEY PROVIDED", client.sendCommand("127.0.0.1", tcp,
					"<xmldata><prop name=\"&quot;command&quot;\" value=\"query\"/><prop name=\"key\" value=\"x\"/></xmldata>"));

			Process stop = java(home, "stop.out", "-stop").start();
			assertTrue(stop.waitFor(60, TimeUnit.SECONDS), "-stop did not end");
			assertTrue(Files.readString(home.resolve("stop.out")).contains("Server is stopped"));
			assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
		} finally {
			server.destroyForcibly();
		}
	}

	private static ProcessBuilder java(Path home, String out, String... args) throws Exception {
		String cp = MODULE.resolve("target/classes") + File.pathSeparator + MODULE.resolve("target/test-classes")
				+ File.pathSeparator + Files.readString(MODULE.resolve("target/classpath.txt")).trim();
		String[] cmd = new String[4 + args.length];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = JCSServer.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve(out).toFile());
	}
}
