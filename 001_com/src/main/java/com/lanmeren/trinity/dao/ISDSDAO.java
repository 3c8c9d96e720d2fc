/*
 * Declares the CDS job operations a caller uses without handling a Connection. Most methods match
 * an IDBCDSJob method of similar name, and each may throw a checked Exception rather than only
 * SQLException.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

/**
 * CDS jobs (the CDSJob table): records, check-out status, copies and moves. Each call opens and closes its own connection.
 */
public interface ISDSDAO {

	public Map<String, Object> getSDSJobRecord(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getSDSJobRecordsByCategory(String uid) throws Exception;

	public String getSDSJobName(String jobuid) throws Exception;

	public int insertSDSJob(Map<String, Object> map) throws Exception;

	public int updateSDSJob(Map<String, Object> map) throws Exception;

	public void updateSDSJobStatus(String status, String uid) throws Exception;

	public int deleteSDSJob(String uid) throws Exception;

	public Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception;

	public boolean isNameExisting(String categoryuid, String jobname) throws Exception;

	/**
	 * Rename overload: jobuid names the job being renamed so that its own row is left out, as the
	 * four-argument IDBCDSJob check does.
	 */
	public boolean isNameExisting(String categoryuid, String jobuid, String jobname) throws Exception;

	/**
	 * Arguments keep the order of IDBCDSJob.duplicate without the connection: the source uid, then
	 * the new uid, name, description and category.
	 */
	public int duplicateSDSJob(String oldjobuid, String newjobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception;

	public int moveSDSJob(String jobuid, String newjobname, String newjobdesc, String newcateuid) throws Exception;
}

