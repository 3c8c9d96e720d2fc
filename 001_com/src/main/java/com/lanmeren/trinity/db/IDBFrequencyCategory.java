/*
 * Declares reads, name checks, insert, update and delete for the FrequencyCategory table, which
 * holds a category uid, name and description. The writes and name checks throw the general
 * Exception, while the reads throw only SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequencyCategory {
    public static final String TABLE_NAME = "FrequencyCategory";
    public static final String[] COLUMN_NAMES = new String[]{"FreqCategoryUID", "FreqCategoryName", "Description"};

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    /**
     * The map comes before the uid here, the reverse of the order getRecord takes in the other
     * tables.
     */
    public void getRecord(Connection dbCon, Map<String, Object> _map, String _uid) throws SQLException;

    public void getRecordByName(Connection dbCon, String _name, Map<String, Object> _map) throws SQLException;

    public boolean isNameExisting(Connection dbCon,String _fqCategoryName) throws Exception;

    public boolean isNameExisting(Connection dbCon,String _fqCategoryName,String _fqCategoryUID) throws Exception;

    public int insert(Connection dbCon,Map<String,Object> _map) throws Exception;

    public int update(Connection dbCon,Map<String,Object> _map) throws Exception;

    public int delete(Connection dbCon,String _fqCategoryUID) throws Exception;
}
