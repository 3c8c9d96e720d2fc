/*
 * Plugin queries on a caller-supplied Connection. The list queries return rows as maps, while the
 * three JoinLicense lookups return void and fill a map the caller passes in.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db.
 */
public interface IDBPlugin extends com.lanmeren.trinity.db.IDBPlugin {
	List<Map<String, Object>> getAll(Connection conn) throws SQLException;

	/**
	 * Filters by a Set, so the ids passed in can never repeat.
	 */
	List<Map<String, Object>> getRecordsByPluginIds(Connection conn, Set<String> pluginIds) throws SQLException;

	/**
	 * Looks up by type and name together, unlike the id-only and name-only variants below.
	 */
	void getRecordJoinLicenseByTypeAndName(Connection conn, String pluginType, String pluginName,
			Map<String, Object> record) throws java.sql.SQLException;

	void getRecordJoinLicenseById(Connection conn, String pluginId, Map<String, Object> record) throws java.sql.SQLException;

	void getRecordJoinLicenseByName(Connection conn, String pluginName, Map<String, Object> record)
			throws java.sql.SQLException;
}
