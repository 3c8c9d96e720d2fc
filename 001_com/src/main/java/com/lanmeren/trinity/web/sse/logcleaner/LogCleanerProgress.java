/*
 * Deletes task history log rows older than a given date and reports progress to a client through a
 * server-sent event stream. run validates the clean type, opens one JDBC connection and collects
 * matching task uids with getTaskLog. Type 0 selects every task before the date, type 1 selects
 * tasks linked to the given busentitycategory.busentityuid values, and type 2 selects tasks whose
 * job or jobflow category is in the given uids. For each task uid, run deletes rows from the task,
 * job, step, full, received-file and step output log tables. Every event is a copy of the shared
 * msgMap, whose keys build up as the run proceeds, and stopExtract sets a volatile flag that the
 * loop checks before each task.
 */
package com.lanmeren.trinity.web.sse.logcleaner;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class LogCleanerProgress implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(LogCleanerProgress.class);
	
	/**
	 * Task uids found by getTaskLog; its size is the total sent in every progress event.
	 */
	private Vector<String> vecCleanTaskLogUID = new Vector<String>();
	private volatile boolean bStop = false; // exit waiting while stop signal is fired
	/**
	 * Set true once the connection is open and reset in run's finally; read through isRunning.
	 */
	private boolean bRunning = false;
	private Connection connection = null;
	
	private final String id;
	private final int cleanType;
	private final String beforeDate;
	private final Set<String> uuids;
	private final SseEmitter emitter;
	/**
	 * Shared event state written by every send helper; the LinkedHashMap keeps keys in the order
	 * they were first put.
	 */
	private final Map<String, Object> msgMap;

	public LogCleanerProgress(int cleanType, String beforeDate, Set<String> uuids) {
		this.cleanType = cleanType;
		this.beforeDate = beforeDate;
		this.uuids = uuids;
		this.id = UUID.randomUUID().toString();
		// Created in the constructor so the caller can take it through getEmitter before the
		// background run starts sending.
		this.emitter = new SseEmitter(-1L);
		this.msgMap = new LinkedHashMap<>();
	}

	/**
	 * Types 1 and 2 need at least one uid because getTaskLog builds an IN list with one
	 * placeholder per uid. The date check is delegated to the DateUtil bean from the Spring
	 * context.
	 */
	private void validateArguments() {
		if (cleanType > 2 || cleanType < 0) {
			throw new JCSRuntimeException("Unsupported clean type.");
		}
		if ((cleanType == 1 || cleanType == 2) && (uuids == null || uuids.isEmpty())) {
			throw new JCSRuntimeException("Invalid value of uuid : " + uuids);
		}
		DateUtil dateUtil = SpringContextUtil.getContext().getBean(DateUtil.class);
		if (!dateUtil.checkTxDate(beforeDate)) {
			throw new JCSRuntimeException("Invalid value of before date : " + beforeDate);
		}
	}

	private void sendMsg(String msg) {
		msgMap.put("msg", msg);
		send();
	}

	/**
	 * Puts both the count and the total, so for 3 tasks the events carry 0/3, 1/3, 2/3 and 3/3.
	 */
	private void sendProgessConut(int count) {
		msgMap.put("count", count);
		msgMap.put("total", vecCleanTaskLogUID.size());
		send();
	}

	private void send() {
		try {
			// Sends a shallow clone of msgMap, so later puts don't change a payload the emitter
			// has not written yet. An IOException is rethrown unchecked.
			emitter.send(ObjectUtils.clone(msgMap));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void sendInitMsg() {
		msgMap.put("id", id);
		msgMap.put("status", "normal");
		sendMsg("This will clean task historical log and associated records.");
	}
	
	private void initConnection() throws SQLException {
		connection = ConnectionUtil.getConnection();
	}
	
	public boolean isRunning() {
		return this.bRunning;
	}

	public SseEmitter getEmitter() {
		return emitter;
	}
	
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			// A validation failure throws before any connection is opened and reaches the client
			// as an error event from the catch block below.
			validateArguments();
			sendInitMsg();
			initConnection();
			bRunning = true;

			getTaskLog();
			// Announces the total with count 0 before any deletion.
			sendProgessConut(0);
			int count = 0;
			
			for (Iterator<String> it = vecCleanTaskLogUID.iterator(); it.hasNext();) {
				// Checked only before each task, so a stop lets the current task's deletes finish;
				// tasks already handled stay deleted.
				if (bStop) {
					break;
				}
				// The count is raised before the deletes, so each event reports the task now being
				// cleaned.
				count++;
				sendProgessConut(count);
				
				String taskuid = it.next();
				sendMsg("Clean task log " + taskuid + "...");
				// Step log uids must be read before deleteTaskStepLog removes their TaskStepLog
				// rows, because the step output rows are deleted by those uids afterwards.
				Vector<String> vecStepLogList = getStepLogUIDList(taskuid);
				deleteTaskLog(taskuid);
				deleteTaskJobLog(taskuid);
				deleteTaskStepLog(taskuid);
				deleteTaskStepFullLog(taskuid);
				deleteReceiveFileLog(taskuid);
				for (int n = 0; n < vecStepLogList.size(); n++) {
					String steploguid = vecStepLogList.get(n);
					deleteTaskStepOutputLog(steploguid);
				}
			}
			
			// Runs even after a stop, removing TaskDependencyRule rows whose TaskUID no longer
			// appears in Task.
			deleteTaskDependencyRule();
			// executeSystemFunction already commits each delete when auto-commit is off; this
			// commits anything still pending.
			if(!connection.getAutoCommit()) {
				connection.commit();
			}
			
			if (!bStop) {
				// A size of 0 or 1 takes the singular, as in "with 1 item."; 2 or more take
				// "items.".
				if (vecCleanTaskLogUID.size() <= 1) {
					sendMsg("Clean task and associated log with " + vecCleanTaskLogUID.size() + " item.");
				} else {
					sendMsg("Clean task and associated log with " + vecCleanTaskLogUID.size() + " items.");
				}
			}
		} catch (Exception e) {
			// Any failure, including a validation error, sets the status to error before the final
			// completion message.
			log.error("Log cleaner process failed with exception : {} ", e.getMessage());
			msgMap.put("status", "error");
			sendMsg("Error ! - " + e.getMessage());
		} finally {
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException ignore) {}
			
			bRunning = false;
			// Only a status still "normal" becomes "completed"; "error" and "stopped" are kept, so
			// the last event tells how the run ended.
			if ("normal".equals(msgMap.get("status"))) {
				msgMap.put("status", "completed");
			}
			sendMsg("Log cleaner process completed.");
			// Completing the emitter ends the stream and fires the completion callback, where the
			// service drops this run from its map.
			emitter.complete();
		}
		
	}
	
	/**
	 * Called from another thread. bStop is volatile so the loop sees the change, and run's finally
	 * keeps the "stopped" status instead of replacing it.
	 */
	public void stopExtract() {
		bStop = true;
		msgMap.put("status", "stopped");
	}

	/**
	 * Runs one SQL statement and commits at once when auto-commit is off, so each delete lasts on
	 * its own. Returns Statement.execute's flag, which is true only when the statement yields a
	 * result set.
	 */
	private boolean executeSystemFunction(Connection conn, String sqltext) throws SQLException {
		Statement statement = null;
		boolean bResult = false;
		try {
			statement = conn.createStatement();
			bResult = statement.execute(FortifyUtil.getOriginArg(sqltext));
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignore) {}
			}
		}
		return bResult;

	}

	/**
	 * Builds the query for the clean type and fills vecCleanTaskLogUID with the matching task
	 * uids. The cutoff is beforeDate with its hyphens removed, compared unquoted against
	 * StartDate, or against TaskDate where StartDate is null.
	 */
	private void getTaskLog() throws SQLException {

		String cate;

		String sqltext = "";
		if (cleanType == 0) {
			sqltext = "SELECT taskuid FROM tasklog WHERE (StartDate < " + beforeDate.replace("-", "")
					+ " OR (StartDate IS NULL AND TaskDate < " + beforeDate.replace("-", "") + "))";
		} else if (cleanType == 1) {
			String entity = "";
			// Emits one '?' per uid, comma-separated, so three uids give "?,?,?".
			for (String uuid : uuids) {
				if (entity.length() > 0) {
					entity += ",";
				}
				entity += "?";
			}
			sqltext = 
				    "SELECT taskuid FROM tasklog t "
					+ "LEFT JOIN job j ON t.jobandflowuid = j.jobuid "
					+ "LEFT JOIN jobflow f ON t.jobandflowuid = f.jobflowuid "
					+ "LEFT JOIN jobdag d ON t.jobandflowuid = d.jobdaguid "
					+ "LEFT JOIN busentitycategory bc ON bc.categoryuid IN (j.categoryuid, f.categoryuid, d.categoryuid) "
					+ "WHERE bc.busentityuid IN (" + entity + ") "
					+ "AND ((StartDate < " + beforeDate.replace("-", "") + " OR (StartDate IS NULL AND TaskDate < " + beforeDate.replace("-", "") + ")))";		
		} else if (cleanType == 2) {
			cate = "";
			for (String uuid : uuids) {
				if (cate.length() > 0) {
					cate += ",";
				}
				cate += "?";
			}
			sqltext = 
				    "SELECT taskuid FROM tasklog t "
					+ "LEFT JOIN job j ON t.jobandflowuid = j.jobuid "
					+ "LEFT JOIN jobflow f ON t.jobandflowuid = f.jobflowuid "
					+ "LEFT JOIN jobdag d ON t.jobandflowuid = d.jobdaguid "
					+ "WHERE (j.categoryuid IN (" + cate + ") OR f.categoryuid IN (" + cate + ")) "
					+ "AND ((StartDate < " + beforeDate.replace("-", "") + " OR (StartDate IS NULL AND TaskDate < " + beforeDate.replace("-", "") + ")))";
		}
		sendMsg("Reading task log before " + beforeDate);
		// Cleared before refilling, so the list holds only this query's results.
		vecCleanTaskLogUID.clear();
		
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(FortifyUtil.getOriginArg(sqltext));
			// bind the uuids to the placeholders; category cleaning uses the list twice
			int index = 1;
			// Type 0 has no placeholders and binds nothing. With three uids, type 1 fills indexes
			// 1 to 3 and type 2 fills 1 to 6, and each pass walks the same set used to write the
			// '?' marks.
			int rounds = cleanType == 1 ? 1 : (cleanType == 2 ? 2 : 0);
			for (int round = 0; round < rounds; round++) {
				for (String uuid : uuids) {
					statement.setString(index++, uuid);
				}
			}
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				vecCleanTaskLogUID.add(resultSet.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignore) {}
			}
		}
		
	}

	/**
	 * Collects one task's TaskStepLog uids with a bound parameter. An empty result leaves run's
	 * output-log loop with nothing to do.
	 */
	private Vector<String> getStepLogUIDList(String taskuid) throws SQLException {

		Vector<String> vecStepLoglist = new Vector<String>();

		String sqltext = "SELECT tasksteploguid FROM TaskStepLog WHERE TaskUID = ?";
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(sqltext);
			statement.setString(1, taskuid);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				vecStepLoglist.add(resultSet.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignore) {}
			}
		}

		return vecStepLoglist;
	}

	/**
	 * Each delete helper below removes one table's rows for a single uid and commits through
	 * executeSystemFunction.
	 */
	private void deleteTaskLog(String taskuid) throws SQLException {
		String sqltext = "DELETE FROM TaskLog WHERE TaskUID = '" + taskuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	private void deleteTaskJobLog(String taskuid) throws SQLException {
		String sqltext = "DELETE FROM TaskJobLog WHERE TaskUID = '" + taskuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	private void deleteTaskStepLog(String taskuid) throws SQLException {
		String sqltext = "DELETE FROM TaskStepLog WHERE TaskUID = '" + taskuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	private void deleteTaskStepFullLog(String taskuid) throws SQLException {
		String sqltext = "DELETE FROM TaskStepFullLog WHERE TaskUID = '" + taskuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	/**
	 * Keyed by step log uid rather than task uid, which is why run reads the step uids before
	 * deleting TaskStepLog.
	 */
	private void deleteTaskStepOutputLog(String stepuid) throws SQLException {
		String sqltext = "DELETE FROM TaskStepOutputLog WHERE TaskStepLogUID = '" + stepuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	private void deleteReceiveFileLog(String taskuid) throws SQLException {
		String sqltext = "DELETE FROM ReceiveFileLog WHERE TaskUID = '" + taskuid + "'";
		executeSystemFunction(connection, sqltext);
	}

	private void deleteTaskDependencyRule() throws SQLException {
		String sqltext = "DELETE FROM TaskDependencyRule WHERE TaskUID NOT IN (SELECT TaskUID FROM Task)";
		executeSystemFunction(connection, sqltext);
	}
}
