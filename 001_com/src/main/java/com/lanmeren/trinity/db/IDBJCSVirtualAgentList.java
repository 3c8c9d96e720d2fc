/*
 * Declares reads and deletion of JCSVirtualAgentList rows, which place agent uids under a virtual
 * agent uid with a description, Activate and Seq. Both methods key on the virtual agent uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSVirtualAgentList {

	public static final String TABLE_NAME = "JCSVirtualAgentList";
	public static final String[] COLUMN_NAMES = new String[] {
		"VirtualAgentUID",
		"AgentUID",
		"Description",
		"Activate",
		"Seq"
	};
	public void getRecordsByVAUid(Connection dbCon, String _uid,
			Vector<Map<String, Object>> vtData) throws SQLException;

	public int deleteByVAgentUid(Connection dbCon, String _uid)
			throws SQLException;
}
