/*
 * Declares JDBC operations on ExcludeFrequency rows, addressed by uid or by name. Reads are
 * written into caller-supplied containers, and the Connection is passed on each call.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBExcludeFrequency {
    String TABLE_NAME = "ExcludeFrequency";
    /**
     * The listed columns are a uid, a name, a description and activate; excludefrequencyuid also
     * appears in ExcludeFrequencyList and FreqExclude.
     */
    String[] COLUMN_NAMES = {"excludefrequencyuid", "excludefrequencyname", "description", "activate"};

    int insert(Connection conn, Map<String, Object> rec) throws SQLException;

    int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    int delete(Connection conn, String uid) throws SQLException;

    void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

    void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

    boolean isUidExisting(Connection conn, String uid) throws SQLException;

    boolean isNameExisting(Connection conn, String name) throws SQLException;
}
