/*
 * Validates and writes the transaction date (txdate) kept for each job, either alone or together
 * with the last task date and time. The bulk methods check input shape with StrUtil and DateUtil,
 * then ask AccessRightAPI for a verdict on each job, and throw on a denied job before any
 * connection is opened. updateTxDate instead checks job existence and permission through
 * AccessRightUtil inside its connection. resetTxDate builds on updateTxDate and falls back to an
 * insert when no row was updated.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobTxDate;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobTxDateDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobTxDateAPI extends AbstractAPI<JobTxDateDTO> {

    @Autowired
    private DateUtil dateUtil;

    @Autowired
    private AccessRightUtil accessRightUtil;
    
    @Autowired
    private IDBJob dbJob;
    
    @Autowired
    private IDBJobTxDate dbJobTxDate;

    @Autowired
    private AccessRightAPI accessRightAPI;
    
    /**
     * Pairs jobUids and txDates by index, so both lists must be the same length; for example [j1,
     * j2] with [d1, d2] sets j1 to d1 and j2 to d2. Checks run in order (sizes, uuids, dates,
     * rights), and the first failure throws before anything is written.
     */
    public List<String> changeJobsTxDates(List<String> jobUids, List<String> txDates, User user) throws SQLException {

        if (jobUids.size() != txDates.size()) {
            throw new JCSRuntimeException("The quantity of jobuid and txdate does not match!");
        }

        if (jobUids.isEmpty() || jobUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobuid : " + jobUids);
        }

        if (txDates.isEmpty() || txDates.stream().anyMatch(date -> !dateUtil.checkTxDate(date))) {
            throw new JCSRuntimeException("Empty or contain invalid txdate : " + txDates);
        }

        // Duplicate uids collapse in the HashSet for the rights check but stay in the list passed
        // to the update. A single entry mapped to false fails the whole call, and findAny reports
        // only one such job.
        Map.Entry<String, Boolean> noPermission = accessRightAPI.checkJobAndFlowsRight(new HashSet<>(jobUids), "J", user,
                4, 2).entrySet().stream()
                .filter(entry -> !entry.getValue()).findAny().orElse(null);

        if (noPermission != null) {
            throw new AccessDeniedException("Permission deny! jobuid : " + noPermission.getKey());
        }

        try (Connection connection = getConnection()) {
            dbJobTxDate.updateJobsTxDates(connection, jobUids, txDates);
            // Returns the caller's list unchanged, not the rows actually updated.
            return jobUids;
        }
    }

    /**
     * Same checks as the list version, but one txDate is applied to every job, so no length match
     * is needed.
     */
    public Set<String> changeJobsTxDate(Set<String> jobUids, String txDate, User user) throws SQLException {
        
        if (jobUids.isEmpty() || jobUids.stream().anyMatch(uid -> !StrUtil.checkUUID(uid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobuid : " + jobUids);
        }
        
        if (!dateUtil.checkTxDate(txDate)) {
            throw new JCSRuntimeException("Invalid value of txdate : " + txDate);
        }
        
        Map.Entry<String, Boolean> noPermission = accessRightAPI.checkJobAndFlowsRight(jobUids, "J", user,
                4, 2).entrySet().stream()
                .filter(entry -> !entry.getValue()).findAny().orElse(null);

        if (noPermission != null) {
            throw new AccessDeniedException("Permission deny! jobuid : " + noPermission.getKey());
        }
        
        try (Connection connection = getConnection()) {
            dbJobTxDate.updateJobsTxDate(connection, jobUids, txDate);
            return jobUids;
        }
    }
    
    public List<JobTxDateDTO> getJobTxDatesByJobUids(Set<String> jobUids) throws SQLException {
        if (jobUids.isEmpty() || jobUids.stream().anyMatch(jobUid -> !StrUtil.checkUUID(jobUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobUid : " + jobUids);
        }

        try (Connection connection = getConnection()) {
            // Here the DB call returns the records directly, unlike the fill-a-map style used by
            // getJobTxDateByJobUid.
            return dbJobTxDate.getRecordsByJobUids(connection, jobUids).stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }
    
    public int resetTxDate(JobTxDateDTO jobTxDateDto, User user) throws SQLException {

        // updateTxDate does all the validation and permission checks, so an invalid value or a
        // denied user throws here and no insert is attempted.
        int executeCode = updateTxDate(jobTxDateDto, user);
        // an existing record was updated; otherwise insert a new one
        if (executeCode == 1) {
            return executeCode;
        }
        
        // Any other code, for example 0 when the job has no txdate row yet, falls through to
        // inserting the full DTO, and the insert's own result is returned.
        try (Connection connection = getConnection()) {
            return dbJobTxDate.insertRecord(connection, this.convertToRecord(jobTxDateDto, IDBJobTxDate.COLUMN_NAMES));

        }
    }
    
    /**
     * Returns null, not an exception, when the job has no txdate row.
     */
    public JobTxDateDTO getJobTxDateByJobUid(String jobUid) throws SQLException {
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalide value of jobuid : " + jobUid);
        }

        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbJobTxDate.getRecordsByUuid(connection, jobUid, record);

            if (record.isEmpty()) {
                return null;
            }

            return this.convertToDTO(record);
        }

    }

    /**
     * Returns the DB layer's update count, which resetTxDate treats as success only when it is 1.
     * Field checks run before a connection is opened.
     */
    public int updateTxDate(JobTxDateDTO jobTxDateDto, User user) throws SQLException {

        String jobUid = jobTxDateDto.getJobuid();
        String txDate = jobTxDateDto.getTxdate();
        Integer lastTaskDate = jobTxDateDto.getLasttaskdate();
        Integer lastTaskTime = jobTxDateDto.getLasttasktime();

        if (dateUtil.checkTxDate(txDate) == false) {
            throw new JCSRuntimeException("Invalid value of TxDate : " + txDate);
        }

        if (dateUtil.checkTaskDate(lastTaskDate) == false) {
            throw new JCSRuntimeException("Invalid value of LastTaskDate : " + lastTaskDate);
        }

        if (dateUtil.checkTaskTime(lastTaskTime) == false) {
            throw new JCSRuntimeException("Invalid value of LastTaskTime : " + lastTaskTime);
        }

        try (Connection connection = getConnection()) {
            // Existence is checked before permission, so an unknown job reports "does not exist"
            // rather than access denied.
            if (!dbJob.isJobUidExisting(connection, jobUid)) {
                throw new JCSRuntimeException("Job does not exist!");
            }

            // Permission is checked with both RIGHT_RUN and RIGHT_MODIFY as AccessRightUtil
            // evaluates them.
            if (!accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_RUN, AccessRightUtil.RIGHT_MODIFY)) {
                throw new AccessDeniedException("Permission deny!");
            }

            return dbJobTxDate.update(connection, jobUid, txDate, lastTaskDate, lastTaskTime);
        }
    }
    
}
