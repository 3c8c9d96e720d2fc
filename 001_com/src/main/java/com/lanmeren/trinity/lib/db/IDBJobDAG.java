/*
 * Extra DAG queries on top of the base DAG interface: lists by entity, domain or frequency uid,
 * batch lists by sets of domain, frequency or DAG uids, and a name lookup within a set of category
 * uids. There is also an existence check and a single-record read into a caller's map. Unlike the
 * job interface, the set-based forms take no filter map.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds entity, domain, frequency and uid lookups on top of com.lanmeren.trinity.db.IDBJobDAG.
 */
public interface IDBJobDAG extends com.lanmeren.trinity.db.IDBJobDAG{

	List<Map<String, Object>> getRecordsByEntityUid(Connection dbConnection, String busEntityUid) throws SQLException;

	List<Map<String, Object>> getRecordsByDomainUidEx(Connection dbConnection, String domainUid) throws SQLException;

	List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection dbConnection, String frequencyUid) throws SQLException;

	/**
	 * Set parameters collapse duplicate uids before the call.
	 */
	List<Map<String, Object>> getRecordsByDomainUids(Connection dbConnection, Set<String> domainUids) throws SQLException;

	List<Map<String, Object>> getRecordsByFrequencyUids(Connection dbConnection, Set<String> frequencyUids) throws SQLException;

	List<Map<String, Object>> getRecordsByJobDAGUids(Connection dbConnection, Set<String> jobDagUids) throws SQLException;

	boolean isJobDAGUidExisting(Connection dbConnection, String jobDagUid) throws SQLException;

	List<Map<String, Object>> getRecordsByDAGNameAndCategoryUids(Connection dbConnection, String dagName, Set<String> categoryUids) throws SQLException;

	/**
	 * Writes its result into the record map the caller passes.
	 */
	void getRecordExByUID(Connection dbConnection, String dagUID, Map<String, Object> record) throws SQLException;

}
