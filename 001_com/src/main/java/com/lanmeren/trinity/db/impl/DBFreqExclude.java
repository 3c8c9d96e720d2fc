/*
 * Lists FreqExclude rows and deletes them, where each row holds a FrequencyUID and an
 * ExcludeFrequencyUID. The two deletes clear rows from either column and return how many were
 * removed.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFreqExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFreqExclude implements IDBFreqExclude {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("FreqExclude", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	@Override
	public int deleteByExcludeFreq(Connection con, String uid)
			throws SQLException {

		// Matches the ExcludeFrequencyUID column, removing every row that names this uid as the
		// excluded frequency, whatever its FrequencyUID.
		String sqltext = "DELETE FROM FreqExclude WHERE ExcludeFrequencyUID = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e){
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	@Override
	public int deleteByFreq(Connection con, String uid) throws SQLException {
		
		// Matches FrequencyUID, removing all rows for this frequency in one statement. Returns 0
		// when there were none.
		String sqltext = "DELETE FROM FreqExclude WHERE FrequencyUID = ?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e){
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}

	}

}
