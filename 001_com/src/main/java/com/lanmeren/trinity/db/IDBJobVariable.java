/*
 * Declares access to JobVariable rows, which hold a VariableName and VariableValue for a JobUID.
 * Reads can be unfiltered, for one job UID, for a list of job UIDs, or for one named variable.
 * Both delete and insert come in a broad and a narrow form.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobVariable {
	final String TABLE_NAME = "JobVariable"; 
	final String[] COLUMN_NAMES = {"JobUID","VariableName","VariableValue"};

	void getAllRecords(Connection aCon, Vector<Map<String,Object>> aRecords) throws SQLException;
	void getRecords(Connection aOpenedCon,String aJobUID, Vector<Map<String,Object>> aRecords) throws SQLException;
	/**
	 * A single variable is addressed by the job UID and the variable name together.
	 */
	void getRecord(Connection aOpenedCon,String aJobUID,String aVariableName, Map<String, Object> aRecord) throws SQLException;
	void getRecordsByUID(Connection aCon, String aJobUID, Vector<Map<String,Object>> aRecords) throws SQLException;
	/**
	 * Multi-job read: takes a List of job UIDs and fills one shared Vector.
	 */
	void getRecoresByUidList(Connection aCon, List<String> aJobUIDList, Vector<Map<String,Object>> aRecords) throws SQLException;
	void delete(Connection aOpenedCon,String aJobUID) throws SQLException;
	/**
	 * Narrower than the one-argument delete: it also takes the variable name.
	 */
	void delete(Connection aOpenedCon,String aJobUID,String aVariableName) throws SQLException;
	/**
	 * The Vector overload returns a single int for the whole batch.
	 */
	int insert(Connection aCon, Vector<Map<String,Object>> aRecords) throws SQLException;
	int insert(Connection aCon, Map<String,Object> aRecord) throws SQLException;
	int update(Connection aCon, Map<String, Object> aRecord) throws SQLException;
	/**
	 * Takes a source and a target job UID and returns void.
	 */
	void duplicate(Connection aOpenedCon, String aFJobUID, String aTJobUID) throws SQLException;

}
