/*
 * Extends the base task log interface with queries on a caller-supplied Connection. Rows can be
 * found by upstream uid, task uids, a job and flow uid, a flow task uid, a date cutoff, or a
 * combined filter, and there is a lookup for the latest successful run of each job and flow uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task log DB interface
 */
public interface IDBTaskLog extends com.lanmeren.trinity.db.IDBTaskLog {
    public List<Map<String, Object>> getRecordsByUpstreamUid(Connection connection, String upstreamUid) throws SQLException;

    public List<Map<String, Object>> getRecordsByUids(Connection conn, Set<String> uids) throws SQLException;

    /**
     * Takes a set of job and flow uids and returns a list, with one latest successful record
     * expected for each uid.
     */
    public List<Map<String, Object>> getLatestSucceedRecordByJobAndFlowUids(Connection conn, Set<String> jobFlowUids) throws SQLException;

    public List<Map<String, Object>> getRecordsByJobAndFlowUid(Connection conn, String jobAndFlowUid) throws SQLException;

    public List<Map<String, Object>> getRecordsByFlowTaskUid(Connection conn, String flowTaskUid) throws SQLException;

    /**
     * The cutoff date comes as separate year, month and day ints, so the caller splits it before
     * the call.
     */
    public List<Map<String, Object>> getRecordsByJobAndFlowUidBeforeTaskDateTime(Connection conn, String jobAndFlowUid, int year,
                                                        int month, int day) throws SQLException;
    /**
     * The time bounds are Long objects, so either one may be null.
     */
    List<Map<String, Object>> getRecordsByFilter(Connection connection, String jobName, String flowName, Long startTimeTs, Long endTimeTs, Set<String> jobAndFlowUids, Set<String> taskUids) throws SQLException;
}
