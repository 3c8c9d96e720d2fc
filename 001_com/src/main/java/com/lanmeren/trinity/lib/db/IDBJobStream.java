/*
 * Adds stream reads by job uid or by a list of upstream job uids, upstream job lookups into a
 * Vector or a single map, a delete by job and an existence check by job uid and stream.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStream extends com.lanmeren.trinity.db.IDBJobStream{

	/**
	 * The two getRecordsEx overloads take a String and a List<String>; a bare null second argument
	 * matches both, so the compiler rejects it as ambiguous and a cast is needed.
	 */
	public void getRecordsEx(Connection dbConnection, String jobUid, Vector<Map<String, Object>> records) throws SQLException;

	public void getRecordsEx(Connection dbConnection, List<String> upJobUids, Vector<Map<String, Object>> records) throws SQLException;

	public void getUpStreamJobs(Connection dbConnection, String jobUid, Vector<Map<String, Object>> records) throws SQLException;

	public void getUpStreamJob(Connection dbConnection, String jobUid, String upJobUid, Map<String, Object> record) throws SQLException;

	public int deleteByJob(Connection dbConnection, String jobUid) throws SQLException;

	public boolean isPKsExisting(Connection dbConnection, String jobUid, String stream) throws SQLException;

}
