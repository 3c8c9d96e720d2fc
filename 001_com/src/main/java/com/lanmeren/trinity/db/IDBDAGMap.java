/*
 * Declares the reads and writes of a DAG's map text, keyed by its UID; every method runs on a
 * Connection the caller supplies and passes database failures on as SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Contract for the JobDAGMap table, which has the columns JobDAGUID and DAGMap.
 */
public interface IDBDAGMap {
    public static final String TABLE_NAME = "JobDAGMap";
    public static final String[] COLUMN_NAMES = new String[]{"JobDAGUID", "DAGMap"};

    
    public void getRecordsByDAGUID(Connection dbCon, String _dagUid, Vector<Map<String, Object>> vtData) throws SQLException;

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    /**
     * Returns the map text alone; DBDAGMap gives null when no row matches.
     */
    public String getMap(Connection dbCon, String _dagUid) throws SQLException;

    public void getRecord(Connection dbCon, String _dagUid, Map<String, Object> map) throws SQLException;

    public int insert(Connection dbCon, String _dagUid, String _dagMap) throws SQLException;

    public int insertFromVC(Connection dbCon, Map<String, Object> mapDBJobDAGMap) throws SQLException;

    /**
     * Changes an existing row only; DBDAGMap returns 0 for a UID without one.
     */
    public int update(Connection dbCon, String _dagUid, String _dagMap) throws SQLException;
}
