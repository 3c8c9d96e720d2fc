/*
 * Adds reads and deletes of dependency rules keyed by jobUid, by depJobUid or by the pair, plus a
 * batch read for a list of job uids.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobDependencyRule extends com.lanmeren.trinity.db.IDBJobDependencyRule{

	/**
	 * Both getRecordsEx... methods fill the caller's Vector, one matching on jobUid and the other
	 * on depJobUid.
	 */
	public void getRecordsExByJobUid(Connection dbConnection, String jobUid, Vector<Map<String, Object>> records) throws SQLException;

	public void getRecordsExByDepJobUid(Connection dbConnection, String depJobUid, Vector<Map<String, Object>> records) throws SQLException;

	public int deleteByJob(Connection dbConnection, String jobUid) throws SQLException;

	/**
	 * The pair of jobUid and depJobUid keys both deleteByPKs and isPKsExisting.
	 */
	public int deleteByPKs(Connection dbConnection, String jobUid, String depJobUid) throws SQLException;

	public boolean isPKsExisting(Connection dbConnection, String jobUid, String depJobUid) throws SQLException;

	/**
	 * Takes a List, not a Set, so duplicate uids are not removed by the type.
	 */
	public List<Map<String, Object>> getRecordsByJobUids(Connection dbConnection, List<String> jobUids) throws SQLException;

}
