package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowCheckOutStatusDTO;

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
public class JobFlowCheckOutStatusAPI extends AbstractAPI<JobFlowCheckOutStatusDTO> {

    @Autowired
    private IDBJobFlowCheckOutStatus dbJobFlowCheckOutStatus;

    @Autowired
    private AccessRightUtil accessRightUtil;

    /**
     * SimpleDateFormat keeps mutable state, and this singleton service is shared across request
     * threads. Each thread therefore gets its own formatter.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Remove check out status for job flow.
     *
     * @param jobFlowUid job flow UID.
     * @param user the user who send request.
     * @return {@code jobFlowUid}
     * @throws SQLException
     */
    public String removeCheckOutStatus(String jobFlowUid, User user) throws SQLException {
        // The UID format is validated before the permission lookup.
        if (!StrUtil.checkUUID(jobFlowUid)) {
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        }
        if (!accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            dbJobFlowCheckOutStatus.delete(connection, jobFlowUid);
            // Returns the UID even when no check-out row existed, since the delete result is not
            // inspected.
            return jobFlowUid;
        }
    }

    /**
     * Check out a job flow.
     *
     * @param jobFlowUid job flow UID.
     * @param comment comment for this check out operation.
     * @param user the user who sends request.
     * @param fromIp the IP of the user's client.
     * @return a {@code JobFlowCheckOutStatusDTO}
     * @throws SQLException
     */
    public JobFlowCheckOutStatusDTO createCheckOutStatus(String jobFlowUid, String comment,
    		User user, String fromIp) throws SQLException {
        if (!StrUtil.checkUUID(jobFlowUid)) {
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        }
        // A null comment is allowed. A non-null comment is limited to 255 characters.
        if (comment != null && comment.length() > 255) {
            throw new JCSRuntimeException("Comment is too long(max 255)!");
        }
        if (!accessRightUtil.checkFlowPermission(jobFlowUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        JobFlowCheckOutStatusDTO jobFlowCheckOutStatusDTO = new JobFlowCheckOutStatusDTO();
        jobFlowCheckOutStatusDTO.setJobflowuid(jobFlowUid);
        jobFlowCheckOutStatusDTO.setCheckoutuseruid(user.getUseruid());
        jobFlowCheckOutStatusDTO.setFromip(fromIp);
        jobFlowCheckOutStatusDTO.setComment(comment);
        // The check-out time is taken from the server clock and formatted in the server's default
        // time zone.
        jobFlowCheckOutStatusDTO.setCheckouttime(dateFormat.get().format(new Date()));

        try (Connection connection = ConnectionUtil.getConnection()) {
            dbJobFlowCheckOutStatus.insert(connection,
                    convertToRecord(jobFlowCheckOutStatusDTO, IDBJobFlowCheckOutStatus.COLUMN_NAMES));
            return jobFlowCheckOutStatusDTO;
        }
    }
    
    /**
     * Get the check out status of a job flow.
     *
     * @param jobFlowUid job flow uid
     * @return check out status in DB
     * @throws SQLException
     */
    public JobFlowCheckOutStatusDTO getCheckOutStatus(String jobFlowUid) throws SQLException {
    	// No permission check is made for reading the status.
    	if (!StrUtil.checkUUID(jobFlowUid)) {
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        }
    	
        try (Connection connection = ConnectionUtil.getConnection()) {

            Map<String, Object> record = new HashMap<>();
            // If no row matches, the map stays empty and is converted as it is.
            dbJobFlowCheckOutStatus.getRecord(connection, jobFlowUid, record);
            return convertToDTO(record);
        }
    	
    }

}
