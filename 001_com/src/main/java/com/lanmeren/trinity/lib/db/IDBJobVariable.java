/*
 * Adds a delete of one job variable picked by job uid and variable name.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBJobVariable extends com.lanmeren.trinity.db.IDBJobVariable{

	public int deleteByUIDAndName(Connection dbConnection, String jobUid, String varName) throws SQLException;

}
