/*
 * Runs the housekeeping pass on a daemon thread. run wakes every hour and calls runOnce when the
 * day of year differs from the last one seen. runOnce reads each active rule with its active list
 * entries, asks expiredTasks for the task uids to drop, and deletes them from the history tables,
 * committing once at the end. stop clears the volatile flag and interrupts the sleep so that the
 * loop exits.
 */
package com.lanmeren.jcs.server.housekeeping;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.log.LogWriter;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Applies the housekeeping rules that the web service keeps (housekeepingrule, housekeepinglist)
 * to the task history of their target jobs and flows, once a day. A rule of type "T" keeps the
 * history of the last `value` days; one of type "C" keeps the last `value` runs. Only active rules
 * and active list entries count. What is removed is written to the HouseKeeping_ log.
 */
public class HousekeepingService implements JCSThreadInterface, Runnable {

	/**
	 * tasklog is deleted last because expiredTasks finds runs through tasklog: if a delete fails
	 * midway with auto-commit on, the run is still found and retried on the next pass.
	 */
	private static final String[] HISTORY_TABLES = { "tasksteplog", "taskjoblog", "tasklog" };

	private Thread thread;
	private volatile boolean running = false;
	/**
	 * Starts at -1, which no DAY_OF_YEAR matches, so the first turn of the loop runs at once; a
	 * direct call to runOnce leaves it unchanged.
	 */
	private int lastRunDay = -1;

	public void start() {
		running = true;
		thread = new Thread(ThreadHouse.systemThreadGroup, this);
		thread.setDaemon(true);
		thread.setName("Housekeeping");
		thread.start();
		JCSLog.info(HousekeepingService.class, "JCSServer Housekeeping service started.");
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
		JCSLog.info(HousekeepingService.class, "JCSServer Housekeeping service stopped.");
	}

	/**
	 * Follows the thread rather than the running flag, so it stays true after stop until the loop
	 * leaves its sleep.
	 */
	public boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	public void run() {
		while (running) {
			int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			if (today != lastRunDay) {
				lastRunDay = today;
				runOnce();
			}
			try {
				Thread.sleep(60 * 60 * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** One pass over every active rule; returns the number of task runs removed. */
	public int runOnce() {
		JDBCAccess access = ConnectionPool.getInstance().getAccess(getClass());
		int removed = 0;
		try {
			if (access == null || !access.isConnected()) {
				return 0;
			}
			Connection conn = access.getConnection();
			List<String[]> targets = new ArrayList<String[]>();
			// All targets are read and the result set closed before any delete runs on the same
			// connection.
			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT r.name, r.type, r.value, l.targetobjectuid FROM housekeepingrule r"
							+ " JOIN housekeepinglist l ON l.hkruleuid = r.hkruleuid"
							+ " WHERE r.activate = ? AND l.activate = ?")) {
				ps.setString(1, "1");
				ps.setString(2, "1");
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						targets.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
					}
				}
			}
			for (String[] t : targets) {
				// A value that isn't an integer throws NumberFormatException, which ends the whole
				// pass in the catch below, so later rules are skipped until the next day.
				List<String> taskUids = expiredTasks(conn, t[1], Integer.parseInt(t[2]), t[3]);
				for (String taskUid : taskUids) {
					for (String table : HISTORY_TABLES) {
						try (PreparedStatement del = conn.prepareStatement("DELETE FROM " + table + " WHERE taskuid = ?")) {
							del.setString(1, taskUid);
							del.executeUpdate();
						}
					}
				}
				removed += taskUids.size();
				if (!taskUids.isEmpty()) {
					LogWriter.getHouseKeepingLogger().append("Rule [" + t[0] + "] removed " + taskUids.size()
							+ " task run(s) of [" + t[3] + "]: " + taskUids + "\n");
				}
			}
			// With auto-commit off, the deletions of every rule form one transaction, committed
			// here or rolled back on any failure.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException | RuntimeException ex) {
			JCSLog.logException(getClass(), ex);
			try {
				if (!access.getConnection().getAutoCommit()) {
					access.getConnection().rollback();
				}
			} catch (SQLException | RuntimeException e) {
			}
		} finally {
			ConnectionPool.getInstance().release(getClass(), access);
		}
		return removed;
	}

	private List<String> expiredTasks(Connection conn, String type, int value, String targetUid) throws SQLException {
		List<String> result = new ArrayList<String>();
		PreparedStatement ps;
		if ("T".equals(type)) {
			Calendar cutoff = Calendar.getInstance();
			// For a value of 7 the cutoff is seven days before today, and a run is selected when
			// any of its tasklog rows ends strictly before that day.
			cutoff.add(Calendar.DATE, -value);
			ps = conn.prepareStatement("SELECT DISTINCT taskuid FROM tasklog WHERE jobandflowuid = ? AND enddate < ?");
			ps.setString(1, targetUid);
			ps.setInt(2, Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(cutoff.getTime())));
		} else if ("C".equals(type)) {
			// Runs are ordered newest first, and OFFSET skips the newest value of them, so value 3
			// with five runs returns the two oldest, and value 0 returns all.
			ps = conn.prepareStatement("SELECT taskuid FROM (SELECT taskuid, max(enddate) AS d, max(endtime) AS t FROM tasklog"
					+ " WHERE jobandflowuid = ? GROUP BY taskuid) h ORDER BY d DESC, t DESC OFFSET ?");
			ps.setString(1, targetUid);
			ps.setInt(2, value);
		} else {
			// Any other type selects nothing, so such a rule never removes history.
			return result;
		}
		try {
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			}
		} finally {
			ps.close();
		}
		return result;
	}
}
