/*
 * Extends the base task job log interface with three queries, all run on a caller-supplied
 * Connection. The queries look up rows by a set of task uids, by one task, job and flow triple, or
 * by a list of job states.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task job log DB interface
 */
public interface IDBTaskJobLog extends com.lanmeren.trinity.db.IDBTaskJobLog {
    public List<Map<String, Object>> getRecordsByTaskUIDs(Connection connection, Set<String> taskUids) throws SQLException;

    public List<Map<String, Object>> getRecordsByTJFUID(Connection connection, String taskUid, String jobUid, String flowUid) throws SQLException;

    /**
     * Takes a List, unlike the Set used above, so repeated states are not ruled out by the type.
     */
    public List<Map<String, Object>> getRecordsByJobStatuses(Connection connection, List<String> jobStates) throws SQLException;
}
