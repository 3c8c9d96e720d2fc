/*
 * Updates one flag column on the TaskDependencyRule rows matching a task uid and a dependent job
 * uid. Each method builds the UPDATE through StreamDBUtil and returns the row count from
 * executeUPDATE.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBTaskDependencyRule;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>Title: DBTaskDependencyRule</p>
 *
 * <p>Description: DB Data Access Object for TaskDependencyRule</p>
 *
 */
@Repository
public class DBTaskDependencyRule implements IDBTaskDependencyRule
{
	@Autowired
	private StreamDBUtil dbUtil;

	public DBTaskDependencyRule()
	{
	}

	/**
	 * The argument order (new value, task uid, dependent job uid) matches the placeholders in the
	 * SET and WHERE text.
	 */
	@Override
	public int changeSynchronized(Connection connection, String taskUid, String depJobUid, String synchronize) throws SQLException
	{
		StringBuilder builder = dbUtil.getUpdateSQLBuilder("TaskDependencyRule");
		builder.append(" Synchronized=? ");
		builder.append(" WHERE TaskUID=? AND DepJobUID=?;");

		return dbUtil.executeUPDATE(connection,builder.toString(),synchronize,taskUid,depJobUid);
	}

	/**
	 * Same shape as changeSynchronized, but sets the Activate column.
	 */
	@Override
	public int changeActivate(Connection connection, String taskUid, String depJobUid, String activate) throws SQLException
	{
		StringBuilder builder = dbUtil.getUpdateSQLBuilder("TaskDependencyRule");
		builder.append(" Activate=? ");
		builder.append(" WHERE TaskUID=? AND DepJobUID=?;");

		return dbUtil.executeUPDATE(connection,builder.toString(),activate,taskUid,depJobUid);
	}
}
