/*
 * Inserts, reads, dismisses and clears SystemAlert rows. An alert is inserted with a dismiss flag.
 * It can be fetched singly as the oldest undismissed row or as part of the full list. It is later
 * updated with the dismissal time, user, IP and comment. Statements are prepared on the caller's
 * Connection and closed here, and SQL failures propagate everywhere except in clearRecord.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBSystemAlert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBSystemAlert implements IDBSystemAlert {

	@Override
	public void getTopRecord(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("SystemAlert", COLUMN_NAMES);
		// Only rows whose Dismiss flag is '0' qualify. Ascending LogTime with LIMIT 1 picks the
		// oldest of them, so repeated calls surface alerts first-in, first-out as each one is
		// dismissed.
		sqltext += " WHERE DisMiss = '0' ORDER BY LogTime ASC LIMIT 1";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("SystemAlert", COLUMN_NAMES);
		// Lists newest alerts first, dismissed or not.
		sqltext += " ORDER BY LogTime DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Only the dismissal fields and Comment change. AlertUID picks the row, and the returned
		// count is 0 when no alert has that UID.
		String sqltext = "UPDATE SystemAlert "
				+ "SET DismissTime = ?, Dismiss = ?, DismissUser = ?, DismissIP = ?, Comment = ? "
				+ "WHERE AlertUID = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setTimestamp(1, (Timestamp)record.get("DismissTime"));
			s.setString(2, (String)record.get("Dismiss"));
			s.setString(3, (String)record.get("DismissUser"));
			s.setString(4, (String)record.get("DismissIP"));
			s.setString(5, (String)record.get("Comment"));
			s.setString(6, (String)record.get("AlertUID"));
			ret = s.executeUpdate();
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
		return ret;
	}

	@Override
	public int clearRecord(Connection con) throws SQLException {
		// TRUNCATE removes every alert in one statement. A failure is reported but not thrown, so
		// the caller gets the initial 0 back instead of an exception.
		String sqltext = "TRUNCATE TABLE SystemAlert";
		Statement s = null;
		int ret = 0;
		try {
			s = con.createStatement();
			ret = s.executeUpdate(sqltext);
		} catch (SQLException e) {
			ErrorReport.report(e, "truncate systemalert table failed.");
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	@Override
	public int insertAlert(Connection con, Map<String, Object> record) throws SQLException {
		// The content column name is double-quoted in the SQL. The six map keys below fill the
		// listed columns in order, and columns not listed take the table's defaults.
		String sqltext = "INSERT INTO systemalert(alertuid, module, ip, \"content\", logtime, dismiss) "
				+ "VALUES (?, ?, ?, ?, ?, ?);";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("AlertUID"));
			s.setString(2, (String)record.get("Module"));
			s.setString(3, (String)record.get("IP"));
			s.setString(4, (String)record.get("Content"));
			s.setTimestamp(5, (Timestamp)record.get("LogTime"));
			s.setString(6, (String)record.get("Dismiss"));
			ret = s.executeUpdate();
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
		return ret;
	}
}
