/*
 * Declares read-only access to the ConnectionCategory table: list all categories, or fetch one by
 * UID or by name into a caller-supplied map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnectionCategory {
	
	public static final String TABLE_NAME = "ConnectionCategory";
	
	public static final String[] COLUMN_NAMES = {
		"ConnCategoryUID",
		"ConnCategoryName",
		"Description"
	};
	
	public void getRecords(Connection con, 
			Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecord(Connection con, String connCategoryUid, 
			Map<String, Object> record) throws SQLException;
	
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException;
	
}
