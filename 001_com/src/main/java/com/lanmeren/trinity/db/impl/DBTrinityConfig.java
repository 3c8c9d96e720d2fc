/*
 * Fetches every TrinityConfig row, unfiltered and in no set order, into the caller's vector of
 * column maps.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBTrinityConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBTrinityConfig implements IDBTrinityConfig {
	public static final String TABLE_NAME = "TrinityConfig";

	@Override
	public void getTrinityConfig(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES);
		try {
			// records is filled in place; an SQLException reaches the caller unchanged.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

}
