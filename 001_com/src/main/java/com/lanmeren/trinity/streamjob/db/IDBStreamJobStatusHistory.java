/*
 * Declares access to job status history rows in streamjob.jobstatushistory. Rows can be read for a
 * job and broker pair, for all rows, per job or per broker. Rows can be appended, and deleted by
 * log id, job, broker or time. Each method uses the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobStatusHistory 
{
	public static final String JOBSTATUSHISTORY_TABLE_NAME = "streamjob.jobstatushistory";
	public static final String[] JOBSTATUSHISTORY_COLUMN_NAMES = {"logid", "jobuid", "brokeruid", "status", "logtime", "logcontent"};
	
	/**
	 * Returns a list, not a single map, for one job and broker pair.
	 */
	public List<Map<String, Object>> getRecords(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getAll(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int delete(Connection connection, Integer logId) throws SQLException;
	
	public int deleteByStreamJob(Connection connection, String jobUid) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
	
	/**
	 * Takes a java.util.Date as the time bound.
	 */
	public int deleteByTime(Connection connection, Date time) throws SQLException;
}
