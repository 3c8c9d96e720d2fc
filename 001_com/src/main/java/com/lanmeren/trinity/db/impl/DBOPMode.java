/*
 * Selects the OPMode COLUMN_NAMES with no WHERE clause and passes the caller's record map to
 * DBUtility.executeSELECT to fill, rethrowing any SQLException.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBOPMode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class DBOPMode implements IDBOPMode {

	@Override
	public void getRecord(Connection con, Map<String, Object> record)
			throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("OPMode", COLUMN_NAMES);

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record);
		} catch (SQLException e) {
			throw (e);
		}
	}

}
