package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDAGMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * DAO for JobDAGMap rows keyed by JobDAGUID. Each method uses the caller's connection and leaves
 * it open.
 */
public class DBDAGMap implements IDBDAGMap {

	@Override
	public void getRecordsByDAGUID(Connection con, String daguid,
			Vector<Map<String, Object>> records) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobDAGMap", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ?"; 
		
		try { 
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, daguid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobDAGMap", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		
		// Same filter as getRecordsByDAGUID, but the result goes into a single record map.
		String sqltext = DBUtility.getSELECTStatement("JobDAGMap", COLUMN_NAMES); 
		sqltext += " WHERE JobDAGUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public String getMap(Connection con, String daguid) throws SQLException {
		
		String sqltext = "SELECT DAGMap FROM JobDAGMap WHERE JobDAGUID = ?";
		PreparedStatement ps = null;
		ResultSet r = null;
		String map = null;
		
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, daguid);
			r = ps.executeQuery();
			// Only the first row is read. The method returns null when no row matches or when
			// DAGMap is SQL NULL.
			if (r.next()) {
				map = r.getString(1);
			}
			return map;
		} catch(SQLException e) {
			throw e;
		} finally {
			// Under JDBC, closing the statement also closes r, so r needs no close of its own.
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
	public int insert(Connection con, String daguid, String dagmap) throws SQLException {
		
		String sqltext = "INSERT INTO JobDAGMap (JobDAGUID, DAGMap) VALUES (?, ?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, daguid);
			s.setString(2, dagmap);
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
		
		// Only two parameters are bound, so the statement built from COLUMN_NAMES must have
		// exactly two placeholders, JobDAGUID then DAGMap.
		String sqltext = DBUtility.getINSERTStatement("JobDAGMap", COLUMN_NAMES); 
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);			
			s.setString(1, (String)record.get("JobDAGUID"));
			s.setString(2, (String)record.get("DAGMap"));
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
	public int update(Connection con, String daguid, String dagmap) throws SQLException {
		
		// UPDATE never creates a row, so this returns 0 for a DAG that has no map row yet.
		String sqltext = "UPDATE JobDAGMap SET DAGMap=? WHERE JobDAGUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, dagmap);
			s.setString(2, daguid);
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
