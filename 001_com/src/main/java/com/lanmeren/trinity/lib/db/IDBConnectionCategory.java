/*
 * Declares JDBC access to rows of the ConnectionCategory table. The caller opens a Connection and
 * passes it to every method. The read methods return void, so their results land in the Map or
 * Vector the caller supplies and reads after the call.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBConnectionCategory {
    String TABLE_NAME = "ConnectionCategory";
    /**
     * Each category row is addressed by its ConncategoryUid value, and names can be checked for
     * existence before insert or update.
     */
    String[] COLUMN_NAMES = {"ConncategoryUid", "ConncategoryName", "Description"};

    void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

    int insert(Connection conn, Map<String, Object> rec) throws SQLException;

    int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    int delete(Connection conn, String uid) throws SQLException;

    boolean isUidExisting(Connection conn, String uid) throws SQLException;

    boolean isNameExisting(Connection conn, String name) throws SQLException;

    boolean isReferenceConnection(Connection conn, String uid) throws SQLException;
}
