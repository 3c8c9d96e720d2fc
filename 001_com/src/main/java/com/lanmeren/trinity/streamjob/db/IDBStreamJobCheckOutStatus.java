/*
 * Declares access to job checkout rows in streamjob.streamjobcheckoutstatus, keyed by job uid. It
 * supports reading one or all rows, inserting and deleting. No edit method exists.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobCheckOutStatus 
{
	public static final String STREAMJOBCHECKOUTSTATUS_TABLE_NAME = "streamjob.streamjobcheckoutstatus";
	/**
	 * Records who checked the job out, from which IP, with what note and when.
	 */
	public static final String[] STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES = {"jobuid", "checkoutuseruid", "checkoutip", "checkoutnote", "checkoutdatetime"};
			
	public Map<String, Object> getRecord(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
				
	public int insert(Connection connection, Map<String, Object> streamJobCheckOutStatusRecord) throws SQLException;
	
	public int delete(Connection connection, String jobUid) throws SQLException;
}
