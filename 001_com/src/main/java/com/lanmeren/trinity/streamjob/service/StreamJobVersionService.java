/*
 * Manages numbered versions of a stream job, each row keyed by job uid and version number.
 * Creation checks that the job exists, assigns the next version number from the current maximum
 * and records the caller's IP before inserting. Reads, removals and existence checks first require
 * a job uid that passes StrUtil.checkUUID. Single-row reads and edits also throw when no row
 * matches. Read methods pass true as an extra flag to the inherited converters.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class StreamJobVersionService extends AbstractService<StreamJobVersionDTO> {

    private IDBStreamJobVersion dbStreamJobVersion;
    private IDBStreamStreamJob dbStreamJob;

    public StreamJobVersionService( IDBStreamJobVersion dbStreamJobVersion, IDBStreamStreamJob dbStreamJob) {
        this.dbStreamJobVersion = dbStreamJobVersion;
        this.dbStreamJob = dbStreamJob;
    }

    /**
     * The version number goes to the lookup unchecked, and an empty result map becomes an
     * exception.
     */
    public StreamJobVersionDTO getStreamJobVersion(Connection con, String jobuid, Integer version) throws Exception {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("Invalid JobUid: " + jobuid);
        Map<String, Object> record = dbStreamJobVersion.getRecord(con, jobuid, version);
        if (record.size() < 1) {
            throw new RuntimeException("StreamjobVersion not exist!");
        }
        return convertToDTO(record, true);
    }

    public List<StreamJobVersionDTO> getAllStreamJobVersions(Connection con) throws Exception {
        List<Map<String, Object>> records = dbStreamJobVersion.getAllRecords(con);
        return convertToDTOs(records, true);
    }

    public List<StreamJobVersionDTO> getStreamJobVersionsByJob(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("Invalid JobUid: " + jobuid);
        List<Map<String, Object>> records = dbStreamJobVersion.getRecordsByJob(con, jobuid);
        return convertToDTOs(records, true);
    }

    public String createStreamJobVersion(Connection con, StreamJobVersionDTO versionDTO, String fromIp) throws Exception {
        if(!StrUtil.checkUUID(versionDTO.getJobuid())) throw new RuntimeException("Invalid JobUid: " + versionDTO.getJobuid());
        if (dbStreamJob.getRecord(con, versionDTO.getJobuid()).size() < 1) {
            throw new RuntimeException("Target StreamJob not exist!");
        }
        // Numbering works in two steps: null becomes 0, and then every value other than -1 is
        // replaced by the stored maximum plus one. With versions up to 3 in the table, a request
        // for 0 or for 7 is stored as 4. Only -1 is stored as given.
        if (versionDTO.getVersion() == null) {
            versionDTO.setVersion(0);
        }
        if (versionDTO.getVersion() != -1) {
            versionDTO.setVersion(dbStreamJobVersion.getMaxVersionByJob(con, versionDTO.getJobuid()) + 1);
        }
        // This overwrites any check-in IP already in the DTO with the fromIp argument.
        versionDTO.setCheckinip(fromIp);

        Map<String, Object> record = convertToRecord(versionDTO, IDBStreamJobVersion.STREAMJOBVERSION_COLUMN_NAMES);
        dbStreamJobVersion.insert(con, record);
        return versionDTO.getJobuid();
    }

    /**
     * The jobuid and version arguments select the row, which must already exist. The DTO supplies
     * only the new column values, and the method returns the count from edit.
     */
    public int editStreamJobVersion(Connection con, String jobuid, Integer version, StreamJobVersionDTO versionDTO) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid: " + jobuid);
        }
        Map<String, Object> record = dbStreamJobVersion.getRecord(con, jobuid, version);
        if (record.size() < 1) {
            throw new RuntimeException("Job version not exist!");
        }
        Map<String, Object> map = convertToRecord(versionDTO, IDBStreamJobVersion.STREAMJOBVERSION_COLUMN_NAMES);
        return dbStreamJobVersion.edit(con, jobuid, version, map);
    }

    public int removeStreamJobVersion(Connection con, String jobuid, Integer version) throws Exception {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("Invalid JobUid: " + jobuid);
        return dbStreamJobVersion.delete(con, jobuid, version);
    }

    public int removeStreamJobVersionsByJob(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid)) throw new RuntimeException("Invalid JobUid: " + jobuid);
        return dbStreamJobVersion.deleteByJob(con, jobuid);
    }

    public boolean isStreamJobVersionExist(Connection con, String jobuid, Integer version) throws Exception {
        if (!StrUtil.checkUUID(jobuid)) throw new RuntimeException("Invalid JobUid: " + jobuid);
        Map<String, Object> record = dbStreamJobVersion.getRecord(con, jobuid, version);
        return record.size() > 0;
    }

}
