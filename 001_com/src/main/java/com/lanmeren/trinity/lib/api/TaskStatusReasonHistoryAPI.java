/*
 * Spring service that lists the status reason history rows of one task as
 * TaskStatusReasonHistoryDTO objects, using the connection and row converter it inherits from
 * AbstractAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBTaskStatusReasonHistory;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TaskStatusReasonHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskStatusReasonHistoryAPI extends AbstractAPI<TaskStatusReasonHistoryDTO> {
    @Autowired
    private IDBTaskStatusReasonHistory dbTaskStatusReasonHistory;

    /**
     * Rejects a non-UUID task uid before any connection is opened. The DB call fills the vector in
     * place, and each row map becomes one DTO in the same order.
     */
    public List<TaskStatusReasonHistoryDTO> getHistoriesByTaskUid(String taskUid) throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid value of taskuid : " + taskUid);
        }
        try (Connection connection = getConnection();) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbTaskStatusReasonHistory.getRecord(connection, taskUid, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }
}
