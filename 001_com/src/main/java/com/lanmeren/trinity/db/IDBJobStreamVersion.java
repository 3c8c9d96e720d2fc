/*
 * Declares access to JobStreamVersion, which keeps JobStream link fields per job version, keyed by
 * JobStreamVersionUID and tied to a JobVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStreamVersion {
	final String TABLE_NAME = "JobStreamVersion"; 
	final String[] COLUMN_NAMES = {"JobStreamVersionUID","StreamJobUID","JobVersionUID","Activate","Description","Synchronized","OnlyForActiveJob","OnlyForLastJob"};

	/**
	 * The last parameter is a String named blnScheduleJob, not a boolean, so callers pass its
	 * value as text.
	 */
	void getRecords(Connection aOpenedCon,String aJobSrcMataUID,String aJobVersionUID, Vector<Map<String,Object>> aRecords, String blnScheduleJob) throws SQLException;
	/**
	 * Takes an int version id, a major version string and the job UID alongside the rows.
	 */
	void insertMany(Connection aOpenedCon, Vector<Map<String,Object>> aRecord, int aVersionID,String aMajorVersion,String aJobUID) throws SQLException;
	void deleteByJobVersionUid(Connection connection,String aJobUID) throws SQLException;
}
