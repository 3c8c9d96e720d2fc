/*
 * Adds two pluginlet listings to the parent, one by category uid and one by type, each row
 * returned as a map on the caller's Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db.
 */
public interface IDBPluginlet extends com.lanmeren.trinity.db.IDBPluginlet {
	List<Map<String, Object>> getRecordsByPluginletCategoryUid(Connection conn, String pluginletcategoryuid) throws SQLException;

	List<Map<String, Object>> getRecordsByType(Connection conn, String type) throws SQLException;
}
