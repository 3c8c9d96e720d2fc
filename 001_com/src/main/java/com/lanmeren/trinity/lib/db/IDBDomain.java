/*
 * Declares JDBC operations on Domain rows. Inserts and updates take a Map of column values, reads
 * fill a caller-supplied Map or Vector, and every call takes the Connection to use.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDomain {
	String TABLE_NAME = "Domain";
	String[] COLUMN_NAMES = {"DomainUID", "Name", "Description"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	int delete(Connection conn, String uid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	/**
	 * Lookups by name come in two forms: this one fills a Vector, while getRecordByName fills a
	 * single Map.
	 */
	void getRecordsByName(Connection conn, String name, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;

	boolean isReferenceJob(Connection conn, String uid) throws SQLException;
}
