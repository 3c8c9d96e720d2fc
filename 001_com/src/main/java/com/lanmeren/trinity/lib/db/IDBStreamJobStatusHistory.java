/*
 * Declares the data-access contract for stream job status history, where each entry has its own
 * log id on top of the job uid and broker uid. The same job and broker pair can own many entries,
 * so pair lookups return lists, and deletes can go by log id, job, broker or time.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stream job status history DB interface
 */
public interface IDBStreamJobStatusHistory {
    public static final String JOBSTATUSHISTORY_TABLE_NAME = "streamjob.jobstatushistory";
    public static final String[] JOBSTATUSHISTORY_COLUMN_NAMES =
            {"logid", "jobuid", "brokeruid", "status", "logtime", "logcontent"};

    /**
     * Unlike the status table, which returns one map for a job and broker pair, this returns a
     * list because history holds many rows per pair.
     */
    public List<Map<String, Object>> getRecords(String jobUid, String brokerUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getAll() throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByJob(String jobUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByBroker(String brokerUid) throws JCSRuntimeException;

    public int insert(Map<String, Object> record) throws JCSRuntimeException;

    /**
     * Removes a single entry by its log id, the one key unique to this table.
     */
    public int delete(Integer logId) throws JCSRuntimeException;

    public int deleteByStreamJob(String jobUid) throws JCSRuntimeException;

    public int deleteByBroker(String brokerUid) throws JCSRuntimeException;

    /**
     * This is the only method here that declares no exception, so an implementation cannot throw a
     * checked exception from it.
     */
    public int deleteByTime(Date logTime);
}
