/*
 * Reads FileSourceCategory rows through DBUtility. Each SELECT is built from COLUMN_NAMES, and
 * executeSELECT fills the caller's Vector of rows or a single record Map.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBFileSourceCategory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFileSourceCategory implements IDBFileSourceCategory {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("FileSourceCategory", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}

	}

	@Override
	public void getRecord(Connection con, String fscUid,
			Map<String, Object> record) throws SQLException {
		
		// The lookups by uid and by name share one column list, so both fill the record with the
		// same keys.
		String sqltext = DBUtility.getSELECTStatement("FileSourceCategory", COLUMN_NAMES) 
							+ " WHERE FSCategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, fscUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String fscName,
			Map<String, Object> record) throws SQLException {

		// Name matching is plain equality on FSCategoryname, so case and spacing rules follow the
		// database's collation.
		String sqltext = DBUtility.getSELECTStatement("FileSourceCategory", COLUMN_NAMES) 
							+ " WHERE FSCategoryname = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, fscName);
		} catch (SQLException e) {
			throw e;
		}
	}

}
