/*
 * Declares access to versioned job rows in streamjob.streamjobversion. A row is addressed by job
 * uid and version. The methods cover reads, insert, edit, delete of one version or of all versions
 * of a job, and a query for the highest version of a job.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobVersion 
{
	public static final String STREAMJOBVERSION_TABLE_NAME = "streamjob.streamjobversion";
	public static final String[] STREAMJOBVERSION_COLUMN_NAMES = {"jobuid", "version", "jobname", "description", "categoryuid", "activate", "encoding",
		"minmem", "maxmem", "javaoption", "joboption", "jobxml", "extendattr", "publishversion", "keepperiod", "checkinip", "checkinuserid", "checkinnote", "checkindatetime", "scheduleflag"};
	
	/**
	 * version is a boxed Integer, and together with jobUid it selects one row.
	 */
	public Map<String, Object> getRecord(Connection connection, String jobUid, Integer version) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
		
	public int insert(Connection connection, Map<String, Object> jobVersionRecord) throws SQLException;
	
	public int edit(Connection connection, String jobUid, Integer version, Map<String, Object> jobVersionRecord) throws SQLException;
	
	public int delete(Connection connection, String jobUid, Integer version) throws SQLException;
	
	public int deleteByJob(Connection connection, String jobUid) throws SQLException;
	
	/**
	 * Returns a primitive int.
	 */
	public int getMaxVersionByJob(Connection connection, String jobUid) throws SQLException;
}
