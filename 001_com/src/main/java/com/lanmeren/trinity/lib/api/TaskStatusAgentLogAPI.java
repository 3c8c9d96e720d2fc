/*
 * Spring service that returns the task status log entries of one agent within a time range as
 * TaskStatusAgentLogDTO objects. It checks the agent uid and both bounds, queries through
 * IDBTaskStatusAgentLog on a connection from ConnectionUtil, and converts each row map with
 * Jackson's ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBTaskStatusAgentLog;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TaskStatusAgentLogDTO;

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
public class TaskStatusAgentLogAPI {
    @Autowired
    private IDBTaskStatusAgentLog dbTaskStatusAgentLog;
    @Autowired
    private ObjectMapper mapper;

    public List<TaskStatusAgentLogDTO> getLogsByAgentUidAndTime(String agentUid, Date timeBegin, Date timeEnd)
            throws SQLException {
        if (!StrUtil.checkUUID(agentUid)) {
            throw new JCSRuntimeException("Invalid value of agentuid : " + agentUid);
        }
        // Both bounds are required. They are sent to the query as epoch milliseconds from
        // Date.getTime, and the order of the rows is left to the sorted query.
        if (timeBegin == null || timeEnd == null) {
            throw new JCSRuntimeException("Please specify both of begin and end time.");
        }
        try (Connection connection = ConnectionUtil.getConnection();) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbTaskStatusAgentLog.getSortedRecordsByTimeAndAgentUID(connection, timeBegin.getTime(), timeEnd.getTime(),
                    agentUid, records);
            return records.stream().map(this::convertToDto).collect(Collectors.toList());
        }
    }

    /**
     * Jackson's convertValue maps the row's keys onto DTO properties; how it handles keys with no
     * matching property depends on the injected mapper's configuration.
     */
    private TaskStatusAgentLogDTO convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, TaskStatusAgentLogDTO.class);
    }
}
