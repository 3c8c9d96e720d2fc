/*
 * Adds to its parent a lookup of plugin property rows for a set of plugin ids, run on the caller's
 * Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBPluginProperty extends com.lanmeren.trinity.db.IDBPluginProperty {
	List<Map<String, Object>> getRecordsByPluginIds(Connection conn, Set<String> pluginIds) throws SQLException;
}
