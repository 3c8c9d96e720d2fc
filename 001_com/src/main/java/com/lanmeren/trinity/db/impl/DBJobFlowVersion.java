/*
 * Reads and writes JobFlowVersion rows, one per saved version of a job flow. Most reads build a
 * full-column SELECT from COLUMN_NAMES through DBUtility and let it fill the caller's map or
 * vector. insert, the highest-version lookup and the delete prepare their own statements. Every
 * method runs on the caller's connection and rethrows SQLException, so commit and rollback stay
 * with the caller. A caller can read the current highest version with getRecordsByFindMaxVersionID
 * and then pass its own version id to insert.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlowVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * DB Class for JobFlowVersion
 */
public class DBJobFlowVersion implements IDBJobFlowVersion {

	@Override
	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowVersion", COLUMN_NAMES);
		// Filters on the version row's own UID, not on the flow UID that the other lookups use.
		sqltext += " WHERE JobFlowVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record, int versionid, String jobflowversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobFlowVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			//set value
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			// Column 10 is bound as an int, so the record must hold an Integer here; a missing
			// entry makes the unboxing cast throw NullPointerException.
			s.setInt(11, (Integer) record.get(COLUMN_NAMES[10]));
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			s.setString(13, (String) record.get(COLUMN_NAMES[12]));
			s.setString(14, (String) record.get(COLUMN_NAMES[13]));
			
			//version id and uid come from the arguments, not the record
			s.setInt(15, versionid);
			s.setString(16, jobflowversionuid);
			
			// Record entries 14 and 15 are not read; parameters 17 and 18 continue from index 16.
			s.setString(17, (String) record.get(COLUMN_NAMES[16]));
			s.setString(18, (String) record.get(COLUMN_NAMES[17]));
			// Returns the affected row count, normally 1 for a single-row insert.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// A failed close is only reported, so it never replaces the exception or the return
			// value already produced.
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
	public int getRecordsByFindMaxVersionID(Connection con,String jobuid) throws SQLException {
		// The descending sort puts the largest version first, and only that first row is read.
		String sqltext = "SELECT versionid FROM jobflowversion WHERE JobFlowUID =?  ORDER BY versionid DESC";
		PreparedStatement s = null;
		ResultSet r = null;
		// Stays -1 when the flow has no versions: no rows gives -1, while versions 3, 2, 1 give 3.
		Integer versionMax = -1;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
			r = s.executeQuery();
			if (r.next()) {
				versionMax = (Integer)r.getObject("versionid");
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// Closing the statement also closes its result set r, as JDBC specifies.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return versionMax;
	}
	
	@Override
	public void getRecordForVC(Connection con, String jobuid, String versionid,Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowVersion", COLUMN_NAMES);
		sqltext += " WHERE JobFlowUID = ? AND VersionID = ?";
		try {
			// versionid arrives as text and is parsed first, so "abc" throws NumberFormatException
			// before any query runs.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid,Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsByDeleteJobUID(Connection con, ArrayList<String> record) throws SQLException {
		// EXCEPT returns each distinct flow UID that still has version rows but no longer has a
		// JobFlow row. DBUtility collects them into the list under the JobFlowUID column.
		String sqltext = "SELECT jobflowuid FROM jobflowversion EXCEPT "
				+ " SELECT jobflowuid FROM jobflow";
		try {
			DBUtility.executeSelectByDeletedJob(con, sqltext, record, "JobFlowUID");
		} catch (SQLException e1) {
			throw e1;
		}

	}

	@Override
	public void getRecordsByOrder(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowVersion", COLUMN_NAMES);
		// Newest version first.
		sqltext += " WHERE JobflowUID = ? ORDER BY  versionid DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void deleteByJobFlowUid(Connection con, String jobFlowUid) throws SQLException {
		// Removes every version row of the flow. History rows are removed separately by
		// DBJobFlowVersionHistory.deleteByJobFlowUid.
		String sqltext = "DELETE FROM JobFlowVersion WHERE JobFlowUID = ?";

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
