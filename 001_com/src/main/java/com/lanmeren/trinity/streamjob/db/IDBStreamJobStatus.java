/*
 * Declares access to job status rows in streamjob.jobstatus. Each row is addressed by a job uid
 * and broker uid pair. The methods cover reading one row or all rows, reading per job or per
 * broker, insert, edit and delete, and bulk deletes per job or per broker, all on the caller's
 * Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobStatus 
{
	public static final String JOBSTATUS_TABLE_NAME = "streamjob.jobstatus";
	public static final String[] JOBSTATUS_COLUMN_NAMES = {"jobuid", "brokeruid", "status", "runningversion", "lastupdatetime", "logcontent"};
			
	/**
	 * Needs both uids, since a single row is identified by the job and broker pair.
	 */
	public Map<String, Object> getRecord(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> jobStatusRecord) throws SQLException;
	
	public int edit(Connection connection, String jobUid, String brokerUid, Map<String, Object> jobStatusRecord) throws SQLException;
	
	public int delete(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	/**
	 * Removes by job alone; deleteByBroker below removes by broker alone.
	 */
	public int deleteByJob(Connection connection, String jobUid) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
}
