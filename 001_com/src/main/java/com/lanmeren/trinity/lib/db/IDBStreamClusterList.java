/*
 * The deprecated streamjob.clusterlist table links a ClusterUID to a BrokerUID; reads, inserts and
 * deletes run on a caller-supplied Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

@Deprecated
public interface IDBStreamClusterList {
	String TABLE_NAME = "streamjob.clusterlist";

	String COLUMN_NAMES[] = new String[] { "ClusterUID", "BrokerUID" };

	List<Map<String, Object>> getRecords(Connection conn) throws SQLException;

	List<Map<String, Object>> getBrokersByCluster(Connection conn, String clusterUid) throws SQLException;

	void insert(Connection conn, Map<String, Object> record) throws SQLException;

	/**
	 * The bulk insert and delete each take one clusterUid plus a List of broker uids, and a List
	 * may repeat a uid.
	 */
	void insertByBrokerUidList(Connection conn, String clusterUid, List<String> brokerUidList) throws SQLException;

	void deleteByCluster(Connection conn, String clusterUid) throws SQLException;

	void deleteByBrokerUidList(Connection conn, String clusterUid, List<String> brokerUidList) throws SQLException;
	
}
