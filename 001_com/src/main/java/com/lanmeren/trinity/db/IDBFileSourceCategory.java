/*
 * Declares listing and single-record reads, by uid or by name, for the FileSourceCategory table.
 * Each read returns void and passes its result back through the caller's vector or map, and no
 * write operation is declared.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSourceCategory {
    public static final String TABLE_NAME = "FileSourceCategory";
    public static final String[] COLUMN_NAMES = new String[]{"FSCategoryUID", "FSCategoryname", "Description"};

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    public void getRecord(Connection dbCon, String _uid, Map<String, Object> _map) throws SQLException;

    public void getRecordByName(Connection dbCon, String _name, Map<String, Object> _map) throws SQLException;
}
