/*
 * Records which user has a job flow checked out, from which address, when and with what comment,
 * one row per JobFlowUID, and looks up flow names in JobFlow. insert tries a plain INSERT first
 * and falls back to update when that fails, so an existing row for the flow can be overwritten.
 * Every method uses the caller's connection and closes only the statement it prepared.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobFlowCheckOutStatus implements IDBJobFlowCheckOutStatus{
	public static String useruid;
	public static String userip;
	public static String time;
	public static String comment;
	
	/**
	 * Returns the FlowName of the first matching row, or null when no JobFlow row has that
	 * JobFlowUID.
	 */
	public String getJobFlowName(Connection con,
			String uid) throws SQLException {
		String sqltext = "SELECT FlowName FROM JobFlow WHERE JobFlowUID = ?";
		String jobname = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			r = s.executeQuery();
			
			if (r.next()) {
				jobname = r.getString(1);
			}
			
			return jobname;

		} catch (SQLException e) {
			
			throw e;

		} finally {
			// Closing the statement also closes the result set r.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}	
	}
	
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException{
			// Parameters 1 to 5 take the first five COLUMN_NAMES in order, each cast to String.
			String sqltext = DBUtility.getINSERTStatement("Jobflowcheckoutstatus",COLUMN_NAMES);
			PreparedStatement s = null;
			try {
	
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, (String)record.get(COLUMN_NAMES[1]));
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));
				s.setString(4, (String)record.get(COLUMN_NAMES[3]));
				s.setString(5, (String)record.get(COLUMN_NAMES[4]));
	
				// Any SQLException from this call, not only a duplicate key, leads into the update
				// fallback below.
				int ret = s.executeUpdate();
				return ret;
	
			} catch (SQLException e) {		
				// the row may already exist, so fall back to updating it
				int updated = this.update(con, record);
				// When the update matched no row, the original insert error is rethrown. An
				// exception from the update propagates to the caller.
				if (updated == 0) {
					throw e;
				}
				// The result is 1 whatever count the update returned, as long as that count was
				// not 0.
				return 1;
			
			} finally {
				// This finally also runs after the update fallback, so the failed insert statement
				// is still closed.
				if (s != null) {
					try {
						s.close();
					} catch (SQLException e) {
					
						ErrorReport.report(e, "close resource failed.");
					}
				}
			}		
		}

	
	/**
	 * Overwrites the four check-out fields of the row whose JobFlowUID is in the map, reading
	 * values by literal key names; it returns 0 when no row matches, which insert treats as a
	 * failure.
	 */
	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
	
		String sqltext = "UPDATE JobFlowCheckOutStatus SET CheckOutUserUID = ?, FromIp = ?, CheckOutTime = ?, Comment = ? WHERE JobFlowUID = ?";	
		PreparedStatement s = null;
		try {
	
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("CheckOutUserUID"));
			s.setString(2, (String)record.get("FromIp"));
			s.setString(3, (String)record.get("CheckOutTime"));
			s.setString(4, (String)record.get("Comment"));
			s.setString(5, (String)record.get("JobFlowUID"));
	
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
	
	/**
	 * The jobuid argument is matched against JobFlowUID; returns the number of rows removed.
	 */
	public int delete(Connection con, String jobuid)  throws SQLException {
		
		String sqltext = "DELETE FROM JobFlowCheckOutStatus WHERE JobFlowUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);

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
	
	public int duplicate(Connection con, String oldjobuid, String newjobuid,
			String newjobname, String newjobdesc, String newcateuid) throws SQLException {
			return 0;
	}
		
	public String getCheckOutUserUID(Connection con, String uid) throws SQLException{
		return null;
	}

	/**
	 * Reads the check-out row for a JobFlowUID into record, using COLUMN_NAMES.
	 */
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Jobflowcheckoutstatus", COLUMN_NAMES);		
		sqltext +=" WHERE JobFlowUID = ?";	
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {	
			
			throw e;
		}
				
	}
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		return;
	}
	
	public void getRecordsByCategory(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		return;
	}

	public void getRecordsByName(Connection con, String pattern,
			Vector<Map<String, Object>> records) throws SQLException {
		return;
		
	}


	public boolean isNameExisting(Connection con, String cateuid,
			String jobname) throws SQLException {
		return false;

	}

	public boolean isNameExisting(Connection con, String cateuid,
			String jobuid, String jobname) throws SQLException {
		return false;

	}

	public int moveJob(Connection con, String jobuid, String newjobname,
			String newjobdesc, String newcateuid) throws SQLException {
		return 0;
		
	}
}
