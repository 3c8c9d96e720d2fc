/*
 * Adds role insert, update and existence checks to the parent, each run on a caller-supplied
 * Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db.
 */
public interface IDBRole extends com.lanmeren.trinity.db.IDBRole {
	int insert(Connection conn, Map<String, Object> record) throws SQLException;

	/**
	 * The uid is passed separately from the record map.
	 */
	int update(Connection conn, String uid, Map<String, Object> record) throws SQLException;

	boolean isUidExisting(Connection conn, String roleUid) throws SQLException;

	/**
	 * Checks by name, where isUidExisting checks by key.
	 */
	boolean isNameExisting(Connection conn, String name) throws SQLException;
}
