/*
 * Reads plugin category rows from the streamjob.plugincategory table through StreamDBUtil and
 * returns each row as a map keyed by column name. Every query starts from a SELECT built over the
 * shared COLUMN_NAMES list and may add a filter. The list queries also sort by PluginCategoryName.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobPluginCategory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBStreamJobPluginCategory implements IDBStreamJobPluginCategory {
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static DBStreamJobPluginCategory dbStreamJobPluginCategory;
	
	private DBStreamJobPluginCategory() {}
	
	/**
	 * Returns the shared instance, creating it on the first call. The private constructor makes
	 * this the only way to obtain one.
	 */
	public static DBStreamJobPluginCategory getInstance() {
		if (dbStreamJobPluginCategory == null)
			dbStreamJobPluginCategory = new DBStreamJobPluginCategory();
		
		return dbStreamJobPluginCategory;
	}
	
	//retrieve all records
	@Override
	public List<Map<String,Object>> getRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugincategory", COLUMN_NAMES);
		// Sorting by name gives callers the categories in alphabetical order.
		builder.append(" ORDER BY PluginCategoryName");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch(SQLException e) {
			// SQL errors are rethrown unchanged, not wrapped.
			throw e;
		}
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String pluginCategoryName) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugincategory", COLUMN_NAMES);
		builder.append(" WHERE pluginCategoryName = ?");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con,  
					builder.toString(), pluginCategoryName);
			// Only the first matching row is returned. When nothing matches, a new empty map is
			// returned rather than null, so callers test for isEmpty.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		} catch(SQLException e) {
			throw e;
		}
	}
	
	/**
	 *  Retrieve all records based on the type
	 */
	@Override
	public List<Map<String,Object>> getRecordsByType(Connection con, String... types) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.plugincategory", COLUMN_NAMES);
		
		// When types is null or empty, the WHERE clause is skipped and every category is listed.
		if (types != null && types.length != 0) {
			builder.append(" WHERE type in (");
			// Adds one placeholder per type. For example, types "A" and "B" give " WHERE type in
			// (?,?" once the trailing comma is cut and before the closing bracket is added.
			for (String type : types)
				builder.append("?,");
	
			//remove last comma
			builder.setLength(builder.length() - 1);
			//close WHERE IN clause
			builder.append(")");
		}

		builder.append(" ORDER BY PluginCategoryName");
		
		try {
			// The cast hands the array itself over as the bind values, one per placeholder, in the
			// same order as the loop above.
			return StreamDBUtil.executeSELECT(con, builder.toString(), (Object[])types);
		} catch(SQLException e) {
			throw e;
		}
	}

}
