/*
 * Starts the schedule server of a new DisHome as its own process, with a test task registered for
 * job type echo, and checks that a schedule row firing every second gets its status and log
 * written back. One active and one inactive row are inserted; the test polls the active row for up
 * to a minute and expects the inactive one never to run. The server is then stopped through its
 * -stop command, and both rows are removed in finally.
 */
package com.lanmeren.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import com.lanmeren.dis.DisHome;
import com.lanmeren.schedule.job.DisTask;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestProcesses;

/**
 * schedule.Main fires the schedules that disschedule holds through Quartz and writes each run's
 * result back to its row.
 */
class ScheduleMainTest {

	/** The task of job type "echo" that the home's schedule.properties names. */
	public static class EchoTask implements DisTask {
		/**
		 * Message of the last execute, answered by getMessageResult; only execute sets it.
		 */
		private String result;

		public String getJobType() {
			return "echo";
		}

		public String getMessageResult() {
			return result;
		}

		/**
		 * Returns 7 as the run's status and builds the message from both arguments, so type echo
		 * with data <cfg/> gives echo ran on <cfg/>.
		 */
		public int execute(String jobType, String jobData) {
			result = jobType + " ran on " + jobData;
			return 7;
		}
	}

	@Test
	void firesADatabaseScheduleAndRecordsItsResult() throws Exception {
		DisHome home = new DisHome();
		// The leading newline keeps the new entry off whatever line the file already ends with.
		Files.writeString(home.dir.resolve("cfg/schedule.properties"), "\necho=" + EchoTask.class.getName() + "\n",
				StandardOpenOption.APPEND);
		// the task's class in a jar of lib/app, which the schedule server's PreMain puts on its class path
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(home.dir.resolve("lib/app")).resolve("echo.jar")))) {
			TestProcesses.putClasses(jar, EchoTask.class);
		}
		String uuid = UUID.randomUUID().toString();
		String inactive = UUID.randomUUID().toString();
		// Cron 0/1 * * * * ? fires every second; activate 1 marks the schedule to run and 0 the
		// one that must be left alone.
		try (Connection c = TestDatabase.connect(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO disschedule(scheduleuuid, jobname, activate, jobgroup, cronexpression, jobtype, xmldata) VALUES (?, ?, ?, 'test', '0/1 * * * * ?', 'echo', '<cfg/>')")) {
			ps.setString(1, uuid);
			ps.setString(2, "job" + uuid);
			ps.setString(3, "1");
			ps.executeUpdate();
			ps.setString(1, inactive);
			ps.setString(2, "job" + inactive);
			ps.setString(3, "0");
			ps.executeUpdate();
		}
		Process server = home.start("lib/service/schedule.jar", "-start");
		try {
			String[] row = null;
			long end = System.currentTimeMillis() + 60000;
			// status stays null until a run is recorded, and row answers two nulls for a missing
			// row, so the loop ends on the first result or at the deadline, where the assertions
			// then fail on null.
			while (System.currentTimeMillis() < end && (row = row(uuid))[0] == null) {
				Thread.sleep(500);
			}
			assertEquals("7", row[0]);
			assertEquals("echo ran on <cfg/>", row[1]);
			assertEquals(null, row(inactive)[0]);
			home.run("lib/service/schedule.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		} finally {
			// Runs even after a clean stop so no server outlives the test; the rows are deleted so
			// later runs do not fire them.
			server.destroyForcibly();
			try (Connection c = TestDatabase.connect();
					PreparedStatement ps = c.prepareStatement("DELETE FROM disschedule WHERE scheduleuuid IN (?, ?)")) {
				ps.setString(1, uuid);
				ps.setString(2, inactive);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Opens a connection per call and answers status and joblog, or two nulls when no row has that
	 * id.
	 */
	static String[] row(String uuid) throws Exception {
		try (Connection c = TestDatabase.connect();
				PreparedStatement ps = c.prepareStatement("SELECT status, joblog FROM disschedule WHERE scheduleuuid = ?")) {
			ps.setString(1, uuid);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : new String[2];
		}
	}
}
