/*
 * Adds a read of job group records that takes only the connection and returns a list.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBJobGroup extends com.lanmeren.trinity.db.IDBJobGroup{

	List<Map<String, Object>> getRecords(Connection dbConnection) throws SQLException;
	
}
