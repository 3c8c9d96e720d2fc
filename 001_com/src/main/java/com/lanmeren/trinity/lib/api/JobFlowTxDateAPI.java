/*
 * Reads and writes a flow's transaction date together with its last task date and time. Lookups
 * validate UUIDs and convert rows to DTOs with the injected ObjectMapper. updateTxDate validates
 * the three values through DateUtil, confirms the job flow exists, checks run and modify rights,
 * and then updates the row. resetTxDate builds on updateTxDate: when the update does not report
 * exactly one row, it inserts a new record. That record's column map is built from the DTO's
 * fields by reflection in convertToMap.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBJobFlowTxDate;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowTxDateDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

@Service
public class JobFlowTxDateAPI {
    @Autowired
    private DateUtil dateUtil;

    @Autowired
    private AccessRightUtil accessRightUtil;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private IDBJobFlowTxDate dbJobFlowTxDate;

    @Autowired
    private IDBJobFlow dbJobFlow;

    /**
     * Returns a List rather than a Set, so rows keep the order the DB layer returns and none are
     * merged.
     */
    public List<JobFlowTxDateDTO> getJobFlowTxDatesByJobFlowUids(Set<String> jobFlowUids) throws SQLException {
        // Validation
        if (jobFlowUids.isEmpty()
                || jobFlowUids.stream().anyMatch(jobFlowUid -> !StrUtil.checkUUID(jobFlowUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobFlowUid : " + jobFlowUids);
        }

        // Get records
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbJobFlowTxDate.getRecordsByJobFlowUids(connection, jobFlowUids)
                    .stream().map(this::convertToDto).collect(Collectors.toList());
        }
    }

    /**
     * Example: if updateTxDate returns 1, that 1 is returned and nothing is inserted. If it
     * returns 0 because the flow has no tx-date row yet, a record is inserted on a second
     * connection and the insert count is returned. Validation and permission exceptions from
     * updateTxDate propagate, so no insert happens for rejected input.
     */
    public int resetTxDate(JobFlowTxDateDTO jobFlowTxDateDto, User user) throws SQLException {
        int executeCode = updateTxDate(jobFlowTxDateDto, user);
        if (executeCode == 1) {
            return executeCode;
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbJobFlowTxDate.insertRecord(connection, convertToMap(jobFlowTxDateDto));
        }
    }

    /**
     * An empty record map after the lookup means no tx-date row exists, and null is returned
     * instead of an empty DTO.
     */
    public JobFlowTxDateDTO getJobFlowTxDateByJobFlowUid(String jobFlowUid) throws SQLException {
        // Validation
        if (!StrUtil.checkUUID(jobFlowUid)) {
            throw new JCSRuntimeException("Invalide value of jobflowuid : " + jobFlowUid);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbJobFlowTxDate.getRecordsByUuid(connection, jobFlowUid, record);
            if (record.isEmpty()) {
                return null;
            } else {
                return convertToDto(record);
            }
        }
    }

    /**
     * The three value checks run before any connection is opened. Existence and permission are
     * checked next, and the update runs last. It returns the update's affected-row count, which
     * resetTxDate relies on to decide whether to insert.
     */
    public int updateTxDate(JobFlowTxDateDTO jobFlowTxDateDto, User user) throws SQLException {
        String jobFlowUid = jobFlowTxDateDto.getJobflowuid();
        String txDate = jobFlowTxDateDto.getTxdate();
        Integer lastTaskDate = jobFlowTxDateDto.getLasttaskdate();
        Integer lastTaskTime = jobFlowTxDateDto.getLasttasktime();

        if (!dateUtil.checkTxDate(txDate)) {
            throw new JCSRuntimeException("Invalid value of TxDate : " + txDate);
        }

        if (!dateUtil.checkTaskDate(lastTaskDate)) {
            throw new JCSRuntimeException("Invalid value of LastTaskDate : " + lastTaskDate);
        }

        if (!dateUtil.checkTaskTime(lastTaskTime)) {
            throw new JCSRuntimeException("Invalid value of LastTaskTime : " + lastTaskTime);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            // Existence is checked against the job flow table, not the tx-date table. A flow
            // without a tx-date row therefore passes here, and the update then returns 0.
            dbJobFlow.getRecord(connection, jobFlowUid, record);
            if (record.isEmpty()) {
                throw new JCSRuntimeException("Job Flow does not exist!");
            }

            // Both RIGHT_RUN and RIGHT_MODIFY are handed to AccessRightUtil, which decides how the
            // two rights combine.
            if (!accessRightUtil.checkFlowPermission(
                    jobFlowUid,
                    user,
                    AccessRightUtil.RIGHT_RUN,
                    AccessRightUtil.RIGHT_MODIFY)
            ) {
                throw new AccessDeniedException("Permission deny!");
            }
            return dbJobFlowTxDate.update(connection, jobFlowUid, txDate, lastTaskDate, lastTaskTime);
        }
    }

    private JobFlowTxDateDTO convertToDto(Map<String, Object> record) {
        return mapper.convertValue(record, JobFlowTxDateDTO.class);
    }

    // Maps each DTO field to the matching column name (case-insensitive); unmatched fields are skipped
    private Map<String, Object> convertToMap(JobFlowTxDateDTO jobFlowTxDateDto) {
        // getDeclaredFields covers only fields declared on JobFlowTxDateDTO itself. Keys take the
        // spelling from COLUMN_NAMES; for example, if COLUMN_NAMES held "TxDate", the field txdate
        // would be stored under "TxDate".
        return Arrays.stream(JobFlowTxDateDTO.class.getDeclaredFields())
                .map(field -> {
                    try {
                        String name = field.getName();
                        String match = Arrays.stream(IDBJobFlowTxDate.COLUMN_NAMES)
                                .filter(name::equalsIgnoreCase)
                                .findAny().orElse(null);

                        if (match == null) {
                            return null;
                        } else {
                            // Without this, Field.get on a non-public field throws
                            // IllegalAccessException.
                            ReflectionUtils.makeAccessible(field);
                            Object value = field.get(jobFlowTxDateDto);
                            return new AbstractMap.SimpleEntry<>(match, value);
                        }
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read maps to null and is filtered out, so its
                        // column is simply left out of the insert.
                        e.printStackTrace();
                        return null;
                    }
                }).filter(Objects::nonNull)
                .collect(HashMap<String, Object>::new, (m,v)->m.put(v.getKey(), v.getValue()), HashMap<String, Object>::putAll);
    }
}
