/*
 * Declares reads of the JCSAgentInfo table, which holds an update time, agent version and info
 * text per agent uid. getAgentVersion returns the version string directly, while the other reads
 * pass results back through the caller's collections.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSAgentInfo {

	public static final String TABLE_NAME = "JCSAgentInfo";
	public static final String[] COLUMN_NAMES = new String[] {
		"AgentUID",
		"LastUpdateTime",
		"AgentVersion",
		"InfoText"
	};
	public void getRecords(Connection dbCon,
			Vector<Map<String, Object>> vtData) throws SQLException;

	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map) throws SQLException;

	public String getAgentVersion(Connection dbCon, String _uid) throws SQLException;  
}
