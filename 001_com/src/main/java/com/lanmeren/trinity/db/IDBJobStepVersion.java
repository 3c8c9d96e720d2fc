/*
 * Declares access to JobStepVersion, which repeats JobStep's columns under a JobStepVersionUID and
 * a JobVersionUID so that step definitions can be stored per job version.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStepVersion {
	final String TABLE_NAME = "JobStepVersion"; 
	final String[] COLUMN_NAMES = {"JobStepVersionUID","JobVersionUID","StepUID","StepSeq","StepName","Description","Activate","StepType","SuccessRule","SuccessValue1","SuccessValue2","XMLData"};

	/**
	 * The single-row lookup takes a parameter named aJobVersionUID and fills the caller's map.
	 */
	void getRecord(Connection aOpenedCon,String aJobVersionUID,Map<String,Object> aRecord) throws SQLException;
	/**
	 * The trailing aSuccessRule string is passed alongside the job and job version UIDs.
	 */
	void getRecords(Connection aOpenedCon,String aJobUID,String aJobVersionUID,Vector<Map<String,Object>> aJobStepRecords,String aSuccessRule) throws SQLException;
	/**
	 * Besides the rows, it takes an int version id, a job UID and a step UID.
	 */
	void insertMany(Connection aOpenedCon, Vector<Map<String,Object>> aJobStepRecords, int aVersionID,String aJobUID, String aStepUID) throws SQLException;
	void deleteByJobVersionUid(Connection connection,String aJobUID) throws SQLException;
}
