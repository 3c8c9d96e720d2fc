/*
 * Reads, deletes and creates or replaces the XML mask stored for each job DAG. Bulk read and
 * delete take a set of DAG uids, which must be non-empty and all pass StrUtil.checkUUID. Delete
 * and upsert then require RIGHT_RUN on every uid before any row is touched, so one denied uid
 * stops the whole call. Rows come back as maps and are turned into DTOs with the injected Jackson
 * ObjectMapper.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.lib.db.IDBJobDAGMask;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGMaskDTO;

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
public class JobDAGMaskAPI {

    @Autowired
    private IDBJobDAGMask dbJobDAGMask;

    @Autowired
    private AccessRightUtil accessRightUtil;

    @Autowired
    private ObjectMapper mapper;

    /**
     * Reading needs no permission. A null set fails with NullPointerException at isEmpty, and one
     * bad uid rejects the whole set.
     */
    public Set<JobDAGMaskDTO> getJobDAGMasksByJobDAGUids(Set<String> jobDAGUids) throws SQLException {
        if (jobDAGUids.isEmpty() || jobDAGUids.stream().anyMatch(jobDAGUid -> !StrUtil.checkUUID(jobDAGUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobdaguid : " + jobDAGUids);
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbJobDAGMask.getRecordsByJobDAGUids(connection, jobDAGUids).stream()
                               .map(this::convertToDTO)
                               .collect(Collectors.toSet());
        }
    }

    public Set<String> deleteJobDAGMasksByJobDAGUids(Set<String> jobDAGUids, User user) throws SQLException {
        if (jobDAGUids.isEmpty() || jobDAGUids.stream().anyMatch(jobDAGUid -> !StrUtil.checkUUID(jobDAGUid))) {
            throw new JCSRuntimeException("Empty or contain invalid jobdaguid : " + jobDAGUids);
        }

        // Every uid is checked before the first delete, so a denial on any one leaves all masks in
        // place.
        checkPermission(jobDAGUids, user, AccessRightUtil.RIGHT_RUN);

        try (Connection connection = ConnectionUtil.getConnection()) {
            // All deletes share one connection and run in the set's iteration order.
            for (String jobDAGUid : jobDAGUids) {
                dbJobDAGMask.delete(connection, jobDAGUid);
            }

            // Returns the input set unchanged, including uids that had no mask stored.
            return jobDAGUids;
        }
    }

    public String insertOrUpdateJobDAGMask(JobDAGMaskDTO jobDAGMaskDto, User user) throws SQLException {
        String jobDAGUid = jobDAGMaskDto.getJobdaguid();
        if (!StrUtil.checkUUID(jobDAGUid)) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
        }

        String dagMask = jobDAGMaskDto.getDagmask();

        // The mask must be non-null and readable by Jackson's XML parser.
        if (!xmlStringValidator(dagMask)) {
            throw new JCSRuntimeException("Invalid value of dagmask : " + dagMask);
        }

        // Wraps the single uid in a set so the same check as the bulk path can be used.
        checkPermission(new HashSet<>(Arrays.asList(jobDAGUid)), user, AccessRightUtil.RIGHT_RUN);

        try (Connection connection = ConnectionUtil.getConnection()) {
            // An update that touches zero rows means no mask exists yet, so one is inserted. This
            // makes the call an upsert.
            int ret = dbJobDAGMask.update(connection, jobDAGUid, dagMask);
            if (ret == 0) {
                dbJobDAGMask.insert(connection, jobDAGUid, dagMask);
            }
            return jobDAGMaskDto.getJobdaguid();
        }
    }

    /**
     * Stops at the first uid lacking the rights and puts that uid in the message. Later uids are
     * not checked.
     */
    private void checkPermission(Set<String> jobDAGUids, User user, int... rightTypes) throws AccessDeniedException, SQLException {
        for (String jobDAGUid : jobDAGUids) {
            if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, rightTypes)) {
                throw new AccessDeniedException("Permission deny! JobDAGUID : " + jobDAGUid);
            }
        }
    }

    private boolean xmlStringValidator(String xmlString) {
        if(xmlString == null)
            return false;

        // A fresh XmlMapper is built on each call, so no parser state is shared between calls.
        XmlMapper xmlMapper = new XmlMapper();

        try {
            // Reads into a plain Object only to test that the text parses, and the value is then
            // discarded.
            xmlMapper.readValue(xmlString, Object.class);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private JobDAGMaskDTO convertToDTO(Map<String, Object> record) {
        // Jackson matches map keys to DTO properties by name, so a key with no matching property
        // makes convertValue fail unless the mapper is set to ignore unknown properties.
        return mapper.convertValue(record, JobDAGMaskDTO.class);
    }


}
