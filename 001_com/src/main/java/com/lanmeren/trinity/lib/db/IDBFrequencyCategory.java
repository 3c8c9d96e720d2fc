/*
 * Declares JDBC operations on FrequencyCategory rows with uid, name and description columns. It
 * covers insert, update and delete, reads into caller-supplied containers, and boolean checks by
 * uid, by name and through isReferenceFrequency.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequencyCategory {
    String TABLE_NAME = "FrequencyCategory";
    /**
     * FreqCategoryUID is also the first column in FrequencyRelation's COLUMN_NAMES.
     */
    String[] COLUMN_NAMES = {"FreqCategoryUID", "FreqCategoryName", "Description"};

    int insert(Connection conn, Map<String, Object> rec) throws SQLException;

    int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    int delete(Connection conn, String uid) throws SQLException;

    void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

    boolean isUidExisting(Connection conn, String uid) throws SQLException;

    boolean isNameExisting(Connection conn, String name) throws SQLException;

    boolean isReferenceFrequency(Connection conn, String uid) throws SQLException;
}
