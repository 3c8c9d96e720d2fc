/*
 * Declares JDBC access to GroupMember rows, each pairing a group uid with a user uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBGroupMember {
	String TABLE_NAME = "GroupMember";
	String[] COLUMN_NAMES = {"GroupUid", "UserUid"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	/**
	 * Rows can be removed by group, by user or by the exact pair, and isPKsExisting checks for
	 * that pair.
	 */
	int deleteByGroupUid(Connection conn, String groupUid) throws SQLException;

	int deleteByUserUid(Connection conn, String userUid) throws SQLException;

	int deleteByGroupUidAndUserUid(Connection conn, String groupUid, String userUid) throws SQLException;

	/**
	 * Reads are likewise offered from either side and fill the caller's Vector.
	 */
	void getRecordsByGroupUid(Connection conn, String groupUid, Vector<Map<String, Object>> recs) throws SQLException;
	
	void getRecordsByUserUid(Connection conn, String userUid, Vector<Map<String, Object>> recs) throws SQLException;

	boolean isPKsExisting(Connection conn, String groupUid, String userUid) throws SQLException;
}
