/*
 * Starts DISServer in its own JVM, with its TCP port moved to the home's free port and the
 * schedule module set in disconfig to status start on a second free port. It polls ServiceManager
 * over RPC until schedule reports RUNNING, checks the port it reports, stops DISServer with -stop,
 * then waits until the module's port stops answering. The finally block kills the server and
 * deletes both disconfig rows the test added.
 */
package com.lanmeren.dis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dis.scl.handler.ServiceManager;
import com.lanmeren.dis.scl.vo.ServiceVO;
import com.lanmeren.netservice.INetService;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * DISServer starts the service modules of lib/service that disconfig marks "start", each in a JVM
 * of its own on its configured port, answers their state through its ServiceManager, and stops
 * them when it stops.
 */
class DISServerTest {

	/**
	 * Deletes before inserting so that a row left by an earlier run never yields two values for
	 * one setting; when no row exists the DELETE matches nothing.
	 */
	static void config(Connection c, String module, String name, String value) throws Exception {
		PreparedStatement ps = c.prepareStatement("DELETE FROM disconfig WHERE module = ? AND configname = ?");
		ps.setString(1, module);
		ps.setString(2, name);
		ps.executeUpdate();
		ps = c.prepareStatement("INSERT INTO disconfig (module, configname, value) VALUES (?, ?, ?)");
		ps.setString(1, module);
		ps.setString(2, name);
		ps.setString(3, value);
		ps.executeUpdate();
	}

	@Test
	void startsServesAndStopsItsModules() throws Exception {
		DisHome home = new DisHome();
		Path props = home.dir.resolve("cfg/trinity.properties");
		// Replacing the shipped DIS_SERVER_PORT_TCP=18400 makes the server listen on home.port,
		// where RpcSession connects below.
		Files.writeString(props, Files.readString(props).replace("DIS_SERVER_PORT_TCP=18400", "DIS_SERVER_PORT_TCP=" + home.port));
		int modulePort = TestProcesses.freePort();
		try (Connection c = TestDatabase.connect()) {
			config(c, "schedule", "status", "start");
			config(c, "schedule", "serverPort", String.valueOf(modulePort));
		}
		Process server = home.start(DISServer.class.getName(), "-start");
		try {
			long end = System.currentTimeMillis() + 90000;
			ServiceVO vo = null;
			while (vo == null || vo.getStatus() != INetService.ServerStatus.RUNNING.status) {
				assertTrue(server.isAlive() && System.currentTimeMillis() < end, "the module did not start");
				Thread.sleep(1000);
				// Each poll opens a new session; any failure, such as the server not listening
				// yet, counts as not running, and the loop retries until the process dies or 90
				// seconds pass.
				try {
					RpcSession s = new RpcSession("127.0.0.1", home.port);
					vo = s.getService(ServiceManager.class, InstanceType.Singleton).getServiceInfo("schedule");
					s.close();
				} catch (Exception e) {
					vo = null;
				}
			}
			assertEquals(String.valueOf(modulePort), vo.getPort());
			home.run(DISServer.class.getName(), "-stop");
			// The module runs in a JVM of its own, so DISServer's exit alone doesn't show it
			// stopped; the test then waits up to 30 seconds for the module's port to go quiet.
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
			long stop = System.currentTimeMillis() + 30000;
			while (TestProcesses.answers(modulePort)) {
				assertTrue(System.currentTimeMillis() < stop, "the module still answers");
				Thread.sleep(500);
			}
		} finally {
			server.destroyForcibly();
			try (Connection c = TestDatabase.connect()) {
				c.prepareStatement("DELETE FROM disconfig WHERE module = 'schedule' AND configname IN ('status', 'serverPort')").executeUpdate();
			}
		}
	}
}
