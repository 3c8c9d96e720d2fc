/*
 * Declares insert, read and delete on ConnectionRelation, whose two columns pair a category uid
 * with a connection uid. Deletion is keyed only by the connection side.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnectionRelation {
	String TABLE_NAME = "ConnectionRelation";
	String[] COLUMN_NAMES = {"ConncategoryUID", "ConnectionUID"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int deleteByConnectionUid(Connection conn, String connectionUid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
}
