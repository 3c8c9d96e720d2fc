/*
 * Declares insert, update, delete and lookup by uid for DisSchedule rows, each run on a Connection
 * the caller passes in.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBDisSchedule {
    String TABLE_NAME = "DisSchedule";
    String[] ALL_COLUMN_NAMES = {"scheduleuuid", "jobname", "description", "activate", "jobgroup", "cronexpression",
            "jobtype", "xmldata", "starttime", "endtime", "status", "joblog"};
    /**
     * COLUMN_NAMES is the first eight entries of ALL_COLUMN_NAMES in the same order, leaving out
     * starttime, endtime, status and joblog.
     */
    String[] COLUMN_NAMES = {"scheduleuuid", "jobname", "description", "activate", "jobgroup", "cronexpression",
            "jobtype", "xmldata"};

    int insert(Connection conn, Map<String, Object> rec) throws SQLException;

    /**
     * Unlike delete and getRecord, update takes no uid argument, so the record map is its only
     * input.
     */
    int update(Connection conn, Map<String, Object> rec) throws SQLException;

    int delete(Connection conn, String uid) throws SQLException;

    void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

    boolean isUidExisting(Connection conn, String uid) throws SQLException;
}
