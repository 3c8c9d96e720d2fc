/*
 * Gives access to streamjob.apiactionhistory. It has the same uid, action and retry columns as
 * streamjob.apiaction plus result and resultdetail. Rows are read by action uid, api, broker or
 * the api and broker pair, and written one at a time through insert. No update is declared, and
 * rows are removed by the same keys or by date.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBApiActionHistory {

	public static final String TABLE_NAME = "streamjob.apiactionhistory";

	/**
	 * Ten columns. result and resultdetail are the two that the apiaction column list lacks.
	 */
	public static final String[] COLUMN_NAMES = new String[] { "actionuid", "apiuid", "brokeruid", "action", "result",
			"resultdetail", "retry", "retrycount", "retryinterval", "lastupdatetime" };

	public Map<String, Object> get(Connection con, String actionUid) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByApi(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> getByBroker(Connection con, String brokerUid) throws SQLException;

	public List<Map<String, Object>> getByApiAndBroker(Connection con, String apiUid, String brokerUid)
			throws SQLException;

	public int insert(Connection con, Map<String, Object> apiActionHistory) throws SQLException;

	public int delete(Connection con, String actionUid) throws SQLException;

	public int deleteByApi(Connection con, String apiUid) throws SQLException;

	public int deleteByBroker(Connection con, String brokerUid) throws SQLException;

	public int deleteByApiAndBroker(Connection con, String apiUid, String brokerUid) throws SQLException;

	/**
	 * The date is a java.sql.Date, as imported here, not a java.util.Date.
	 */
	public int deleteByDate(Connection con, Date date) throws SQLException;

}
