/*
 * Works on the MetaLookupTable table, whose rows carry a MetaDatabaseUID, so reads and deletes act
 * either per lookup table or per meta database. getKeyValueMap alone takes no Connection and
 * declares no SQLException.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Meta Lookup table interface.
 *
 */
public interface IDBMetaLookupTable {

    public static final String TABLE_NAME = "MetaLookupTable";
    public static final String[] COLUMN_NAMES = {
        "LookupTableUID", "LookupTableName", "MetaDatabaseUID", "Description",
        "LookupTableType", "VersionNumber", "XMLData", "LastUpdateTime"
    };

    public void getRecordsByDB(Connection con, String uid, Vector<Map<String, Object>> vecRecords) throws SQLException;

    public void getRecord(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    public int delete(Connection con, String uid) throws SQLException;

    public int deleteByDBUid(Connection con, String uid) throws SQLException;

    /**
     * Takes no uid argument, so the row to update has to be identified from the map's own entries.
     */
    public void update(Connection con, Map<String, Object> map) throws SQLException;

    public Map<String, String> getKeyValueMap(String metaDatabaseUid);

    public String getDBLookupName(Connection con, String uid) throws SQLException;

    public boolean isExisting(Connection con, String uid) throws SQLException;

    /**
     * Lacks the public modifier, but interface methods are implicitly public, so it is as visible
     * as the rest.
     */
    void getRecords(Connection con, Vector<Map<String, Object>> vecRecords) throws SQLException;

}
