package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for streamjob.api, the APIs of the API gateway. apiuid identifies a row and apiname
 * is unique; endpoint and the method flags mget to mdelete ("1" enabled) say how an api is called.
 */
public interface IDBApi {

	public static final String TABLE_NAME = "streamjob.api";

	public static final String[] COLUMN_NAMES = new String[] { "apiuid", "apiname", "categoryuid", "description",
			"endpoint", "mget", "mpost", "mput", "mpatch", "mdelete", "activate", "xmldata", "lastupdatetime" };

	public Map<String, Object> get(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> get(Connection con, Set<String> apiUids) throws SQLException;

	public Map<String, Object> getByName(Connection con, String apiName) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByCategory(Connection con, String categoryUid) throws SQLException;

	/**
	 * The apis whose flag for the method (get, post, put, patch or delete) is "1".
	 */
	public List<Map<String, Object>> getByHttpMethod(Connection con, String httpMethod) throws SQLException;

	public int insert(Connection con, Map<String, Object> api) throws SQLException;

	public int batchInsert(Connection con, List<Map<String, Object>> apis) throws SQLException;

	public int update(Connection con, Map<String, Object> api) throws SQLException;

	public int batchUpdate(Connection con, List<Map<String, Object>> apis) throws SQLException;

	public int delete(Connection con, String apiUid) throws SQLException;

	public int batchDelete(Connection con, Set<String> apiUids) throws SQLException;

	public int deleteByCategory(Connection con, String categoryUid) throws SQLException;

	public boolean isNameExisting(Connection con, String apiName) throws SQLException;
}
