/*
 * Extends the base task DB interface with many task lookups that run on a Connection the caller
 * passes in. Tasks can be found by upstream uid, job and flow uids, status, status plus date
 * ranges, flow task uid, or a combined filter.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Task DB interface
 */
public interface IDBTask extends com.lanmeren.trinity.db.IDBTask {

    public List<Map<String, Object>> getRecordsByUpstreamUid(Connection connection, String upstreamUid) throws SQLException;

    /**
     * The sameJobFlow flag changes how the uid set is applied to the query.
     */
    public List<Map<String, Object>> getRecordsByJobAndFlowUids(Connection connection, Set<String> jobFlowUids, boolean sameJobFlow) throws SQLException;
    public void getRecordsByTaskStatus(Connection connection, String status, Vector<Map<String, Object>> records) throws SQLException;
    /**
     * Dates come as int arrays rather than a date type, and the results go into the caller's
     * Vector.
     */
    public void getRecordsByTaskStatusAndExeTime(Connection connection, String status, int[] fromDateTime, int[]toDateTime, Vector<Map<String, Object>> records) throws SQLException;
    public void getRecordsByTaskStatusAndTaskTime(Connection connection, String status, int[] fromDateTime, int[]toDateTime, Vector<Map<String, Object>> records) throws SQLException;

    public String getTaskStatusByJobFlowUid(Connection connection, String jobUid, String flowUid) throws SQLException;
    public List<Map<String, Object>> getNeedConfirmationRecords(Connection connection)throws SQLException;

    public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> taskUids)throws SQLException;

    public List<Map<String, Object>> getRecordsByTaskStatuses(Connection connection, Set<String> taskStatuses)throws SQLException;

    /**
     * The date bounds are Integer objects, so a caller may pass null for either one.
     */
    public List<Map<String, Object>> getRecordsByTaskStatusesAndTaskDateTime(Connection connection, Set<String> taskStatuses, Integer taskDateTimeFrom, Integer taskDateTimeTo)throws SQLException;

    /**
     * Returns a map from String to String, keyed by task uid.
     */
    Map<String, String> getJobAndFlowUidsAndTaskTypesByTaskUids(Connection connection, Set<String> taskUids) throws SQLException;
    public List<Map<String, Object>> getRecordsByFlowTaskUid(Connection connection, String flowTaskUid) throws SQLException;

    /**
     * Combines name, description, time bounds as Long timestamps and three uid or value sets into
     * one query.
     */
    List<Map<String, Object>> getRecordsByFilter(Connection connection, String jobName, String description, Long startTimeTs, Long endTimeTs, Set<String> jobAndFlowUids,Set<String> taskTypes,  Set<String> taskStatuses) throws SQLException;

    List<Map<String, Object>> getRecordsByJobAndFlowUidsAndTaskTypes(Connection connection, Set<String> jobAndFlowUids, Set<String> taskTypes) throws SQLException;

    /**
     * The grantedJobFlowUids list is passed in so the caller controls which job and flow uids are
     * visible in the results.
     */
    public void getRecordsByUuidEx(Connection connection, String uid, Integer type, Vector<Map<String, Object>> records, List<String> grantedJobFlowUids) throws SQLException;
}
