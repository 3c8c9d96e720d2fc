/*
 * Declares the data-access contract for saved versions of a stream job, each row addressed by a
 * job uid plus an integer version. It lets callers read one version, all of them or a job's
 * versions, delete versions, and ask for the highest version number of a job.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Stream job version DB interface
 */
public interface IDBStreamJobVersion {
    public static final String STREAMJOBVERSION_TABLE_NAME = "streamjob.streamjobversion";
    /**
     * Repeats the stream job columns without checkoutstatus and adds version and check-in fields.
     */
    public static final String[] STREAMJOBVERSION_COLUMN_NAMES =
            {"jobuid", "version", "jobname", "description", "categoryuid", "activate", "encoding",
                    "minmem", "maxmem", "javaoption", "joboption", "jobxml", "extendattr",
                    "publishversion", "keepperiod", "checkinip", "checkinuserid", "checkinnote", "checkindatetime"};

    /**
     * The pair of jobUid and version picks one row, so the result is a single map.
     */
    public Map<String, Object> getRecord(String jobUid, Integer version) throws JCSRuntimeException;

    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByJob(String jobUid) throws JCSRuntimeException;

    public int insert(Map<String, Object> record) throws JCSRuntimeException;

    public int delete(String jobUid, Integer version) throws JCSRuntimeException;

    public int deleteByJob(String jobUid) throws JCSRuntimeException;

    /**
     * Returns a primitive int, so a job that has no versions cannot yield null, and the
     * implementation decides what value stands for that case.
     */
    public int getMaxVersionByJob(String jobUid) throws JCSRuntimeException;
}
