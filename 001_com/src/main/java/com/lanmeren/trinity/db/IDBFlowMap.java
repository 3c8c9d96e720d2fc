/*
 * Declares reads and writes for the JobFlowMap table, which stores a flow map string per job flow
 * uid. getMap returns the map string directly, while the other reads hand results back through the
 * caller's map or vector.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFlowMap {
    public static final String TABLE_NAME = "JobFlowMap";
    public static final String[] COLUMN_NAMES = new String[]{"JobFlowUID", "FlowMap"};

    
    public void getRecordsByFlowUID(Connection dbCon, String _flowUid, Vector<Map<String, Object>> vtData) throws SQLException;

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    public String getMap(Connection dbCon, String _flowUid) throws SQLException;

    public void getRecord(Connection dbCon, String _flowUid, Map<String, Object> map) throws SQLException;

    public int insert(Connection dbCon, String _flowUid, String _flowMap) throws SQLException;

    /**
     * Takes the whole record as one map instead of the separate uid and map arguments that insert
     * uses.
     */
    public int insertFromVC(Connection dbCon, Map<String, Object> mapDBJobFlowMap) throws SQLException;

    public int update(Connection dbCon, String _flowUid, String _flowMap) throws SQLException;
}
