/*
 * Adds two bulk updates, one taking a list of dates beside a list of job uids and one applying a
 * single date string to a set of jobs, plus a batch read by a set of job uids.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobTxDate extends com.lanmeren.trinity.db.IDBJobTxDate{

	int updateJobsTxDates(Connection dbConnection, List<String> jobUids, List<String> dates) throws SQLException;
	
	int updateJobsTxDate(Connection dbConnection, Set<String> jobUids, String date) throws SQLException;

	List<Map<String, Object>> getRecordsByJobUids(Connection dbConnection, Set<String> jobUids) throws SQLException;
}
