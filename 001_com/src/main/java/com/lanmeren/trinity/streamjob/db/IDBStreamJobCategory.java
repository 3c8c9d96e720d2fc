/*
 * Declares access to job category rows in streamjob.jobcategory. The parentuid column lets rows
 * form a parent-child hierarchy. It offers reads by uid, uid set and parent, name checks and
 * lookups, a read for access rights, and a bulk uid-to-name fill. It also offers insert, edit and
 * delete, all on a caller-supplied Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamJobCategory 
{
	public static final String JOBCATEGORY_TABLE_NAME = "streamjob.jobcategory";
	/**
	 * parentuid refers to another category row; getRecordsByParent reads by it.
	 */
	public static final String[] JOBCATEGORY_COLUMN_NAMES = {"categoryuid", "parentuid", "categoryname", "description", "activate", "extendattr"};
	
	public Map<String, Object> getRecord(Connection connection, String categoryUid) throws SQLException;
		
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
		
	public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> categoryUids) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByParent(Connection connection, String parentUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> categoryRecord) throws SQLException;
	
	public int edit(Connection connection, String categoryUid, Map<String, Object> categoryRecord) throws SQLException;
	
	public int delete(Connection connection, String categoryUid) throws SQLException;
	
	/**
	 * Unlike the broker and cluster versions, this takes a categoryUid alongside the name.
	 * getRecordByName takes the same pair.
	 */
	public boolean isNameExisting(Connection connection, String categoryName, String categoryUid) throws SQLException;
	
	public Map<String, Object> getRecordByName(Connection connection, String categoryName, String categoryUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsForAccessRight(Connection connection) throws SQLException;
	
	/**
	 * Returns nothing; results can come back only through the caller's map.
	 */
	public void getNameByUids(Connection connection, List<String> categoryUids, Map<String, String> categoryUidNameMap) throws SQLException;
}
