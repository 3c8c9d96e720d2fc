/*
 * Declares the data-access contract for stream job rows: each method works on a JDBC Connection
 * the caller supplies, passes rows as maps keyed by column name, and may throw SQLException. Reads
 * return one map or a list of maps, chosen by uid, category, activation, connection uid, broker or
 * name within a category, while writes return int counts and updateStatus returns nothing.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamStreamJob {
	/**
	 * Schema-qualified name: the streamjob table inside the streamjob schema.
	 */
	String STREAMJOB_TABLE_NAME = "streamjob.streamjob";
	
	/**
	 * Sixteen column names for this table, starting with jobuid.
	 */
	String[] STREAMJOB_COLUMN_NAMES = {
			"jobuid", 
			"jobname", 
			"description", 
			"categoryuid", 
			"activate",
			"encoding",
			"minmem",
			"maxmem",
			"javaoption",
			"joboption",
			"jobxml",
			"extendattr",
			"publishversion",
			"keepperiod",
			"checkoutstatus",
			"scheduleflag"
	};

	Map<String, Object> getRecord(Connection con, String jobuid) throws SQLException;

	List<Map<String, Object>> getAllRecords(Connection con) throws SQLException;
	
	List<Map<String, Object>> getRecordsActivated(Connection con) throws SQLException;
	
	List<Map<String, Object>> getRecordsByUids(Connection con, Set<String> jobuids) throws SQLException;
	
	List<Map<String, Object>> getRecordsByCategory(Connection con, String categoryuid) throws SQLException;
	
	List<Map<String, Object>> getRecordsByConnectionuid(Connection con, String connectionuid) throws SQLException;
	
	List<Map<String, Object>> getRecordsByConnectionuids(Connection con, Set<String> connectionuids) throws SQLException;

	int insert(Connection con, Map<String, Object> row) throws SQLException;

	int edit(Connection con, String jobuid, Map<String, Object> row) throws SQLException;

	int delete(Connection con, String jobuid) throws SQLException;

	int deleteByCategory(Connection con, String categoryuid) throws SQLException;

	boolean isNameExisting(Connection con, String jobname, String categoryId) throws SQLException;

	int getRecordsCount(Connection con) throws SQLException;

	int getActivatedRecordsCount(Connection con) throws SQLException;

	Map<String, Object> getRecordByNameInCategory(Connection con, String jobname, String categoryId) throws SQLException;

	void updateStatus(Connection con, String uid, String checkoutStatus) throws SQLException;
	
	List<Map<String, Object>> getRecordsByBroker(Connection con, String brokerUid) throws SQLException;

	List<Map<String, Object>> getRecordsForAccessRight(Connection con) throws SQLException;

    /**
     * Returns nothing, so whatever it finds can reach the caller only through result0, a
     * String-to-String map that the caller passes in and that must therefore be writable.
     */
    void getNameByUids(Connection con, List<String> tempIdUidList, Map<String, String> result0) throws SQLException;


}
