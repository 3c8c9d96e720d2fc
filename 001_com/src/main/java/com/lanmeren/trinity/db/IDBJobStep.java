/*
 * Declares the data-access contract for JobStep rows, each identified by StepUID, tied to a JobUID
 * and ordered by StepSeq. Single-step methods key on a StepUID and per-job methods on a JobUID.
 * The sequence methods updateSeq, moveStep, getMaxStepSeq and resetStepSeq work on StepSeq. The
 * duplicate methods take a from-job and a to-job UID and copy either a whole job or a single step.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStep {
	final String TABLE_NAME = "JobStep"; 
	/**
	 * StepUID comes first and JobUID sixth, so each step row names the job it belongs to.
	 */
	final String[] COLUMN_NAMES = {"StepUID","StepSeq","StepName","Description","Activate","JobUID","StepType","SuccessRule","SuccessValue1","SuccessValue2","XMLData"};

	void getRecord(Connection aOpenedCon,String aStepUID, Map<String, Object> aJobStepRecord) throws SQLException;
	/**
	 * Returns its int directly for one job UID; there is no output parameter.
	 */
	int getRecoveryCounts(Connection aOpenedCon, String aJobUID) throws SQLException;
	void getRecords(Connection aOpenedCon, String aJobUID, Vector<Map<String,Object>> aJobStepRecords) throws SQLException;
	int insert(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	void insertMany(Connection aOpenedCon,Vector<Map<String,Object>> aJobStepRecords) throws SQLException;
	int update(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	/**
	 * Unlike the other writes, it takes a map with String values and returns void, so no
	 * affected-row count reaches the caller.
	 */
	void batchUpdateStatistic(Connection aOpenedCon,Map<String,String> aJobStatisticRecord) throws SQLException;
	int updateSeq(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	/**
	 * There are two delete overloads: this one takes a whole step record map, the next one only a
	 * StepUID.
	 */
	int delete(Connection aOpenedCon,Map<String,Object> aJobStepRecord) throws SQLException;
	int delete(Connection aOpenedCon, String aStepUID) throws SQLException;
	int deleteByJob(Connection aOpenedCon, String aJobUID) throws SQLException;
	/**
	 * The aIsVC flag also appears on IDBJobStepDM.duplicate; both signatures take a source and a
	 * target job UID.
	 */
	int duplicate(Connection aOpenedCon, String aFJobUID, String aTJobUID, boolean aIsVC) throws SQLException;
	int duplicateSingleStep(Connection aOpenedCon, String aFStepUID, String aFJobUID, String aTJobUID) throws SQLException;
	/**
	 * This overload adds aTStepUID, so the caller can supply the target step's UID; the
	 * four-argument form has no parameter for it.
	 */
	int duplicateSingleStep(Connection aOpenedCon, String aFStepUID, String aFJobUID, String aTJobUID, String aTStepUID) throws SQLException;
	/**
	 * Step sequence positions are passed as Strings here, although getMaxStepSeq returns an int.
	 */
	int moveStep(Connection aOpenedCon,String aStepUID,String aJobUID,String aFStepSeq,String aTStepSeq) throws SQLException;
	int getMaxStepSeq(Connection aOpenedCon,String aJobUID) throws SQLException;
	void getStepStatisticRecord(Connection aOpenedCon,String aJobUID, Map<String, Object> aJobStepRecord) throws SQLException;
	boolean isNameExisting(Connection aOpenedCon,String aStepName,String aJobUID) throws SQLException;
	boolean isNameExisting(Connection aOpenedCon,String aStepName,String aJobUID,String aJobUID2) throws SQLException;
	boolean isStepUidExisting(Connection aOpenedCon,String aStepUID) throws SQLException;
	/**
	 * Takes only a job UID and returns void.
	 */
	void resetStepSeq(Connection aOpenedCon,String aJobUID)throws SQLException;
}
