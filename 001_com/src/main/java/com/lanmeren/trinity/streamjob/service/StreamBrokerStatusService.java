/*
 * Manages the current status of each broker, stored as one row per broker keyed by brokeruid,
 * which is the key used for lookup, delete and edit. Every method takes the caller's Connection,
 * validates the input, and delegates to the status DAO. The broker DAO is consulted to confirm
 * that the parent broker exists on insert and on a single lookup. Conversions between DTOs and
 * column maps use the inherited helpers with the status column list.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamBrokerStatus;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBrokerStatusService extends AbstractService<BrokerStatusDTO> {
    private IDBStreamBrokerStatus streamBrokerStatus;
    private IDBStreamBroker streamBroker;

    public StreamBrokerStatusService(IDBStreamBrokerStatus streamBrokerStatus, IDBStreamBroker streamBroker) {
        this.streamBrokerStatus = streamBrokerStatus;
        this.streamBroker = streamBroker;
    }

    /**
     * The DAO's insert result is discarded. The caller instead gets back the DTO's brokeruid,
     * which is the key that the lookup, remove and edit methods expect.
     */
    public String insertBrokerStatus(Connection con, BrokerStatusDTO brokerStatusDTO) throws Exception {
        if (streamBroker.getRecord(con, brokerStatusDTO.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }
        Map<String, Object> map = this.convertToRecord(brokerStatusDTO, IDBStreamBrokerStatus.BROKERSTATUS_COLUMN_NAMES);
        streamBrokerStatus.insert(con, map);
        return brokerStatusDTO.getBrokeruid();
    }

    public List<BrokerStatusDTO> getAllBrokerStatus (Connection con) throws Exception {
        List<Map<String, Object>> records = streamBrokerStatus.getAllRecords(con);
        return this.convertToDTOs(records);
    }

    public BrokerStatusDTO getBrokerStatusByUid (Connection con, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        // This method has two distinct failures: an unknown broker fails here, and a known broker
        // with no status row yet fails at the next check.
        if (streamBroker.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }

        Map<String, Object> record = streamBrokerStatus.getRecord(con, brokeruid);
        if (record.size() < 1) {
            throw new RuntimeException("BrokerStatus not exist!");
        }
        return convertToDTO(record);
    }

    public List<BrokerStatusDTO> getBrokerStatusByUids (Connection con, Set<String> brokeruids) throws Exception {
        // Every uid is format-checked before any query, so a single bad entry rejects the whole
        // set. Unlike the single lookup, no broker existence check is made.
        for(String brokeruid : brokeruids) {
            if (!StrUtil.checkUUID(brokeruid)) {
                throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
            }
        }

        List<BrokerStatusDTO> dtoList = new ArrayList<>();
        List<Map<String, Object>> records = streamBrokerStatus.getRecordsByUids(con, brokeruids);
        for (Map<String, Object> record : records) {
            // An empty map anywhere in the result aborts the whole call instead of being skipped,
            // so no partial list is returned.
            if (record.size() < 1) {
                throw new RuntimeException("BrokerStatus not exist: " + record.get("brokeruid"));
            }
            dtoList.add(convertToDTO(record));
        }
        return dtoList;
    }

    /**
     * The uid goes to the DAO without a format or existence check, and the DAO's count is returned
     * as is.
     */
    public int removeBrokerStatusByUid (Connection con, String brokeruid) throws Exception {
        return streamBrokerStatus.delete(con, brokeruid);
    }

    public int editBrokerStatusByUid (Connection con, String brokeruid, BrokerStatusDTO brokerStatusDTO) throws Exception {
        // Existence is checked against the status table, not the broker table. The brokeruid
        // parameter selects the row, while the DTO supplies the new column values.
        if (streamBrokerStatus.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("BrokerStatus not exist!");
        }
        Map<String, Object> map = this.convertToRecord(brokerStatusDTO, IDBStreamBrokerStatus.BROKERSTATUS_COLUMN_NAMES);
        return streamBrokerStatus.edit(con, brokeruid, map);
    }
}
