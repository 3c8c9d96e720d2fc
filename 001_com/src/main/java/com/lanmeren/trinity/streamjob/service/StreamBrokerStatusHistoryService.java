/*
 * Manages broker status history rows. Each public method receives a caller-owned JDBC Connection,
 * checks its inputs, and delegates to the history DAO. The broker DAO is used only to confirm that
 * a referenced broker row exists before an insert, a per-broker read or a per-broker delete. On
 * the write side, a DTO becomes a column map through the inherited convertToRecord using the
 * history column list. On the read side, rows come back as column maps and
 * convertHistoryStatusToDTO turns them into DTOs one field at a time. Nothing here opens, commits
 * or closes the connection.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatusHistory;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusHistoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StreamBrokerStatusHistoryService extends AbstractService<BrokerStatusHistoryDTO> {
    private IDBStreamBrokerStatusHistory streamBrokerStatusHistory;
    private IDBStreamBroker streamBroker;

    public StreamBrokerStatusHistoryService (IDBStreamBrokerStatusHistory streamBrokerStatusHistory, IDBStreamBroker streamBroker) {
        this.streamBrokerStatusHistory = streamBrokerStatusHistory;
        this.streamBroker = streamBroker;
    }

    public Integer insertBrokerStatusHistory (Connection con, BrokerStatusHistoryDTO brokerStatusHistoryDTO) throws Exception {
        // The broker must exist before conversion or insert, so no history row is written for a
        // missing broker. Unlike the by-broker methods, this path does not run the uid through
        // checkUUID first.
        if (streamBroker.getRecord(con, brokerStatusHistoryDTO.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }

        Map<String, Object> map = this.convertToRecord(brokerStatusHistoryDTO, IDBStreamBrokerStatusHistory.BROKERSTATUSHISTORY_COLUMN_NAMES);
        return streamBrokerStatusHistory.insert(con, map);
    }

    public List<BrokerStatusHistoryDTO> getAllBrokerStatusHistory (Connection con) throws Exception {
        List<Map<String, Object>> records = streamBrokerStatusHistory.getAll(con);
        // Rows are mapped through the local converter rather than the inherited convertToDTOs, so
        // only logid, brokeruid, logcontent, status and logtime are filled. An empty table yields
        // an empty list.
        return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
    }

    public List<BrokerStatusHistoryDTO> getBrokerStatusHistoryByBroker (Connection con, String brokeruid) throws Exception {
        // The uid format is checked before any query, so a malformed uid fails without a database
        // round trip. A well-formed uid of an unknown broker fails at the next check with a
        // different message.
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        if (streamBroker.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }

        List<Map<String, Object>> records = streamBrokerStatusHistory.getRecordsByBroker(con, brokeruid);
        return records.stream().map(this::convertHistoryStatusToDTO).collect(Collectors.toList());
    }

    /**
     * The logid goes straight to the DAO with no existence check, and the method returns whatever
     * count the DAO reports.
     */
    public int removeBrokerStatusHistoryByLogid (Connection con, Integer logid) throws Exception {
        return streamBrokerStatusHistory.delete(con, logid);
    }

    public int removeBrokerStatusHistoryByBroker (Connection con, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        if (streamBroker.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }

        return streamBrokerStatusHistory.deleteByBroker(con, brokeruid);
    }

    public int removeBrokerStatusHistoryByTime (Connection con, String logtime) throws Exception {
        Date time;
        try {
            // The pattern has a two-digit year, which SimpleDateFormat resolves to a century lying
            // between 80 years before and 20 years after the current time. A new formatter is
            // built on every call, so no SimpleDateFormat instance, which is not thread-safe, is
            // shared between callers.
            time = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(logtime);
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked exception, and the parse cause is
            // not attached to it.
            throw new RuntimeException("Remove falied! Time format is invalid.");
        }
        return streamBrokerStatusHistory.deleteByTime(con, time);
    }

    private BrokerStatusHistoryDTO convertHistoryStatusToDTO (Map<String, Object> record) {
        // The casts require the DAO map to hold an Integer logid, String text columns and a
        // java.util.Date-compatible logtime under lowercase keys; java.sql.Timestamp qualifies as
        // a subclass. Any other type throws ClassCastException here.
        BrokerStatusHistoryDTO dto = new BrokerStatusHistoryDTO((Integer)record.get("logid"));
        dto.setBrokeruid((String)record.get("brokeruid"));
        dto.setLogcontent((String)record.get("logcontent"));
        dto.setStatus((String)record.get("status"));
        dto.setLogtime((Date)record.get("logtime"));
        return dto;
    }
}
