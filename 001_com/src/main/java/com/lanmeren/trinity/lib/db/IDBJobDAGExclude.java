/*
 * Links job DAGs to frequencies in the JobDAGExclude table, where the pair of DAG uid and exclude
 * frequency uid is the key used by deleteByPKs and isPKsExisting.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobDAGExclude {

	static final String TABLE_NAME = "JobDAGExclude";

	static final String[] COLUMN_NAMES = {"jobdaguid", "excludefrequencyuid"};

	int insert(Connection dbConnection, java.util.Map<String, Object> excludeObj) throws SQLException;

	/**
	 * delete is keyed by the DAG uid alone.
	 */
	int delete(Connection dbConnection, String jobDAGUid) throws SQLException;

	int deleteByPKs(Connection dbConnection, String jobDAGUid, String excludeFrequncyUid) throws SQLException;

	/**
	 * Fills the caller's Vector with the matching records.
	 */
	void getRecordsByExcludeFreqUid(Connection dbConnection, String exFreqUid, Vector<Map<String, java.lang.Object>> records) throws SQLException;

	boolean isPKsExisting(Connection dbConnection, String jobDAGUid, String excludeFrequencyUid) throws SQLException;

}
