package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for streamjob.api, the APIs of the API gateway. apiuid identifies a row and apiname
 * is unique.
 */
public interface IDBApi {

	public static final String TABLE_NAME = "streamjob.api";

	public static final String[] COLUMN_NAMES = new String[] { "apiuid", "apiname", "categoryuid", "description",
			"httpmethod", "apipath", "apiconfig", "activate", "lastupdatetime" };

	public Map<String, Object> get(Connection con, String apiUid) throws SQLException;

	public List<Map<String, Object>> get(Connection con, Set<String> apiUids) throws SQLException;

	public Map<String, Object> getByName(Connection con, String apiName) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public List<Map<String, Object>> getByCategory(Connection con, String categoryUid) throws SQLException;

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
