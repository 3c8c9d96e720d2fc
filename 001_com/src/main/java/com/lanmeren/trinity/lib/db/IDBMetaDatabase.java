/*
 * Works on the MetaDatabase table: insert, update and delete by DatabaseUID, reads of all rows, of
 * one row or of the rows matching a name, and a uid existence check. Results come back only
 * through caller-supplied maps and vectors, because every read method returns void.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Meta Database table interface.
 *
 */
public interface IDBMetaDatabase {

    public static final String TABLE_NAME = "MetaDatabase";
    public static final String[] COLUMN_NAMES = {
        "MetaDatabaseUID", "MetaDatabaseName", "Description"
        , "DatabaseType", "XMLData", "LastUpdateTime"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    public int update(Connection con, String DatabaseUID, Map<String, Object> map) throws SQLException;

    public int delete(Connection con, String DatabaseUID) throws SQLException;

    public void getRecords(Connection con, Vector<Map<String, Object>> vecRecords) throws SQLException;

    public void getRecord(Connection con, String DatabaseUID, Map<String, Object> rMap) throws SQLException;

    /**
     * Fills a vector rather than a single map, so callers should expect zero or more matching
     * rows.
     */
    public void getRecordsByName(Connection con, String name, Vector<Map<String, Object>> vecRecords) throws SQLException;

    public boolean isUidExisting(Connection con, String uid) throws SQLException;

}
