/*
 * Stores and reads the check-in history of job flows in JobFlowVersionHistory. insert binds seven
 * values from the caller's map in COLUMN_NAMES order. getRecords and getRecordForVC let DBUtility
 * run a full-column SELECT. getRecordsEx runs its own join with TrinityUser so that it returns the
 * name of the user who checked in rather than that user's UID. All methods use the caller's
 * connection and rethrow SQLException, and they only report failures to close a statement.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * DB Class for JobFlowVersionHistory
 */
public class DBJobFlowVersionHistory implements IDBJobFlowVersionHistory {

	@Override
	public void insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobFlowVersionHistory",COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			//set value
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			// Entry 1 must be an Integer; a missing or non-Integer value throws before the insert
			// runs.
			s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.executeUpdate();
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
	
	@Override
	public void getRecords(Connection con, String jobuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowVersionHistory", COLUMN_NAMES);
		// Returns all history rows of the flow, with no ordering applied.
		sqltext += " WHERE JobFlowUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsEx(Connection con, String flowuid,
			Vector<Map<String, Object>> records) throws SQLException {
		// get the column array
		
		String cols[] = {"VersionID", "CheckInUserName", "FromIP", "CheckInTime", "Comment"};
		
		// The inner join drops history rows whose CheckInUserUID has no matching TrinityUser.
		// ORDER BY 1 sorts by VersionID in ascending order.
		String sqltext = "SELECT A.VersionID, B.UserName AS CheckInUserName, A.FromIP, A.CheckInTime, A.Comment " +
				"FROM JobFlowVersionHistory A  " + 
				"JOIN TrinityUser B ON A.CheckInUserUID = B.UserUID WHERE A.JobFlowUID = ? ORDER BY 1";

		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
			r = s.executeQuery();
			while (r.next()) {
				// Each row gets a new map, which is appended to the caller's vector; entries
				// already in the vector are kept.
				Map<String,Object> data = new HashMap<String,Object>();
				for (int i = 0; i < cols.length; i++) {
					Object col = r.getObject(cols[i]);
					data.put(cols[i], col);
				}
				records.add(data);
			}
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

	@Override
	public void getRecordForVC(Connection con, String jobuid, String versionid,Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE JobFlowUID = ? AND VersionID = ?";
		try {
			// versionid is parsed as an integer, so text that is not a number throws
			// NumberFormatException before the query.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid,Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void deleteByJobFlowUid(Connection con, String jobFlowUid) throws SQLException {
		// Deletes the whole history of the flow. Version rows are deleted by DBJobFlowVersion.
		String sqltext = "DELETE FROM JobFlowVersionHistory WHERE JobFlowUID = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobFlowUid);
			s.executeUpdate(); 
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
