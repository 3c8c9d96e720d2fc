/*
 * Declares the data-access contract for broker rows in streamjob.broker. It covers lookups by uid,
 * by IP and port, by name, by cluster uid and by activation, along with insert, edit, delete and
 * two counts. Every method runs on a Connection the caller passes in and reports database failures
 * as SQLException, so opening, committing and closing that connection stays with the caller.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamBroker 
{	
	public static final String BROKER_TABLE_NAME = "streamjob.broker";
	/**
	 * Nine broker columns. The last, clusteruid, is also the first column in IDBStreamCluster's
	 * list.
	 */
	public static final String[] BROKER_COLUMN_NAMES = {"brokeruid", "brokername", "description", "activate", "protocol", "brokerip", "brokerport", "extendattr", "clusteruid"};
	
	public Map<String, Object> getRecord(Connection connection, String brokerUid) throws SQLException;
	
	/**
	 * brokerPort is a boxed Integer, so a caller can pass null here.
	 */
	public Map<String, Object> getRecordByIpAndPort(Connection connection, String brokerIp, Integer brokerPort) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsActived(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByUids(Connection connection, Set<String> brokerUids) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByClusterUid(Connection connection, String clusterUid) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> brokerRecord) throws SQLException;
	
	public int delete(Connection connection, String brokerUid) throws SQLException;
	
	public int edit(Connection connection, String brokerUid, Map<String, Object> updateRecord) throws SQLException;
	
	public boolean isNameExisting(Connection connection, String brokerName) throws SQLException;
	
	public int getRecordsCount(Connection connection) throws SQLException;
	
	public int getActivatedRecordsCount(Connection connection) throws SQLException;
	
	public Map<String, Object> getRecordByName(Connection connection, String brokerName) throws SQLException;
	
	/**
	 * Returns nothing, so the caller-supplied map is the only way names can come back from it.
	 */
	public void getNameByUids(Connection connection, List<String> brokerUids, Map<String, String> brokerUidNameMap) throws SQLException;
}
