/*
 * Loads every TransformRule row into the caller's vector, one map per row keyed by COLUMN_NAMES.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBTransformRule;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBTransformRule implements IDBTransformRule {
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("TransformRule", COLUMN_NAMES);
		// No WHERE clause is added, so all rows are returned, sorted by Rule.
		sqltext += " ORDER BY Rule";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
}
