/*
 * Declares the data access contract for the BusEntity table: lookup by UID or by name, full
 * listing, insert, update, delete, name existence checks and a bulk UID-to-name lookup. Reads fill
 * caller-supplied maps or vectors, while insert, update and delete declare an int result.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBBusEntity {
	
	public static final String TABLE_NAME = "BusEntity";
	
	public static final String[] COLUMN_NAMES = {
		"BusEntityUID",
		"BusEntityName",
		"Description",
		"XMLData"
	};
	
	public void getRecord(Connection con, String busEntityUid, 
			Map<String, Object> record) throws SQLException;
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	
	public int delete(Connection con, String connectionUid) throws SQLException;
	
	public void getRecordsByName(Connection con, String name,
			Vector<Map<String, Object>> records) throws SQLException;
	
	public boolean isContainCategory(Connection con, String categoryUid) throws SQLException;

	public boolean isNameExisting(Connection con, String name) throws SQLException;

	public boolean isNameExisting(Connection con, String name, String uid) throws SQLException;
	
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException;
	
	/**
	 * Fills busEntityNameMap, a String-to-String map, from a list of UIDs instead of returning a
	 * result.
	 */
	public void getBusEntityNameByUids(Connection con,
			List<String> busEntityUidList,
			Map<String, String> busEntityNameMap) throws SQLException;
	
}
