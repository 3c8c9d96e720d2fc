/*
 * Declares access to JobVersionHistory, which records, per JobUID and VersionID, the check-in
 * user, source IP, check-in time, comment and JobVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobVersionHistory {
	final String TABLE_NAME = "JobVersionHistory"; 
	final String[] COLUMN_NAMES = {"JobUID","VersionID","CheckInUserUID","FromIP","CheckInTime","Comment","JobVersionUID"};

	/**
	 * Returns void, so no row count reaches the caller.
	 */
	void insert(Connection aOpenedCon,Map<String, Object> aRecord) throws SQLException;
	void getRecords(Connection aOpenedCon,String aSourceJobUID,Vector<Map<String,Object>> aRecords) throws SQLException;
	void getRecordsEx(Connection aOpenedCon,String aSourceJobUID, Vector<Map<String,Object>> aRecords) throws SQLException;
	void getRecordForVC(Connection aOpenedCon, String aSourceJobUID,String aVersionID, Map<String, Object> aRecords) throws SQLException;
	/**
	 * Takes two String lists, job UIDs and version IDs, and fills one Vector.
	 */
	void getRecordsByUidVer(Connection aCon, List<String> aJobUID, List<String> aVersionID, Vector<Map<String,Object>> aRecords) throws SQLException;
	void deleteByJobUid(Connection connection,String aJobUID) throws SQLException;
}
