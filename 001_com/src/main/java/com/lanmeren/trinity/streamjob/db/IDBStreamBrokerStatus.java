/*
 * Declares access to broker status rows in streamjob.brokerstatus, all addressed by broker uid. It
 * provides a single read, a read of all rows, a bulk read by a set of uids, and insert, edit and
 * delete, each on a caller-supplied Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamBrokerStatus 
{
	public static final String BROKERSTATUS_TABLE_NAME = "streamjob.brokerstatus";
	/**
	 * brokeruid is the only key any method here takes, and getRecord returns a single map for it.
	 */
	public static final String[] BROKERSTATUS_COLUMN_NAMES = {"brokeruid", "status", "lastupdatetime", "logcontent"};
			
	public Map<String, Object> getRecord(Connection connection, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
		
	public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> brokerUids) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> brokerStatusRecord) throws SQLException;
	
	public int edit(Connection connection, String brokerUid, Map<String, Object> brokerStatusRecord) throws SQLException;
	
	public int delete(Connection connection, String brokerUid) throws SQLException;
}
