/*
 * Serves the updateman.updater table and two joined views of agents over a caller-supplied JDBC
 * Connection. The plain reads and writes follow the same pattern as the other tables: SELECTs
 * built from COLUMN_NAMES through DBUtility, and prepared INSERT and UPDATE statements closed in
 * finally, with close errors sent to ErrorReport. The info queries left-join updater rows to
 * updateman.updaterinfo and jcsagent rows to jcsagentinfo. They hide updaters whose Activate is
 * '9' and, in the agent list, agents that share a uid with an updater row whose Activate is not
 * '9'. Both list queries accept one optional LIKE filter chosen by a field name, and they return
 * Maps keyed by UPDATERINFO_COLUMN_NAMES or JCSAGENTINFO_COLUMN_NAMES.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUpdater implements IDBUpdater {

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updater", COLUMN_NAMES);
		sqltext += " WHERE UpdaterUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updater", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updater", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			// Positions follow COLUMN_NAMES order. Position 5 is bound with setInt, so that entry
			// must hold an Integer: a null there throws NullPointerException on unboxing, and any
			// other type throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setInt(5, (int)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));
			
			int ret = s.executeUpdate();
			
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE updateman.updater SET UpdaterName = ?, Description = ?, "
				+ "Host = ? , Port = ?, Activate = ?, OSType = ?, OSName = ?, Details = ? WHERE UpdaterUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("UpdaterName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("Host"));
			// Port is unboxed from Integer, so a missing or null Port throws NullPointerException
			// before the statement runs, and callers must always set it.
			s.setInt(4, (int)record.get("Port"));
			s.setString(5, (String)record.get("Activate"));
			s.setString(6, (String)record.get("OSType"));
			s.setString(7, (String)record.get("OSName"));
			s.setString(8, (String)record.get("Details"));
			s.setString(9, (String)record.get("UpdaterUID")); // for where
			
			int ret = s.executeUpdate();
			
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	@Override
	public void getUpdaterInfo(Connection conn, String field, String text, Vector<Map<String, Object>> records)
			throws SQLException {
		// The LEFT JOIN keeps updaters that have no updaterinfo row; for those, status, version
		// and lastupdate come back null.
		String sqltext = "select agent.updateruid, agent.updatername, info.updaterstatus, info.updaterversion, "
				+ " info.lastupdate, agent.description, agent.activate, agent.host, agent.port, "
				+ "agent.ostype "
				+ " from updateman.updater as agent "
				+ " left join updateman.updaterinfo as info on agent.updateruid = info.updateruid ";
		// Updaters with Activate '9' are always left out, and any filter below is appended with
		// AND after this condition.
		sqltext += " WHERE agent.activate <> '9' ";
		
		boolean filter = true;
		
		// field chooses which column the LIKE applies to; the comparison is made on the constant,
		// so a null field falls to the else branch instead of throwing.
		if("Name".equals(field)) {
			sqltext += " AND agent.updatername like ? ";
		} else if("Description".equals(field)) {
			sqltext += " AND agent.description like ? ";
		}	else if("Status".equals(field)) {
			// Status and Version filter on the joined info columns, so an updater without an info
			// row has a null there and never matches these filters.
			sqltext += " AND info.updaterstatus like ? ";
		}	else if("Version".equals(field)) {
			sqltext += " AND info.updaterversion like ? ";
		}	else if("Host".equals(field)) {
			sqltext += " AND agent.host like ? ";
		}	else {
			// Any other field, including null, means no filter; text is then not bound and is
			// ignored.
			filter = false;
		}
		
		sqltext += " order by agent.updatername";
		
		try {
			if(filter) {
				// text is bound verbatim, so callers add their own wildcards: 'srv%' matches names
				// beginning with srv, while 'srv' matches only the exact name srv.
				DBUtility.executeSELECT(conn, sqltext, UPDATERINFO_COLUMN_NAMES, records, text);
			} else {
				DBUtility.executeSELECT(conn, sqltext, UPDATERINFO_COLUMN_NAMES, records);
			}
		} catch(SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getUpdaterInfoByUid(Connection conn, String updateruid, Map<String, Object> record) throws SQLException {
		String sqltext = "select agent.updateruid, agent.updatername, info.updaterstatus, info.updaterversion, "
				+ " info.lastupdate, agent.description, agent.activate, agent.host, agent.port, "
				+ "agent.ostype "
				+ " from updateman.updater as agent "
				+ " left join updateman.updaterinfo as info on agent.updateruid = info.updateruid ";
		// Same join as getUpdaterInfo, keyed by uid; an updater with Activate '9' yields no row
		// even when the uid exists.
		sqltext += " WHERE agent.updateruid = ?";
		sqltext += " AND agent.activate <> '9' ";
		
		try {
			DBUtility.executeSELECT(conn, sqltext, UPDATERINFO_COLUMN_NAMES, record, updateruid);
		} catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getJCSAgentInfo(Connection conn, String field, String text, Vector<Map<String, Object>> records)
			throws SQLException {
		// The subquery collects agent uids that also appear as an updateruid in an updater row
		// whose Activate is not '9', and NOT IN drops those agents. An agent whose only matching
		// updater row has Activate '9' therefore still appears.
		String sqltext = "SELECT agent.agentuid, agent.agentname, agent.description, agent.host, "
				+ " agent.ostype, agent.activate, agent.agentstatus, info.lastupdatetime, info.agentversion "
				+ " FROM jcsagent AS agent "
				+ " LEFT JOIN jcsagentinfo AS info ON agent.agentuid = info.agentuid "
				+ " WHERE agent.agentuid NOT IN ( SELECT agentuid FROM jcsagent "
				+ " INNER JOIN updateman.updater ON agentuid = updateruid AND updater.activate <> '9') ";
		
		boolean filter = true;
		
		// Same field names as getUpdaterInfo, but Status filters agentstatus from jcsagent itself,
		// so an agent without an info row can still match it; Version still needs the info row.
		if("Name".equals(field)) {
			sqltext += " AND agent.agentname like ? ";
		} else if("Description".equals(field)) {
			sqltext += " AND agent.description like ? ";
		}	else if("Status".equals(field)) {
			sqltext += " AND agent.agentstatus like ? ";
		}	else if("Version".equals(field)) {
			sqltext += " AND info.agentversion like ? ";
		}	else if("Host".equals(field)) {
			sqltext += " AND agent.host like ? ";
		}	else {
			// An unknown or null field means no filter, and text is not used.
			filter = false;
		}
		
		sqltext += " ORDER BY agent.agentname";
		
		try {
			if(filter) {
				DBUtility.executeSELECT(conn, sqltext, JCSAGENTINFO_COLUMN_NAMES, records, text);
			} else {
				DBUtility.executeSELECT(conn, sqltext, JCSAGENTINFO_COLUMN_NAMES, records);
			}
		} catch(SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getJCSAgentInfoByUid(Connection conn, String agentuid, Map<String, Object> record) throws SQLException {
		// There is no exclusion subquery here, so unlike getJCSAgentInfo an agent is returned by
		// uid even when an updater row with Activate other than '9' shares that uid.
		String sqltext = "SELECT agent.agentuid, agent.agentname, agent.description, agent.host, agent.ostype, "
				+ " agent.activate, agent.agentstatus, info.lastupdatetime, info.agentversion "
				+ " FROM jcsagent AS agent "
				+ " LEFT JOIN jcsagentinfo AS info ON agent.agentuid = info.agentuid "
				+ " WHERE agent.agentuid = ?";
		
		try {
			DBUtility.executeSELECT(conn, sqltext, JCSAGENTINFO_COLUMN_NAMES, record, agentuid);
		} catch(SQLException e) {
			throw e;
		}
	}
}
