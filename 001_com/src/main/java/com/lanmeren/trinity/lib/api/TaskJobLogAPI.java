/*
 * Read-only queries on task job logs. Each method validates its arguments, throwing
 * JCSRuntimeException before any database work, then opens one connection in try-with-resources
 * and maps the IDBTaskJobLog records to DTOs.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBTaskJobLog;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TaskJobLogDTO;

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
public class TaskJobLogAPI extends AbstractAPI<TaskJobLogDTO>{

    @Autowired
    private IDBTaskJobLog dbTaskJobLog;

    public List<TaskJobLogDTO> getTaskJobLogsByTaskUids(Set<String> taskUids) throws SQLException {

        // An empty set is rejected, and one invalid uid rejects the whole set. A null set throws
        // NullPointerException at isEmpty.
        if(taskUids.isEmpty() || taskUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))){
            throw new JCSRuntimeException("Contain invalid value of taskuid : " + taskUids);
        }

        try(Connection connection = getConnection()){
            // Uses the inherited list conversion here, unlike the per-record stream mapping in the
            // other methods.
            return convertToDTOs(dbTaskJobLog.getRecordsByTaskUIDs(connection, taskUids));
        }
    }

    public List<TaskJobLogDTO> getTaskJobLogsByTaskUid(String taskUid) throws SQLException {

        if(!StrUtil.checkUUID(taskUid)){
            throw new JCSRuntimeException("Invalid valid of taskuid : " + taskUid);
        }

        try(Connection connection = getConnection()){
            // getRecordsByTaskUID fills this vector in place.
            Vector<Map<String, Object>> records = new Vector<>();
            dbTaskJobLog.getRecordsByTaskUID(connection, taskUid, records);
            return records.stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    public List<TaskJobLogDTO> getTaskJobLogsByTJFUid(String taskUid, String jobUid, String flowUid) throws SQLException {

        // The uids are checked in order task, job, flow, and only the first invalid one is
        // reported.
        if(!StrUtil.checkUUID(taskUid)){
            throw new JCSRuntimeException("Invalid valid of taskuid : " + taskUid);
        }

        if(!StrUtil.checkUUID(jobUid)){
            throw new JCSRuntimeException("Invalid valid of jobuid : " + jobUid);
        }

        if(!StrUtil.checkUUID(flowUid)){
            throw new JCSRuntimeException("Invalid valid of flowuid : " + flowUid);
        }

        try(Connection connection = getConnection()){
            return dbTaskJobLog.getRecordsByTJFUID(connection, taskUid, jobUid, flowUid).stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    public List<TaskJobLogDTO> getTaskJobLogsByJobStatuses(List<String> jobStatuses) throws SQLException {

        // Each status must be non-null and at most one character, and is uppercased. Example:
        // ["r", "D"] becomes ["R", "D"]; "" passes unchanged and "ab" throws. An empty list passes
        // straight through to the query.
        jobStatuses = jobStatuses.stream()
                .map(s -> {
                    if(s == null || s.length() > 1){
                        throw new JCSRuntimeException("Unsupported format of jobstatus : " + s);
                    }else{
                        return s.toUpperCase();
                    }
                }).collect(Collectors.toList());

        try(Connection connection = getConnection()){
            return dbTaskJobLog.getRecordsByJobStatuses(connection, jobStatuses).stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }
}
