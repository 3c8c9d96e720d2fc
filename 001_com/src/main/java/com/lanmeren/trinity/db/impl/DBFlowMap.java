/*
 * Stores and reads the flow map text kept per job flow in JobFlowMap, keyed by JobFlowUID. Record
 * reads go through DBUtility with COLUMN_NAMES. getMap and the writes use their own
 * PreparedStatement, close it in finally, and report close failures through ErrorReport instead of
 * throwing. Commit and rollback belong to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFlowMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFlowMap implements IDBFlowMap {

	@Override
	public void getRecordsByFlowUID(Connection con, String flowuid,
			Vector<Map<String, Object>> records) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobFlowMap", COLUMN_NAMES);
		sqltext += " WHERE JobFlowUID = ?"; 
		
		try { 
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, flowuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobFlowMap", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobFlowMap", COLUMN_NAMES); 
		// Uses the same filter as getRecordsByFlowUID, but fills one Map instead of a Vector.
		sqltext += " WHERE JobFlowUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public String getMap(Connection con, String flowuid) throws SQLException {
		
		String sqltext = "SELECT FlowMap FROM JobFlowMap WHERE JobFlowUID = ?";
		PreparedStatement ps = null;
		ResultSet r = null;
		String map = null;
		
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, flowuid);
			r = ps.executeQuery();
			// Only the first row is read. With no matching row the method returns null, and a SQL
			// NULL FlowMap also comes back as null.
			if (r.next()) {
				map = r.getString(1);
			}
			return map;
		} catch(SQLException e) {
			throw e;
		} finally {
			// Under JDBC rules, closing the statement also closes its ResultSet r.
			if (ps != null) {
				try {
					ps.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int insert(Connection con, String flowuid, String flowmap) throws SQLException {
		
		// Returns 1 for the added row. Unlike update, it does not look for an existing row for the
		// flow.
		String sqltext = "INSERT INTO JobFlowMap (JobFlowUID, FlowMap) VALUES (?, ?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
			s.setString(2, flowmap);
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
	public int insertFromVC(Connection con, Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getINSERTStatement("JobFlowMap", COLUMN_NAMES); 
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);			
			// Binds positions 1 and 2 only, so the INSERT built from COLUMN_NAMES must have
			// JobFlowUID and FlowMap as its placeholders, in that order. A key missing from record
			// gives a null from the Map.
			s.setString(1, (String)record.get("JobFlowUID"));
			s.setString(2, (String)record.get("FlowMap"));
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
	public int update(Connection con, String flowuid, String flowmap) throws SQLException {
		
		// Returns 0 when no row has that JobFlowUID, and the table is then left unchanged.
		String sqltext = "UPDATE JobFlowMap SET FlowMap=? WHERE JobFlowUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowmap);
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

}
