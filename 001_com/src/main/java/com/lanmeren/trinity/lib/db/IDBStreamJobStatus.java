/*
 * Declares the data-access contract for stream job status rows, each addressed by the pair of a
 * job uid and a broker uid and passed in and out as a map from column name to value. Reads,
 * inserts, edits and deletes all report failure as JCSRuntimeException, and no method takes a
 * Connection, so callers never manage one here.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Stream job status DB interface
 */
public interface IDBStreamJobStatus {
    public static final String JOBSTATUS_TABLE_NAME = "streamjob.jobstatus";
    /**
     * The array is final but its elements are not, so code that overwrites an entry changes the
     * column list for every user of this constant.
     */
    public static final String[] JOBSTATUS_COLUMN_NAMES = {"jobuid", "brokeruid", "status", "lastupdatetime", "logcontent"};

    /**
     * The job and broker uids together pick a row, which is why this returns a single map rather
     * than a list.
     */
    public Map<String, Object> getRecord(String jobUid, String brokerUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByJob(String jobUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByBroker(String brokerUid) throws JCSRuntimeException;

    public int insert(Map<String, Object> record) throws JCSRuntimeException;

    /**
     * The row to change is chosen by the two uid arguments, separately from the values carried in
     * the record map.
     */
    public int edit(String jobUid, String brokerUid, Map<String, Object> record) throws JCSRuntimeException;

    public int delete(String jobUid, String brokerUid) throws JCSRuntimeException;

    public int deleteByJob(String jobUid) throws JCSRuntimeException;

    public int deleteByBroker(String brokerUid) throws JCSRuntimeException;
}
