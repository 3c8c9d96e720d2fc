/*
 * Lookups and updates for jobs, layered over the base job interface: queries by one uid, by sets
 * of uids with an extra filter map, by job uids and by name, plus priority and frequency updates,
 * per-job deletes of related rows, duplication and a clock read. Each call works on a Connection
 * the caller passes in. Results come back either as a returned list of maps or by filling a map
 * the caller supplies.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the same-named interface in com.lanmeren.trinity.db and adds the lookups below. Every
 * method runs on a Connection the caller passes in.
 */
public interface IDBJob extends com.lanmeren.trinity.db.IDBJob {

	/**
	 * Each record comes back as a map from column name to value, gathered in the returned list.
	 */
	public List<Map<String, Object>> getRecordsByEntityUid(Connection dbConn, String busEntityUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByAgentUidEx(Connection dbConn, String agentUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByFileSourceUidEx(Connection dbConn, String fsUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByConnectionUidEx(Connection dbConn, String dbConnUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByDomainUidEx(Connection dbConn, String domainUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByFrequencyUidEx(Connection dbConn, String frequencyUid) throws SQLException;

	/**
	 * The set-based forms take several uids in one call, so duplicate uids collapse before the
	 * call; filterValue is a second input that maps each String key to a set of Strings.
	 */
	public List<Map<String, Object>> getRecordsByAgentUids(Connection dbConn, Set<String> agentUids, Map<String, Set<String>> filterValue) throws SQLException;

	public List<Map<String, Object>> getRecordsByFileSourceUids(Connection dbConn, Set<String> fileSourceUids, Map<String, Set<String>> filterValue) throws SQLException;

	public List<Map<String, Object>> getRecordsByConnectionUids(Connection dbConn, Set<String> connUids, Map<String, Set<String>> filterValue) throws SQLException;

	public List<Map<String, Object>> getRecordsByDomainUids(Connection dbConn, Set<String> domainUids, Map<String, Set<String>> filterValue) throws SQLException;

	public List<Map<String, Object>> getRecordsByFrequencyUids(Connection dbConn, Set<String> frequencyUids, Map<String, Set<String>> filterValue) throws SQLException;

	public List<Map<String, Object>> getRecordsByJobUids(Connection dbConnection, Set<String> jobUids) throws SQLException;

	public List<Map<String, Object>> getRecordsByJobNameAndCategoryUids(Connection dbConnection, String jobName, Set<String> categoryUids) throws SQLException;

	/**
	 * Returns nothing; the result is written into the record map the caller supplies, so that map
	 * must accept puts.
	 */
	public void getRecordExByUID(Connection dbConnection, String uid, Map<String, Object> record) throws SQLException;

	public void getRecordByName(Connection dbConnection, String categoryUID, String jobName, Map<String, Object> record) throws SQLException;

	/**
	 * Takes the old frequency value and the new one, not a job uid.
	 */
	public void updateFrequency(Connection dbConnection, String oldFrequency, String newFrequency) throws SQLException;

	/**
	 * priority is a boxed Integer, so a null reference compiles here.
	 */
	public void updatePriority(Connection dbConnection, Integer priority, String jobUID) throws SQLException;

	/**
	 * Each of the three deleteDB... methods takes one job uid and returns an int.
	 */
	public int deleteDBJobTargetMetaTableByJob(Connection dbConnection, String jobUID) throws SQLException;

	public int deleteDBJobSourceMetaTableByJob(Connection dbConnection, String jobUID) throws SQLException;

	public int deleteDBJobDependencyRuleByJob(Connection dbConnection, String jobUID) throws SQLException;

	/**
	 * Ten String parameters follow the connection in a fixed order, so the compiler can't catch
	 * swapped arguments.
	 */
	public int duplicate(Connection dbConnection, String srcJobUID, String srcVersionUID, String newJobUID, String newVersionUID, String newJobName, String curUserUID, String problemToKeepForSQL, String problemToKeepForNumber, String problemToKeepForDate) throws SQLException;

	/**
	 * The value comes back as a String, not a date type.
	 */
	public String selectNow(Connection dbConn) throws SQLException;

}
