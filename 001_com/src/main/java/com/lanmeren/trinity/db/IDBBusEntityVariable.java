/*
 * Declares access to the BusEntityVariable table, keyed by BusEntityUID and VariableName with a
 * VariableValue column. Reads fetch one variable, or all variables of one entity or of a list of
 * entities, into caller collections. Deletes take the entity alone or the entity and a variable
 * name, and insert and update declare an int result.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBBusEntityVariable {
	
	public static final String TABLE_NAME = "BusEntityVariable";
	
	public static final String[] COLUMN_NAMES = {
		"BusEntityUID",
		"VariableName",
		"VariableValue"
	};
	
	public void getRecord(Connection con, String busEntityUid, 
			String variableName, Map<String, Object> record) throws SQLException;
	
	public void getRecordsByUID(Connection con, String busEntityUid, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecoresByUidList(Connection con, List<String> busEntityUids,
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void delete(Connection con, String busEntityUid) throws SQLException;
	
	public void delete(Connection con, String busEntityUid, String variableName) throws SQLException;
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	
}
