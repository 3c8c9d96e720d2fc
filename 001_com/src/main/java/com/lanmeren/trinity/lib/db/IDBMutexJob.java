package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db. Adds only an update.
 */
public interface IDBMutexJob extends com.lanmeren.trinity.db.IDBMutexJob {
	/**
	 * The record map carries the values to write. Nothing is returned, so callers cannot tell how
	 * many rows changed.
	 */
	void update(Connection conn, Map<String, Object> record) throws SQLException;
}
