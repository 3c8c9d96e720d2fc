/*
 * Tracks which stream jobs are checked out through two record stores: the check-out status table
 * and the stream job table. The job table's checkoutstatus column is kept in step with them, set
 * to "O" on check-out and to "C" on check-in. Calls go straight to the IDB accessors without an
 * explicit connection, and the status insert and the job edit are separate calls. Records are
 * mapped to DTOs only after any Timestamp values have been turned into formatted strings.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.lib.db.IDBStreamJobCheckOutStatus;
import com.lanmeren.trinity.lib.db.IDBStreamStreamJob;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.TrinityUserDTO;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCheckOutStatusDTO;

import jakarta.validation.Valid;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobCheckOutStatusAPI extends AbstractAPI<StreamJobCheckOutStatusDTO> {

    @Autowired
    private IDBStreamJobCheckOutStatus dbStreamjobCheckOutStatus;

    @Autowired
    private IDBStreamStreamJob dbStreamJob;

    @Autowired
    private TrinityUserAPI trinityUserAPI;

    /**
     * SimpleDateFormat is not thread-safe, so this singleton service gives each thread its own
     * instance.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));


    /**
     * Rejects malformed uids before touching the database.
     */
    public StreamJobCheckOutStatusDTO getCheckOutStatus(String jobuid) throws JCSRuntimeException {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new JCSRuntimeException("Invalid jobuid: " + jobuid);
        }
        return convertToDTO(dbStreamjobCheckOutStatus.getRecord(jobuid));
    }

    /**
     * The uids are passed on without format checks, unlike the single-job lookup.
     */
    public List<StreamJobCheckOutStatusDTO> getCheckOutStatusByUids(Set<String> jobuid){
        return convertToDTOs(dbStreamjobCheckOutStatus.getRecords(jobuid));
    }

    public List<StreamJobCheckOutStatusDTO> getAllCheckOutStatus() throws JCSRuntimeException {
        List<Map<String, Object>> records = dbStreamjobCheckOutStatus.getAllRecords();
        return convertToDTOs(records);
    }

    /**
     * Order matters: the job must exist and must not already be checked out before the status row
     * is inserted and the job is flagged.
     */
    public String createCheckOutStatus(@Valid StreamJobCheckOutStatusDTO checkOutStatusDTO, String fromIp) throws JCSRuntimeException {
        String jobuid = checkOutStatusDTO.jobuid;
        if (!StrUtil.checkUUID(jobuid)) {
            throw new JCSRuntimeException("Invalid jobuid: " + jobuid);
        }

        //check if streamJob existed(checkout/checkin must after create)
        Map<String, Object> streamJobRecord = dbStreamJob.getRecord(jobuid);
        // An empty map from getRecord is treated as no such job.
        if (streamJobRecord.size() < 1) {
            throw new JCSRuntimeException("Target streamJob not exist!");
        }

        //check if streamJob has been checkout
        Map<String, Object> existedRecord = dbStreamjobCheckOutStatus.getRecord(jobuid);
        // An existing status row always ends in an exception; the message names the holder when
        // the user lookup succeeds and otherwise gives only the IP.
        if (existedRecord.size() > 0) {
            StreamJobCheckOutStatusDTO checkOutStatus = convertToDTO(existedRecord);
            String checkOutUserName;
            try {
                TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOutStatus.checkoutuseruid);
                checkOutUserName = checkOutUser.username;
            } catch (Exception e){
                throw new JCSRuntimeException("This streamJob has been checkOut at " + checkOutStatus.checkoutip);
            }
            throw new JCSRuntimeException("This streamJob has been checkOut by " + checkOutUserName + " at " + checkOutStatus.checkoutip);
        }

        //checkOut streamJob
        checkOutStatusDTO.checkoutip = fromIp;
        // The client-supplied IP has just been replaced by fromIp, so the stored checkoutip always
        // comes from the caller of this method.
        Map<String, Object> record = convertToRecord(checkOutStatusDTO, IDBStreamJobCheckOutStatus.STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES);
        dbStreamjobCheckOutStatus.insert(record);

        //update CheckOutStatus in streamJob table
        streamJobRecord.put("checkoutstatus", "O");
        // The whole job record read above is written back with only checkoutstatus changed.
        dbStreamJob.edit(jobuid, streamJobRecord);

        return jobuid;
    }

    /**
     * Check-in deletes the status row without checking who holds it; the returned value is the
     * delete result even if the job row is gone.
     */
    public int removeCheckOutStatus(String jobuid) throws JCSRuntimeException {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new JCSRuntimeException("Invalid jobuid: " + jobuid);
        }

        //checkIn(remove checkOut status)
        int ret = dbStreamjobCheckOutStatus.delete(jobuid);

        Map<String, Object> streamJobRecord = dbStreamJob.getRecord(jobuid);
        // The job may already have been deleted, so the flag is reset only when its record still
        // exists.
        if(streamJobRecord.size() > 0) {
            //update CheckOutStatus in streamJob table
            streamJobRecord.put("checkoutstatus", "C");
            dbStreamJob.edit(jobuid, streamJobRecord);
        }
        return ret;
    }

    @Override
    protected StreamJobCheckOutStatusDTO convertToDTO(Map<String, Object> record) {
        for (Map.Entry<String, Object> prop : record.entrySet()) {
            if (prop.getValue() == null) continue;
            if (prop.getValue().getClass() == Timestamp.class) {
                record.put(prop.getKey(), dateFormat.get().format(prop.getValue()));
            }
        }
        return super.convertToDTO(record);
    }
}
