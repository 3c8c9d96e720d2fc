/*
 * Declares reads and deletion for the JCSAgent table, whose twelve columns describe an agent's
 * name, host, port, job limit, operating system, status, XML data and SSL setting. Reads by uid,
 * by name or in bulk return results through caller-supplied collections.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJCSAgent {

	public static final String TABLE_NAME = "JCSAgent";
	public static final String[] COLUMN_NAMES = new String[] {
		"AgentUID",
		"AgentName",
		"Description",
		"Activate",
		"Host",
		"Port",
		"MaximumJob",
		"OSType",
		"OSName",
		"AgentStatus",
		"XMLData",
		"SSL"
	};
	public void getRecords(Connection dbCon,
			Vector<Map<String, Object>> vtData) throws SQLException;

	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map) throws SQLException;

	public void getRecordByName(Connection dbCon, String _name,
			Map<String, Object> _map) throws SQLException;
	
	/**
	 * The only output is the String-to-String map passed in.
	 */
	public void getNameByUids(Connection dbCon, List<String> vtUids,
			Map<String, String> mapNames)throws SQLException; 
	
	public int delete(Connection dbCon,String _uid) throws SQLException;
	
}
