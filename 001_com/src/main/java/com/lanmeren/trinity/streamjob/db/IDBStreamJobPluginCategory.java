/*
 * Declares read-only access to plugin category rows in streamjob.plugincategory: all rows, one row
 * by name, or rows by type.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobPluginCategory
{
	public static final String TABLE_NAME = "streamjob.plugincategory";
	/**
	 * Unlike the other tables' lists, these column names are mixed case.
	 */
	public static final String[] COLUMN_NAMES = {"PluginCategoryName", "Activate", "Type"};
	
	public List<Map<String, Object>> getRecords(Connection connection) throws SQLException;
	
	public Map<String, Object> getRecord(Connection connection, String pluginCategoryName) throws SQLException;
	
	/**
	 * Varargs, so callers can pass any number of types, including none.
	 */
	public List<Map<String, Object>> getRecordsByType(Connection connection, String... types) throws SQLException;
}
