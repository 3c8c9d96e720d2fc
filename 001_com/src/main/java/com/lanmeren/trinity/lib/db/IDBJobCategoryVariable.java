/*
 * Reads and writes per-category variables in the JobCategoryVariable table, whose columns pair a
 * category uid with a variable name and value.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobCategoryVariable {

	static final String TABLE_NAME = "JobCategoryVariable";

	static final String[] COLUMN_NAMES = { "CategoryUID", "VariableName", "VariableValue"
	};

	void getRecord(Connection dbConnection, String categoryUid, String varName, Map<String, Object> record) throws SQLException;

	/**
	 * Fills the caller's Vector rather than returning a list.
	 */
	void getRecordsByUID(Connection dbConnection, String categoryUid, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * Like getRecordsByUID, but for a List of category uids in one call.
	 */
	void getRecoresByUidList(Connection dbConnection, List<String> categoryUid, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * The two delete overloads differ by arity: two arguments give only a category uid, three add
	 * a variable name.
	 */
	int delete(Connection dbConnection, String categoryUid) throws SQLException;

	int delete(Connection dbConnection, String categoryUid, String varName) throws SQLException;

	int insert(Connection dbConnection, Map<String, Object> varObj) throws SQLException;

	int update(Connection dbConnection, Map<String, Object> varObj) throws SQLException;

}
