/*
 * Declares access to rows in streamjob.publishjob, which pair a job with a broker. The methods
 * read one pair, all rows, or rows per job or per broker. They insert rows and delete by pair, job
 * or broker. The version and stop-execution columns can be updated singly or in batches. Each
 * method runs on the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamPublishJob 
{
	public static final String PUBLISHJOB_TABLE_NAME = "streamjob.publishjob";
	/**
	 * The pair of jobuid and brokeruid is the key that getRecord, editVersion, editStopExecution
	 * and delete take.
	 */
	public static final String[] PUBLISHJOB_COLUMN_NAMES = {"jobuid", "brokeruid", "version", "type", "stopexecution", "lastupdatetime"};			
		
	public Map<String, Object> getRecord(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> jobRecord) throws SQLException;
	
	public int editVersion(Connection connection, String jobUid, String brokerUid, Map<String, Object> jobRecord) throws SQLException;
	
	public int editStopExecution(Connection connection, String jobUid, String brokerUid, String stopExecution) throws SQLException;
	
	/**
	 * Unlike editVersion, this takes no jobUid or brokerUid arguments, so anything that picks the
	 * rows has to come from the maps.
	 */
	public int editVersions(Connection connection, List<Map<String, Object>> jobRecords) throws SQLException;
	
	public int editStopExecutions(Connection connection, List<Map<String, Object>> jobRecords) throws SQLException;
	
	public int delete(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public int deleteByJob(Connection connection, String jobUid) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
}
