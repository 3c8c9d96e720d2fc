/*
 * Declares single, batch and by-name reads, plus deletion by uid, for the ExcludeFrequency table,
 * whose rows carry a name, description and Activate column. The reads return results through
 * caller-supplied collections, and the int from delete is its only return value.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBExcludeFrequency {

	public static final String TABLE_NAME = "ExcludeFrequency";
	public static final String[] COLUMN_NAMES = new String[] { "ExcludeFrequencyUID",
			"ExcludeFrequencyName", "Description", "Activate" };

	public void getRecord(Connection dbCon, String _uid,
			Map<String, Object> _map) throws SQLException;
	
	public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData)
			throws SQLException;

	public void getRecordByName(Connection dbCon, String _name,
			Map<String, Object> _map) throws SQLException;
	
	public int delete(Connection dbCon, String _uid) throws SQLException;
}
