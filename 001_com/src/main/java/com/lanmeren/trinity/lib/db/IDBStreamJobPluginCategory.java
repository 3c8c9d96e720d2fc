package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Uses a caller-supplied Connection and fills caller-owned collections.
 */
public interface IDBStreamJobPluginCategory {
	String TABLE_NAME = "streamjob.plugincategory";

	String COLUMN_NAMES[] = new String[] {
			"PluginCategoryName",
			"Activate",
			"Type"
	};

	/**
	 * Get all plugin categories
	 * @param records Out parameter. Returning all plugin categories
	 */
	void getRecords(Connection conn, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * Get plugin category by plugin category name
	 * @param pluginCategoryName In parameter. Search key
	 */
	void getRecord(Connection conn, String pluginCategoryName, Map<String, Object> record) throws SQLException;
	
	/**
	 * Get plugin categories by types
	 * @param records Out parameter. Returning the matching plugin categories
	 */
	void getRecordsByType(Connection conn, Vector<Map<String, Object>> records, String... types) throws SQLException;
}
