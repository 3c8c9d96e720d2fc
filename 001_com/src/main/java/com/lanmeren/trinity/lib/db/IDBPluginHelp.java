/*
 * Names the help.pluginhelp table and its three columns, and declares a lookup by plugin id that
 * fills the caller's map.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBPluginHelp {
	String TABLE_NAME = "help.pluginhelp";

	String[] COLUMN_NAMES = new String[] { "PluginID", "PluginName", "Description" };

	void getRecordById(Connection conn, String pluginId, Map<String, Object> record) throws SQLException;
}
