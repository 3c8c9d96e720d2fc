/*
 * Works on the Metarelation table: inserts from string-valued or object-valued maps, reads by job
 * step uid (optionally with two types) or by source uid, and deletes by a list of relation uids or
 * by step uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMetarelation {

    public static final String TABLE_NAME = "Metarelation";
    public static final String[] COLUMN_NAMES = {
            "metarelationuid", "metarelationtype", "jobstepuid", "connectionhash", "sourceuid", "sourcetype", "sourcename",
            "targetuid", "targettype", "targetname", "status"
    };

    /**
     * Index-aligned with COLUMN_NAMES: both hold 11 names and differ only at indexes 0 and 1,
     * where relationuid and relationtype replace metarelationuid and metarelationtype.
     */
    public static final String[] INSERT_COLUMN_NAMES = {
            "relationuid", "relationtype", "jobstepuid", "connectionhash", "sourceuid", "sourcetype", "sourcename",
            "targetuid", "targettype", "targetname", "status"
    };

    /**
     * Separate method names are needed because overloads differing only in the map's type argument
     * would have the same erasure.
     */
    public int insertForString(Connection con, Map<String, String> hmRecord) throws SQLException;
    public int insertForObject(Connection con, Map<String, Object> hmRecord) throws SQLException;

    public void getRecordsByStepUid(Connection con, String stepUid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public void getRecordsByStepUidAndTypes(Connection con, String stepUid, String firstType, String secondtype, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public void getRecordsBySourceUid(Connection con, String sourceUid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public void deleteByRelationUids(Connection con, List<String> relationUids) throws SQLException;

    public int deleteMetarelationByStepUid(Connection con, String jobStepUid) throws SQLException;

}
