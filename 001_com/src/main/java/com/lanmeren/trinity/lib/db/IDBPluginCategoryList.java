/*
 * Adds to its parent one query that lists every record on a caller-supplied Connection, each row
 * as a map.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBPluginCategoryList extends com.lanmeren.trinity.db.IDBPluginCategoryList {
	List<Map<String, Object>> getRecords(Connection conn) throws SQLException;
}
