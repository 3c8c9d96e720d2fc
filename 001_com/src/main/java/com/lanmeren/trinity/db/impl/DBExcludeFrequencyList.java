/*
 * Reads and deletes the ExcludeFrequencyList rows that belong to one exclude frequency, identified
 * by ExcludeFrequencyUID, over a JDBC Connection that the caller supplies.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBExcludeFrequencyList implements IDBExcludeFrequencyList {

	/**
	 * Fills records with every list entry of the frequency, in no set order, since the query has
	 * no ORDER BY.
	 */
	@Override
	public void getRecordsByExcludeFreq(Connection con, String efqUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"ExcludeFrequencyList", COLUMN_NAMES);
		sqltext += " WHERE ExcludeFrequencyUID = ?";
		try {
			DBUtility.executeSELECT (con, sqltext,
					COLUMN_NAMES, records, efqUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Removes all entries of the frequency in one statement and returns how many rows went, 0 when
	 * it had none.
	 */
	@Override
	public int deleteByExcludeFreq(Connection con, String uid)
			throws SQLException {
		String sqltext = "DELETE FROM ExcludeFrequencyList WHERE ExcludeFrequencyUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// The statement is closed in finally whether or not the delete succeeded, and a close
			// failure is only reported, so the update count above is still returned.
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
