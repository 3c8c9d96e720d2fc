/*
 * Queries TaskJobLog rows by task, by agent and task, or by job, flow and end time. It also joins
 * jcsagent to turn a row's AgentUID into an agent name. The simple filters reuse DBUtility's
 * SELECT builder and executor. The agent lookups and the agent-and-task listing bind parameters
 * and read ResultSets directly.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBTaskJobLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBTaskJobLog implements IDBTaskJobLog {

	@Override
	public void getRecordsByTaskUID(Connection con, String taskuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("TaskJobLog", COLUMN_NAMES);
		sqltext += " WHERE TaskUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public String[] getAgent(Connection con, String taskuid, String jobuid) throws SQLException {
		// The LEFT JOIN keeps the log row even when no jcsagent matches, and in that case the name
		// comes back null.
		String sqltext = "SELECT a.AgentUID, b.AgentName FROM taskjoblog a"
				+ " LEFT JOIN jcsagent b ON a.AgentUID = b.AgentUID WHERE TaskUID = ? AND JobUID = ?";
		// Index 0 holds the AgentUID and index 1 the name, both taken from the first matching row
		// only. Both slots stay null when no row matches.
		String[] agent = new String[2];
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, taskuid);
			ps.setString(2, jobuid);
			r = ps.executeQuery();
			if(r.next()){
				agent[0] = r.getString(1);
				agent[1] = r.getString(2);
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return agent;
	}

	@Override
	public String getAgentNameByTaskUIDJobUID(Connection con, String taskuid, String jobuid) throws SQLException {
		String sqltext = "SELECT AgentName FROM taskjoblog a"
				+ " LEFT JOIN jcsagent b ON a.AgentUID = b.AgentUID WHERE TaskUID = ? AND JobUID = ?";
		// Returns this empty string when no log row matches. Because of the LEFT JOIN, it returns
		// null when a row exists but has no matching agent.
		String agentName = "";
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, taskuid);
			ps.setString(2, jobuid);
			r = ps.executeQuery();
			if(r.next()){
				agentName = r.getString(1);
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return agentName;
	}

	@Override
	public void getRecordsByAgentTask(Connection con, String agentuid, String taskuid, Vector<Map<String, Object>> records)
			throws SQLException {
		String base = DBUtility.getSELECTStatement("TaskJobLog", COLUMN_NAMES);
		// Only statuses R, E, X and T are listed, ordered by start date and then start time.
		String sqltext = base + " WHERE AgentUID = ? AND TaskUID = ? AND (JobStatus ='R' OR JobStatus = 'E' OR JobStatus = 'X' OR JobStatus = 'T')ORDER BY StartDate, StartTime";
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, agentuid);
			ps.setString(2, taskuid);
			r = ps.executeQuery();
			while(r.next()){
				Map<String, Object> data = new HashMap<String, Object>();
				// Each column is fetched by name into a fresh map, so every map carries all
				// COLUMN_NAMES keys, with null for SQL NULL.
				for (int i = 0; i < COLUMN_NAMES.length; ++i){
					Object col = r.getObject(COLUMN_NAMES[i]);
					data.put(COLUMN_NAMES[i], col);
				}
				records.add(data);
			}
		} catch (SQLException e) {
			// A query failure is reported and thrown; records keeps any rows added before it.
			ErrorReport.report(e, "get task by jcs agent failed.");
			throw e;
		}finally{
			// The ResultSet is closed before its statement. Each close failure is only reported,
			// so the query's own exception still reaches the caller.
			if (null != r) {
				try {
					r.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public void getRecordsByJFUIDEndDateTime(Connection con, String jobuid, String flowuid, Integer ed, Integer et, Vector<Map<String, Object>> records)
				throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("TaskJobLog", COLUMN_NAMES);
		// End date and end time must match exactly as integers, together with the job and flow
		// UIDs.
		sqltext += " WHERE JobUID = ? AND FlowUID = ? AND EndDate = ? AND EndTime = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid, flowuid, ed, et);
		} catch (SQLException e) {
			throw e;
		}
	}

}
