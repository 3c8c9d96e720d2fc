/*
 * Declares JDBC operations on JCSVirtualAgent rows, addressed by uid or name. Inserts and updates
 * take a Map of column values, and reads fill a caller-supplied Map or Vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSVirtualAgent {
	String TABLE_NAME = "JCSVirtualAgent";
    /**
     * Seven column names; unlike JCSAgent, there is no Host or Port, but Mode is listed beside
     * MaximumJob.
     */
    String[] COLUMN_NAMES = {"VirtualAgentUID", "VirtualAgentName", "Description", "Activate", "MaximumJob", "Mode",
            "XMLData"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;
	
	int delete(Connection conn, String uid) throws SQLException;
	
	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
	
	void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

	boolean isUidExisting(Connection conn, String uid) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;
}
