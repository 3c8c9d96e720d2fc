/*
 * Tests the JFDServerMain RPC server. start launches it from uiap.jar in its own DisHome and waits
 * until a service call succeeds. Each test then opens an RpcSession on home.port, gets service
 * proxies with getService and checks the results. Tests that write data use random UUIDs and
 * delete those rows with direct SQL in finally, after the server has been destroyed.
 */
package com.lanmeren.trinity.jfdserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dis.DisHome;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.tcprpc.RpcSession;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.ITransRule;
import com.lanmeren.trinity.dao.IVersionControl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class JFDServerMainTest {

	/**
	 * Starts JFDServerMain -start in a home of its own and waits until it serves its services
	 * (they are registered once it listens).
	 */
	public static Process start(DisHome home) throws Exception {
		// Makes up to 600 attempts 100 ms apart, about 60 seconds. Each attempt opens a session,
		// makes one real call and closes the session. An IOException or RuntimeException means the
		// services are not ready yet, while a server that has exited fails the assertion at once.
		Process server = home.start("lib/service/uiap.jar", "-start");
		for (int i = 0; i < 600; i++) {
			assertTrue(server.isAlive(), "JFDServerMain ended");
			try {
				RpcSession session = new RpcSession("127.0.0.1", home.port);
				try {
					session.getService(IHelpDAO.class, InstanceType.ThreadLocal).getDBFrequencyRecords();
					return server;
				} finally {
					session.close();
				}
			} catch (IOException | RuntimeException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("JFDServerMain does not serve");
	}

	@Test
	void servesTheServicesUntilStopped() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				// A single column called name, so the rule expressions below have something to
				// refer to.
				List<DMMetaColumn> columns = new ArrayList<DMMetaColumn>();
				DMMetaColumn name = new DMMetaColumn();
				name.columnName = "name";
				columns.add(name);
				ITransRule rules = session.getService(ITransRule.class, InstanceType.ThreadLocal);
				rules.testRule("lower(name)", columns);
				// The unbalanced parenthesis makes the rule fail. The error arrives at the client
				// as a RuntimeException whose cause is the server's DMTransformerException.
				RuntimeException e = assertThrows(RuntimeException.class, () -> rules.testRule("lower(name", columns));
				assertTrue(e.getCause() instanceof DMTransformerException);

				IHelpDAO help = session.getService(IHelpDAO.class, InstanceType.ThreadLocal);
				assertNotNull(help.getDBFrequencyRecords());
			} finally {
				session.close();
			}
			// -stop runs as a separate command in the same home, and the server must exit within
			// 30 seconds; destroy in finally covers the case where it does not.
			home.run("lib/service/uiap.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS), "-stop ends the server");
		} finally {
			server.destroy();
		}
	}

	@Test
	void aDAGMapVersionIsStoredAsADAGMapVersion() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		// A random uid, so the cleanup deletes only the row this test stored.
		String versionUid = UUID.randomUUID().toString();
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				IHelpDAO help = session.getService(IHelpDAO.class, InstanceType.ThreadLocal);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("DAGMap", "<dag/>");
				// Stored under the DAGMap key as version 1 and read back by type, version and uid;
				// the same XML must come back.
				help.insertDBDAGMapVersion(map, 1, versionUid);
				assertEquals("<dag/>", help.getDBDAGMapVersionRecordForVC("dag", "1", versionUid).get("DAGMap"));
			} finally {
				session.close();
			}
		} finally {
			server.destroy();
			try (Connection c = TestDatabase.connect()) {
				// The uid is a UUID made by the test, so concatenating it into the SQL is confined
				// to this cleanup.
				c.createStatement().executeUpdate("DELETE FROM jobdagmapversion WHERE jobdagversionuid = '" + versionUid + "'");
			}
		}
	}

	@Test
	void eachNewSDSJobVersionGetsTheNextNumber() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		String job = UUID.randomUUID().toString();
		try (Connection c = TestDatabase.connect()) {
			// Seeds a cdsjob row for the random job uid before any version is requested.
			c.createStatement().executeUpdate("INSERT INTO cdsjob (jobuid, jobname) VALUES ('" + job + "', 'sds_load')");
		}
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				IVersionControl versions = session.getService(IVersionControl.class, InstanceType.ThreadLocal);
				// Successive inserts for the same job return 1 and then 2, so each version number
				// is one more than the last.
				assertEquals(1, versions.insertVersionData("sdsjob", job, "admin", "127.0.0.1", "2024-01-02 03:04:05", "first"));
				assertEquals(2, versions.insertVersionData("sdsjob", job, "admin", "127.0.0.1", "2024-01-02 03:04:06", "second"));
			} finally {
				session.close();
			}
		} finally {
			server.destroy();
			try (Connection c = TestDatabase.connect()) {
				// Deletes every row this test could have created, in the job table and both
				// version tables.
				for (String table : new String[] { "cdsjob", "cdsjobversion", "jobversionhistory" }) {
					c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE jobuid = '" + job + "'");
				}
			}
		}
	}

	@Test
	void aJobCheckInWhoseSnapshotFailsKeepsTheJobCheckedOut() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		String job = UUID.randomUUID().toString();
		// Status 'O' is the job state the check-in is expected to leave unchanged.
		try (Connection c = TestDatabase.connect()) {
			// No retry interval, priority or time window set, which the job version row cannot take.
			c.createStatement().executeUpdate("INSERT INTO job (jobuid, jobname, status) VALUES ('" + job + "', 'bare_load', 'O')");
		}
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				IVersionControl versions = session.getService(IVersionControl.class, InstanceType.ThreadLocal);
				// The check-in fails because the bare job row cannot produce a version row, and
				// the error reaches the client as a RuntimeException.
				assertThrows(RuntimeException.class, () -> versions.insertVersionAboutDataForCheckIn("job", job, "admin",
						"127.0.0.1", "2024-01-02 03:04:05", "first"));
			} finally {
				session.close();
			}
			// Reads the status straight from the database: it is still 'O', so the failed snapshot
			// did not change the job's state.
			try (Connection c = TestDatabase.connect();
					ResultSet r = c.createStatement().executeQuery("SELECT status FROM job WHERE jobuid = '" + job + "'")) {
				assertTrue(r.next());
				assertEquals("O", r.getString(1));
			}
		} finally {
			server.destroy();
			try (Connection c = TestDatabase.connect()) {
				for (String table : new String[] { "job", "jobversion", "jobversionhistory" }) {
					c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE jobuid = '" + job + "'");
				}
			}
		}
	}

	@Test
	void wrongPasswordGetsNoUserRecord() throws Exception {
		DisHome home = new DisHome();
		Process server = start(home);
		try {
			RpcSession session = new RpcSession("127.0.0.1", home.port);
			try {
				// A wrong password must give a result of FALSE, and the map must not contain a
				// userRecord key at all.
				Map<String, Object> ret = session.getService(IExportAndImportUtil.class, InstanceType.ThreadLocal)
						.isTrinityUser("admin", "wrong");
				assertEquals(Boolean.FALSE, ret.get("result"));
				assertFalse(ret.containsKey("userRecord"), ret.toString());
			} finally {
				session.close();
			}
		} finally {
			server.destroy();
		}
	}
}
