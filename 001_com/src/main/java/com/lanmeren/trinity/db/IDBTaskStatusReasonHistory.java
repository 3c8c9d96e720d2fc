/*
 * Declares read and delete access to a task's status and reason history, whose six column names
 * start with Seq and end with Stamp.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBTaskStatusReasonHistory {

	public static final String TABLE_NAME = "TaskStatusReasonHistory";
	public static final String[] COLUMN_NAMES = new String[] { "Seq",
			"TaskUID", "JCSStatus", "TaskStatus", "Reason", "Stamp" };

	/**
	 * Singular name, but it fills a Vector because one task uid can have several history rows.
	 */
	public void getRecord(Connection connection, String uid,
			Vector<Map<String, Object>> vector) throws SQLException;

	public int deleteRecord(Connection connection, String uid)
			throws SQLException;

}
