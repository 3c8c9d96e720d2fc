/*
 * Declares access to the JobOwner table, which links a JobUID to OwnerId values. A job's owners
 * are read into a Vector of row maps, so the signature allows several owner rows per job.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobOwner {
	final String TABLE_NAME = "JobOwner"; 
	final String[] COLUMN_NAMES = {"JobUID","OwnerId"};

	int insert(Connection aOpenedCon, Map<String, Object> aRecord) throws SQLException;
	/**
	 * Needs both the job UID and the owner id; deleteAll below takes only the job UID.
	 */
	int delete(Connection aOpenedCon, String aJobUid, String aOwnerId) throws SQLException;
	int deleteAll(Connection aOpenedCon, String aJobUid) throws SQLException;
	void getRecord(Connection aOpenedCon, String aJobUid, Vector<Map<String, Object>> aRecords) throws SQLException;
	void duplicate(Connection aOpenedCon, String aFJobUid, String aTJobUid) throws SQLException;
}
