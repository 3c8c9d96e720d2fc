/*
 * Declares adding rows to updateman.updaterlog and listing them between two dates.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterLog {
	public static final String TABLE_NAME = "updateman.updaterlog";
	public static final String[] COLUMN_NAMES = {"LogUID", "LogDate", "LogSrcDate", "LogSrc", "LoggerUID", "LogLevel", "LogMsg", "Details"};
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	/**
	 * Both bounds are passed as Strings, not as date types.
	 */
	public void getRecords(Connection con, String fromDate, String toDate, Vector<Map<String, Object>> records) throws SQLException;
}
