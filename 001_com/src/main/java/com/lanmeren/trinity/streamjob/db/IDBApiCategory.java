/*
 * Gives access to streamjob.apicategory, where a category is reached by uid or by name. Single
 * lookups return one column-name map and getAll returns a list. isNameExisting tests whether a
 * name is taken without fetching the row.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBApiCategory {

	public static final String TABLE_NAME = "streamjob.apicategory";

	public static final String[] COLUMN_NAMES = new String[] { "categoryuid", "categoryname", "description",
			"lastupdatetime" };

	public Map<String, Object> get(Connection con, String category_uid) throws SQLException;

	public Map<String, Object> getByName(Connection con, String category_name) throws SQLException;

	public List<Map<String, Object>> getAll(Connection con) throws SQLException;

	public int insert(Connection con, Map<String, Object> apiCategory) throws SQLException;

	public int update(Connection con, Map<String, Object> apiCategory) throws SQLException;

	public int delete(Connection con, String category_uid) throws SQLException;

	public boolean isNameExisting(Connection con, String category_name) throws SQLException;

}
