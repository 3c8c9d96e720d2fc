/*
 * Declares insert, read, update, delete and copy operations on the JobAlert table, which stores
 * CheckMode, StartinTime, FinishinTime and AvgTime per job uid.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobAlert {

	public static final String TABLE_NAME = "JobAlert";
	public static final String[] COLUMN_NAMES = new String[] { 
		"JobUID", "CheckMode", "StartinTime", "FinishinTime","AvgTime"
	};

	public int insert(Connection dbCon, Map<String,Object> _map)  throws SQLException;

	public int delete(Connection dbCon, String _uid) throws SQLException;

	public void getRecord(Connection dbCon, String _uid, Map<String,Object> _map) throws SQLException;

	public void getRecords(Connection dbCon, Vector<Map<String,Object>> vtData) throws SQLException;

	public int update(Connection dbCon,Map<String,Object> _map)throws SQLException;

	/**
	 * Copies from a source job uid to a target job uid and returns void, so failure shows only as
	 * SQLException.
	 */
	public void duplicate(Connection dbCon, String _fromUid, String _toUid)throws SQLException;
}
