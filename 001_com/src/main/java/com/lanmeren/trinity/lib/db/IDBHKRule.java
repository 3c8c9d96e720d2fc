/*
 * Adds a uid existence check to the inherited com.lanmeren.trinity.db.IDBHKRule contract.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBHKRule extends com.lanmeren.trinity.db.IDBHKRule {
	boolean isUidExisting(Connection conn, String hkRuleUid) throws SQLException;
}
