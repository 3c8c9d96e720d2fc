/*
 * Creates, reads and deletes the check-out record of a job, which holds who checked it out, from
 * which IP, when, and an optional comment. Each method first requires the job uid to pass
 * StrUtil.checkUUID. Remove and create then require RIGHT_MODIFY on that job for the given user
 * before any write. Each call opens and closes its own connection with try-with-resources, and
 * DTO/record conversion comes from AbstractAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobCheckOutStatusDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobCheckOutStatusAPI extends AbstractAPI<JobCheckOutStatusDTO> {

    @Autowired
    private IDBJobCheckOutStatus dbJobCheckOutStatus;

    @Autowired
    private AccessRightUtil accessRightUtil;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, and a Spring service bean is
     * shared across request threads by default, so each thread gets its own formatter.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    );

    /**
     * Returns the uid whether or not a row was actually deleted, because delete's result is not
     * checked.
     */
    public String removeCheckOutStatus(String jobUid, User user) throws SQLException {
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }

        if (!accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            dbJobCheckOutStatus.delete(connection, jobUid);
            return jobUid;
        }
    }

    public JobCheckOutStatusDTO createCheckOutStatus(String jobUid, String comment,
                                                     User user, String fromIp) throws SQLException {
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }

        // A null comment is allowed. At most 255 characters are accepted, so a 256-character
        // comment is rejected.
        if ((comment != null) && (comment.length() > 255)) {
            throw new JCSRuntimeException("Comment is too long(max 255)!");
        }

        if (!accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        JobCheckOutStatusDTO jobCheckOutStatusDTO = new JobCheckOutStatusDTO();
        jobCheckOutStatusDTO.setJobuid(jobUid);
        jobCheckOutStatusDTO.setCheckoutuseruid(user.getUseruid());
        jobCheckOutStatusDTO.setFromip(fromIp);
        jobCheckOutStatusDTO.setComment(comment);
        // The check-out time is the server's local time at this call, written in the pattern
        // "yyyy-MM-dd HH:mm:ss".
        jobCheckOutStatusDTO.setCheckouttime(dateFormat.get().format(new Date()));

        try (Connection connection = ConnectionUtil.getConnection()) {
            // The record's columns are taken from the DTO's fields named in COLUMN_NAMES. The
            // insert count is not checked, and the DTO built above is returned as the result.
            dbJobCheckOutStatus.insert(connection,
                    convertToRecord(jobCheckOutStatusDTO, IDBJobCheckOutStatus.COLUMN_NAMES));
            return jobCheckOutStatusDTO;
        }
    }

    public JobCheckOutStatusDTO getCheckOutStatus(String jobUid) throws SQLException {
        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }

        // Reading needs no permission, only a well-formed uid.
        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbJobCheckOutStatus.getRecord(connection, jobUid, record);
            return convertToDTO(record);
        }
    }
}
