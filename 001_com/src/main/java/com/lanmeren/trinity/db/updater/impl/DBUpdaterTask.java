/*
 * Reads and writes rows of updateman.updatertask and runs join queries that relate agents, their
 * info, updater tasks and patches. Every method works on a Connection supplied by the caller and
 * neither commits nor closes it, so the caller owns the transaction and the connection's lifetime.
 * Write methods prepare their own statement, bind values from a column-keyed map, and close the
 * statement in a finally block. Read methods build SQL text and pass it, with the wanted column
 * names and one bound value or none, to DBUtility.executeSELECT, which fills the caller's map or
 * vector.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterTask implements IDBUpdaterTask {

	/**
	 * Removes every row whose TaskUID equals uid and returns the update count, which is 0 when
	 * nothing matched. A failure to close the statement is reported through ErrorReport rather
	 * than thrown, so a successful delete still returns its count. If the delete itself throws,
	 * that exception is not replaced by a close failure.
	 */
	@Override
	public int deleteByTaskUid(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM updateman.updatertask WHERE TaskUID = ?";
		PreparedStatement s = null;
		int ret;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqlex) {
					ErrorReport.report(sqlex, "close resource failed.");
				}
			}
		}

		return ret;
	}

	/**
	 * Works like the TaskUID delete but is keyed on UpdaterUID, so one call can remove several
	 * tasks of one updater. The returned count tells how many were removed.
	 */
	@Override
	public int deleteByUpdaterUid(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM updateman.updatertask WHERE UpdaterUID = ?";
		PreparedStatement s = null;
		int ret;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqlex) {
					ErrorReport.report(sqlex, "close resource failed.");
				}
			}
		}

		return ret;
	}

	/**
	 * Builds a SELECT of COLUMN_NAMES from updatertask and appends the TaskUID condition.
	 * DBUtility.executeSELECT binds uid as the only parameter and places the result in record.
	 */
	@Override
	public void getRecordByTaskUid(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updatertask", COLUMN_NAMES);
		sqltext += " WHERE TaskUID = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same lookup as getRecordByTaskUid, keyed on UpdaterUID instead of TaskUID.
	 */
	@Override
	public void getRecordByUpdaterUid(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updatertask", COLUMN_NAMES);
		sqltext += " WHERE UpdaterUID = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Inserts one row using INSERT text generated from COLUMN_NAMES and returns the update count.
	 * Position i+1 is bound to the map value under COLUMN_NAMES[i], so the binding below depends
	 * on the order of that array.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updatertask", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			// Entries 7 and 8 are bound as Timestamps and all others as Strings. A map value of
			// another type fails its cast with ClassCastException before executeUpdate runs, and
			// the statement is still closed in finally.
			s.setTimestamp(8, (Timestamp) record.get(COLUMN_NAMES[7]));
			s.setTimestamp(9, (Timestamp) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqlex) {
					ErrorReport.report(sqlex, "close resource failed.");
				}
			}
		}

		return ret;
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		// Column names are written out here rather than taken from COLUMN_NAMES, so the map must
		// use these exact keys. TaskUID is bound last as the WHERE key and is never changed.
		// Returns the number of rows updated, which is 0 if no row has that TaskUID.
		String sqltext = "UPDATE updateman.updatertask SET UpdaterUID = ?, UpdateAppUID = ?, PatchUID = ? , Task = ?, TaskStatus = ?, TaskMsg = ?, TaskDate = ?, UpdateDate = ?, Details = ? WHERE TaskUID = ?";
		PreparedStatement s = null;
		int ret;

		try {
			s = con.prepareStatement(sqltext);
			// UpdaterUID
			s.setString(1, (String) record.get("UpdaterUID"));
			// UpdateAppUID
			s.setString(2, (String) record.get("UpdateAppUID"));
			// PatchUID
			s.setString(3, (String) record.get("PatchUID"));
			// Task
			s.setString(4, (String) record.get("Task"));
			// TaskStatus
			s.setString(5, (String) record.get("TaskStatus"));
			// TaskMsg
			s.setString(6, (String) record.get("TaskMsg"));
			// TaskDate
			s.setTimestamp(7, (Timestamp) record.get("TaskDate"));
			// UpdateDate
			s.setTimestamp(8, (Timestamp) record.get("UpdateDate"));
			// Details
			s.setString(9, (String) record.get("Details"));
			// TaskUID
			s.setString(10, (String) record.get("TaskUID"));

			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqlex) {
					ErrorReport.report(sqlex, "close resource failed.");
				}
			}
		}

		return ret;
	}

	/**
	 * Lists agents left-joined to their info, their updater task and that task's patch, so agents
	 * without a task still appear with null task and patch columns. field picks which column the
	 * LIKE pattern in text is matched against, and results are ordered by agent name. An
	 * unrecognised field runs no query and leaves records unchanged.
	 */
	@Override
	public void getAllUpdaterAgentInfo(Connection conn, String field, String text, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "select agent.agentuid, agent.agentname, agent.agentstatus, agent.host, info.agentversion, updater.task, patch.reversion, updater.patchuid, updater.taskstatus, updater.taskuid, patch.patchuid from jcsagent as agent left join jcsagentinfo as info on agent.agentuid = info.agentuid left join updateman.updatertask as updater on agent.agentuid = updater.updateruid left join updateman.patch as patch on updater.patchuid = patch.patchuid";
		// These names are handed to executeSELECT for each result map, and their order differs
		// from the SELECT list.
		String[] columns = {"agentuid", "agentname", "agentstatus", "agentversion", "host","reversion","patchuid","taskstatus","task","taskuid"};
		
		try {
			if("Agent Name".equals(field)) {
				sqltext =  sqltext + " Where agent.agentname like ? order by agent.agentname";
				DBUtility.executeSELECT(conn, sqltext, columns, records, text);
			} else if("Agent Status".equals(field)) {
				sqltext =  sqltext + " Where agent.agentstatus like ? order by agent.agentname";
				DBUtility.executeSELECT(conn, sqltext, columns, records, text);
			} else if("Agent Version".equals(field)) {
				sqltext =  sqltext + " Where info.agentversion like ? order by agent.agentname";
				DBUtility.executeSELECT(conn, sqltext, columns, records, text);
			} else if("Agent IP".equals(field)) {
				sqltext =  sqltext + " Where agent.host like ? order by agent.agentname";
				DBUtility.executeSELECT(conn, sqltext, columns, records, text);
			} else if("Task Type".equals(field)) {
				// Task and status values are matched with text in upper case, so "pending%" is
				// bound as "PENDING%". text must not be null on these two branches, or toUpperCase
				// throws NullPointerException.
				sqltext = sqltext + " Where updater.task like ? order by agent.agentname";	
				DBUtility.executeSELECT(conn, sqltext, columns, records, text.toUpperCase());
			} else if("Task Status".equals(field)) {
				sqltext = sqltext + " Where updater.taskstatus like ? order by agent.agentname";
				DBUtility.executeSELECT(conn, sqltext, columns, records, text.toUpperCase());
			} else if("Task Patch Version".equals(field)) {
				sqltext = sqltext + " Where updater.patchuid like ? order by agent.agentname";		
				DBUtility.executeSELECT(conn, sqltext, columns, records, text);
			} 
		} catch (SQLException e) {
			throw e;
		}
		
	}

	/**
	 * Runs the same join as getAllUpdaterAgentInfo, restricted to one agent UID, and places the
	 * result in record.
	 */
	@Override
	public void getUpdaterAgentInfoByAgentUid(Connection conn, String agentuid, Map<String, Object> record)
			throws SQLException {
		String sqltext = "select agent.agentuid, agent.agentname, agent.agentstatus, agent.host, info.agentversion, updater.task, patch.reversion, updater.patchuid, updater.taskstatus, updater.taskuid, patch.patchuid from jcsagent as agent left join jcsagentinfo as info on agent.agentuid = info.agentuid left join updateman.updatertask as updater on agent.agentuid = updater.updateruid left join updateman.patch as patch on updater.patchuid = patch.patchuid";
		sqltext += " Where agent.agentuid = ?";
		String[] columns = {"agentuid", "agentname", "agentstatus", "agentversion", "host","reversion","patchuid","taskstatus","task","taskuid"};
		
		try {
			DBUtility.executeSELECT(conn, sqltext, columns, record, agentuid);
		} catch (SQLException e) {
			throw e;
		}
		
	}
	
	/**
	 * Starts from updateman.updater instead of agents, then joins updater info, the agent with the
	 * same UID, that agent's info, tasks and patches. Each updater is therefore listed whether or
	 * not an agent or task exists for it.
	 */
	@Override
	public void getUpdaterTaskInfo(Connection conn, String field, String text, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "SELECT umsagent.updateruid, umsagent.updatername, umsinfo.updaterstatus, "
				+ " umsagent.activate AS updateractivate, umsagent.host AS updaterhost, "
				+ " agent.agentuid, agent.agentname, agent.agentstatus, agent.activate AS agentactivate, "
				+ " info.agentversion, agent.host AS agenthost, "
				+ " umspatch.reversion AS patchversion, umstask.patchuid, umstask.taskuid, "
				+ " umstask.taskstatus, umstask.task, umstask.taskmsg "
				+ " FROM updateman.updater as umsagent "
				+ " LEFT JOIN updateman.updaterinfo AS umsinfo ON umsinfo.updateruid = umsagent.updateruid "
				+ " LEFT JOIN jcsagent AS agent ON agent.agentuid = umsagent.updateruid "
				+ " LEFT JOIN jcsagentinfo AS info ON agent.agentuid = info.agentuid "
				+ " LEFT JOIN updateman.updatertask AS umstask ON umsagent.updateruid = umstask.updateruid "
				+ " LEFT JOIN updateman.patch AS umspatch ON umstask.patchuid = umspatch.patchuid ";
		boolean filter = true;
		
		// For the first four filters the IS NULL test is ORed with the LIKE. Rows with no agent
		// name pass the filter whatever text holds, so updaters without a matching agent stay in
		// the list.
		if (UPDATERTASK_INFO_FILTER_NAMES[0].equals(field)) {
			sqltext += " WHERE agent.agentname IS NULL OR agent.agentname LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[1].equals(field)) {
			sqltext += " WHERE agent.agentname IS NULL OR agent.agentstatus LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[2].equals(field)) {
			sqltext += " WHERE agent.agentname IS NULL OR info.agentversion LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[3].equals(field)) {
			sqltext += " WHERE agent.agentname IS NULL OR agent.host LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[4].equals(field)) {
			// Task and task status patterns are upper-cased, as in getAllUpdaterAgentInfo. For
			// example, "done%" becomes "DONE%".
			text = text.toUpperCase();
			sqltext += " WHERE umstask.task LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[5].equals(field)) {
			text = text.toUpperCase();
			sqltext += " WHERE umstask.taskstatus LIKE ? ";
		} else if (UPDATERTASK_INFO_FILTER_NAMES[6].equals(field)) {
			// The patch version filter matches patch.reversion, the column returned as
			// patchversion.
			sqltext += " WHERE umspatch.reversion LIKE ? ";
		} else {
			// Any other field adds no WHERE clause and binds no parameter, so every updater row is
			// returned.
			filter = false;
		}
		
		// ORDER BY is appended after the optional WHERE, so the SQL is well formed with or without
		// a filter.
		sqltext += " ORDER BY agent.agentname";
		
		try {
			// text is bound only when a placeholder was appended above.
			if (filter) {
				DBUtility.executeSELECT(conn, sqltext, UPDATERTASK_INFO_COLUMN_NAMES, records, text);				
			} else {
				DBUtility.executeSELECT(conn, sqltext, UPDATERTASK_INFO_COLUMN_NAMES, records);				
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Runs the same updater join for a single updater UID and places the result in record.
	 */
	@Override
	public void getUpdaterTaskInfoByUpdaterUid(Connection conn, String updateruid, Map<String, Object> record)
			throws SQLException {
		String sqltext = "SELECT umsagent.updateruid, umsagent.updatername, umsinfo.updaterstatus, "
				+ " umsagent.activate AS updateractivate, umsagent.host AS updaterhost, "
				+ " agent.agentuid, agent.agentname, agent.agentstatus, agent.activate AS agentactivate, "
				+ " info.agentversion, agent.host AS agenthost, "
				+ " umspatch.reversion AS patchversion, umstask.patchuid, umstask.taskuid, "
				+ " umstask.taskstatus, umstask.task, umstask.taskmsg "
				+ " FROM updateman.updater as umsagent "
				+ " LEFT JOIN updateman.updaterinfo AS umsinfo ON umsinfo.updateruid = umsagent.updateruid "
				+ " LEFT JOIN jcsagent AS agent ON agent.agentuid = umsagent.updateruid "
				+ " LEFT JOIN jcsagentinfo AS info ON agent.agentuid = info.agentuid "
				+ " LEFT JOIN updateman.updatertask AS umstask ON umsagent.updateruid = umstask.updateruid "
				+ " LEFT JOIN updateman.patch AS umspatch ON umstask.patchuid = umspatch.patchuid ";

		sqltext += " WHERE umsagent.updateruid = ?";
		
		try {
			DBUtility.executeSELECT(conn, sqltext, UPDATERTASK_INFO_COLUMN_NAMES, record, updateruid);				
		} catch (SQLException e) {
			throw e;
		}
	}

}
