/*
 * Alias inserts, updates, deletes and lookups on a caller-supplied Connection. The list lookups
 * return void and hand their rows back through a Vector the caller passes in.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db. Aliases are addressed by uid
 * together with parentUid.
 */
public interface IDBObjectAlias extends com.lanmeren.trinity.db.IDBObjectAlias {
	int insert(Connection conn, Map<String, Object> record) throws SQLException;

	int update(Connection conn, String uid, String parentUid, Map<String, Object> record) throws SQLException;

	int delete(Connection conn, String uid, String parentUid) throws SQLException;

	/**
	 * The parent key is named parent here. Results are added to the caller's Vector, whose methods
	 * are synchronized.
	 */
	void getRecordsByParentUid(Connection conn, String parent, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * The four get...Records lookups share one signature: a uid, a name and a Vector to fill.
	 */
	void getDomainRecords(Connection conn, String uid, String name, Vector<Map<String, Object>> records)
			throws SQLException;

	void getAgentRecords(Connection conn, String uid, String name, Vector<Map<String, Object>> records)
			throws SQLException;

	void getFrequencyRecords(Connection conn, String uid, String name, Vector<Map<String, Object>> records)
			throws SQLException;

	void getConnectionRecords(Connection conn, String uid, String name, Vector<Map<String, Object>> records)
			throws SQLException;

	/**
	 * Unlike the lookups, the name check also takes a kind string.
	 */
	boolean isNameExisting(Connection conn, String name, String kind) throws SQLException;
}
