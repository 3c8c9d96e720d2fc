/*
 * Declares access to streamjob.publishjobrecord rows, which hold job definitions addressed by job
 * uid and broker uid. The methods read one pair, all rows, or rows per job or per broker. They
 * also insert, update, and delete by pair, job or broker, all on the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamPublishJobRecord 
{
	public static final String TABLE_NAME = "streamjob.publishjobrecord";
	/**
	 * The same columns as the job version table, minus version and the four checkin columns, plus
	 * brokeruid.
	 */
	public static final String[] COLUMN_NAMES = {"jobuid", "brokeruid", "jobname", "description", "categoryuid", "activate", "encoding",
		"minmem","maxmem", "javaoption", "joboption", "jobxml", "extendattr", "publishversion", "keepperiod", "scheduleflag"};
	
	public Map<String, Object> getRecord(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
		
	public int insert(Connection connection, Map<String, Object> jobRecord) throws SQLException;
	
	/**
	 * Takes only the record map; there are no separate key arguments.
	 */
	public int update(Connection connection, Map<String, Object> jobRecord) throws SQLException;
	
	public int delete(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public int deleteByJob(Connection connection, String jobUid) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
}
