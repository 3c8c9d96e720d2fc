/*
 * Links job flows to frequencies in the JobFlowExclude table, shaped like the DAG exclude
 * interface: the key is the flow uid paired with the exclude frequency uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobFlowExclude {

	static final String TABLE_NAME = "JobFlowExclude";

	static final String[] COLUMN_NAMES = {"jobflowuid", "excludefrequencyuid"};

	int insert(Connection dbConnection, java.util.Map<String, Object> excludeObj) throws SQLException;

	/**
	 * delete is keyed by the flow uid alone, while deleteByPKs and isPKsExisting take both parts.
	 */
	int delete(Connection dbConnection, String jobFlowUid) throws SQLException;

	int deleteByPKs(Connection dbConnection, String jobFlowUid, String excludeFrequncyUid) throws SQLException;

	void getRecordsByExcludeFreqUid(Connection dbConnection, String exFreqUid, Vector<Map<String, java.lang.Object>> records) throws SQLException;

	boolean isPKsExisting(Connection dbConnection, String jobFlowUid, String excludeFrequencyUid) throws SQLException;

}
