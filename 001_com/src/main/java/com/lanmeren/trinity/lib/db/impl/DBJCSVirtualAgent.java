/*
 * Performs create, read, update and delete on the JCSVirtualAgent table through the static
 * DBUtility builders and the caller's connection. Name and uid existence checks run "SELECT 1"
 * through DBUtility.executeSystemFunction. Each write prepares its own statement and closes it
 * quietly, ignoring any failure to close.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJCSVirtualAgent implements IDBJCSVirtualAgent {

	/**
	 * Binds seven columns by their COLUMN_NAMES position. Position 5 is unboxed from Integer, so
	 * that value must be non-null, and the other values must be Strings or absent.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JCSVirtualAgent", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setInt(5, (Integer) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
	}

	/**
	 * Values are read by literal keys rather than through COLUMN_NAMES. MaximumJob is unboxed, so
	 * it must be non-null. Returns 0 when no virtual agent has the uid.
	 */
	public int update(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE jcsvirtualagent SET virtualagentname = ? , description = ?,  activate = ? , maximumjob = ? , xmldata = ?, mode = ? WHERE virtualagentuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1,(String) record.get("VirtualAgentName"));
			s.setString(2,(String) record.get("Description"));
			s.setString(3,(String) record.get("Activate"));
			s.setInt(4,(Integer) record.get("MaximumJob"));
			s.setString(5,(String) record.get("XMLData"));
			s.setString(6,(String) record.get("Mode"));
			s.setString(7, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 for an unknown uid.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM jcsvirtualagent WHERE virtualagentuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
	}
	
	/**
	 * Appends every virtual agent to records, sorted by VirtualAgentName.
	 */
	public void getRecords(Connection con, Vector<Map<String,Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
		sqltext += " ORDER BY VirtualAgentName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Fills the caller's map with the virtual agent whose uid matches.
	 */
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
		sqltext += " WHERE virtualagentuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Matches the name exactly with =, so no wildcard patterns apply.
	 */
	public void getRecordByName(Connection con, String pattern, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSVirtualAgent", COLUMN_NAMES);
		sqltext += " WHERE VirtualAgentName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * True only when the result is non-null and ends in "1", the constant the query returns for a
	 * matching row. Any other result, including null, gives false.
	 */
	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM jcsvirtualagent WHERE virtualagentuid = ?";
		String result =  DBUtility.executeSystemFunction(con,sqltext,uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same test as isUidExisting, but applied to VirtualAgentName.
	 */
	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM JCSVirtualAgent WHERE VirtualAgentName = ?";
		String result =  DBUtility.executeSystemFunction(con,sqltext,name);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
}
