/*
 * Stores and reads the XML flow map attached to a job flow. Create and update both check that
 * jobflowuid is a UUID, that the flow map parses as XML, and that the current user holds the
 * needed flow right, in that order. Each then runs a single DB statement on a connection that
 * try-with-resources closes. Update also asks JobFlowAPI to inspect the flow's checkout status
 * before writing. Reads load rows into a map or Vector and turn them into DTOs with the inherited
 * convertToDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBFlowMap;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowMapDTO;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * API for jobflowmap
 */
@Service
public class JobFlowMapAPI extends AbstractAPI<JobFlowMapDTO> {

    @Autowired
    private IDBFlowMap dbFlowMap;

    @Autowired
    private AuthenticationProvider authenticationProvider;

    @Autowired
    private AccessRightUtil accessRightUtil;

    @Autowired
    private MappingJackson2XmlHttpMessageConverter xmlConverter;

    @Autowired
    private JobFlowAPI jobFlowAPI;

    /**
     * Replaces the flow map of an existing row and returns the flow UID. A UUID or XML failure
     * throws JCSRuntimeException, and a missing RIGHT_MODIFY throws AccessDeniedException. Any
     * affected-row count other than 1, for example 0 when no row exists, is reported as a missing
     * flow map.
     */
    public String updateJobFlowMap(JobFlowMapDTO jobFlowMap) throws SQLException {
        if (!StrUtil.checkUUID(jobFlowMap.getJobflowuid()))
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowMap.getJobflowuid());

        validateFlow(jobFlowMap.getFlowmap());
        if (!accessRightUtil.checkFlowPermission(jobFlowMap.getJobflowuid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY))
            throw new AccessDeniedException("Permission deny!");

        // This runs after the permission check and before the write, so a rejected checkout state
        // stops the update with no DB change. Create does not make this call.
        jobFlowAPI.inspectCheckOutStatus(jobFlowMap.getJobflowuid());

        try (Connection connection = getConnection()) {
            int ret = dbFlowMap.update(connection, jobFlowMap.getJobflowuid(), jobFlowMap.getFlowmap());
            if (ret != 1) {
                throw new JCSRuntimeException("JobFlowMap does not exist!");
            }
            return jobFlowMap.getJobflowuid();
        }
    }

    /**
     * Create needs RIGHT_ADD rather than RIGHT_MODIFY. An insert count other than 1 becomes a
     * generic failure, and the caller's UID is returned unchanged.
     */
    public String createJobFlowMap(JobFlowMapDTO jobFlowMap) throws SQLException {
        if (!StrUtil.checkUUID(jobFlowMap.getJobflowuid()))
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowMap.getJobflowuid());
        validateFlow(jobFlowMap.getFlowmap());
        if (!accessRightUtil.checkFlowPermission(jobFlowMap.getJobflowuid(), authenticationProvider.getUser(), AccessRightUtil.RIGHT_ADD))
        {
            throw new AccessDeniedException("Permission deny!");
        }

        try (Connection connection = getConnection()) {
            int ret = dbFlowMap.insert(connection, jobFlowMap.getJobflowuid(), jobFlowMap.getFlowmap());
            if (ret != 1) {
                throw  new JCSRuntimeException("Create failed with unknown error!");
            }
            return jobFlowMap.getJobflowuid();
        }
    }

    public List<JobFlowMapDTO> getAllFlowMaps() throws SQLException {
        try (Connection conn = ConnectionUtil.getConnection()) {
            final Vector<Map<String, Object>> records = new Vector<>();
            dbFlowMap.getRecords(conn, records);
            // convertToDTO runs concurrently on worker threads. Collectors.toList still keeps the
            // Vector's encounter order, so the result follows the DB row order.
            return records.parallelStream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    public JobFlowMapDTO getFlowMapByFlowUid (String flowUid) throws SQLException {
        try (Connection conn = ConnectionUtil.getConnection()) {
            final Map<String, Object> record = new HashMap<>();
            dbFlowMap.getRecord(conn, flowUid, record);
            JobFlowMapDTO dto = convertToDTO(record);
            // When no row is found, the converted DTO has no jobflowuid. A null or empty UID is
            // therefore turned into a null return instead of an empty DTO.
            if (dto.getJobflowuid() == null || dto.getJobflowuid().isEmpty() || dto.getJobflowuid().length() <= 0) {
                return null;
            }
            return dto;
        }
    }

    /**
     * The parse result is discarded; this only proves the string is readable by the injected XML
     * converter's mapper. Any IOException is wrapped in JCSRuntimeException, which aborts the
     * calling create or update before any permission or DB work.
     */
    private void validateFlow(String flowXMLString) {
        try {
            xmlConverter.getObjectMapper().readValue(flowXMLString, Object.class);
        } catch (IOException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
