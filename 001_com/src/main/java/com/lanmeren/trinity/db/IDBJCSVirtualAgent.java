/*
 * Declares reads and deletion for the JCSVirtualAgent table, which holds a virtual agent's name,
 * description, Activate, MaximumJob and XMLData. Reads by uid, by name, in bulk and by uid-to-name
 * lookup hand results back through caller-supplied collections.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSVirtualAgent {

	public static final String TABLE_NAME = "JCSVirtualAgent";
	public static final String[] COLUMN_NAMES = new String[] {
		"VirtualAgentUID",
		"VirtualAgentName",
		"Description",
		"Activate",
		"MaximumJob",
		"XMLData"
	};
	public void getRecords(Connection dbCon,
			Vector<Map<String, Object>> vtData) throws SQLException;

	/**
	 * Returns an int directly for a job uid; it is the only method here keyed by job rather than
	 * by virtual agent.
	 */
	public int getVirtualCountByJobUid(Connection dbCon, String _jobUid)
			throws SQLException;

	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map) throws SQLException;

	public void getRecordByName(Connection dbCon, String _name,
			Map<String, Object> _map) throws SQLException;

	public void getNameByUids(Connection dbCon, List<String> vtUids,
			Map<String, String> mapNames) throws SQLException;

	public int delete(Connection dbCon, String _uid) throws SQLException;
}
