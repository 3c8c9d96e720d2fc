/*
 * Validates identifiers and cross-record rules for actions, each of which ties one StreamJob to
 * one broker, then passes the work to the action accessor given to the constructor. Lookups and
 * deletes by job, broker or both first check each uid with StrUtil.checkUUID and throw a
 * RuntimeException on a malformed one, so the accessor only sees well-formed ids. Inserts first
 * confirm that the referenced job and broker rows exist, and edits confirm that the action exists
 * and that its job and broker stay the same. Every method works on the caller's Connection, which
 * is neither committed nor closed here.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamAction;
import com.lanmeren.trinity.streamjob.db.IDBStreamActionHistory;
import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.ActionDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Actions are handled as ActionDTO objects on the way in, while reads return the accessor's raw
 * row maps without DTO conversion.
 */
public class StreamActionService extends AbstractService<ActionDTO> {

    private IDBStreamAction streamAction;
    private IDBStreamActionHistory streamActionHistory;
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamBroker streamBroker;

    /**
     * The accessors are stored as given and shared by every method; none of the methods replace
     * them.
     */
    public StreamActionService(
            IDBStreamAction streamAction, IDBStreamActionHistory streamActionHistory
            , IDBStreamStreamJob streamStreamJob, IDBStreamBroker streamBroker){
        this.streamAction = streamAction;
        this.streamActionHistory = streamActionHistory;
        this.streamStreamJob = streamStreamJob;
        this.streamBroker = streamBroker;
    }

    /* Get info of a certain action */
    public Map<String, Object> getAction(Connection con, String actionuid) throws Exception {
        // The uid goes straight to the accessor without the format check that the other lookups
        // apply, and the map is returned as the accessor builds it.
        Map<String, Object> record = this.streamAction.getRecord(con, actionuid);
        return record;
    }

    /* Get all the actions */
    public List<Map<String, Object>> getAllActions(Connection con) throws Exception {
        List<Map<String, Object>> allRecords = this.streamAction.getAllRecords(con);
        return allRecords;
    }

    /* Get all the actions by target StreamJob */
    public List<Map<String, Object>> getActionsByJob(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        List<Map<String, Object>> allRecords = this.streamAction.getRecordsByJob(con, jobuid);
        return allRecords;
    }

    /* Get all the actions by target broker */
    public List<Map<String, Object>> getActionsByBroker(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        List<Map<String, Object>> allRecords = this.streamAction.getRecordsByBroker(con, brokeruid);
        return allRecords;
    }

    /* Get the actions by target StreamJob and broker */
    public List<Map<String, Object>> getActionsByJobAndBroker(Connection con, String jobuid, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        List<Map<String, Object>> allRecords = this.streamAction.getRecordsByJobAndBroker(con, jobuid, brokeruid);
        return allRecords;
    }

    /* Add one action */
    public String insertAction(Connection con, ActionDTO actionDTO) throws Exception {
        // A row counts as present only when the returned map is non-empty. The job is checked
        // before the broker, so when both are missing the job error is the one reported.
        if(this.streamStreamJob.getRecord(con, actionDTO.getJobuid()).size() < 1)
            throw new RuntimeException("Target StreamJob not exist!");

        if(this.streamBroker.getRecord(con, actionDTO.getBrokeruid()).size() < 1)
            throw new RuntimeException("Target broker not exist!");

        // Any uid already on the DTO is always replaced by a fresh random UUID before conversion.
        // Because the caller's DTO is changed in place, it leaves this method carrying the same id
        // that is returned.
        actionDTO.setActionuid(UUID.randomUUID().toString());
        Map<String,Object> record = convertToRecord(actionDTO, IDBStreamAction.ACTION_COLUMN_NAMES);
        this.streamAction.insert(con, record);

        return actionDTO.getActionuid();
    }

    /* Update one action */
    public int editAction(Connection con, ActionDTO actionDTO) throws Exception {
        String actionuid = actionDTO.getActionuid();
        if(!StrUtil.checkUUID(actionuid))
            throw new RuntimeException("ActionUid is invalid: " + actionuid);

        Map<String, Object> record = this.streamAction.getRecord(con, actionuid);

        // Indices 1 and 2 of ACTION_COLUMN_NAMES are read as the stored job and broker uids. If
        // either differs from the DTO, the edit fails, so an action can never be moved to another
        // job or broker. A null job or broker uid on the DTO throws NullPointerException from
        // equals.
        if(record.size() < 1)
            throw new RuntimeException("Action not exist.");

        else if(!actionDTO.getJobuid().equals(record.get(IDBStreamAction.ACTION_COLUMN_NAMES[1])) ||
                !actionDTO.getBrokeruid().equals(record.get(IDBStreamAction.ACTION_COLUMN_NAMES[2])))
            throw new RuntimeException("JobUid and brokeruid can't be changed, update failed.");

        Map<String, Object> actionMap = convertToRecord(actionDTO, IDBStreamAction.ACTION_COLUMN_NAMES);
        return this.streamAction.edit(con, actionMap);
    }

    /* Update the retry count of one action */
    public int editActionRetryCount(Connection con, String actionuid, int retryCount) throws Exception {
        if(!StrUtil.checkUUID(actionuid))
            throw new RuntimeException("ActionUid is invalid: " + actionuid);

        // The existence check makes a missing action raise an exception instead of leaving the
        // caller to read a count. retryCount is not range-checked, so any int, including a
        // negative one, is written.
        Map<String, Object> record = this.streamAction.getRecord(con, actionuid);

        if(record.size() < 1)
            throw new RuntimeException("Action not exist!");

        return this.streamAction.editRetryCount(con, actionuid, retryCount);
    }

    /* Delete one action */
    public int removeAction(Connection con, String actionuid) throws Exception {
        if(!StrUtil.checkUUID(actionuid))
            throw new RuntimeException("ActionUid is invalid: " + actionuid);

        // No existence check is made, so the caller learns whether anything was deleted only from
        // the returned count.
        return this.streamAction.delete(con, actionuid);
    }

    /* Delete actions by StreamJob */
    public int removeActionByJob(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        return this.streamAction.deleteByJob(con, jobuid);
    }

    /* Delete actions by broker */
    public int removeActionByBroker(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamAction.deleteByBroker(con, brokeruid);
    }

    /* Delete actions by StreamJob and broker */
    public int removeActionByJobAndBroker(Connection con, String jobuid, String brokeruid) throws Exception {
        // The job uid is validated before the broker uid, so with both malformed only the job
        // error is reported.
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamAction.deleteByJobAndBroker(con, jobuid, brokeruid);
    }
}
