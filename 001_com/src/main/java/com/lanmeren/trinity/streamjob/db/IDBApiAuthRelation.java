/*
 * Gives access to streamjob.apiauthrelation, which links an auth uid to an api uid and carries
 * activate and seq columns. One row is picked out by both uids together. Lookups by one side
 * return lists, and getByApis takes a set of api uids. Writes and deletes come singly or in
 * batches, and deleteByApi and deleteByAuth remove the links of one side.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBApiAuthRelation {

	public static final String TABLE_NAME = "streamjob.apiauthrelation";

	public static final String[] COLUMN_NAMES = new String[] { "authuid", "apiuid", "activate", "seq", "lastupdatetime" };

	/**
	 * Needs both uids, because getByApi and getByAuth return lists, which shows one uid alone can
	 * match several rows.
	 */
	public Map<String, Object> get(Connection con, String authUid, String apiUid) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByApi(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> getByApis(Connection con, Set<String> apiUids) throws SQLException;

	public List<Map<String, Object>> getByAuth(Connection con, String authUid) throws SQLException;

	public int insert(Connection con, Map<String, Object> apiAuthRelation) throws SQLException;

	public int batchInsert(Connection con, List<Map<String, Object>> apiAuthList) throws SQLException;

	public int update(Connection con, Map<String, Object> apiAuthRelation) throws SQLException;

	public int batchUpdate(Connection con, List<Map<String, Object>> map) throws SQLException;

	public int delete(Connection con, String authUid, String apiUid) throws SQLException;

    /**
     * Unlike delete, which takes a uid pair, this takes whole record maps in a list.
     */
    public int batchDelete(Connection con, List<Map<String, Object>> apiAuthRelationList) throws SQLException;

	public int deleteByApi(Connection con, String apiUid) throws SQLException;

	public int deleteByAuth(Connection con, String authUid) throws SQLException;

}
