/*
 * Declares the data-access contract for the main stream job table, keyed by a single job uid.
 * Callers can fetch one job, all jobs, a set of jobs or the jobs of a category, insert, edit and
 * delete them, and test whether a job name is already in use.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stream job DB interface
 */
public interface IDBStreamStreamJob {
    public static final String STREAMJOB_TABLE_NAME = "streamjob.streamjob";
    /**
     * These columns appear again in the version table, which adds version and check-in fields and
     * drops checkoutstatus.
     */
    public static final String[] STREAMJOB_COLUMN_NAMES =
            {"jobuid", "jobname", "description", "categoryuid", "activate", "encoding",
                    "minmem", "maxmem", "javaoption", "joboption", "jobxml", "extendattr",
                    "publishversion", "keepperiod", "checkoutstatus"};

    public Map<String, Object> getRecord(String jobUid) throws JCSRuntimeException;

    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException;

    /**
     * Takes a Set, so each uid is asked for at most once.
     */
    public List<Map<String, Object>> getRecordsByUids(Set<String> StreamJobUids) throws JCSRuntimeException;

    public List<Map<String, Object>> getRecordsByCategory(String categoryUid) throws JCSRuntimeException;

    public int insert(Map<String, Object> record) throws JCSRuntimeException;

    public int edit(String jobUid, Map<String, Object> record) throws JCSRuntimeException;

    public int delete(String jobUid) throws JCSRuntimeException;

    /**
     * Takes a job uid alongside the name, so the check is not based on the name alone.
     */
    public boolean isNameExisting(String jobName, String jobUid) throws JCSRuntimeException;
}
