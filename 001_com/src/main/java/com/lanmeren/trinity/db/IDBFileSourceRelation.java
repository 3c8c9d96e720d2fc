/*
 * Declares reads of the FileSourceRelation table, which links a file source category uid to a file
 * source uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSourceRelation {
    public static final String TABLE_NAME = "FileSourceRelation";
    public static final String[] COLUMN_NAMES = new String[]{"FSCategoryUID", "FileSourceUID"};

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    /**
     * Reads by file source uid into a single map rather than a vector.
     */
    public void getRecordsByfsUid(Connection dbCon, String _fsUid, Map<String, Object> map) throws SQLException;
}
