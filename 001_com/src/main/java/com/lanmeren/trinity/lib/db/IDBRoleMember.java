/*
 * The RoleMember table pairs a RoleUID with a UserUID; inserts, deletes and lookups can work from
 * either side of that pair.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBRoleMember {
	String TABLE_NAME = "RoleMember";

	String[] COLUMN_NAMES = new String[] { "RoleUID", "UserUID"};

	int insert(Connection conn, Map<String, Object> record) throws SQLException;

	/**
	 * Removes every membership of one role; deleteByUserUid below does the same for one user.
	 */
	int deleteByRoleUid(Connection conn, String roleUid) throws SQLException;

	int deleteByUserUid(Connection conn, String userUid) throws SQLException;

	int deleteByRoleUidAndUserUid(Connection conn, String roleUid, String userUid) throws SQLException;

	/**
	 * The list reads return void and add their rows to the caller's Vector.
	 */
	void getRecordsByRoleUid(Connection conn, String roleUid, Vector<Map<String, Object>> records) throws SQLException;

	void getRecordsByUserUid(Connection conn, String userUid, Vector<Map<String, Object>> records) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> records) throws SQLException;

	boolean isPKsExisting(Connection conn, String roleUid, String userUid) throws SQLException;

}
