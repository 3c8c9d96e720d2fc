/*
 * Validates and stores publish jobs, which link a stream job to a broker or cluster target and are
 * keyed by the pair (jobuid, brokeruid). Each method passes the caller's Connection straight to
 * the accessors; the service keeps no state apart from the four accessor references. Inserts first
 * confirm that the stream job and its target exist. Edits first confirm that the pair has a
 * record. Single-record reads check the UUID format before they query. Removals go straight to the
 * publish-job accessor and return its count.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class StreamPublishJobService extends AbstractService<PublishJobDTO> {
    private IDBStreamPublishJob streamPublishJob;
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamBroker streamBroker;
    private IDBStreamCluster streamCluster;

    public StreamPublishJobService(IDBStreamPublishJob streamPublishJob, IDBStreamStreamJob streamStreamJob,
            IDBStreamBroker streamBroker, IDBStreamCluster streamCluster) {
        this.streamPublishJob = streamPublishJob;
        this.streamStreamJob = streamStreamJob;
        this.streamBroker = streamBroker;
        this.streamCluster = streamCluster;
    }

    /**
     * Works as an upsert: when a record already exists for the DTO's (jobuid, brokeruid) pair,
     * editVersion overwrites it, and otherwise a new row is inserted. The return value is the
     * DTO's jobuid, not a row count.
     */
    public String insertPublishJob(Connection con, PublishJobDTO publishJobDTO) throws Exception {
        
        if (streamStreamJob.getRecord(con, publishJobDTO.getJobuid()).size() < 1) {
            throw new RuntimeException("Target StreamJob not exist!");
        }
        // Only type "C" checks brokeruid against clusters. Any other type, null included, checks
        // it against brokers; calling equals on the literal keeps a null type from throwing.
        if ("C".equals(publishJobDTO.getType())) {
            if (streamCluster.getRecordByUid(con, publishJobDTO.getBrokeruid()).size() < 1) {
                throw new RuntimeException("Target cluster not exist!");
            }
        } else {
            if (streamBroker.getRecord(con, publishJobDTO.getBrokeruid()).size() < 1) {
                throw new RuntimeException("Target broker not exist!");
            }
        }
        // The column map is built once, before the existence check, so the update and insert
        // branches write the same values.
        Map<String, Object> record = convertToRecord(publishJobDTO, IDBStreamPublishJob.PUBLISHJOB_COLUMN_NAMES);
        if (streamPublishJob.getRecord(con, publishJobDTO.getJobuid(), publishJobDTO.getBrokeruid()).size() > 0) {
            streamPublishJob.editVersion(con, publishJobDTO.getJobuid(), publishJobDTO.getBrokeruid(), record);
        } else {
            streamPublishJob.insert(con, record);
        }
        return publishJobDTO.getJobuid();
    }

    /**
     * A malformed uid fails before any query. A missing row throws instead of returning null, so
     * callers never receive an empty DTO.
     */
    public PublishJobDTO getPublishJob(Connection con, String jobuid, String brokeruid) throws Exception  {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Publish target uid is invalid!");
        }
        Map<String, Object> record = streamPublishJob.getRecord(con, jobuid, brokeruid);
        if(record.size() < 1) {
            throw new RuntimeException("PublishJob not exist!");
        }
        return convertToDTO(record);
    }

    /**
     * Every publish job is read and each record is converted to a DTO; an empty table gives an
     * empty list.
     */
    public List<PublishJobDTO> getAllPublishJobs(Connection con) throws Exception {
        List<Map<String, Object>> records = streamPublishJob.getAllRecords(con);
        return convertToDTOs(records);
    }

    public List<PublishJobDTO> getPublishJobsByJob(Connection con, String jobuid) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }
        List<Map<String, Object>> records = streamPublishJob.getRecordsByJob(con, jobuid);
        return convertToDTOs(records);
    }

    public List<PublishJobDTO> getPublishJobsByBroker(Connection con, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(brokeruid)){
            throw new RuntimeException("Publish target uid is invalid!");
        }
        List<Map<String, Object>> records = streamPublishJob.getRecordsByBroker(con, brokeruid);
        return convertToDTOs(records);
    }

    /**
     * Returns the accessor's delete count unchanged. Unlike the readers, the uids are not
     * format-checked here, so an unknown pair simply gives whatever count the accessor reports.
     */
    public int removePublishJob(Connection con, String jobuid, String brokeruid) throws Exception {
        return streamPublishJob.delete(con, jobuid, brokeruid);
    }

    public int removePublishJobByJob(Connection con, String jobuid) throws Exception {
        return streamPublishJob.deleteByJob(con, jobuid);
    }

    public int removePublishJobByBroker(Connection con, String brokeruid) throws Exception {
        return streamPublishJob.deleteByBroker(con, brokeruid);
    }
    
    /**
     * The row to change is picked by the jobuid and brokeruid parameters. The DTO only supplies
     * the new column values.
     */
    public int editPublishJobByUid(Connection con, String jobuid, String brokeruid, PublishJobDTO publishJobDTO) throws Exception {
        if(streamPublishJob.getRecord(con, jobuid, brokeruid).size() < 1) {
            throw new RuntimeException("PublishJob not exist!");
        }
        Map<String,Object> map = convertToRecord(publishJobDTO, IDBStreamPublishJob.PUBLISHJOB_COLUMN_NAMES);
        return streamPublishJob.editVersion(con, jobuid, brokeruid, map);
    }

    /**
     * The existence check comes first, so a missing pair throws instead of quietly updating
     * nothing. The stopexecution value is passed through unchanged.
     */
    public int editStopExecution(Connection con, String jobuid, String brokeruid, String stopexecution) throws Exception {
        if(streamPublishJob.getRecord(con, jobuid, brokeruid).size() < 1) {
            throw new RuntimeException("PublishJob not exist!");
        }
        return streamPublishJob.editStopExecution(con, jobuid, brokeruid, stopexecution);
    }

    public int batchEditPublishJob(Connection con, List<PublishJobDTO> publishJobDTOs) throws Exception {
        // This filters the caller's list in place. Pairs with no record are dropped silently, and a
        // lookup that throws SQLException is rethrown wrapped, as the lambda cannot throw it
        // directly. Only the pairs left are edited.
        publishJobDTOs.removeIf(dto -> {
            try {
                return streamPublishJob.getRecord(con, dto.getJobuid(), dto.getBrokeruid()).size() < 1;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        // This check runs after filtering. If three DTOs are given and none has a record, all
        // three are removed and this throws. If two of the three exist, only those two are sent to
        // editVersions. The caller's list stays shortened even when this throws.
        if (publishJobDTOs.size() < 1) {
            throw new RuntimeException("Empty edit list.");
        }
        return streamPublishJob.editVersions(con, convertToRecords(publishJobDTOs, IDBStreamPublishJob.PUBLISHJOB_COLUMN_NAMES));
    }

    public int batchEditStopExecutions(Connection con, List<PublishJobDTO> publishJobDTOs) throws Exception {
        // The same in-place filtering as batchEditPublishJob: unknown pairs are removed before
        // editStopExecutions, and failed lookups are rethrown wrapped.
        publishJobDTOs.removeIf(dto -> {
            try {
                return streamPublishJob.getRecord(con, dto.getJobuid(), dto.getBrokeruid()).size() < 1;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        if (publishJobDTOs.size() < 1) {
            throw new RuntimeException("Empty edit list.");
        }
        // The full publish-job column list is converted here, the same as in batchEditPublishJob,
        // and the accessor's count is returned.
        return streamPublishJob.editStopExecutions(con, convertToRecords(publishJobDTOs, IDBStreamPublishJob.PUBLISHJOB_COLUMN_NAMES));
    }

    /**
     * Returns false for a well-formed pair that has no record, but throws when either uid fails
     * the UUID check.
     */
    public boolean isPublishJobExist(Connection con, String jobuid, String brokeruid) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid!");
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("Publish target uid is invalid!");
        }
        Map<String, Object> record = streamPublishJob.getRecord(con, jobuid, brokeruid);
        return record.size() > 0;
    }
}
