/*
 * Performs create, read, update and delete on the JCSAgent table through the static DBUtility
 * builders and the caller's connection. Existence checks run "SELECT 1" queries through
 * DBUtility.executeSystemFunction and read its string result. Writes prepare their own statement
 * and close it quietly, ignoring any failure to close.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJCSAgent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJCSAgent implements IDBJCSAgent {

	/**
	 * Binds twelve columns by their COLUMN_NAMES position. Positions 6 and 7 are unboxed from
	 * Integer, so those values must be present and non-null.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JCSAgent", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setInt(6, (Integer) record.get(COLUMN_NAMES[5]));
			s.setInt(7, (Integer) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			s.setString(11, (String) record.get(COLUMN_NAMES[10]));
			// A value counts as true only when it equals Boolean.TRUE, so a missing key or null
			// stores false.
			s.setBoolean(12, Boolean.TRUE.equals(record.get(COLUMN_NAMES[11])));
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
	 * Values are read by literal keys, such as "AgentName" and the lowercase "ssl", not through
	 * COLUMN_NAMES. Port, MaximumJob and ssl are unboxed, so they must be non-null. Returns 0 when
	 * no agent has the uid.
	 */
	public int update(Connection con, String agentuid, Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE jcsagent SET agentname = ? , description = ?,  activate = ? , host = ? , port = ? , maximumjob = ? , ostype = ? , osname = ? , agentstatus = ? , xmldata = ?, ssl = ? WHERE agentuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1,(String) record.get("AgentName"));
			s.setString(2,(String) record.get("Description"));
			s.setString(3,(String) record.get("Activate"));
			s.setString(4,(String) record.get("Host"));
			s.setInt(5,(Integer) record.get("Port"));
			s.setInt(6,(Integer) record.get("MaximumJob"));
			s.setString(7,(String) record.get("OSType"));
			s.setString(8,(String) record.get("OSName"));
			s.setString(9,(String) record.get("AgentStatus"));
			s.setString(10,(String) record.get("XMLData"));
			s.setBoolean(11,(Boolean) record.get("ssl"));
			s.setString(12, agentuid);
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
	public int delete(Connection con, String agentuid) throws SQLException {
		String sqltext = "DELETE FROM JCSAgent WHERE AgentUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, agentuid);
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
	 * Appends every agent to records, sorted by AgentName.
	 */
	public void getRecords(Connection con, Vector<Map<String,Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
		sqltext += " ORDER BY AgentName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Fills the caller's map with the agent whose AgentUID matches.
	 */
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
		sqltext += " WHERE AgentUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void getRecordByName(Connection con, String pattern, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JCSAgent", COLUMN_NAMES);
		sqltext += " WHERE AgentName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * True only when the function's result is non-null and ends in "1", the constant the query
	 * selects. Any other result, including null, gives false.
	 */
	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM JCSAgent WHERE AgentUID = ?";
		String result =  DBUtility.executeSystemFunction(con,sqltext,uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches the name exactly, since the query uses = and not LIKE.
	 */
	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM JCSAgent WHERE AgentName = ?";
		String result =  DBUtility.executeSystemFunction(con,sqltext,name);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks in the job table, not JCSAgent, for any job that still points at this agent uid.
	 */
	public boolean isReferenceJob(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM job WHERE agentuid = ?";
		String result =  DBUtility.executeSystemFunction(con,sqltext,uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
}
