/*
 * Holds one XML flow mask per job flow in JobFlowMask. It offers a list read through DBUtility,
 * plus a get, insert, update and delete on a single JobFlowUID. Each write returns the
 * executeUpdate count and closes its statement in finally, reporting close errors through
 * ErrorReport.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFlowMask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFlowMask implements IDBFlowMask {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobFlowMask", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
		
	}

	@Override
	public String getFlowMaskByUuid(Connection con, String flowuid) throws SQLException {
		String sqltext = "SELECT FlowMask FROM JobFlowMask WHERE JobFlowUID = ? ";
		PreparedStatement ps = null;
		ResultSet r = null;
		// Starts from an empty jobflow element, so a flow with no mask row yields that default
		// instead of null. A row whose FlowMask is SQL NULL still returns null, and only the first
		// matching row is read.
		String flowmask = "<jobflow></jobflow>";
		
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, flowuid);
			r = ps.executeQuery();
			if (r.next()) {
				flowmask = r.getString(1);
			}
			return flowmask;
		} catch(SQLException e) {
			throw e;
		} finally {
			if (ps != null) {
				try {
					// Under JDBC rules, closing the statement also closes the ResultSet r.
					ps.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
	}

	@Override
	public int insert(Connection con, String flowuid, String xml) throws SQLException {
		String sqltext = "INSERT INTO JobFlowMask (JobFlowUID, FlowMask) VALUES (?, ?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
			s.setString(2, xml);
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
	public int update(Connection con, String flowuid, String xml) throws SQLException {
		// Returns 0 when the flow has no mask row, and no row is created in that case.
		String sqltext = "UPDATE JobFlowMask SET FlowMask=? WHERE JobFlowUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, xml);
			s.setString(2, flowuid);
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
	public int delete(Connection con, String flowuid) throws SQLException {
		// After this delete, getFlowMaskByUuid falls back to its empty default for the flow.
		// Returns 0 if no mask row existed.
		String sqltext = "DELETE FROM JobFlowMask WHERE JobFlowUID=?";
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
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
