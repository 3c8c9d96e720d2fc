/*
 * Access to streamjob.cluster on a caller-supplied Connection, with reads, insert, update, delete
 * and a name check.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamCluster {
	String TABLE_NAME = "streamjob.cluster";

	String COLUMN_NAMES[] = new String[] { "ClusterUID", "ClusterName",
			"Description", "MaxBrokerInstance","XmlData" };

	List<Map<String, Object>> getRecords(Connection conn) throws SQLException;

	void getRecordByUid(Connection conn, String uid,
			Map<String, Object> record) throws SQLException;

	int insert(Connection conn, Map<String, Object> record) throws SQLException;

	/**
	 * Update returns void and takes no key argument, so the key can only come from the record map.
	 */
	void update(Connection conn, Map<String, Object> record) throws SQLException;

	int delete(Connection conn, String ids) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;
}
