/*
 * Covers the JobVersion table, whose column list holds the job settings together with
 * JobVersionUID and the on-line and off-line times. Read methods return void and hand rows back
 * through a Map or a Vector of Maps that the caller creates and owns. Every method takes the
 * caller's Connection and may throw SQLException.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBJobVersion {

    public static final String TABLE_NAME = "JobVersion";

    public static final String[] COLUMN_NAMES = {
        "JobUID", "VersionID", "JobName", "Description"
        , "Activate", "DomainUID", "CategoryUID", "AgentUID", "FrequencyUID", "FileSourceUID"
        , "JobType", "Retry", "RetryInterval", "MaxRetryTime", "RetryMode", "BypassError"
        , "Priority", "TimeWindowBegin", "TimeWindowEnd", "TxDateRule", "TxOffsetDay"
        , "Status", "CreateUserUID", "XMLData", "CriticalJob"
        , "JobVersionUID", "OnlineDateTime", "OffLineDateTime", "RefJobUid"
    };

    /**
     * The version number and the JobVersionUID are passed as separate arguments rather than inside
     * the map.
     */
    public int insert(Connection con, Map<String, Object> map, int _versionID, String _jobVersionUID) throws SQLException;

    public void getRecord(Connection con, String JobUID, Map<String, Object> map) throws SQLException;

    public void getRecords(Connection con, String JobUID, Vector<Map<String, Object>> vector) throws SQLException;

    /**
     * Takes the version id as a String, while insert takes it as an int, so callers convert
     * between the two.
     */
    public void getRecordForVC(Connection con, String JobUID, String _versionId, Map<String, Object> map) throws SQLException;

    public int getRecordsByFindMaxVersionID(Connection con, String JobUID) throws SQLException;

    public void getRecordsByDeleteJobUID(Connection con, ArrayList<String> job_uids) throws SQLException;

    public void getRecordsByOrder(Connection con, String JobVersionUID, Vector<Map<String, Object>> vector) throws SQLException;
}
