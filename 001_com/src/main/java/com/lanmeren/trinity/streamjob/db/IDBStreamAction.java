/*
 * Gives access to streamjob.action, with rows keyed by action uid that carry the job and broker
 * uids, the action, a version and retry settings. Lookups and deletes go by action uid, job,
 * broker or the job and broker pair. edit takes a whole record, while editRetryCount changes just
 * the count. Insert returns a String where the other writes return int.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamAction {

	public static final String ACTION_TABLE_NAME = "streamjob.action";

	public static final String[] ACTION_COLUMN_NAMES = {
		"actionuid",
		"jobuid",
		"brokeruid",
		"action",
		"version",
		"retry",
		"retrycount",
		"retryinterval",
		"lastupdatetime"};

	/**
	 * The same eight columns as ACTION_COLUMN_NAMES without lastupdatetime, kept as a separate
	 * list for inserts.
	 */
	public static final String[] ACTION_COLUMN_NAMES_INSERT = {
		"actionuid",
		"jobuid",
		"brokeruid",
		"action",
		"version",
		"retry",
		"retrycount",
		"retryinterval"};

    public Map<String,Object> getRecord(Connection con, String actionUid) throws SQLException;

	public List<Map<String,Object>> getAllRecords(Connection con) throws SQLException;

	public List<Map<String,Object>> getRecordsByJob(Connection con, String jobUid) throws SQLException;

	public List<Map<String,Object>> getRecordsByBroker(Connection con, String brokerUid) throws SQLException;

	public List<Map<String, Object>> getRecordsByJobAndBroker(Connection con, String jobUid, String brokerUid) throws SQLException;

	/**
	 * Returns a String, unlike edit and the deletes, which return int.
	 */
	public String insert(Connection con, Map<String, Object> record) throws SQLException;

	public int edit(Connection con, Map<String, Object> record) throws SQLException;

    public int editRetryCount(Connection con, String actionUid, int retryCount) throws SQLException;

	public int delete(Connection con, String actionUid) throws SQLException;

	public int deleteByJob(Connection con, String jobUid) throws SQLException;

	public int deleteByBroker(Connection con, String brokerUid) throws SQLException;

	public int deleteByJobAndBroker(Connection con, String jobUid, String brokerUid) throws SQLException;
	
}
