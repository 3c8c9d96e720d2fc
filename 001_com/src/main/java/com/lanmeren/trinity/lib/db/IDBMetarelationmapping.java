/*
 * Works on the Metarelationmapping table: single inserts from string or object maps, a batch
 * insert, reads by relation uid, and deletes by relation uids or by job step uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMetarelationmapping {

    public static final String TABLE_NAME = "Metarelationmapping";
    public static final String[] COLUMN_NAMES = {
            "metarelationuid", "mappingseq", "sourcelayout", "sourceseq", "sourcexml",
            "targetlayout", "targetseq", "targetxml"
    };

    /**
     * Same length as COLUMN_NAMES and differing only at indexes 0 and 1, where relationuid and seq
     * replace metarelationuid and mappingseq.
     */
    public static final String[] INSERT_COLUMN_NAMES = {
            "relationuid", "seq", "sourcelayout", "sourceseq", "sourcexml",
            "targetlayout", "targetseq", "targetxml"
    };

    public int insertForString(Connection con, Map<String, String> hmRecord) throws SQLException;
    public int insertForObject(Connection con, Map<String, Object> hmRecord) throws SQLException;
    public int[] insertBatch(Connection con, Vector<Map<String, Object>> vector) throws SQLException;

    public void getRecordsByRelationUid(Connection con, String relationUid, Vector<Map<String, Object>> vecRecords) throws SQLException;
    public void deleteByRelationUids(Connection con, List<String> relationUids) throws SQLException;

    public int deleteMetarelationMappingByStepUid(Connection con, String jobStepUid) throws SQLException;

}
