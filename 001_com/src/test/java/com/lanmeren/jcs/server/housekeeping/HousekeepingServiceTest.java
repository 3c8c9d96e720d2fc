/*
 * Points PropertyReader at the PostgreSQL test database once, then inserts housekeeping rules and
 * past tasklog runs, calls HousekeepingService.runOnce and checks which runs remain. Each rule is
 * tied to one job through a housekeepinglist row. Every row uses the hk-test- prefix and is
 * deleted before and after the class.
 */
package com.lanmeren.jcs.server.housekeeping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.trinity.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Housekeeping rules on the repository that .ci/run loads (database TRINITY_DB, else trinity). */
class HousekeepingServiceTest {

	@BeforeAll
	static void settings() throws Exception {
		// A temp home holding a settings file with only the bin path; the log path is set to the
		// same directory.
		File home = Files.createTempDirectory("jcsserver").toFile();
		File conf = new File(home, "jcsserver.conf");
		Files.writeString(conf.toPath(), "JCS_SERVER_BIN_PATH=" + home.getPath().replace('\\', '/') + "\n");
		PropertyReader.initBinPath(conf.getPath());
		PropertyReader.setProperty("JCS_SERVER_LOG_PATH", home.getPath());
		PropertyReader.setProperty("DB_TYPE", "postgresql");
		PropertyReader.setProperty("POSTGRESQL_DRIVERNAME", "org.postgresql.Driver");
		PropertyReader.setProperty("POSTGRESQL_DBURL", TestDatabase.URL);
		PropertyReader.setProperty("POSTGRESQL_USERNAME", TestDatabase.USER);
		PropertyReader.setProperty("POSTGRESQL_PASSWORD", TestDatabase.PASSWORD);
		// Clears rows left by an earlier run that ended before @AfterAll.
		cleanUp();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement()) {
			st.executeUpdate("DELETE FROM housekeepinglist WHERE hkruleuid LIKE 'hk-test-%'");
			st.executeUpdate("DELETE FROM housekeepingrule WHERE hkruleuid LIKE 'hk-test-%'");
			st.executeUpdate("DELETE FROM tasklog WHERE jobandflowuid LIKE 'hk-test-%'");
		}
	}

	/**
	 * The rule's name equals its uid and its description is empty. The list row always targets a
	 * job (J) and is always active, so only the rule's own activate flag can switch it off.
	 */
	private static void rule(Connection c, String uid, String type, int value, String target, String active) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO housekeepingrule (hkruleuid, name, description, activate, type, value) VALUES (?, ?, '', ?, ?, ?)")) {
			ps.setString(1, uid);
			ps.setString(2, uid);
			ps.setString(3, active);
			ps.setString(4, type);
			ps.setInt(5, value);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO housekeepinglist (hkruleuid, targetobjectuid, targetobjecttype, activate) VALUES (?, ?, 'J', '1')")) {
			ps.setString(1, uid);
			ps.setString(2, target);
			ps.executeUpdate();
		}
	}

	/**
	 * enddate is today minus daysAgo as an eight-digit yyyyMMdd number, and endtime is 0. For
	 * example, daysAgo 10 gives the day ten days back.
	 */
	private static void run(Connection c, String job, String taskUid, int daysAgo) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -daysAgo);
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO tasklog (taskuid, jobandflowuid, enddate, endtime) VALUES (?, ?, ?, 0)")) {
			ps.setString(1, taskUid);
			ps.setString(2, job);
			ps.setInt(3, Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(cal.getTime())));
			ps.executeUpdate();
		}
	}

	/**
	 * Remaining task uids in sorted order, joined by spaces; empty when the job has no runs.
	 */
	private static String left(Connection c, String job) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (PreparedStatement ps = c.prepareStatement("SELECT taskuid FROM tasklog WHERE jobandflowuid = ? ORDER BY taskuid")) {
			ps.setString(1, job);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					sb.append(rs.getString(1)).append(' ');
				}
			}
		}
		return sb.toString().trim();
	}

	@Test
	void countAndTimeRulesKeepTheirRunsAndInactiveRulesKeepAll() throws Exception {
		try (Connection c = TestDatabase.connect()) {
			rule(c, "hk-test-count", "C", 1, "hk-test-job1", "1");
			rule(c, "hk-test-time", "T", 5, "hk-test-job2", "1");
			rule(c, "hk-test-off", "C", 0, "hk-test-job3", "0");
			run(c, "hk-test-job1", "a-old", 3);
			run(c, "hk-test-job1", "b-new", 1);
			run(c, "hk-test-job2", "c-old", 10);
			run(c, "hk-test-job2", "d-new", 2);
			run(c, "hk-test-job3", "e-any", 30);

			// Two runs are removed. The count rule with value 1 keeps only b-new, and the 5-day
			// time rule drops c-old (10 days) but keeps d-new (2 days). The inactive rule leaves
			// e-any, even though that run is 30 days old.
			assertEquals(2, new HousekeepingService().runOnce());
			assertEquals("b-new", left(c, "hk-test-job1"));
			assertEquals("d-new", left(c, "hk-test-job2"));
			assertEquals("e-any", left(c, "hk-test-job3"));
		}
	}
}
