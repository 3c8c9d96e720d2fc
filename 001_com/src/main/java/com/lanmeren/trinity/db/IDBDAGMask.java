/*
 * Declares list, read, insert, update and delete operations on the JobDAGMask table, which pairs a
 * job DAG uid with a mask string, each run on a caller-supplied Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDAGMask {
	
	public static final String TABLE_NAME = "JobDAGMask";
	public static final String[] COLUMN_NAMES = new String[] {
		"JobDAGUID",
		"DAGMask"
	};

	
	/**
	 * Returns void, so the rows read can come back only through the caller's vector.
	 */
	public void getRecords(Connection dbCon,
			Vector<Map<String, Object>> vtData) throws SQLException;

	
	public String getDAGMaskByUuid(Connection dbCon, String _jobDAGUid) throws SQLException; 

	
	public int update(Connection dbCon, String _jobDAGUid, String _dagMask) throws SQLException;

	
	public int insert(Connection dbCon, String _jobDAGUid, String _dagMask) throws SQLException;

	
	public int delete(Connection dbCon, String _jobDAGUid) throws SQLException;

}
