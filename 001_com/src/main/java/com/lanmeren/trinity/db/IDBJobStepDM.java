/*
 * Declares access to JobStepDM, which holds a ZipFlag and XMLData per StepUID. Its read, insert,
 * update, delete and duplicate methods mirror the shapes in IDBJobStep.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStepDM {
	final String TABLE_NAME = "JobStepDM"; 
	final String[] COLUMN_NAMES = {"StepUID","ZipFlag","XMLData"};

	void getRecord(Connection aOpenedCon,String aStepUID, Map<String, Object> aRecord) throws SQLException;
	/**
	 * Takes a step DM type string and two caller-supplied vectors, so a single call fills two
	 * separate result lists.
	 */
	void getRecords(Connection aOpenedCon,String aStepDMType, Vector<Map<String,Object>> aJobStepRecords,Vector<Map<String,Object>> aJobStepRecords2) throws SQLException;
	int insert(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	void insertMany(Connection aOpenedCon,Vector<Map<String,Object>> aJobStepRecords) throws SQLException;
	int update(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	int delete(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	int delete(Connection aOpenedCon, String aStepUID) throws SQLException;
	/**
	 * Takes a job UID even though JobUID is not among this table's columns.
	 */
	int deleteByJob(Connection aOpenedCon, String aJobUID) throws SQLException;
	/**
	 * Takes a source step UID, source and target job UIDs, and the same aIsVC flag as
	 * IDBJobStep.duplicate.
	 */
	int duplicate(Connection aOpenedCon, String aFStepUID, String aFJobUID, String aTJobUID, boolean aIsVC) throws SQLException;

}
