/*
 * Extends the same-named interface in com.lanmeren.trinity.db, inheriting its COLUMN_NAMES, and
 * adds writes, lookups by table name and by update time, uid and name existence checks, and
 * selectNow.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

/**
 * MetaTable table interface.
 */
public interface IDBMetaTable extends com.lanmeren.trinity.db.IDBMetaTable {

    /**
     * A new array holding the inherited COLUMN_NAMES minus its last entry: five names would yield
     * the first four. An empty COLUMN_NAMES would make copyOfRange throw IllegalArgumentException,
     * since from 0 exceeds to -1, when the interface initializes.
     */
    public static final String[] COLUMN_NAMES_WITHOUT_UPDATE_TIME = Arrays.copyOfRange(COLUMN_NAMES, 0, COLUMN_NAMES.length - 1);

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    public void update(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public void getRecordsByTableName(Connection con, String tableName, Vector<Map<String, Object>> vec) throws SQLException;

    public void getRecordByDBAndTable(Connection con, String databaseUid, String tableName, Map<String, Object> rMap) throws SQLException;

    public void getRecordsByUpdateTime(Connection con, String databaseUid, String updateTime, Vector<Map<String, Object>> vec) throws SQLException;

    public boolean isUidExisting(Connection con, String uid) throws SQLException;

    public boolean isNameExisting(Connection con, String databaseUid, String name) throws SQLException;

    public boolean checkUpdateTimeExisting(Connection con) throws SQLException;

    public String selectNow(Connection con) throws SQLException;

}
