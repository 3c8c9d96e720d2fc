/*
 * Queries the TaskJobLog table for the inherited COLUMN_NAMES, filtered by a set of task uids, by
 * one task/job/flow triple, or by job statuses. Each method builds the SELECT through
 * StreamDBUtil, writes one "?" per value, and returns the rows as maps from executeSELECT.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskJobLog;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>Title: DBTaskJobLog</p>
 *
 * <p>Description: DB Data Access Object for TaskJobLog</p>
 *
 */
@Repository
public class DBTaskJobLog extends com.lanmeren.trinity.db.impl.DBTaskJobLog implements IDBTaskJobLog
{
	@Autowired
	private StreamDBUtil dbUtil;

	public DBTaskJobLog()
	{
	}

	/**
	 * Writes "?," once per uid and then removes the final comma, so the placeholder count equals
	 * the set size. The values are bound in the set's iteration order.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByTaskUIDs(Connection connection, Set<String> taskUids) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("TaskJobLog", COLUMN_NAMES);
		builder.append(" WHERE TaskUID IN (");
		taskUids.forEach(item -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

		return dbUtil.executeSELECT(connection,builder.toString(),taskUids.toArray());
	}

	/**
	 * A row must match all three uids at once, and they are bound in the order task, job, flow.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByTJFUID(Connection connection, String taskUid, String jobUid, String flowUid) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("TaskJobLog",COLUMN_NAMES);
		builder.append("WHERE TaskUID=? AND JobUID=? AND FlowUID=?;");

		return dbUtil.executeSELECT(connection,builder.toString(), taskUid, jobUid, flowUid);
	}

	/**
	 * Takes a List, so a repeated status adds a repeated placeholder and value, which leaves the
	 * result unchanged.
	 */
	@Override
	public List<Map<String, Object>> getRecordsByJobStatuses(Connection connection, List<String> jobStatuses) throws SQLException
	{
		StringBuilder builder = dbUtil.getSelectSQLBuilder("TaskJobLog",COLUMN_NAMES);
		builder.append("WHERE JobStatus IN (");
		jobStatuses.forEach(s -> builder.append("?,"));
		builder.setLength(builder.length()-1);
		builder.append(");");

		return dbUtil.executeSELECT(connection,builder.toString(), jobStatuses.toArray());
	}
}
