/*
 * Reads and deletes receive-file log rows by task uid, job uid or both, and each call opens and
 * closes its own connection from ConnectionUtil. The class does not extend AbstractAPI. Rows come
 * back from the DAO as maps and are turned into ReceiveFileLogDTO objects by Jackson's
 * ObjectMapper. The arguments are passed to the DAO as given.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBReceiveFileLog;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.ReceiveFileLogDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReceiveFileLogAPI {
    @Autowired
    private IDBReceiveFileLog dbReceiveFileLog;
    @Autowired
    private ObjectMapper mapper;

    public List<ReceiveFileLogDTO> getReceiveFileLogByTaskUid(String taskUid) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The stream is fully collected inside the try block, so every DTO is built before the
            // connection closes.
            return dbReceiveFileLog.getRecordsByTaskUID(connection, taskUid).stream().map(record -> convertToDTO(record)).collect(Collectors.toList());
        }
    }

    public List<ReceiveFileLogDTO> getReceiveFileLogByJobUid(String jobUid) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbReceiveFileLog.getRecordsByJobUID(connection, jobUid).stream().map(record -> convertToDTO(record)).collect(Collectors.toList());
        }
    }

    public List<ReceiveFileLogDTO> getReceiveFileLogByTaskUidAndJobUid(String taskUid, String jobUid) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbReceiveFileLog.getRecordsByTaskUIDandJobUID(connection, taskUid, jobUid).stream().map(record -> convertToDTO(record)).collect(Collectors.toList());
        }
    }

    public String deleteReceiveFileLogByUid(String receiveFileLogUid) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The given uid is echoed back; nothing here checks how many rows the delete affected.
            dbReceiveFileLog.deleteRecordByReceiveFileLogUID(connection, receiveFileLogUid);
            return receiveFileLogUid;
        }
    }

    private ReceiveFileLogDTO convertToDTO(Map<String, Object> record) {
        // convertValue maps each entry onto the DTO property of the same name as the injected
        // mapper resolves it. A key with no matching property either fails or is ignored,
        // depending on that mapper's configuration.
        return mapper.convertValue(record, ReceiveFileLogDTO.class);
    }
}
