/*
 * Reads and deletes over the PrimaryJCSQueue table, with no parent interface.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPrimaryJCSQueue {
	String TABLE_NAME = "PrimaryJCSQueue";

	String COLUMN_NAMES[] = new String[] { "seq", "optype", "optable", "objid", "stamp" };

	void getRecords(Connection conn, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * Deletes by the seq column, passed as an Integer.
	 */
	int delete(Connection conn, Integer seq) throws SQLException;

	/**
	 * Deletes by the optable and objid columns instead of by seq.
	 */
	int deleteByOpTableAndObjID(Connection conn, String opTable, String objId) throws SQLException;
}
