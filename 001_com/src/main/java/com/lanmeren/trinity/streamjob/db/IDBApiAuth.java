/*
 * Gives access to streamjob.apiauth, whose records are keyed by authuid and can also be found by
 * name, type or authvalue. A uid or a name returns one map, and sets of uids or types return
 * lists. Writes and deletes come singly or in batches. getAllType and isNameExisting answer
 * questions without returning whole records.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBApiAuth {

	public static final String TABLE_NAME = "streamjob.apiauth";

	/**
	 * Seven columns, from authuid through authconfig and description to lastupdatetime.
	 */
	public static final String[] COLUMN_NAMES = new String[] { "authuid", "authname", "authtype", "authvalue",
			"authconfig", "description", "lastupdatetime" };

	/**
	 * Returns plain strings rather than record maps, so the caller gets the type values without
	 * the rows.
	 */
	public List<String> getAllType(Connection con) throws SQLException;

	public Map<String, Object> get(Connection con, String authUid) throws SQLException;

	public Map<String, Object> getByName(Connection con, String authName) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	/**
	 * This overload of get takes a set of uids and returns a list, where the single-uid get
	 * returns one map.
	 */
	public List<Map<String, Object>> get(Connection con, Set<String> authUids) throws SQLException;

	public List<Map<String, Object>> getByType(Connection con, String authType) throws SQLException;

	public List<Map<String, Object>> getByTypes(Connection con, Set<String> authTypes) throws SQLException;

	public List<Map<String, Object>> getByAuthValue(Connection con, String authValue) throws SQLException;

	public int insert(Connection con, Map<String, Object> apiAuth) throws SQLException;

	public int batchInsert(Connection con, List<Map<String, Object>> apiAuthList) throws SQLException;

	public int update(Connection con, Map<String, Object> apiAuth) throws SQLException;

	/**
	 * The parameter is named apiAuth, but like batchInsert it holds a list of record maps.
	 */
	public int batchUpdate(Connection con, List<Map<String, Object>> apiAuth) throws SQLException;

	public int delete(Connection con, String authUid) throws SQLException;

	/**
	 * The uids come as a Set, so a uid given twice reaches the call only once.
	 */
	public int batchDelete(Connection con, Set<String> authUids) throws SQLException;

	public boolean isNameExisting(Connection con, String authname) throws SQLException;

}
