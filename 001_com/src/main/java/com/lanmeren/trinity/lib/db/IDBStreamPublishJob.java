/*
 * Declares the data-access contract for publish records, which tie a stream job to a broker and
 * carry the version, restart option, retry interval, status and keep period. Rows are addressed by
 * job uid and broker uid and can be read, inserted, edited or deleted singly, per job or per
 * broker.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Stream job publish job DB interface
 */
public interface IDBStreamPublishJob {
    public static final String PUBLISHJOB_TABLE_NAME = "streamjob.publishjob";
    /**
     * The version column links a publish row to a numbered job version, which is why the version
     * table above uses an integer key.
     */
    public static final String[] PUBLISHJOB_COLUMN_NAMES =
            {"jobuid", "brokeruid", "version", "restartoption",
                    "retryinterval", "status", "keepperiod"};

    /**
     * One publish row exists per job and broker pair here, so this returns a single map.
     */
    public Map<String, Object> getRecord(String jobUid, String brokerUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByJob(String jobUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByBroker(String brokerUid) throws JCSRuntimeException;

    public int insert(Map<String, Object> record) throws JCSRuntimeException;

    /**
     * The key pair chooses the row, while the record map holds the values to write.
     */
    public int edit(String jobUid, String brokerUid, Map<String, Object> record) throws JCSRuntimeException;

    public int delete(String jobUid, String brokerUid) throws JCSRuntimeException;

    public int deleteByJob(String jobUid) throws JCSRuntimeException;

    public int deleteByBroker(String brokerUid) throws JCSRuntimeException;


}
