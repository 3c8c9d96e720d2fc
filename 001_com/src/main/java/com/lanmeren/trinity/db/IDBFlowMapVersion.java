/*
 * Declares reads and writes for the JobFlowMapVersion table, which stores flow map strings per
 * flow version uid. Two insert overloads exist: one takes the uid, map string and version
 * separately, and the other takes a record map with a revision and creation time.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFlowMapVersion {
    public static final String TABLE_NAME = "JobFlowMapVersion";
    public static final String[] COLUMN_NAMES = new String[]{"JobFlowVersionUID", "FlowMap"};


    /**
     * Marked deprecated, so the compiler warns every caller; it is keyed by flow uid rather than
     * by flow version uid.
     */
    @Deprecated
    public void getRecordsByFlowUID(Connection dbCon, String _flowUid, Vector<Map<String, Object>> vtData) throws SQLException;

    public String getMap(Connection dbCon, String _flowVersionUid) throws SQLException;

    public int insert(Connection dbCon, String _flowVersionUid, String _flowMap, int _version) throws SQLException;

    public int update(Connection dbCon, String _flowVersionUid, String _flowMap) throws SQLException;

    public void deleteByJobFlowVersionUid(Connection dbCon, String _flowVersionUid) throws SQLException;

    /**
     * Returns void, so the record found for this version, flow uid and creation time comes back
     * only through the passed map.
     */
    void getRecordForVC(Connection dbCon, String _jobVer, String flowUid,
                        Map<String, Object> mapDbHistory, String createdDateTime) throws SQLException;

    void insert(Connection dbCon, Map<String, Object> mapDbHistory, int rev, String createdDateTime) throws SQLException;
}
