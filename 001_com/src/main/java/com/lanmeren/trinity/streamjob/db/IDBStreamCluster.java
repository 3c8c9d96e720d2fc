/*
 * Declares the data-access contract for cluster rows in streamjob.cluster. It offers reads of all
 * rows, or by type, uid set, single uid or name; insert, full update and a stop-execution-only
 * update; delete; a name-existence check; and a bulk uid-to-name lookup. Every method runs on a
 * Connection the caller supplies.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamCluster 
{	
	public static final String TABLE_NAME = "streamjob.cluster";
	/**
	 * Seven cluster columns. clusteruid is the key the single-row methods take.
	 */
	public static final String[] COLUMN_NAMES = {"clusteruid", "clustername", "description", "maxbrokerinstance", "clustertype", "stopexecution", "xmldata"};
	
	public List<Map<String, Object>> getRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByType(Connection connection, String clusterType) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> clusterUids) throws SQLException;
	
	public Map<String, Object> getRecordByUid(Connection connection, String clusterUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> clusterRecord) throws SQLException;
	
	public int update(Connection connection, Map<String, Object> clusterRecord) throws SQLException;
	
	/**
	 * Changes just the stopexecution column. The new value is passed as a String.
	 */
	public int updateStopExecution(Connection connection, String clusterUid, String stopExecution) throws SQLException;
	
	public int delete(Connection connection, String clusterUid) throws SQLException;
	
	public boolean isNameExisting(Connection connection, String clusterName) throws SQLException;
	
	public Map<String, Object> getRecordByName(Connection connection, String clusterName) throws SQLException;
	
	/**
	 * Has no return value; names can only come back through the map the caller passes in.
	 */
	public void getNameByUids(Connection connection, List<String> clusterUids, Map<String, String> clusterUidNameMap) throws SQLException;
}
