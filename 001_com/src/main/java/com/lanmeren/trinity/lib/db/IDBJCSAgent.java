/*
 * Declares JDBC operations on JCSAgent rows, addressed by uid or name. Reads are filled into
 * caller-supplied containers, and the Connection is passed on every call.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSAgent {
	String TABLE_NAME = "JCSAgent";
    /**
     * Twelve columns in fixed order, including Host, Port, MaximumJob, OSType, OSName,
     * AgentStatus, XMLData and ssl. AgentUID also appears in JCSVirtualAgentList.
     */
    String[] COLUMN_NAMES = {"AgentUID", "AgentName", "Description", "Activate", "Host", "Port", "MaximumJob", "OSType",
            "OSName", "AgentStatus", "XMLData", "ssl"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;
	
	int delete(Connection conn, String uid) throws SQLException;
	
	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
	
	void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	/**
	 * Lookup by name fills the same kind of caller-supplied Map as lookup by uid.
	 */
	void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

	boolean isUidExisting(Connection conn, String uid) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;
	
	boolean isReferenceJob(Connection conn, String uid) throws SQLException;
}
