/*
 * Adds a Map-based insert, and a read that returns a List of row maps, to the inherited
 * com.lanmeren.trinity.db.IDBDomainResource contract.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBDomainResource extends com.lanmeren.trinity.db.IDBDomainResource {
	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	List<Map<String, Object>> getAllRecords(Connection conn) throws SQLException;
}
