/*
 * Looks up and deletes ExcludeFrequency rows through a JDBC Connection that the caller supplies.
 * The three reads, by UID, by name and unfiltered, share one SELECT built from COLUMN_NAMES by
 * DBUtility and differ only in their WHERE clause. Delete runs a fixed statement and closes it in
 * finally, reporting rather than rethrowing any failure to close.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBExcludeFrequency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBExcludeFrequency implements IDBExcludeFrequency {

	@Override
	public void getRecord(Connection con, String excFreqUid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"ExcludeFrequency", COLUMN_NAMES);
		sqltext += " WHERE ExcludeFrequencyUID = ?";
		try {
			DBUtility.executeSELECT (con, sqltext,
					COLUMN_NAMES, record, excFreqUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Loads every exclude frequency, in no set order.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"ExcludeFrequency", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT (con, sqltext,
					COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Matches ExcludeFrequencyName exactly and fills a single record map from the result.
	 */
	@Override
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"ExcludeFrequency", COLUMN_NAMES);
		sqltext += " WHERE ExcludeFrequencyName = ?";
		try {
			DBUtility.executeSELECT (con, sqltext,
					COLUMN_NAMES, record, name);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Removes only the ExcludeFrequency row itself and returns the count; its ExcludeFrequencyList
	 * rows are deleted separately by DBExcludeFrequencyList.deleteByExcludeFreq.
	 */
	@Override
	public int delete(Connection con, String uid)
			throws SQLException {
		String sqltext = "DELETE FROM ExcludeFrequency WHERE ExcludeFrequencyUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

}
