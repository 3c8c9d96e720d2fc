/*
 * Declares reads and writes of system info rows over a caller's Connection, with rows as maps
 * keyed by column name and lookups by uid or by type.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamSystemInfo {
	
	String TABLE_NAME = "streamjob.streamsysteminfo";
	
	String[] COLUMN_NAMES = {
		"uid",
		"type",
		"status",
		"host",
		"port",
	};
	
	Map<String, Object> getRecord(Connection connection, String systemUID) throws SQLException;
	
	List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	List<Map<String, Object>> getRecordsByType(Connection connection, String systemType) throws SQLException;
	
	int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	/**
	 * Unlike delete, update takes no separate uid argument, so the row to change has to be
	 * identified from the record map itself.
	 */
	int update(Connection connection, Map<String, Object> record) throws SQLException;
	
	int delete(Connection connection, String systemUID) throws SQLException;
	
	int deleteByType(Connection connection, String systemType) throws SQLException;
	
}
