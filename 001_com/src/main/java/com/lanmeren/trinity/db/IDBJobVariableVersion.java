/*
 * Declares access to JobVariableVersion, which stores job variable name and value rows per
 * JobVersionUID, with the JobUID alongside.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobVariableVersion {
	final String TABLE_NAME = "JobVariableVersion"; 
	final String[] COLUMN_NAMES = {"JobVersionUID","JobUID","VariableName","VariableValue"};

	int insert(Connection aCon, Map<String,Object> aRecord) throws SQLException;
	int insert(Connection aCon, Vector<Map<String,Object>> aRecords) throws SQLException;
	/**
	 * Named getRecord but fills a Vector, so the signature allows several variable rows per job
	 * version.
	 */
	void getRecord(Connection aCon,String aJobVersionUID, Vector<Map<String,Object>> aRecords) throws SQLException;
	void deleteByJobVersionUid(Connection connection,String aJobVersionUID) throws SQLException;
}
