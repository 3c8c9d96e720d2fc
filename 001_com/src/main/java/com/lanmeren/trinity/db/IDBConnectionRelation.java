/*
 * Declares reads from the ConnectionRelation table, which pairs connection categories with
 * connections; getRecordsByConnUid fills a single map for one connection instead of a vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnectionRelation {
	
	public static final String TABLE_NAME = "ConnectionRelation";
	
	public static final String[] COLUMN_NAMES = {
		"ConnCategoryUID",
		"ConnectionUID"
	};
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecordsByConnUid(Connection con, String connectionUid, Map<String, Object> record) throws SQLException;
	
}
