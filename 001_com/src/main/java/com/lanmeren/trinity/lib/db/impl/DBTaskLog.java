/*
 * Reads TaskLog rows through StreamDBUtil. Each method builds a parameterized SELECT from the
 * inherited COLUMN_NAMES and adds a WHERE clause whose placeholders are appended in the same order
 * as the values bound to them. Variable-length IN lists get one "?," per element, and the last
 * comma is then trimmed. Two queries add the ProcessAddress column only when the shared static
 * TaskAPI.hasProcessAddress flag is TRUE, calling TaskAPI.testHasProcessAddress first while that
 * flag is still null.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.TaskAPI;
import com.lanmeren.trinity.lib.db.IDBTaskLog;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBTaskLog extends com.lanmeren.trinity.db.impl.DBTaskLog implements IDBTaskLog {

	/**
	 * Supplies the SELECT prefix for a table and column list, and runs statements with positional
	 * parameters; every query here goes through it.
	 */
	@Autowired
	private StreamDBUtil dbUtil;

	/**
	 * Used only to probe for the ProcessAddress column while the shared TaskAPI.hasProcessAddress
	 * flag is unset.
	 */
	@Autowired
	private TaskAPI taskAPI;

	@Override
	public List<Map<String, Object>> getRecordsByUpstreamUid(Connection con, String uid)
			throws SQLException {

		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("TaskLog", COLUMN_NAMES);
		sqlBuilder.append(" WHERE UpStreamUID=?;");

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = dbUtil.executeSELECT(con,
				sqlBuilder.toString(), uid);
		return result;
	}

	@Override
	public List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> taskUids) throws SQLException {
		StringBuilder sqlBuilder = this.dbUtil.getSelectSQLBuilder("TaskLog", COLUMN_NAMES);
		sqlBuilder.append(" WHERE TaskUID IN (");
		// Appends one placeholder per UID; taskUids.toArray() below binds the values in the set's
		// own iteration order, which is the same order used here.
		taskUids.forEach(taskUid -> {
			sqlBuilder.append("?,");
		});
		// Drops the trailing comma, so the set must be non-empty; with no elements this would
		// remove the opening parenthesis instead.
		sqlBuilder.setLength(sqlBuilder.length() - 1);
		sqlBuilder.append(");");
		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), taskUids.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByFilter(Connection con,
			String txdateBegin, String txdateEnd, Long taskdatetimeBegin, Long taskdatetimeEnd, Set<String> taskStatuses,
			Set<String> jobAndFlowUids) throws SQLException {

		// Holds the bound values in exactly the order their placeholders are appended below.
		List<Object> conds = new ArrayList<Object>();

		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("TaskLog", COLUMN_NAMES);
		// Starts as a bare WHERE. Each later filter prefixes AND only when something already
		// follows WHERE, and a WHERE left unused is cut off at the end.
		sqlBuilder.append(" WHERE");

		// A single txdate bound is matched as an exact date, not an open range; two bounds give an
		// inclusive BETWEEN.
		if(txdateBegin!=null && txdateEnd==null)
		{
			sqlBuilder.append(" Txdate = ?");
			conds.add(txdateBegin);
		}
		else if(txdateBegin==null && txdateEnd!=null)
		{
			sqlBuilder.append(" Txdate = ?");
			conds.add(txdateEnd);
		}
		else if(txdateBegin!=null && txdateEnd!=null)
		{//between
			sqlBuilder.append(" Txdate BETWEEN ? AND ?");
			conds.add(txdateBegin);
			conds.add(txdateEnd);
		}

		// With only one bound, the filter is limited to that bound's own TaskDate rather than
		// every earlier or later day.
		if(taskdatetimeBegin!=null && taskdatetimeEnd==null)
		{
			if (!sqlBuilder.toString().endsWith("WHERE")) {
				sqlBuilder.append(" AND");
			}
			// The packed value is date*1000000 + HHmmss. For D*1000000 + 143027 this gives
			// TaskDate D and HHmm 1430; the seconds are dropped, so the condition becomes TaskTime
			// >= 143000.
			Long taskdateBegin = taskdatetimeBegin/1000000;
			Long tasktimeHMBegin = (taskdatetimeBegin%1000000)/100;
			sqlBuilder.append(" TaskDate = ? AND TaskTime >= ?");
			conds.add(taskdateBegin);
			conds.add(tasktimeHMBegin*100);
		}
		else if(taskdatetimeBegin==null && taskdatetimeEnd!=null)
		{
			if (!sqlBuilder.toString().endsWith("WHERE")) {
				sqlBuilder.append(" AND");
			}
			Long taskdateEnd = taskdatetimeEnd/1000000;
			Long tasktimeHMEnd = (taskdatetimeEnd%1000000)/100;
			sqlBuilder.append(" TaskDate = ? AND TaskTime <= ?");
			conds.add(taskdateEnd);
			// An end bound is widened to the last second of its minute, so HHmm 1430 becomes
			// 143059.
			conds.add((tasktimeHMEnd*100)+59);
		}
		else if(taskdatetimeBegin!=null && taskdatetimeEnd!=null)
		{//between
			if (!sqlBuilder.toString().endsWith("WHERE")) {
				sqlBuilder.append(" AND");
			}
			Long taskdateBegin = taskdatetimeBegin/1000000;
			Long tasktimeHMBegin = (taskdatetimeBegin%1000000)/100;
			Long taskdateEnd = taskdatetimeEnd/1000000;
			Long tasktimeHMEnd = (taskdatetimeEnd%1000000)/100;

			// A row qualifies if it is on or before the end (an earlier day, or the same day up to
			// the end time) and on or after the begin (a later day, or the same day from the begin
			// time), so the range can span several days.
			sqlBuilder.append(" (");
			sqlBuilder.append("   TaskDate < ? OR ");
			sqlBuilder.append("  (TaskDate = ? AND TaskTime <= ?) ");
			sqlBuilder.append(")");

			sqlBuilder.append(" AND (");
			sqlBuilder.append("   TaskDate > ? OR ");
			sqlBuilder.append("  (TaskDate = ? AND TaskTime >= ?) ");
			sqlBuilder.append(")");

			// The values follow placeholder order: the end-side group first, then the begin-side
			// group.
			conds.add(taskdateEnd);
			conds.add(taskdateEnd);
			conds.add((tasktimeHMEnd*100)+59);
			conds.add(taskdateBegin);
			conds.add(taskdateBegin);
			conds.add(tasktimeHMBegin*100);
		}

		// Both sets must be non-null; an empty set simply skips its filter.
		if (!taskStatuses.isEmpty()) {
			if (!sqlBuilder.toString().endsWith("WHERE")) {
				sqlBuilder.append(" AND");
			}
			sqlBuilder.append(" TaskStatus IN (");
			taskStatuses.forEach(taskStatus -> {
				sqlBuilder.append("?,");
			});

			sqlBuilder.setLength(sqlBuilder.length() - 1);
			sqlBuilder.append(")");
		}

		if (!jobAndFlowUids.isEmpty()) {
			if (!sqlBuilder.toString().endsWith("WHERE")) {
				sqlBuilder.append(" AND");
			}
			sqlBuilder.append(" JobAndFlowUID IN (");
			jobAndFlowUids.forEach(jobAndFlowUid -> {
				sqlBuilder.append("?,");
			});
			sqlBuilder.setLength(sqlBuilder.length() - 1);
			sqlBuilder.append(")");
		}

		// These values come after all date values because their IN lists are appended last, with
		// statuses before UIDs as in the SQL.
		conds.addAll(taskStatuses);
		conds.addAll(jobAndFlowUids);

		// When no filter was given, removing the dangling WHERE leaves an unfiltered SELECT over
		// TaskLog.
		if (sqlBuilder.toString().endsWith(" WHERE")) {
			sqlBuilder.setLength(sqlBuilder.length() - " WHERE".length());
		}

		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), conds.toArray());
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobAndFlowUidBeforeTaskDateTime(
			Connection con, String uid, int startDate, int startTimeHHmm, int rows)
			throws SQLException {

		// Combines TaskDate and TaskTime into one sortable number. The PostgreSQL ::BIGINT cast
		// keeps the multiplication 64-bit, since an eight-digit date times 1000000 exceeds the
		// 32-bit range.
		String TaskDateTime = "(TaskDate * 1000000::BIGINT + TaskTime)";
		List<String> colNames = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		// The probe runs only while the flag is null. ProcessAddress is selected only when the
		// flag is TRUE, so a null or FALSE flag leaves the column out.
		if(TaskAPI.hasProcessAddress == null) {
			taskAPI.testHasProcessAddress();
		}
		if (Boolean.TRUE.equals(TaskAPI.hasProcessAddress)) {
			colNames.add("ProcessAddress");
		}

		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("TaskLog", colNames.toArray(new String[0]));

		// Returns at most rows entries for the UID whose combined date-time is at or before the
		// start point, newest first.
		sqlBuilder.append(" WHERE JobAndFlowUID=? AND ");
		sqlBuilder.append(TaskDateTime + "<=? ");
		sqlBuilder.append(" ORDER BY " + TaskDateTime +" DESC ");
		sqlBuilder.append(" LIMIT ?;");

		// The long literal keeps startDate * 1000000 from overflowing int in Java before
		// startTimeHHmm is added.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> result = dbUtil
				.executeSELECT(con, sqlBuilder.toString(), uid, (startDate * 1000000L + startTimeHHmm), rows);

		return result;
	}

	@Override
	public List<Map<String, Object>> getRecordsByFlowTaskUid(Connection con, String flowTaskUid) throws SQLException {
		List<String> colNames = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		// Uses the same lazy ProcessAddress probe as the query above.
		if(TaskAPI.hasProcessAddress == null) {
			taskAPI.testHasProcessAddress();
		}
		if (Boolean.TRUE.equals(TaskAPI.hasProcessAddress)) {
			colNames.add("ProcessAddress");
		}

		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("TaskLog", colNames.toArray(new String[0]));
		sqlBuilder.append(" WHERE FlowTaskUID=?;");
		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), flowTaskUid);
	}

	@Override
	public List<Map<String, Object>> getRecordsByJobAndFlowUid(Connection con, String jobAndFlowUid)
			throws SQLException {
		StringBuilder sqlBuilder = dbUtil.getSelectSQLBuilder("TaskLog", COLUMN_NAMES);
		sqlBuilder.append(" WHERE JobAndFlowUID=?;");
		return this.dbUtil.executeSELECT(con, sqlBuilder.toString(), jobAndFlowUid);
	}

	@Override
	public List<Map<String, Object>> getLatestSucceedRecordByJobAndFlowUids(Connection con, Set<String> jobAndFlowUids)
			throws SQLException {
		// The outer SELECT * also returns the helper column r in each result map.
		StringBuilder sqlBuilder = new StringBuilder("SELECT * FROM ( SELECT ");
		// Every column gets a trailing comma, and the last one separates the column list from the
		// ROW_NUMBER expression.
		Arrays.stream(COLUMN_NAMES).forEach(col -> sqlBuilder.append(col + ","));
		// Numbers each JobAndFlowUID's successful rows from the newest TXDate, and keeping r = 1
		// yields at most one row per UID. UIDs with no row of status 'S' are absent, and rows tied
		// on TXDate are ranked in no defined order.
		sqlBuilder.append(" ROW_NUMBER() OVER (PARTITION BY JobAndFlowUID ORDER BY TXDate DESC) r ");
		sqlBuilder.append(" FROM TaskLog");
		sqlBuilder.append(" WHERE JobAndFlowUID IN (");
		jobAndFlowUids.forEach(uid -> sqlBuilder.append("?,"));
		// Trims the trailing comma, so the set must be non-empty.
		sqlBuilder.setLength(sqlBuilder.length() - 1);
		sqlBuilder.append(" ) AND TaskStatus = \'S\' ) T WHERE T.r = 1;");

		return dbUtil.executeSELECT(con, sqlBuilder.toString(), jobAndFlowUids.toArray());
	}
}
