/*
 * Adds insert, delete and existence check keyed by the pair of job uid and exclude frequency uid,
 * plus a read by exclude frequency uid into a caller's Vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobExclude extends com.lanmeren.trinity.db.IDBJobExclude{

	public int insert(Connection dbConnection, Map<String, Object> record) throws SQLException;

	/**
	 * The same pair keys isPKsExisting, below.
	 */
	public int deleteByPKs(Connection dbConnection, String jobUid, String excludeFrequencyUid) throws SQLException;
	
	public void getRecordsByExcludeFreqUid(Connection dbConnection, String excludeFreqUid, Vector<Map<String, Object>> records) throws SQLException;
	
	public boolean isPKsExisting(Connection dbConnection, String jobUid, String excludeFrequencyUid) throws SQLException;


}
