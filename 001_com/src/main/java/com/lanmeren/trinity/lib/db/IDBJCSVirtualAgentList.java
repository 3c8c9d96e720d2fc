/*
 * Declares access to JCSVirtualAgentList rows, each tying a VirtualAgentUID to an AgentUID with
 * Description, Activate and Seq columns.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSVirtualAgentList {
	String TABLE_NAME = "JCSVirtualAgentList";
	String[] COLUMN_NAMES = {"VirtualAgentUID", "AgentUID", "Description", "Activate", "Seq"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	/**
	 * Each uid argument in this interface is a virtual agent uid; no method takes an agent uid on
	 * its own.
	 */
	int deleteByVirtualAgentUid(Connection conn, String virtualAgentUid) throws SQLException;

	void getRecordsByVirtualAgentUid(Connection conn, String virtualAgentUid, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecordsExByVirtualAgentUid(Connection conn, String virtualAgentUid, Vector<Map<String, Object>> recs) throws SQLException;

	boolean isReferenceVirtualAgent(Connection conn, String virtualAgentUid) throws SQLException;
}
