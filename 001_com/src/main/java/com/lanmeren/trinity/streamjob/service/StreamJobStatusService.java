/*
 * Stores and reads status rows, each keyed by a job uid and a broker uid, and converts between
 * DTOs and column maps with the inherited conversion helpers. An insert first checks that the
 * referenced stream job and broker exist and that the pair has no row yet. It then stamps a
 * missing last-update time with the current time. The single-row read and the existence check
 * reject uids that fail StrUtil.checkUUID before any query, while the remove methods pass their
 * uids straight to the data layer. Every method runs on the caller's Connection and reports
 * failures as unchecked RuntimeExceptions.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobStatus;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StreamJobStatusService extends AbstractService<StreamJobStatusDTO> {

    /**
     * The constructor sets these three data-access objects once. The job and broker ones serve
     * only the existence checks in insertJobStatus.
     */
    private IDBStreamJobStatus streamJobStatus;
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamBroker streamBroker;

    public StreamJobStatusService(
            IDBStreamJobStatus streamJobStatus,
            IDBStreamStreamJob streamStreamJob,
            IDBStreamBroker streamBroker) {
        this.streamJobStatus = streamJobStatus;
        this.streamStreamJob = streamStreamJob;
        this.streamBroker = streamBroker;
    }

    /**
     * The checks run in the order job, broker, duplicate pair, so the first one that fails decides
     * the exception message. The method returns the job uid from the DTO, not a generated key.
     */
    public String insertJobStatus(Connection con, StreamJobStatusDTO jobStatusDTO) throws Exception {
        if (streamStreamJob.getRecord(con, jobStatusDTO.getJobuid()).size() < 1) {
            throw new RuntimeException("Target streamJob not exist!");
        }
        if (streamBroker.getRecord(con, jobStatusDTO.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }
        if (streamJobStatus.getRecord(con, jobStatusDTO.getJobuid(), jobStatusDTO.getBrokeruid()).size() > 0) {
            throw new RuntimeException("JobStatus already exist!");
        }
        // A time supplied by the caller is kept and only null is replaced, so the DTO passed in is
        // modified.
        if (jobStatusDTO.getLastupdatetime() == null) {
            jobStatusDTO.setLastupdatetime(new Date());
        }

        Map<String, Object> map = convertToRecord(jobStatusDTO, IDBStreamJobStatus.JOBSTATUS_COLUMN_NAMES);
        streamJobStatus.insert(con, map);
        return jobStatusDTO.getJobuid();
    }

    public List<StreamJobStatusDTO> getAllJobStatus(Connection con) throws Exception {
        List<Map<String, Object>> records = streamJobStatus.getAllRecords(con);
        return convertToDTOs(records);
    }

    /**
     * An empty record map from the data layer means no row exists for the pair, and it becomes an
     * exception rather than a null result.
     */
    public StreamJobStatusDTO getJobStatus(Connection con, String jobuid, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid!");
        }

        Map<String, Object> record = streamJobStatus.getRecord(con, jobuid, brokeruid);
        if (record.size() < 1) {
            throw new RuntimeException("StreamJobStatus not exist!");
        }
        return convertToDTO(record);
    }

    public List<StreamJobStatusDTO> getJobStatusByJob(Connection con, String jobuid) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }

        List<Map<String, Object>> records = streamJobStatus.getRecordsByJob(con, jobuid);
        return convertToDTOs(records);
    }

    public List<StreamJobStatusDTO> getJobStatusByBroker(Connection con, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid!");
        }

        List<Map<String, Object>> records = streamJobStatus.getRecordsByBroker(con, brokeruid);
        return convertToDTOs(records);
    }

    public int removeJobStatus(Connection con, String jobuid, String brokeruid) throws Exception {
        return streamJobStatus.delete(con, jobuid, brokeruid);
    }

    public int removeJobStatusByJob(Connection con, String jobuid) throws Exception {
        return streamJobStatus.deleteByJob(con, jobuid);
    }

    public int removeJobStatusByBroker(Connection con, String brokeruid) throws Exception {
        return streamJobStatus.deleteByBroker(con, brokeruid);
    }

    /**
     * The jobuid and brokeruid arguments select the row, both for the existence check and for the
     * edit call, whatever uids the DTO holds. The method returns the count from edit.
     */
    public int editJobStatusByUid(Connection con, String jobuid, String brokeruid, StreamJobStatusDTO jobStatusDTO) throws Exception {
        if (streamJobStatus.getRecord(con, jobuid, brokeruid).size() < 1) {
            throw new RuntimeException("StreamJobStatus not exist!");
        }

        if (jobStatusDTO.getLastupdatetime() == null) {
            jobStatusDTO.setLastupdatetime(new Date());
        }
        Map<String, Object> map = convertToRecord(jobStatusDTO, IDBStreamJobStatus.JOBSTATUS_COLUMN_NAMES);
        return streamJobStatus.edit(con, jobuid, brokeruid, map);
    }

    /**
     * The uid checks match getJobStatus, but a missing row returns false instead of throwing.
     */
    public boolean isJobStatusExist(Connection con, String jobuid, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid!");
        }

        Map<String, Object> record = streamJobStatus.getRecord(con, jobuid, brokeruid);
        return record.size() > 0;
    }


}
