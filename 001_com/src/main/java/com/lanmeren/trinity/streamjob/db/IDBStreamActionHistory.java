/*
 * Gives access to streamjob.actionhistory. It has the same uid, action, version and retry columns
 * as streamjob.action plus result and resultdetail. Rows are read and deleted by action uid, job,
 * broker or the job and broker pair, and can also be deleted by date. Insert returns a String, and
 * no edit is declared.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamActionHistory {

	public static final String ACTION_HISTORY_TABLE_NAME = "streamjob.actionhistory";

	public static final String[] ACTION_HISTORY_COLUMN_NAMES = {
			"actionuid",
			"jobuid",
			"brokeruid",
			"action",
			"result",
			"resultdetail",
			"version",
			"retry",
			"retrycount",
			"retryinterval",
			"lastupdatetime"};

	/**
	 * The full history column list without lastupdatetime, ten entries, used as the column set for
	 * inserts.
	 */
	public static final String[] ACTION_HISTORY_COLUMN_NAMES_INSERT = {
			"actionuid",
			"jobuid",
			"brokeruid",
			"action",
			"result",
			"resultdetail",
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
	 * Returns a String, as IDBStreamAction.insert does, while the deletes return int.
	 */
	public String insert(Connection con, Map<String, Object> record) throws SQLException;

	public int delete(Connection con, String actionUid) throws SQLException;

	public int deleteByJob(Connection con, String jobUid) throws SQLException;

	public int deleteByBroker(Connection con, String brokerUid) throws SQLException;

	public int deleteByJobAndBroker(Connection con, String jobUid, String brokerUid) throws SQLException;

	/**
	 * The date is a java.sql.Date, as imported here, not a java.util.Date.
	 */
	public int deleteByDate(Connection con, Date date) throws SQLException;

}
