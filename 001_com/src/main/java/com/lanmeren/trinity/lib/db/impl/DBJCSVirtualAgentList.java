/*
 * Reads and writes rows of the JCSVirtualAgentList table, which links a virtual agent UID to agent
 * UIDs, on a connection the caller opens and owns. Each method prepares a statement, binds its
 * parameters by position, runs it, and closes the statement in finally, rethrowing any
 * SQLException unchanged. Rows travel as maps keyed by column name.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJCSVirtualAgentList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJCSVirtualAgentList implements IDBJCSVirtualAgentList {

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		// Bind indexes 1 to 5 below assume COLUMN_NAMES lists the columns in exactly this order.
		String sqltext	= DBUtility.getINSERTStatement("JCSVirtualAgentList", COLUMN_NAMES);
		PreparedStatement s	= null;
		try {
			s	= con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));	//	VirtualAgentUID
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));	//	AgentUID
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));	//	Activate
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));	//	Description
			// Seq must be a non-null Integer: unboxing null throws NullPointerException, and any
			// other type throws ClassCastException.
			s.setInt	  (5, (Integer)record.get(COLUMN_NAMES[4]));//	Seq
			int ret = s.executeUpdate();
			return ret;
		}
		catch (SQLException e) { throw e; }
		finally {
			// Close errors are swallowed so they cannot replace the update count or the
			// SQLException already thrown.
			if (s != null)	try { s.close(); } catch (SQLException e) {}
		}
	}

	@Override
	public int deleteByVirtualAgentUid(Connection con, String virtualAgentUid) throws SQLException {
		String sqltext	= "DELETE FROM jcsvirtualagentlist WHERE virtualagentuid = ?";
		PreparedStatement s	= null;
		try {
			s	= con.prepareStatement(sqltext);
			s.setString(1, virtualAgentUid);	//	VirtualAgentUID
			int ret = s.executeUpdate();
			return ret;
		}
		catch (SQLException e) { throw e; }
		finally {
			if (s != null)	try { s.close(); } catch (SQLException e) {}
		}
	}

	@Override
	public void getRecordsByVirtualAgentUid(Connection con, String virtualAgentUid,
			Vector<Map<String, Object>> records) throws SQLException {
		//	Does nothing; records is left unchanged.
	}

	@Override
	public void getRecordsExByVirtualAgentUid(Connection con, String virtualAgentUid,
			Vector<Map<String, Object>> records) throws SQLException {
		// The inner join drops list rows whose agent has no jcsagent row; results are ordered by
		// agent name.
		String sqltext	= "select a.virtualagentuid, a.agentuid, b.agentname, a.activate, a.description, a.seq from jcsvirtualagentlist a, jcsagent b where a.agentuid = b.agentUID and a.virtualagentUID = ? order by b.agentname";
		PreparedStatement s	= null;
		ResultSet r = null;
		try {
			s	= con.prepareStatement(sqltext);
			s.setString(1, virtualAgentUid);
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("VirtualAgentUID", r.getString(1));
				data.put("AgentUID", r.getString(2));
				// AgentName comes from jcsagent, so these maps carry one key more than an inserted
				// record.
				data.put("AgentName", r.getString(3));
				data.put("Activate", r.getString(4));
				data.put("Description", r.getString(5));
				data.put("Seq", r.getInt(6));
				// Rows are appended; entries already in records are kept.
				records.add(data);
			}
		}
		catch (SQLException e) { throw e; }
		finally {
			if (s != null)	try { s.close(); } catch (SQLException e) {}
		}
	}

	@Override
	public boolean isReferenceVirtualAgent(Connection con, String agentuid) throws SQLException {
		String sqltext	= "SELECT 1 FROM jcsvirtualagentlist WHERE agentuid = ?";
		String result	= DBUtility.executeSystemFunction(con, sqltext, agentuid);
		// Only a non-null result ending in "1" means the agent is referenced; null or anything
		// else yields false.
		if ((result != null) && result.endsWith("1"))
			return true;
		else
			return false;
	}
}
