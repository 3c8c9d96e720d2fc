/*
 * Adds job step reads by job uid, step uid, type, activation flag and name, plus a step sequence
 * reset, an XML update, a connection check and a batch activation update. Single records go into a
 * map the caller passes and several into a caller's Vector, except getRecordsByJobUids, which
 * returns a list.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public interface IDBJobStep extends com.lanmeren.trinity.db.IDBJobStep{

	public List<Map<String, Object>> getRecordsByJobUids(Connection dbConnection, Set<String> jobUids) throws SQLException;

	public void getRecordByUidAndType(Connection dbConnection, String uid, String jobStepType, Map<String, Object> record) throws SQLException;

	public void getRecordsByJobUidAndType(Connection dbConnection, String jobUid, String jobStepType, Vector<Map<String, Object>> records) throws SQLException;

	public void getRecordsByJobUid(Connection dbConnection, String jobUid, Vector<Map<String, Object>> records) throws SQLException;

	public void getRecordsByJobUidAndActivate(Connection dbConnection, String jobUid, String activate, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * Takes a direction string and a boxed Integer stepSeq along with the job uid.
	 */
	public void resetStepSeqByPosition(Connection dbConnection, String jobUid, String direction, Integer stepSeq) throws SQLException;

	public int updateXML(Connection dbConnection, String stepUid, String xmlData) throws SQLException;

	/**
	 * The two getRecordByStepName overloads differ in count: five arguments take a step uid, a
	 * name and stepNameCatch, four take a job uid and a name.
	 */
	public void getRecordByStepName(Connection dbConnection, String stepUid, String stepName, String stepNameCatch, Map<String, Object> record)
			throws SQLException;

	public void getRecordByStepName(Connection dbConnection, String jobUid, String stepName, Map<String, Object> stepObj) 
			throws SQLException;
	
	/**
	 * A Set of step uids, so duplicates collapse before the call.
	 */
	public void getJobCateBusentityByStepUids(Connection dbConnection, Set<String> stepUids, Vector<Map<String, Object>> records) 
			throws SQLException;
	
	public boolean checkConnectionExist(Connection dbConnection, String jobUid) throws SQLException;
	
	/**
	 * Takes the steps as a list of maps and returns an int.
	 */
	public int batchUpdateActivate(Connection dbConnection, List<Map<String,Object>> jobSteps) throws SQLException;

}
