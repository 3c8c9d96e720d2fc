/*
 * Extra job-flow queries shaped like the DAG ones: lists by entity, domain or frequency uid, batch
 * lists by sets of domain, frequency or flow uids, and a name lookup within a set of category
 * uids. It adds an existence check and a single-record read into the caller's map.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobFlow extends com.lanmeren.trinity.db.IDBJobFlow{

	public List<Map<String, Object>> getRecordsByEntityUid(Connection dbConnection, String busEntityUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByDomainUidEx(Connection dbConnection, String domainUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection dbConnection, String frequencyUid) throws SQLException;

	/**
	 * Set parameters collapse duplicate uids, and no filter map is taken, unlike the job
	 * interface.
	 */
	public List<Map<String, Object>> getRecordsByDomainUids(Connection dbConnection, Set<String> domainUids) throws SQLException;

	public List<Map<String, Object>> getRecordsByFrequencyUids(Connection dbConnection, Set<String> frequencyUids) throws SQLException;

	public List<Map<String, Object>> getRecordsByJobFlowUids(Connection dbConnection, Set<String> jobFlowUids) throws SQLException;

	/**
	 * The result goes into the record map passed in; the method returns nothing.
	 */
	public void getRecordExByUID(Connection dbConnection, String flowUID, Map<String, Object> record) throws SQLException;

	public boolean isUidExisting(Connection dbConnection, String jobFlowUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByFlowNameAndCategoryUids(Connection dbConnection, String flowName, Set<String> categoryUids) throws SQLException;

}
