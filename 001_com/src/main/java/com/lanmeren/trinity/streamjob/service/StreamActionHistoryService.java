/*
 * Reads and deletes stream action history through an IDBStreamActionHistory gateway, filtered by
 * action, job, broker, job and broker together, or date. The read methods hand back the raw row
 * maps, not DTOs, while insert converts an ActionHistoryDTO with the inherited convertToRecord
 * over ACTION_HISTORY_COLUMN_NAMES. Every method that takes a job, broker or action uid checks it
 * with StrUtil.checkUUID and throws before any query, except getActionHistory.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamActionHistory;
import com.lanmeren.trinity.streamjob.db.model.ActionHistoryDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.Date;
import java.util.List;
import java.util.Map;

public class StreamActionHistoryService extends AbstractService<ActionHistoryDTO>{

    /**
     * Gateway set by the constructor; every query runs on the caller's Connection.
     */
    private IDBStreamActionHistory streamActionHistory;

    public StreamActionHistoryService(IDBStreamActionHistory streamActionHistory) {
        this.streamActionHistory = streamActionHistory;
    }

    /**
     * There is no uid check here, and the gateway's map is returned as is, so a caller must treat
     * an empty map as no match itself.
     */
    public Map<String, Object> getActionHistory(Connection con, String actionuid)throws Exception {
        return this.streamActionHistory.getRecord(con,actionuid);
    }

    public List<Map<String, Object>> getAllActionHistorys(Connection con)throws Exception {
        return this.streamActionHistory.getAllRecords(con);
    }

    public List<Map<String, Object>> getActionHistorysByJob(Connection con, String jobuid)
            throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        return this.streamActionHistory.getRecordsByJob(con,jobuid);
    }

    public List<Map<String, Object>> getActionHistorysByBroker(Connection con, String brokeruid)
            throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamActionHistory.getRecordsByBroker(con,brokeruid);
    }

    public List<Map<String, Object>> getActionHistorysByJobAndBroker(Connection con, String jobuid, String brokeruid)
            throws Exception {
        // The job is checked before the broker, so when both are invalid the error names the job
        // uid.
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamActionHistory.getRecordsByJobAndBroker(con,jobuid,brokeruid);
    }

    public String insertActionHistory(Connection con, ActionHistoryDTO actionHistoryDTO)
            throws Exception {
        // The caller must supply a valid actionuid; unlike notification inserts, none is generated
        // here.
        if(!StrUtil.checkUUID(actionHistoryDTO.getActionuid()))
            throw new RuntimeException("ActionUid is invalid: " + actionHistoryDTO.getActionuid());

        // A row already under this actionuid stops the insert, so repeating a call with the same
        // DTO throws rather than writing a duplicate.
        if(this.streamActionHistory.getRecord(con,actionHistoryDTO.getActionuid()).size() > 0)
            throw new RuntimeException("Action History already exist!");

        this.streamActionHistory.insert(con,convertToRecord(actionHistoryDTO,IDBStreamActionHistory.ACTION_HISTORY_COLUMN_NAMES));
        return actionHistoryDTO.getActionuid();
    }


    public int removeActionHistory(Connection con, String actionuid) throws Exception {
        if(!StrUtil.checkUUID(actionuid))
            throw new RuntimeException("ActionUid is invalid: " + actionuid);

        return this.streamActionHistory.delete(con,actionuid);
    }

    public int removeActionHistoryByJob(Connection con, String jobuid) throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        return this.streamActionHistory.deleteByJob(con,jobuid);
    }

    public int removeActionHistoryByBroker(Connection con, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamActionHistory.deleteByBroker(con,brokeruid);
    }

    public int removeActionHistoryByJobAndBroker(Connection con, String jobuid, String brokeruid) throws Exception {
        if(!StrUtil.checkUUID(jobuid))
            throw new RuntimeException("JobUid is invalid: " + jobuid);

        if(!StrUtil.checkUUID(brokeruid))
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);

        return this.streamActionHistory.deleteByJobAndBroker(con,jobuid,brokeruid);
    }

    /**
     * Takes java.sql.Date, as imported, and passes it on without a null check; which rows the date
     * selects is decided by the gateway's deleteByDate.
     */
    public int removeActionHistoryByDate(Connection con, Date date) throws Exception {
        return this.streamActionHistory.deleteByDate(con,date);
    }

}
