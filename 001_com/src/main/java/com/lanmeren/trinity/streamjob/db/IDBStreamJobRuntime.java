/*
 * Declares access to job runtime rows in streamjob.jobruntime, keyed by job uid. It supports
 * single, bulk and full reads, plus insert, update and delete, each on the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamJobRuntime 
{
	public static final String TABLE_NAME = "streamjob.jobruntime";
	/**
	 * Three columns. jobuid is the key that getRecord and delete take.
	 */
	public static final String[] COLUMN_NAMES = {"jobuid", "runtimeinstance", "runtimeorder"};
	
	public Map<String, Object> getRecord(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	/**
	 * Takes a Set of job uids.
	 */
	public List<Map<String, Object>> getRecordsByIds(Connection connection, Set<String> jobUids) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int update(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int delete(Connection connection, String jobUid) throws SQLException;
}
