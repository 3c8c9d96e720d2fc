/*
 * Spring service that returns server-side task status log entries between two times as
 * TaskStatusServerLogDTO objects, converting each row map with Jackson's ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBTaskStatusServerLog;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TaskStatusServerLogDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskStatusServerLogAPI {
    @Autowired
    private IDBTaskStatusServerLog dbTaskStatusSeverLog;
    @Autowired
    private ObjectMapper mapper;

    /**
     * No uid filter applies here, so the time range alone bounds the result. Both Dates must be
     * non-null and are sent to the query as epoch milliseconds.
     */
    public List<TaskStatusServerLogDTO> getLogsByTime(Date timeBegin, Date timeEnd) throws SQLException {
        if (timeBegin == null || timeEnd == null) {
            throw new JCSRuntimeException("Please specify both of begin and end time.");
        }
        // The connection comes from the static ConnectionUtil because this class does not extend
        // AbstractAPI; try-with-resources closes it after the rows are converted.
        try (Connection connection = ConnectionUtil.getConnection();) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbTaskStatusSeverLog.getSortedRecordsByTime(connection, timeBegin.getTime(), timeEnd.getTime(), records);
            return records.stream().map(this::convertToDto).collect(Collectors.toList());
        }
    }

    private TaskStatusServerLogDTO convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, TaskStatusServerLogDTO.class);
    }
}
