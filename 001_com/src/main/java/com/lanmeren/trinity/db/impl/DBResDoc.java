/*
 * Reads the resource texts of the ResDoc table for one module and language code, sorted by
 * resname, on the caller's connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBResDoc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the ResDoc table, on the caller's connection.
 */
public class DBResDoc implements IDBResDoc {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records, String module, String langcode) throws SQLException {
		// Both filters are bound parameters, so module and langcode go in as values, not as SQL
		// text.
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES) + " WHERE module = ? AND langcode = ? ORDER BY resname";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, module, langcode);
	}
}
