/*
 * Keeps publish records, one per job uid and publish-target uid, where the target is either a
 * broker or a cluster. Insertion validates a chain in order: the job, then the publish job for the
 * pair, then the target, and finally rejects an existing record. The publish job's type column
 * picks whether the target is looked up among clusters or brokers. Reads and existence checks
 * reject uids that fail StrUtil.checkUUID, and single-row reads throw on a missing row. Edits only
 * require the row to exist, and removals go straight to the data layer.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamCluster;
import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJobRecord;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.PublishJobRecordDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class StreamPublishJobRecordService extends AbstractService<PublishJobRecordDTO> {

    /**
     * The constructor injects these five data-access objects once. Only the record one is written;
     * the other four serve the existence checks during insertion.
     */
    private IDBStreamPublishJobRecord streamPublishJobRecord;
    private IDBStreamPublishJob streamPublishJob;
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamBroker streamBroker;
    private IDBStreamCluster streamCluster;


    public StreamPublishJobRecordService(IDBStreamPublishJobRecord streamPublishJobRecord,
                                         IDBStreamPublishJob streamPublishJob,
                                         IDBStreamStreamJob streamStreamJob,
                                         IDBStreamBroker streamBroker,
                                         IDBStreamCluster streamCluster) {
        this.streamPublishJobRecord = streamPublishJobRecord;
        this.streamPublishJob = streamPublishJob;
        this.streamStreamJob = streamStreamJob;
        this.streamBroker = streamBroker;
        this.streamCluster = streamCluster;
    }

    /**
     * Here brokeruid names the publish target, which can also be a cluster uid, so the message
     * says "publish target".
     */
    public PublishJobRecordDTO getPublishJobRecord(Connection con, String jobuid, String brokeruid) throws SQLException {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("JobUid is invalid!");
        if(!StrUtil.checkUUID(brokeruid)) throw new RuntimeException("Publish target uid is invalid!");
        Map<String, Object> record = streamPublishJobRecord.getRecord(con, jobuid, brokeruid);
        if (record.size() < 1) {
            throw new RuntimeException("PublishJobRecord not exist!");
        }
        return convertToDTO(record);
    }

    public List<PublishJobRecordDTO> getAllPublishJobRecords(Connection con) throws SQLException {
        List<Map<String, Object>> records = streamPublishJobRecord.getAllRecords(con);
        return convertToDTOs(records);
    }

    /**
     * An empty list is returned when the job has no records; only a malformed uid throws.
     */
    public List<PublishJobRecordDTO> getPublishJobRecordsByJob(Connection con, String jobuid) throws SQLException {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("JobUid is invalid!");
        List<Map<String, Object>> records = streamPublishJobRecord.getRecordsByJob(con, jobuid);
        return convertToDTOs(records);
    }

    public List<PublishJobRecordDTO> getPublishJobRecordsByBroker(Connection con, String brokeruid) throws SQLException {
        if(!StrUtil.checkUUID(brokeruid)) throw new RuntimeException("Publish target uid is invalid!");
        List<Map<String, Object>> records = streamPublishJobRecord.getRecordsByBroker(con, brokeruid);
        return convertToDTOs(records);
    }

    /**
     * Each failed check throws before anything is written, and the method returns the job uid from
     * the DTO.
     */
    public String insertPublishJobRecord(Connection con, PublishJobRecordDTO publishJobRecord) throws SQLException {
        if (streamStreamJob.getRecord(con, publishJobRecord.getJobuid()).size() < 1) {
            throw new RuntimeException("Target StreamJob not exist!");
        }
        // The publish job for the same job and target pair must exist first, and its type field
        // then decides which table holds the target.
        Map<String, Object> pRecord = streamPublishJob.getRecord(con, publishJobRecord.getJobuid(), publishJobRecord.getBrokeruid());
        if (pRecord.size() < 1) {
            throw new RuntimeException("Target publishJob not exist!");
        }
        // Only the exact string "C" selects the cluster table, and any other value, including a
        // missing type, is checked against brokers. For example, type "C" looks the uid up among
        // clusters, while "B" or null looks it up among brokers.
        if ("C".equals(pRecord.get("type"))) {
            if (streamCluster.getRecordByUid(con, publishJobRecord.getBrokeruid()).size() < 1) {
                throw new RuntimeException("Target cluster not exist!");
            }
        } else if (streamBroker.getRecord(con, publishJobRecord.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Target broker not exist!");
        }
        // The record map is built before the duplicate check, so a duplicate pair throws after
        // conversion and no insert runs.
        Map<String, Object> record = convertToRecord(publishJobRecord, IDBStreamPublishJobRecord.COLUMN_NAMES);
        if (streamPublishJobRecord.getRecord(con, publishJobRecord.getJobuid(), publishJobRecord.getBrokeruid()).size() > 0) {
            throw new RuntimeException("PublishJobRecord already exists!");
        }
        streamPublishJobRecord.insert(con, record);
        return publishJobRecord.getJobuid();
    }

    /**
     * Both key uids are read from the DTO itself, since there are no separate key arguments. The
     * whole converted map goes to update, and its row count is returned.
     */
    public int editPublishJobRecord(Connection con, PublishJobRecordDTO publishJobRecord) throws SQLException {
        if (streamPublishJobRecord.getRecord(con, publishJobRecord.getJobuid(), publishJobRecord.getBrokeruid()).size() < 1) {
            throw new RuntimeException("PublishJobRecord not exist!");
        }
        Map<String, Object> map = convertToRecord(publishJobRecord, IDBStreamPublishJobRecord.COLUMN_NAMES);
        return streamPublishJobRecord.update(con, map);
    }

    /**
     * Returns the number of rows deleted, so a pair with no record gives 0 rather than an
     * exception.
     */
    public int removePublishJobRecord(Connection con, String jobuid, String brokeruid) throws SQLException {
        return streamPublishJobRecord.delete(con, jobuid, brokeruid);
    }

    public int removePublishJobRecordByJob(Connection con, String jobuid) throws SQLException {
        return streamPublishJobRecord.deleteByJob(con, jobuid);
    }

    public int removePublishJobRecordByBroker(Connection con, String brokeruid) throws SQLException {
        return streamPublishJobRecord.deleteByBroker(con, brokeruid);
    }

    /**
     * The uid checks match getPublishJobRecord, but this returns false instead of throwing when no
     * row exists.
     */
    public boolean isPublishJobRecordExist(Connection con, String jobuid, String brokeruid) throws SQLException {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("JobUid is invalid!");
        if(!StrUtil.checkUUID(brokeruid)) throw new RuntimeException("Publish target uid is invalid!");
        Map<String, Object> record = streamPublishJobRecord.getRecord(con, jobuid, brokeruid);
        return record.size() > 0;
    }
}
