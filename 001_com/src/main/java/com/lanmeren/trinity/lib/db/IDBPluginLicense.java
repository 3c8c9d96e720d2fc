/*
 * Names the PluginLicense table, whose rows pair a PluginID with a LicenseKey, and declares a
 * lookup for many plugin ids at once.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBPluginLicense {
	String TABLE_NAME = "PluginLicense";

	String[] COLUMN_NAMES = new String[] { "PluginID", "LicenseKey" };

	List<Map<String, Object>> getRecordsByPluginIds(Connection conn, Set<String> pluginIds) throws SQLException;
}
