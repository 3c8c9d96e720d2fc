package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db.
 */
public interface IDBStepStatistic extends com.lanmeren.trinity.db.IDBStepStatistic {
	int update(Connection conn, Map<String, Object> record) throws SQLException;

	int insertEx(Connection conn, Map<String, Object> record) throws SQLException;
}
