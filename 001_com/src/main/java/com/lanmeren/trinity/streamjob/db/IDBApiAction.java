/*
 * Gives data access to the streamjob.apiaction table, with each row passed around as a map keyed
 * by column name. Rows are looked up and deleted by action uid, by api uid, by broker uid or by
 * the api and broker pair. Writes take whole record maps, one at a time or in a list, and
 * updateRetryCount changes just the retry count. Each method works on a Connection the caller
 * supplies and reports database failures as SQLException.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBApiAction {

	public static final String TABLE_NAME = "streamjob.apiaction";

	/**
	 * Lists the table's eight columns: the three uids, the action, the three retry settings and
	 * lastupdatetime.
	 */
	public static final String[] COLUMN_NAMES = new String[] { "actionuid", "apiuid", "brokeruid", "action", "retry",
			"retrycount", "retryinterval", "lastupdatetime" };

	/**
	 * Returns a single map for one action uid, while the lookups by api or broker return lists
	 * because one api or broker can match several rows.
	 */
	public Map<String, Object> get(Connection con, String actionUid) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByApi(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> getByBroker(Connection con, String brokerUid) throws SQLException;

	public List<Map<String, Object>> getByApiAndBroker(Connection con, String apiUid, String brokerUid)
			throws SQLException;

	public int insert(Connection con, Map<String, Object> apiAction) throws SQLException;

	public int batchInsert(Connection con, List<Map<String, Object>> apiActionList) throws SQLException;

	public int update(Connection con, Map<String, Object> apiAction) throws SQLException;

    /**
     * Takes only the action uid and a primitive int, so the caller can change the count without
     * building a full record map as update needs.
     */
    public int updateRetryCount(Connection con, String actionUid, int retryCount) throws SQLException;

	public int delete(Connection con, String actionUid) throws SQLException;

	public int deleteByApi(Connection con, String apiUid) throws SQLException;

	public int deleteByBroker(Connection con, String brokerUid) throws SQLException;

	public int deleteByApiAndBroker(Connection con, String apiUid, String brokerUid) throws SQLException;

}
