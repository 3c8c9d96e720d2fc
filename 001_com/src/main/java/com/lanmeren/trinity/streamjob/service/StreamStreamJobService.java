/*
 * Manages stream job records. It creates them with a valid uid and a name that is unique within
 * the category, reads them by uid, category, connection or broker, edits them with the same name
 * rule, and deletes them only while no publish job or action still refers to the job. Each delete
 * also clears the notifications that target the removed jobs. All work goes through the injected
 * accessors on the connection the caller supplies.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBNotification;
import com.lanmeren.trinity.streamjob.db.IDBStreamAction;
import com.lanmeren.trinity.streamjob.db.IDBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class StreamStreamJobService extends AbstractService<StreamJobDTO> {
    private IDBStreamAction streamAction;
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamPublishJob streamPublishJob;
    private IDBNotification notification;

    public StreamStreamJobService(IDBStreamAction streamAction, IDBStreamStreamJob streamStreamJob, IDBStreamPublishJob streamPublishJob,
            IDBNotification notification) {
        this.streamAction = streamAction;
        this.streamStreamJob = streamStreamJob;
        this.streamPublishJob = streamPublishJob;
        this.notification = notification;
    }

    /**
     * If UUID.fromString rejects the DTO's jobuid, the catch assigns a random UUID. A null uid
     * also lands there, because catching Exception includes the NullPointerException. For example,
     * jobuid "abc" is replaced, and the new value is both stored and returned, so the caller's DTO
     * is changed.
     */
    public String insertStreamJob(Connection con, StreamJobDTO streamJobDTO) throws Exception {
        try{
            UUID.fromString(streamJobDTO.getJobuid());
        } catch (Exception e){
            streamJobDTO.setJobuid(UUID.randomUUID().toString());
        }
        if (!StrUtil.checkUUID(streamJobDTO.getCategoryuid())) {
            throw new RuntimeException("CategoryUid is invalid: "+streamJobDTO.getCategoryuid());
        }
        // A null or zero-length name fails in the else branch before any lookup. The uniqueness
        // query covers only the DTO's category, so the same name may exist in other categories.
        if (streamJobDTO.getJobname() != null && streamJobDTO.getJobname().length() > 0) {
            if (streamStreamJob.isNameExisting(con, streamJobDTO.getCategoryuid(), streamJobDTO.getJobname())) {
                throw new RuntimeException("Duplicate streamJob name!");
            }
            streamStreamJob.insert(con, convertToRecord(streamJobDTO, IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES));
            return streamJobDTO.getJobuid();
        } else {
            throw new RuntimeException("StreamJob name can not be empty!");
        }
    }

    public List<StreamJobDTO> getAllStreamJob(Connection con) throws Exception {
        List<Map<String, Object>> records = streamStreamJob.getAllRecords(con);
        return convertToDTOs(records);
    }

    public List<StreamJobDTO> getJobActivated(Connection con) throws Exception {
        List<Map<String, Object>> records = streamStreamJob.getRecordsActivated(con);
        return convertToDTOs(records);
    }

    public StreamJobDTO getStreamJobByUid(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid)){
            throw new RuntimeException("JobUid is invalid: "+jobuid);
        }
        Map<String, Object> record = streamStreamJob.getRecord(con, jobuid);
        if(record.size() < 1){
            throw new RuntimeException("StreamJob not exist!");
        }
        return convertToDTO(record);
    }

    /**
     * No uid check and no missing-row exception here. Whatever map the accessor returns, including
     * an empty one, goes to convertToDTO.
     */
    public StreamJobDTO getByNameInCategory(Connection con, String categoryuid, String jobname) throws Exception {
        return convertToDTO(streamStreamJob.getRecordByNameInCategory(con, categoryuid, jobname));
    }

    /**
     * Every uid is format-checked before the single batch query, so one bad entry fails the whole
     * call without touching the database. Any empty record that comes back then throws.
     */
    public List<StreamJobDTO> getStreamJobByUids(Connection con, Set<String> jobuids) throws Exception {
        for(String jobuid: jobuids){
            if(!StrUtil.checkUUID(jobuid)){
                throw new RuntimeException("JobUid is invalid: "+jobuid);
            }
        }
        List<StreamJobDTO> dtoList = new ArrayList<>();
        List<Map<String, Object>> records = streamStreamJob.getRecordsByUids(con, jobuids);
        for(Map<String, Object> record: records){
            if(record.size() < 1){
                throw new RuntimeException("StreamJob not exist: "+record.get("jobuid"));
            }
            dtoList.add(convertToDTO(record));
        }
        return dtoList;
    }

    public List<StreamJobDTO> getStreamJobByCateUid(Connection con, String categoryuid) throws Exception {
        if(!StrUtil.checkUUID(categoryuid)){
            throw new RuntimeException("CategoryUid is invalid: "+categoryuid);
        }
        // The per-record loop produces the same list that convertToDTOs would, and an empty
        // category gives an empty list.
        List<StreamJobDTO> dtoList = new ArrayList<>();
        List<Map<String, Object>> records = streamStreamJob.getRecordsByCategory(con, categoryuid);
        for(Map<String, Object> record: records){
            dtoList.add(convertToDTO(record));
        }
        return dtoList;
    }

    public List<StreamJobDTO> getStreamJobByConnectionUid(Connection con, String connectionuid) throws Exception {
        if (!StrUtil.checkUUID(connectionuid)) {
            throw new RuntimeException("ConnectionUid is invalid: "+connectionuid);
        }
        return convertToDTOs(streamStreamJob.getRecordsByConnectionuid(con, connectionuid));
    }

    /**
     * Unlike the single-uid variant above, the connection uids are passed to the accessor without
     * a format check.
     */
    public List<StreamJobDTO> getStreamJobByConnectionUids(Connection con, Set<String> connectionuids) throws Exception {
        return convertToDTOs(streamStreamJob.getRecordsByConnectionuids(con, connectionuids));
    }

    public int removeStreamJobByUid(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid)){
            throw new RuntimeException("JobUid is invalid: "+jobuid);
        }
        // A job with even one publish job is refused before the action check runs. To delete it,
        // first remove its publish jobs, for example with the publish-job service's
        // removePublishJobByJob.
        List<Map<String,Object>> publishRecords = streamPublishJob.getRecordsByJob(con, jobuid);
        if(publishRecords.size()>0) {
            throw new RuntimeException("StreamJob has been published on at least one broker, remove failed.");
        }
        if(streamAction.getRecordsByJob(con, jobuid).size()>0) {
            throw new RuntimeException("There is still at least one action relating to this job, remove failed.");
        }
        int count = streamStreamJob.delete(con, jobuid);
        // Notifications are cleared only after the job row is deleted. The returned count is the
        // job rows alone, with notifications not included.
        notification.deleteByTarget(con,jobuid);
        return count;
    }
    public int removeStreamJobByCategory(Connection con, String categoryuid) throws Exception {
        if(!StrUtil.checkUUID(categoryuid)){
            throw new RuntimeException("CategoryUid is invalid: "+categoryuid);
        }
        // The uids are collected before deletion because the jobs can no longer be looked up after
        // deleteByCategory, and the loop below needs them to clear notifications.
        List<String> jobList = streamStreamJob.getRecordsByCategory(con, categoryuid)
                .stream().map(m -> (String) m.get("jobuid")).collect(Collectors.toList());

        // Every job is checked before anything is deleted. In a category of three jobs where the
        // second is published, this throws and all three remain.
        for(String jobuid: jobList){
            if(streamPublishJob.getRecordsByJob(con, jobuid).size() > 0){
                throw new RuntimeException("Cant't remove job: "+jobuid+", because it has been published.");
            }
            if(streamAction.getRecordsByJob(con, jobuid).size()>0) {
                throw new RuntimeException("Cant't remove job: "+jobuid+", because there are still actions relating to it.");
            }
        }
        // delete the jobs of the category, then the notifications targeting each removed job
        int count = streamStreamJob.deleteByCategory(con, categoryuid);
        for(String jobuid: jobList) {
            notification.deleteByTarget(con, jobuid);
        }
        return count;
    }

    /**
     * The job is found by the jobuid parameter. The name is checked against other jobs in the
     * DTO's categoryuid, not the stored category.
     */
    public int editStreamJobByUid(Connection con, String jobuid, StreamJobDTO streamJobDTO) throws Exception {
        if(!StrUtil.checkUUID(jobuid)){
            throw new RuntimeException("JobUid is invalid: "+jobuid);
        }
        Map<String, Object> record = streamStreamJob.getRecord(con, jobuid);
        if(record.size() < 1){
            throw new RuntimeException("StreamJob not exist!");
        }
        if (streamJobDTO.getJobname() != null && streamJobDTO.getJobname().length() > 0) {
            String oldName = (String) record.get("jobname");
            String newName = streamJobDTO.getJobname();
            // A case-only rename such as "Job" to "JOB" skips the uniqueness query. Any other new
            // name must not already exist in the DTO's category.
            if(!oldName.equalsIgnoreCase(newName) && streamStreamJob.isNameExisting(con,
                    streamJobDTO.getCategoryuid(),newName)) {
                throw new RuntimeException("Duplicate streamJob name!");
            }
            Map<String,Object> map = convertToRecord(streamJobDTO, IDBStreamStreamJob.STREAMJOB_COLUMN_NAMES);
            return streamStreamJob.edit(con, jobuid, map);
        } else {
            throw new RuntimeException("StreamJob name can not be empty!");
        }
    }

    /**
     * Only the broker uid format is checked here; matching jobs to the broker is left to the
     * accessor.
     */
    public List<StreamJobDTO> getStreamJobsByBroker(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid)){
            throw new RuntimeException("Brokeruid is invalid: "+brokeruid);
        }
        return convertToDTOs(streamStreamJob.getRecordsByBroker(con, brokeruid));
    }
}
