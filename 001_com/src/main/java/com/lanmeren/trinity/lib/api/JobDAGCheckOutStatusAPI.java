/*
 * Works like the job check-out service, but for job DAGs: it records, reads and clears who checked
 * a DAG out, from which IP, when, and with what comment. Every method validates the DAG uid with
 * StrUtil.checkUUID before anything else. The two write paths also need RIGHT_MODIFY on the DAG
 * through checkJobDAGPermission, checked before a connection is opened. Each method uses its own
 * try-with-resources connection, and AbstractAPI supplies the conversion between DTO and record
 * map.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGCheckOutStatusDTO;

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
public class JobDAGCheckOutStatusAPI extends AbstractAPI<JobDAGCheckOutStatusDTO> {

    @Autowired
    private IDBJobDAGCheckOutStatus dbJobDAGCheckOutStatus;

    @Autowired
    private AccessRightUtil accessRightUtil;

    /**
     * Each thread gets its own SimpleDateFormat, because one instance is unsafe under concurrent
     * use and this shared bean serves many threads.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    );

    /**
     * The DAG uid is returned even when no check-out row existed, since the number of deleted rows
     * is ignored.
     */
    public String removeCheckOutStatus(String jobDAGUid, User user) throws SQLException {
        if (!StrUtil.checkUUID(jobDAGUid)) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
        }

        if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            dbJobDAGCheckOutStatus.delete(connection, jobDAGUid);
            return jobDAGUid;
        }
    }

    public JobDAGCheckOutStatusDTO createCheckOutStatus(String jobDAGUid, String comment,
                                                     User user, String fromIp) throws SQLException {
        if (!StrUtil.checkUUID(jobDAGUid)) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
        }

        // Comments may be null or up to 255 characters, and a 256-character comment fails.
        if ((comment != null) && (comment.length() > 255)) {
            throw new JCSRuntimeException("Comment is too long(max 255)!");
        }

        // The permission check runs after both input checks, so malformed input is reported before
        // a denial.
        if (!accessRightUtil.checkJobDAGPermission(jobDAGUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        JobDAGCheckOutStatusDTO jobDAGCheckOutStatusDTO = new JobDAGCheckOutStatusDTO();
        jobDAGCheckOutStatusDTO.setJobdaguid(jobDAGUid);
        jobDAGCheckOutStatusDTO.setCheckoutuseruid(user.getUseruid());
        jobDAGCheckOutStatusDTO.setFromip(fromIp);
        jobDAGCheckOutStatusDTO.setComment(comment);
        // Stamped with the server's local clock at this moment in "yyyy-MM-dd HH:mm:ss" form.
        jobDAGCheckOutStatusDTO.setCheckouttime(dateFormat.get().format(new Date()));

        try (Connection connection = ConnectionUtil.getConnection()) {
            // Only the columns listed in COLUMN_NAMES are copied from the DTO into the insert
            // record. The caller gets back the DTO built above, and insert's return value is not
            // examined.
            dbJobDAGCheckOutStatus.insert(connection,
                    convertToRecord(jobDAGCheckOutStatusDTO, IDBJobDAGCheckOutStatus.COLUMN_NAMES));
            return jobDAGCheckOutStatusDTO;
        }
    }

    public JobDAGCheckOutStatusDTO getCheckOutStatus(String jobDAGUid) throws SQLException {
        if (!StrUtil.checkUUID(jobDAGUid)) {
            throw new JCSRuntimeException("Invalid value of jobdaguid : " + jobDAGUid);
        }

        // Any caller with a well-formed uid can read the status, because no access right is
        // checked.
        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbJobDAGCheckOutStatus.getRecord(connection, jobDAGUid, record);
            return convertToDTO(record);
        }
    }

}
