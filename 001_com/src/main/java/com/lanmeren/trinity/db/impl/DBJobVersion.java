/*
 * Stores and queries job versions in the JobVersion table; each version is found either by its own
 * version uid or by a job uid plus a numeric VersionID. Lookups return one version, all of a job's
 * versions, or all of them newest first. getRecordsByFindMaxVersionID gives the highest VersionID.
 * insert takes the version number and version uid as arguments rather than from the map.
 * getRecordForVC_Diff joins lookup tables so that names replace uids. getRecordsByDeleteJobUID
 * finds job uids that have versions but no Job row, and deleteByJobUid removes all versions of one
 * job.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * Purpose: Provides database operations on table JobVersion.
 **/

public class DBJobVersion implements IDBJobVersion {
	
	@Override
	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion",
				COLUMN_NAMES);
		// Filters by the version's own uid and reads the row into a single map.
		sqltext = sqltext + " WHERE JobVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordForVC(Connection con, String jobuid,
			String versionid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion", COLUMN_NAMES);
		sqltext = sqltext + " WHERE JobUID = ? AND VersionID = ?";
		try {
			// versionid arrives as text and is parsed before the query runs; a non-numeric or null
			// value throws NumberFormatException and nothing is read.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid , Integer.valueOf(versionid));
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion",
				COLUMN_NAMES);
		// Returns the rows unordered; getRecordsByOrder returns them newest first.
		sqltext = sqltext + " WHERE JobUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsByOrder(final Connection con, final String jobuid, 
			final Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVersion",
				COLUMN_NAMES);
		// A descending VersionID puts the latest version first; for example, versions 1, 2 and 3
		// come back as 3, 2, 1.
		sqltext = sqltext + " WHERE JobUID = ? ORDER BY  versionid DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		}
		catch (SQLException e) {
			throw e;
		}
		
	}
	
	@Override
	public int getRecordsByFindMaxVersionID (final Connection con, final String jobuid) throws SQLException {
		// Only the first row of the descending order is read, which holds the largest VersionID;
		// for example, versions 1 and 4 give 4. If the job has no versions, the method returns -1.
		final String sqltext = "SELECT versionid FROM jobversion WHERE JobUID = ? ORDER BY versionid DESC";
		PreparedStatement ps = null;
		ResultSet r = null;
		Integer versionMax = -1;
		
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, jobuid);
			r = ps.executeQuery();
			if (r.next()) {
				// The object is cast directly, so the driver must return versionid as an Integer.
				versionMax = (Integer) r.getObject("versionid");
			}
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}				
		return versionMax;
	}
	
	@Override
	public void getRecordsByDeleteJobUID (final Connection con, final ArrayList<String> record) throws SQLException {
		// job uids that still have versions but no longer exist in the job table
		final String sqltext = "SELECT jobuid FROM jobversion " +
				               "EXCEPT " + " " +
				                "SELECT jobuid FROM job";
		
		try {
			// Hands the list and the "JobUID" column name to DBUtility together with the query.
			DBUtility.executeSelectByDeletedJob(con, sqltext, record, "JobUID");
		}
		catch (SQLException e1) {
			throw e1;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record, int versionid, String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVersion", COLUMN_NAMES);
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			// Parameter 2 takes the versionid argument and parameter 26 takes the jobversionuid
			// argument, so the map's values for COLUMN_NAMES[1] and [25] are ignored. Every other
			// parameter follows COLUMN_NAMES order.
			s.setString(1,(String) record.get(COLUMN_NAMES[0]));
			s.setInt(2,versionid);
			s.setString(3,(String) record.get(COLUMN_NAMES[2]));
			s.setString(4,(String) record.get(COLUMN_NAMES[3]));
			s.setString(5,(String) record.get(COLUMN_NAMES[4]));
			s.setString(6,(String) record.get(COLUMN_NAMES[5]));
			s.setString(7,(String) record.get(COLUMN_NAMES[6]));
			s.setString(8,(String) record.get(COLUMN_NAMES[7]));
			s.setString(9,(String) record.get(COLUMN_NAMES[8]));
			s.setString(10,(String) record.get(COLUMN_NAMES[9]));
			s.setString(11,(String) record.get(COLUMN_NAMES[10]));
			s.setString(12,(String) record.get(COLUMN_NAMES[11]));
			// Integer columns are unboxed, so a missing or null value for entries 12, 13, 16 to 18
			// or 20 throws NullPointerException before the insert runs.
			s.setInt(13,(Integer) record.get(COLUMN_NAMES[12]));
			s.setInt(14,(Integer) record.get(COLUMN_NAMES[13]));
			s.setString(15,(String) record.get(COLUMN_NAMES[14]));
			s.setString(16,(String) record.get(COLUMN_NAMES[15]));
			s.setInt(17,(Integer) record.get(COLUMN_NAMES[16]));
			s.setInt(18,(Integer) record.get(COLUMN_NAMES[17]));
			s.setInt(19,(Integer) record.get(COLUMN_NAMES[18]));
			s.setString(20,(String) record.get(COLUMN_NAMES[19]));
			s.setInt(21,(Integer) record.get(COLUMN_NAMES[20]));
			s.setString(22,(String) record.get(COLUMN_NAMES[21]));
			s.setString(23,(String) record.get(COLUMN_NAMES[22]));
			s.setString(24,(String) record.get(COLUMN_NAMES[23]));
			s.setString(25,(String) record.get(COLUMN_NAMES[24]));
			s.setString(26,jobversionuid);
			s.setString(27,(String) record.get(COLUMN_NAMES[26]));
			s.setString(28,(String) record.get(COLUMN_NAMES[27]));
			s.setString(29,(String) record.get(COLUMN_NAMES[28]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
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
	public void getRecordForVC_Diff(Connection con, String jobuid, String versionid,
			Map<String, Object> record) throws SQLException {
		// Left joins keep the version row even when its domain, agent, frequency or file source
		// has no match, and leave that name null. agentuid is joined to both the agent and the
		// virtual agent tables, so whichever table holds the uid supplies the name.
		final String sqltext = "select j.JobUID, j.JobName, j.Description, j.Activate, d.name as DomainName, jcs.agentname, v.virtualagentname, " +
				                     "freq.frequencyname, file.filesourcename, j.JobType, j.Retry, j.RetryInterval, j.MaxRetryTime, j.RetryMode," +
				                     " j.BypassError, j.Priority, j.TimeWindowBegin, j.TimeWindowEnd, j.TxDateRule, j.TxOffsetDay, j.CriticalJob," +
                                     " j.OnlineDateTime, j.OfflineDateTime, j.VersionID, j.XMLData" + " "
                				+ "from JobVersion j left join domain d on j.domainuid = d.domainuid" + " "
                				+ "left join jcsagent jcs on j.agentuid = jcs.agentuid" + " "
                				+ "left join jcsvirtualagent v on j.agentuid = v.virtualagentuid" + " "
                				+ "left join frequency freq on j.frequencyuid = freq.frequencyuid" + " "
                				+ "left join filesource file on j.filesourceuid = file.filesourceuid" + " "
                			    + "where j.jobuid = ? AND j.VersionID = ?";
		
		// The 25 names follow the select list in order and match its column labels, including the
		// DomainName alias.
		String [] diff_columns = new String[] {"JobUID","JobName", "Description", "Activate", "DomainName", "AgentName", "VirtualAgentName", "FrequencyName",
				                               "FileSourceName", "JobType", "Retry", "RetryInterval", "MaxRetryTime", "RetryMode",
				                               "BypassError", "Priority", "TimeWindowBegin", "TimeWindowEnd", "TxDateRule",
				                               "TxOffsetDay", "CriticalJob", "OnlineDateTime", "OfflineDateTime", "VersionID", "XMLData"};
                
		
		try {
			// versionid is parsed as in getRecordForVC, so a non-numeric value fails before the
			// query runs.
			DBUtility.executeSELECT(con, sqltext, diff_columns, record, jobuid, Integer.valueOf(versionid));
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void deleteByJobUid(Connection con, String jobUid) throws SQLException {
		// Removes every version of the job in one statement; this method does not touch the
		// related JobVariableVersion rows.
		final String sqltext = "DELETE FROM JobVersion WHERE JobUID = ?";
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			s.setString(1, jobUid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}
		finally {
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
