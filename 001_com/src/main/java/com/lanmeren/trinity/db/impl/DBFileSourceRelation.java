/*
 * Reads FileSourceRelation rows, selecting COLUMN_NAMES through DBUtility and filtering on one
 * FileSourceUID.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBFileSourceRelation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFileSourceRelation implements IDBFileSourceRelation {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
	}
	@Override
	public void getRecordsByfsUid(Connection con, String fsUid,
			Map<String, Object> record) throws SQLException {

		String sqltext = DBUtility.getSELECTStatement("FileSourceRelation", COLUMN_NAMES);
		// One file source can own several relation rows, but the results go into a single Map. How
		// extra rows are handled is left to executeSELECT.
		sqltext += " WHERE FileSourceUID = ? ";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, fsUid);
		} catch (SQLException e) {
			throw e;
		}
	}

}
