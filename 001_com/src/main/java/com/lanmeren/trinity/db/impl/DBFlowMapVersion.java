/*
 * Keeps versioned copies of job flow maps in JobFlowMapVersion, whose rows carry JobFlowUID,
 * FlowMap, VersionID and JobFlowVersionUID. Lookups by flow go through DBUtility with
 * COLUMN_NAMES. Single versions are fetched and deleted by JobFlowVersionUID. Each writer prepares
 * its own statement and closes it in finally, reporting close errors through ErrorReport.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFlowMapVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFlowMapVersion implements IDBFlowMapVersion {

	@Override
	public void getRecordsByFlowUID(Connection con, String flowuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowMapVersion", COLUMN_NAMES);
		sqltext += " WHERE JobFlowUID = ? ";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, flowuid);
		} catch (SQLException e) {
			throw e;
		}
	}
	@Override
	public void getRecordForVC(Connection con ,String jobuid, String versionid ,
			Map<String, Object> record , String jobflowversionuid) throws SQLException {
		
		String sqltext = DBUtility.getSELECTStatement("JobFlowMapVersion", COLUMN_NAMES);
		sqltext += " WHERE JobFlowVersionUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobflowversionuid);
		} catch (SQLException e) {
			throw e;
		}	
		
	}

	@Override
	public String getMap(Connection con, String flowuid) throws SQLException {

		// Several versions can share one JobFlowUID and there is no ORDER BY. The map returned
		// comes from whichever matching row the database yields first, or is null when none match.
		String sqltext = "SELECT FlowMap FROM JobFlowMapVersion WHERE JobFlowUID = ?";
		PreparedStatement s = null;
		ResultSet r = null;
		String map = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
			r = s.executeQuery();
			if (r.next()) {
				map = r.getString(1);
			}
			return map;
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

	@Override
	public int insert(Connection con, String flowuid, String flowmap, int versionid)
	throws SQLException {

		// The columns are named here, so this insert does not depend on the order of COLUMN_NAMES.
		String sqltext = "INSERT INTO JobFlowMapVersion (JobFlowUID, FlowMap,VersionID) VALUES (?, ?,?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowuid);
			s.setString(2, flowmap);
			s.setInt(3, versionid);
			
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
	@Override
	public void insert(Connection con, Map<String, Object> record,
			int versionid, String jobflowversionuid) throws SQLException {

		String sqltext = DBUtility.getINSERTStatement("JobFlowMapVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Position 1 takes the version uid and position 2 the value stored under
			// COLUMN_NAMES[1]. The generated INSERT must therefore list JobFlowVersionUID first
			// and that column second.
			s.setString(1, jobflowversionuid);
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			
			s.executeUpdate();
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

	@Override
	public int update(Connection con, String flowuid, String flowmap) throws SQLException {

		// The filter is JobFlowUID rather than a version uid, so every version row of the flow is
		// rewritten at once. The count returned is the number of versions changed.
		String sqltext = "UPDATE JobFlowMapVersion SET FlowMap=? WHERE JobFlowUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, flowmap);
			s.setString(2, flowuid);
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

	@Override
	public void deleteByJobFlowVersionUid(Connection con, String jobFlowVerUid)
			throws SQLException {

		// Removes one version row. The count is discarded, so an unknown uid completes without any
		// signal.
		String sqltext = "DELETE FROM JobFlowMapVersion WHERE JobFlowVersionUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobFlowVerUid);
			s.executeUpdate();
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

}
