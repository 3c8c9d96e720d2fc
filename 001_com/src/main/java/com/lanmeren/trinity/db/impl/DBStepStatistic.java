/*
 * Maintains StepStatistic rows keyed by step UID. It inserts and reads single rows, deletes rows
 * by step or for all steps of a job, and lists the LastUpdateTime of a job's steps. Job-wide calls
 * find the steps through a subquery on JobStep's JobUID, so they affect only steps listed there
 * under that job.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBStepStatistic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBStepStatistic implements IDBStepStatistic {

	@Override
	public int delete(Connection con, String stepuid) throws SQLException {
		String sqltext = "DELETE FROM StepStatistic WHERE StepUID = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, stepuid);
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
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("StepStatistic", COLUMN_NAMES);
		// StepUID picks the row, and the Map overload of executeSELECT receives the result in
		// place of a Vector.
		sqltext += " WHERE StepUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("StepStatistic", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			// Parameter positions follow COLUMN_NAMES order, so the INSERT built from the same
			// array must list its columns in that order. The first value is a String, the next
			// four are Integers and the last is a Timestamp.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			// Unboxing a null Integer throws NullPointerException, and a value of another type
			// throws ClassCastException. Either happens before the statement runs.
			s.setInt(2, (Integer)record.get(COLUMN_NAMES[1]));
			s.setInt(3, (Integer)record.get(COLUMN_NAMES[2]));
			s.setInt(4, (Integer)record.get(COLUMN_NAMES[3]));
			s.setInt(5, (Integer)record.get(COLUMN_NAMES[4]));
			s.setTimestamp(6, (Timestamp)record.get(COLUMN_NAMES[5]));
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
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		// Removes the statistics of all the job's steps in one statement and returns the total
		// number of rows deleted.
		String sqltext = "DELETE FROM StepStatistic WHERE StepUID IN (SELECT StepUID FROM JobStep WHERE JobUID = ?)";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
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
	public void getLastUpdateTimeByJob(Connection con, String jobuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = "SELECT StepUID, LastUpdateTime FROM StepStatistic "
				+ "WHERE StepUID IN (SELECT StepUID FROM JobStep WHERE JobUID = ?)";
		// Only these two columns are read, so each map in records holds just StepUID and
		// LastUpdateTime.
		String[] columnNames = { "StepUID", "LastUpdateTime" };
		try {
			DBUtility.executeSELECT(con, sqltext, columnNames, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
