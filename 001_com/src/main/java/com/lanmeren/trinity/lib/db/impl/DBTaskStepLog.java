/*
 * Reads task step records from the View_TaskStepLog view through StreamDBUtil. Records are
 * selected either for a set of task UIDs, using an IN list with one placeholder per element, or
 * for a single task UID narrowed by job UID and optionally by step UID. Results come back as lists
 * of column-name maps.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskStepLog;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBTaskStepLog extends com.lanmeren.trinity.db.impl.DBTaskStepLog implements IDBTaskStepLog {

	@Autowired
	private StreamDBUtil dbUtil;

	@Override
	public List<Map<String, Object>> getRecordsByTaskUIDs(Connection con, Set<String> taskUids) throws SQLException {
		StringBuilder sqlBuilder = this.dbUtil.getSelectSQLBuilder("View_TaskStepLog", IDBTaskStepLog.COLUMN_NAMES);
		sqlBuilder.append(" WHERE TaskUID IN (");
		// Appends one placeholder per UID, bound from taskUids.toArray() in the same iteration
		// order; the comma trim below needs a non-empty set.
		taskUids.forEach(taskUid -> {
			sqlBuilder.append("?,");
		});
		sqlBuilder.setLength(sqlBuilder.length() - 1);
		sqlBuilder.append(");");

		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), taskUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByTJSUID(Connection con, String taskUid, String jobUid,
			String stepUid) throws SQLException {
		StringBuilder sqlBuilder = this.dbUtil.getSelectSQLBuilder("View_TaskStepLog", IDBTaskStepLog.COLUMN_NAMES);
		// The placeholders bind taskUid, jobUid and stepUid in that order, and all three must
		// match.
		sqlBuilder.append("WHERE TaskUID=? AND JobUID=? AND StepUID=?;");
		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), taskUid, jobUid, stepUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByTJUID(Connection con, String taskUid, String jobUid)
			throws SQLException {
		StringBuilder sqlBuilder = this.dbUtil.getSelectSQLBuilder("View_TaskStepLog", IDBTaskStepLog.COLUMN_NAMES);
		sqlBuilder.append("WHERE TaskUID=? AND JobUID=?;");
		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), taskUid, jobUid);
	}

}
