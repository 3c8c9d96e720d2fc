/*
 * Declares access to JobStepDMVersion, which has the same ZipFlag and XMLData columns as JobStepDM
 * but keyed by JobStepVersionUID instead of StepUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStepDMVersion {
	final String TABLE_NAME = "JobStepDMVersion"; 
	final String[] COLUMN_NAMES = {"JobStepVersionUID","ZipFlag","XMLData"};

	void getRecord(Connection aOpenedCon,String aJobStepVersionUID,Map<String,Object> aRecord) throws SQLException;
	/**
	 * Fills two vectors in one call, selected by the trailing step type string.
	 */
	void getRecords(Connection aOpenedCon,Vector<Map<String,Object>> aJobStepRecords, Vector<Map<String,Object>> aJobStepRecords2, String aStepType) throws SQLException;
	/**
	 * Takes an int version id and a step UID alongside the rows.
	 */
	void insertMany(Connection aOpenedCon, Vector<Map<String,Object>> aJobStepRecords, int aVersionID, String aStepUID) throws SQLException;
	void deleteByJobStepVersionUid(Connection connection,String aJobStepVersionUID) throws SQLException;
}
