/*
 * Extends the base task step log interface with lookups on a caller-supplied Connection. Rows can
 * be found by a set of task uids, by task and job uids, or by task, job and step uids.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task step log DB interface
 */
public interface IDBTaskStepLog extends com.lanmeren.trinity.db.IDBTaskStepLog {
    public List<Map<String, Object>> getRecordsByTaskUIDs(Connection connection, Set<String> taskUids) throws SQLException;

    /**
     * Adding the step uid narrows the task and job lookup below down to a single step.
     */
    public List<Map<String, Object>> getRecordsByTJSUID(Connection connection, String taskUid, String jobUid, String stepUid) throws SQLException;

    public List<Map<String, Object>> getRecordsByTJUID(Connection connection, String taskUid, String jobUid) throws SQLException;
}
