/*
 * Spring service that fetches step log rows for tasks and converts them to TaskStepLogDTO objects.
 * Lookups go by a set of task uids, by a single task uid, or by a task uid narrowed by job uid
 * and, optionally, step uid. Each method rejects any argument that is not a UUID before it opens a
 * connection through the inherited getConnection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBTaskStepLog;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TaskStepLogDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskStepLogAPI extends AbstractAPI<TaskStepLogDTO> {
    @Autowired
    private IDBTaskStepLog dbTaskStepLog;

    /**
     * The set must be non-null and non-empty, and one bad uid rejects the whole call. The full
     * returned row collection goes to the inherited list converter.
     */
    public List<TaskStepLogDTO> getTaskStepLogsByTaskUids(Set<String> taskUids) throws SQLException {
        if (taskUids.isEmpty() || taskUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))) {
            throw new JCSRuntimeException("Contain invalid value of taskuid : " + taskUids);
        }
        try (Connection connection = getConnection();) {
            return convertToDTOs(dbTaskStepLog.getRecordsByTaskUIDs(connection, taskUids));
        }
    }

    /**
     * The DB call fills the vector in place, and each row becomes one DTO in the same order.
     */
    public List<TaskStepLogDTO> getTaskStepLogsByTaskUid(String taskUid) throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid valid of taskuid : " + taskUid);
        }
        try (Connection connection = getConnection();) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbTaskStepLog.getRecords(connection, taskUid, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    /**
     * The uids are checked in the order task, job, step, so the message names the first invalid
     * one; the DB method filters on all three together.
     */
    public List<TaskStepLogDTO> getTaskStepLogsByTJSUid(String taskUid, String jobUid, String stepUid)
            throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid valid of taskuid : " + taskUid);
        }
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid valid of jobuid : " + jobUid);
        }
        if (!StrUtil.checkUUID(stepUid)) {
            throw new JCSRuntimeException("Invalid valid of stepuid : " + stepUid);
        }
        try (Connection connection = getConnection();) {
            return dbTaskStepLog.getRecordsByTJSUID(connection, taskUid, jobUid, stepUid).stream()
                    .map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Checks the task uid and then the job uid, stopping at the first invalid one; the rows come
     * from the two-uid query.
     */
    public List<TaskStepLogDTO> getTaskStepLogsByTJUid(String taskUid, String jobUid) throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid valid of taskuid : " + taskUid);
        }
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid valid of jobuid : " + jobUid);
        }
        try (Connection connection = getConnection();) {
            return dbTaskStepLog.getRecordsByTJUID(connection, taskUid, jobUid).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

}
