/*
 * Lookups and a delete over the ReceiveFileLog table on a caller-supplied Connection, with no
 * parent interface.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBReceiveFileLog {
	String TABLE_NAME = "ReceiveFileLog";

	String COLUMN_NAMES[] = new String[] { "ReceiveFileLogUID", "TaskUID", "JobUID", "ReceiveFileName", "FileSourceUID", 
			"FileSize", "FileCreatedDateTime", "FileReceivedDateTime", "RecordCount", "FileStatus", "CurrentPath", "ControlFileName" };

	List<Map<String, Object>> getRecordsByTaskUID(Connection conn, String taskUID) throws SQLException;
	
	List<Map<String, Object>> getRecordsByJobUID(Connection conn, String jobUID) throws SQLException;
	
	/**
	 * Takes both of the keys that the two lookups above take one at a time.
	 */
	List<Map<String, Object>> getRecordsByTaskUIDandJobUID(Connection conn, String taskUID, String jobUID) throws SQLException;

	/**
	 * Unlike the int-returning deletes elsewhere, this one reports its outcome as a boolean.
	 */
	boolean deleteRecordByReceiveFileLogUID(Connection conn, String receiveFileLogUID) throws SQLException;
}
