/*
 * Declares reads from the connectionlibref table, whose table and column names are lower case
 * unlike the other tables here, returning all rows or the rows selected by an object UID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnectionLibRef {
	
	public static final String TABLE_NAME = "connectionlibref";
	
	public static final String[] COLUMN_NAMES = {
		"catalog",
		"libname",
		"libpath",
		"libtype"
	};
	
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordsByObject(Connection con, String objectUid,
			Vector<Map<String, Object>> records) throws SQLException;
	
}
