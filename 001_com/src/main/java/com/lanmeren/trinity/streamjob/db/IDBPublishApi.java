/*
 * Gives access to streamjob.publishapi, one row per api and broker pair holding type, apiinfo,
 * publishstatus and publishtime. A single get needs both uids, and lists come by api, by broker or
 * by a set of brokers. Writes come singly or batched, and deletes go by the pair, by api or by
 * broker.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBPublishApi {

	public static final String TABLE_NAME = "streamjob.publishapi";

	public static final String[] COLUMN_NAMES = new String[] { "apiuid", "brokeruid", "type", "apiinfo",
			"publishstatus", "publishtime" };

	public Map<String, Object> get(Connection con, String apiUid, String brokerUid) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByApi(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> getByBroker(Connection con, String brokerUid) throws SQLException;

    /**
     * This overload takes a set of broker uids and returns one list covering all of them.
     */
    public List<Map<String, Object>> getByBroker(Connection con, Set<String> brokerUids) throws SQLException;

	public int insert(Connection con, Map<String, Object> publishapi) throws SQLException;

	public int batchInsert(Connection con, List<Map<String, Object>> publishApiList) throws SQLException;

	public int update(Connection con, Map<String, Object> publishapi) throws SQLException;

	public int batchUpdate(Connection con, List<Map<String, Object>> publishapiList) throws SQLException;

	public int delete(Connection con, String apiUid, String brokerUid) throws SQLException;

	public int deleteByApi(Connection con, String apiUid) throws SQLException;

	public int deleteByBroker(Connection con, String brokerUid) throws SQLException;

}
