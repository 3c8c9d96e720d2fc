/*
 * Declares JDBC operations on FileSourceCategory rows with uid, name and description columns.
 * These include existence checks by uid or by name and the isReferenceFileSource check.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSourceCategory {
    String TABLE_NAME = "FileSourceCategory";
    String[] COLUMN_NAMES = {"FSCategoryUID", "FSCategoryname", "Description"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;
	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;
	int delete(Connection conn, String uid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
	/**
	 * Fills the Map the caller passes; since the return type is void, nothing else carries the
	 * result.
	 */
	void getRecord(Connection conn, String uid, Map<String, Object> recs) throws SQLException;

	boolean isUidExisting(Connection conn, String uid) throws SQLException;
	boolean isNameExisting(Connection conn, String name) throws SQLException;
	boolean isReferenceFileSource(Connection conn, String uid) throws SQLException;
}
