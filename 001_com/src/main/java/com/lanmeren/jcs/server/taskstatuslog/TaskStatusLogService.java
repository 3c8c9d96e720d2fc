/*
 * A daemon thread in the system thread group calls record every INTERVAL, and each pass takes a
 * pooled connection, writes the counts from TaskQueueManager and JCSAgentManager, prunes old rows
 * and gives the connection back. query runs on its caller's thread, apart from that loop, and
 * reads the same two tables through its own pooled connection into a JSON reply. start sets
 * running before the thread starts, and stop clears it and interrupts the sleep, so the loop ends
 * after at most the pass in progress.
 */
package com.lanmeren.jcs.server.taskstatuslog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;
import com.lanmeren.jcs.server.worker.JCSAgent;
import com.lanmeren.jcs.server.worker.JCSAgentManager;
import com.lanmeren.jcs.server.worker.TaskQueueManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Records, once a minute, how many tasks the server runs and holds waiting (taskstatusserverlog)
 * and how many each agent runs and holds waiting (taskstatusagentlog), and answers the web
 * service's "taskstatus,{json}" command with the records of the last day: module "S" for the
 * server, "A" for the agents (all, or those in "agentuids").
 */
public class TaskStatusLogService implements JCSThreadInterface, Runnable {

	private static final long INTERVAL = 60 * 1000L;
	/**
	 * Rows older than now minus KEEP (86 400 000 ms, one day) are deleted by record and left out
	 * by query.
	 */
	private static final long KEEP = 24 * 60 * 60 * 1000L;
	private final ObjectMapper mapper = new ObjectMapper();
	private Thread thread;
	/**
	 * Volatile because stop writes it from another thread while run reads it on each loop.
	 */
	private volatile boolean running = false;

	public void start() {
		running = true;
		thread = new Thread(ThreadHouse.systemThreadGroup, this);
		thread.setDaemon(true);
		thread.setName("Task Status Log");
		thread.start();
		JCSLog.info(TaskStatusLogService.class, "JCSServer Task Status Log service started.");
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
		JCSLog.info(TaskStatusLogService.class, "JCSServer Task Status Log service stopped.");
	}

	public boolean isRunning() {
		// This reports whether the thread is alive, not the flag, so after stop it stays true
		// until run returns.
		return thread != null && thread.isAlive();
	}

	public void run() {
		while (running) {
			record();
			try {
				// The interrupt that stop sends wakes this sleep, and the break ends the thread
				// without waiting out the minute.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/** Writes one server record and one record per agent, and drops those older than a day. */
	public void record() {
		JDBCAccess access = ConnectionPool.getInstance().getAccess(getClass());
		try {
			// With no usable connection the minute is skipped and no row is written, and the
			// finally still calls release.
			if (access == null || !access.isConnected()) {
				return;
			}
			Connection conn = access.getConnection();
			long now = System.currentTimeMillis();
			int total = TaskQueueManager.getInstance().snapshotTaskMap().size();
			// Total and running come from two separate calls, so waiting is clamped at 0: total 5
			// with running 7 writes waiting 0.
			int runningTasks = TaskQueueManager.getInstance().countRunningTasks();
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO taskstatusserverlog (uuid, taskrunning, taskwaiting, tasktotal, timestamp) VALUES (?, ?, ?, ?, ?)")) {
				ps.setString(1, UUID.randomUUID().toString());
				ps.setInt(2, runningTasks);
				ps.setInt(3, Math.max(total - runningTasks, 0));
				ps.setInt(4, total);
				// The server table is written with a SQL Timestamp, but the agent rows below store
				// epoch milliseconds as a long, and query binds its cutoff the same way for each
				// table.
				ps.setTimestamp(5, new Timestamp(now));
				ps.executeUpdate();
			}
			Collection agents = JCSAgentManager.getInstance().getAgentList();
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO taskstatusagentlog (uuid, agentuid, taskrunning, taskwaiting, timestamp) VALUES (?, ?, ?, ?, ?)")) {
				for (Iterator it = agents.iterator(); it.hasNext();) {
					JCSAgent agent = (JCSAgent) it.next();
					ps.setString(1, UUID.randomUUID().toString());
					ps.setString(2, agent.getAgentUid());
					ps.setInt(3, agent.getRunningCount());
					ps.setInt(4, agent.getWaitingCount());
					ps.setLong(5, now);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM taskstatusserverlog WHERE timestamp < ?")) {
				ps.setTimestamp(1, new Timestamp(now - KEEP));
				ps.executeUpdate();
			}
			try (PreparedStatement ps = conn.prepareStatement("DELETE FROM taskstatusagentlog WHERE timestamp < ?")) {
				ps.setLong(1, now - KEEP);
				ps.executeUpdate();
			}
			// The commit runs only when auto-commit is off, so both inserts and both deletes land
			// together; with auto-commit on, each statement has already been committed.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException | RuntimeException ex) {
			JCSLog.logException(getClass(), ex);
			try {
				// This undoes the pass's uncommitted statements, and a failing rollback is ignored
				// so the finally still releases the access.
				if (!access.getConnection().getAutoCommit()) {
					access.getConnection().rollback();
				}
			} catch (SQLException | RuntimeException e) {
			}
		} finally {
			ConnectionPool.getInstance().release(getClass(), access);
		}
	}

	/** request: "taskstatus,{"module":"S"}" or "taskstatus,{"module":"A","agentuids":[...]}". */
	public String query(String request) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		JDBCAccess access = null;
		try {
			int comma = request.indexOf(',');
			// Everything after the first comma is read as JSON. With no comma the command is empty
			// and module becomes "null", which falls through to the unknown-module reply.
			Map command = comma < 0 ? new LinkedHashMap() : mapper.readValue(request.substring(comma + 1), Map.class);
			String module = String.valueOf(command.get("module"));
			reply.put("module", module);
			access = ConnectionPool.getInstance().getAccess(getClass());
			Connection conn = access.getConnection();
			List<Object> params = new ArrayList<Object>();
			String sql;
			if ("A".equals(module)) {
				params.add(System.currentTimeMillis() - KEEP);
				sql = "SELECT agentuid, taskrunning, taskwaiting, timestamp FROM taskstatusagentlog WHERE timestamp >= ?";
				Collection uids = (Collection) command.get("agentuids");
				if (uids != null && !uids.isEmpty()) {
					// One placeholder is added per uid, so three uids give IN (?,?,?). The uids
					// follow the cutoff in params, so the bind positions line up.
					sql += " AND agentuid IN (" + String.join(",", java.util.Collections.nCopies(uids.size(), "?")) + ")";
					params.addAll(uids);
				}
			} else if ("S".equals(module)) {
				params.add(new Timestamp(System.currentTimeMillis() - KEEP));
				sql = "SELECT taskrunning, taskwaiting, tasktotal, timestamp FROM taskstatusserverlog WHERE timestamp >= ?";
			} else {
				reply.put("message", "Unknown module " + module);
				return mapper.writeValueAsString(reply);
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			try (PreparedStatement ps = conn.prepareStatement(sql + " ORDER BY timestamp")) {
				for (int i = 0; i < params.size(); i++) {
					ps.setObject(i + 1, params.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						for (int c = 1; c <= md.getColumnCount(); c++) {
							Object v = rs.getObject(c);
							// Timestamp columns become epoch milliseconds so times are numbers in
							// the JSON, and column labels become the keys.
							row.put(md.getColumnLabel(c), v instanceof Timestamp ? ((Timestamp) v).getTime() : v);
						}
						rows.add(row);
					}
				}
			}
			reply.put("data", rows);
			return mapper.writeValueAsString(reply);
		} catch (Exception ex) {
			JCSLog.logException(getClass(), ex);
			// This reply is built by hand with backslashes and quotes escaped, so a quote in the
			// message does not end the string early; a null message becomes "null".
			return "{\"message\":\"" + String.valueOf(ex.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		} finally {
			if (access != null) {
				ConnectionPool.getInstance().release(getClass(), access);
			}
		}
	}
}
