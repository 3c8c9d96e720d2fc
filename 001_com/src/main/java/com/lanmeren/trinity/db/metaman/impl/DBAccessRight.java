/*
 * Loads every row of metaman.AccessRight into the caller's list, one map per row, by building the
 * base SELECT with DBUtility and running it through DBUtility.executeSELECT.
 */
package com.lanmeren.trinity.db.metaman.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.metaman.IDBAccessRight;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBAccessRight implements IDBAccessRight {
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// No WHERE or ORDER BY is appended, so every row is read and the rows arrive in whatever
		// order the database returns them.
		String sqltext = DBUtility.getSELECTStatement("metaman.AccessRight", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
}
