/*
 * Names the JobStepVersion table and its columns, and declares a single read into a caller's map,
 * a read into a caller's Vector and a bulk insert of step version rows.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Standalone interface for JobStepVersion. It does not extend any interface from
 * com.lanmeren.trinity.db.
 */
public interface IDBJobStepVersion {
	public static final String TABLE_NAME = "JobStepVersion";
	public static final String[] COLUMN_NAMES = { 
		"JobStepVersionUID", "JobVersionUID", "StepUID", "StepSeq", "StepName", "Description", "Activate",
		"StepType", "SuccessRule", "SuccessValue1", "SuccessValue2", "XMLData"
	};
	
	public void getRecord(Connection dbConnection, String jobStepVersionUid, Map<String, Object> record) throws SQLException;
	
	/**
	 * The first String is named fileTransferVersionUid and results fill the fileTransferRecords
	 * Vector.
	 */
	public void getRecords(Connection dbConnection, String fileTransferVersionUid, Vector<Map<String, Object>> fileTransferRecords) throws SQLException;
	
	/**
	 * versionNo, userUid and major each hold one value for every row in the Vector.
	 */
	public void insertMany(Connection dbConnection, Vector<Map<String, Object>> stepVersionObjects, int versionNo, 
						   String userUid, String major) throws SQLException;
	
}
