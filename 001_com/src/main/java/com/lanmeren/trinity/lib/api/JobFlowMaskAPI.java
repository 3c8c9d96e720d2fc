/*
 * Manages per-flow mask strings that must be readable as XML. Bulk reads and deletes take a set of
 * flow UIDs and reject an empty set, or any entry that is not a UUID, before opening a connection.
 * Writes need RIGHT_RUN on every UID, checked by checkPermission before the DB is touched.
 * insertOrUpdateJobFlowMask tries an update first and inserts only when no row changed. DB rows
 * become DTOs through the injected ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.lib.db.IDBJobFlowMask;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowMaskDTO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobFlowMaskAPI {

    @Autowired
    private IDBJobFlowMask dbJobFlowMask;

    @Autowired
    private AccessRightUtil accessRightUtil;

    @Autowired
    private ObjectMapper mapper;

    /**
     * Reads need no permission check. Results go into a Set, so DTOs that are equal under
     * JobFlowMaskDTO's equals collapse into one.
     */
    public Set<JobFlowMaskDTO> getJobFlowMasksByJobFlowUids(Set<String> jobFlowUids) throws SQLException {
        // Validation
        if (jobFlowUids.isEmpty() || jobFlowUids.stream().anyMatch(jobFlowUid -> !StrUtil.checkUUID(jobFlowUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobflowuid : " + jobFlowUids);
        }

        // Get records
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbJobFlowMask.getRecordsByJobFlowUids(connection, jobFlowUids)
                    .stream().map(this::convertToDTO).collect(Collectors.toSet());
        }
    }

    /**
     * Permission is checked for every UID before any delete, so one denied UID aborts the call
     * with nothing removed. The method returns the input set as given; the per-row delete results
     * are not inspected.
     */
    public Set<String> deleteJobFlowMasksByJobFlowUids(Set<String> jobFlowUids, User user) throws SQLException {
        // Validation
        if (jobFlowUids.isEmpty() || jobFlowUids.stream().anyMatch(jobFlowUid -> !StrUtil.checkUUID(jobFlowUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobflowuid : " + jobFlowUids);
        }

        // Permission
        checkPermission(jobFlowUids, user, AccessRightUtil.RIGHT_RUN);

        // Delete
        try (Connection connection = ConnectionUtil.getConnection()) {
            for (String jobFlowUid : jobFlowUids) {
                dbJobFlowMask.delete(connection, jobFlowUid);
            }
            return jobFlowUids;
        }
    }

    /**
     * Returns the flow UID. The UUID and XML checks come before the permission check, so bad input
     * is reported without a rights lookup.
     */
    public String insertOrUpdateJobFlowMask(JobFlowMaskDTO jobFlowMaskDto, User user) throws SQLException {
        // Validation
        String jobFlowUid = jobFlowMaskDto.getJobflowuid();
        if (!StrUtil.checkUUID(jobFlowUid)) {
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        }
        String flowMask = jobFlowMaskDto.getFlowmask();
        if (!xmlStringValidator(flowMask)) {
            throw new JCSRuntimeException("Invalid value of flowmask : " + flowMask);
        }

        // Permission
        checkPermission(new HashSet<>(Arrays.asList(jobFlowUid)), user, AccessRightUtil.RIGHT_RUN);

        // Update or Insert
        try (Connection connection = ConnectionUtil.getConnection()) {
            int ret = dbJobFlowMask.update(connection, jobFlowUid, flowMask);
            // An update count of 0 means this flow has no mask row yet, so the same values are
            // inserted on the same connection. The insert's count is not returned.
            if (ret == 0) {
                ret = dbJobFlowMask.insert(connection, jobFlowUid, flowMask);
            }
            return jobFlowMaskDto.getJobflowuid();
        }
    }

    /**
     * Stops at the first UID that lacks rights and names it in the message. rightTypes is passed
     * through unchanged, so how several rights combine is decided by AccessRightUtil.
     */
    private void checkPermission(Set<String> jobFlowUids, User user, int... rightTypes)
            throws AccessDeniedException, SQLException {
        for (String jobFlowUid : jobFlowUids) {
            if (!accessRightUtil.checkFlowPermission(jobFlowUid, user, rightTypes)) {
                throw new AccessDeniedException("Permission deny! JobFlowUID : " + jobFlowUid);
            }
        }
    }

    /**
     * Null is rejected up front. Otherwise the string is parsed with a fresh XmlMapper into a
     * generic Object, and any IOException becomes false, so the caller can throw its own message.
     */
    private boolean xmlStringValidator(String xmlString) {
        if (xmlString == null)
            return false;
        XmlMapper xmlMapper = new XmlMapper();
        try {
            xmlMapper.readValue(xmlString, Object.class);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Record keys are matched to JobFlowMaskDTO properties by the injected ObjectMapper's
     * configuration.
     */
    private JobFlowMaskDTO convertToDTO(Map<String, Object> record) {
        return mapper.convertValue(record, JobFlowMaskDTO.class);
    }
}
