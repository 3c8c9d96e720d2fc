/*
 * Declares lookups and deletion for the Domain table, whose rows hold a uid, name and description.
 * The reads return void, so they hand results back through the map or vector the caller supplies.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBDomain {
	public static final String TABLE_NAME = "Domain";
	public static final String[] COLUMN_NAMES = new String[] { "DomainUID",
			"Name", "Description" };

	
	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map)throws SQLException;

	
	public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData)
			throws SQLException;

	public void getRecordsByName(Connection dbCon, String _name,
			Vector<Map<String, Object>> vtData)throws SQLException;

	void getRecordByName(Connection dbCon, String _name,
			Map<String, Object> _map) throws SQLException;

	/**
	 * Takes a list of uids and a String-to-String map, and that map is the only output for the
	 * names found.
	 */
	void getNameByUids(Connection dbCon, List<String> vtUids,
			Map<String, String> mapNames)throws SQLException;

	int delete(Connection dbCon, String _uid)throws SQLException;
}
