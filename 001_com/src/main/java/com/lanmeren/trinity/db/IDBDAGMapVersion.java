/*
 * Declares the access contract for versioned DAG maps in the JobDAGMapVersion table, keyed by a
 * DAG version uid. Every method runs on a Connection the caller passes in and reports database
 * failures as SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBDAGMapVersion
{
	public static final String TABLE_NAME = "JobDAGMapVersion";
	public static final String[] COLUMN_NAMES = new String[] {
		"JobDAGVersionUID",
		"DAGMap"
	};
	
	public String getMap(Connection dbCon, String _jobDAGVersionUid)throws SQLException;
	
	public int insert(Connection dbCon, String _jobDAGVersionUid, String _map, int _version) throws SQLException;
	
	public int update(Connection dbCon, String _jobDAGVersionUid, String _map) throws SQLException;
	
	public void deleteByJobDAGVersionUid(Connection dbCon, String _jobDAGVersionUid) throws SQLException;

	/**
	 * Returns void, so the record read for this version uid and creation time can reach the caller
	 * only through the passed map.
	 */
	void getRecordForVC(Connection dbCon, String _jobDAGVersionUid,
			String createDateTime, Map<String, Object> map, String logFileUid)throws SQLException;

	void insert(Connection dbCon, Map<String, Object> map, int _jobDAGUid,
			String logFileUid)throws SQLException;
}
