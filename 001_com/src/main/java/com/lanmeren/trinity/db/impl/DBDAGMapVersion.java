/*
 * Reads and writes rows of the JobDAGMapVersion table over a JDBC Connection that the caller opens
 * and owns, keyed either by JobDAGUID or by JobDAGVersionUID. The record-style reads and the
 * record insert build their SQL from COLUMN_NAMES through DBUtility. The map-string methods run
 * fixed parameterized SQL on a PreparedStatement that they close in finally. No method commits,
 * rolls back or closes the connection, and SQL errors reach the caller unchanged.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDAGMapVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBDAGMapVersion implements IDBDAGMapVersion {

	/**
	 * Fills records through DBUtility.executeSELECT with the rows whose JobDAGUID equals daguid,
	 * one map per row keyed by COLUMN_NAMES.
	 */
	public void getRecordsByDAGUID(Connection con, String daguid,
			Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"JobDAGMapVersion", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ? ";
		try {
			DBUtility
					.executeSELECT(con, sqltext, COLUMN_NAMES, records, daguid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Filters on JobDAGVersionUID alone and fills the single record map through the Map overload
	 * of executeSELECT.
	 */
	@Override
	public void getRecordForVC(Connection con, String jobuid, String versionid,
			Map<String, Object> record, String jobdagversionuid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"JobDAGMapVersion", COLUMN_NAMES);
		sqltext += " WHERE JobDAGVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobdagversionuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns the DAGMap text of the first matching row, or null when no row matches; any further
	 * matching rows are ignored. The ResultSet is released when the statement is closed, as JDBC
	 * closes a statement's results with it.
	 */
	@Override
	public String getMap(Connection con, String daguid) throws SQLException {
		String sqltext = "SELECT DAGMap FROM JobDAGMapVersion WHERE JobDAGUID = ?";
		PreparedStatement s = null;
		ResultSet r = null;
		String map = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, daguid);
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

	/**
	 * Adds one version row with the DAG UID, the map text and the version number, and returns the
	 * JDBC update count, 1 for a single inserted row.
	 */
	@Override
	public int insert(Connection con, String daguid, String dagmap, int versionid)
			throws SQLException {
		String sqltext = "INSERT INTO JobDAGMapVersion (JobDAGUID, DAGMap,VersionID) VALUES (?, ?,?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, daguid);
			s.setString(2, dagmap);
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

	/**
	 * Builds the INSERT from COLUMN_NAMES and binds only the first two placeholders:
	 * jobdagversionuid first, then the record's value under COLUMN_NAMES[1] second, which is cast
	 * to String, so a non-String entry throws ClassCastException.
	 */
	@Override
	public void insert(Connection con, Map<String, Object> record, int versionid, String jobdagversionuid)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement(
				"JobDAGMapVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobdagversionuid);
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

	/**
	 * Overwrites DAGMap on every row with this JobDAGUID and returns how many rows changed; 0
	 * means no row existed, and no row is created.
	 */
	@Override
	public int update(Connection con, String daguid, String dagmap)
			throws SQLException {
		String sqltext = "UPDATE JobDAGMapVersion SET DAGMap=? WHERE JobDAGUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, dagmap);
			s.setString(2, daguid);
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

	/**
	 * Removes the rows for one JobDAGVersionUID; the update count is discarded, so callers cannot
	 * tell whether anything was deleted.
	 */
	@Override
	public void deleteByJobDAGVersionUid(Connection con, String jobDAGVerUid) throws SQLException {
		String sqltext = "DELETE FROM JobDAGMapVersion WHERE JobDAGVersionUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobDAGVerUid);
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
