/*
 * Reads JobDepList rows, either all of them or only those whose JobUID belongs to a Job with a
 * matching name, appending each row as a map to the caller's vector through DBUtility.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBJobDepList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobDepList implements IDBJobDepList {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDepList", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records)
			throws SQLException {
		// The table holds no name, so the pattern goes to LIKE on the names of the jobs in Job.
		String sqltext = DBUtility.getSELECTStatement("JobDepList", COLUMN_NAMES)
				+ " WHERE JobUID IN (SELECT JobUID FROM Job WHERE JobName LIKE ?)";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

}
