/*
 * Stores one XML mask string per DAG in the JobDAGMask table and reads it back through a JDBC
 * Connection that the caller owns. The full-table read goes through DBUtility with COLUMN_NAMES.
 * The single-mask lookup, insert, update and delete run fixed parameterized SQL and close their
 * statement in finally. Each write returns the JDBC update count, so a caller can tell whether any
 * row was touched; for example, update returning 0 means no row carried that UID.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDAGMask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBDAGMask implements IDBDAGMask {

	/**
	 * Loads every mask row, unfiltered and in no set order, into records.
	 */
	@Override
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"JobDAGMask", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * When no row matches, this returns an empty jobdagmask element rather than null, so a DAG
	 * with no stored mask still yields parseable XML. Only the first row is read.
	 */
	@Override
	public String getDAGMaskByUuid(Connection con, String daguid)
			throws SQLException {
		String sqltext = "SELECT dagMask FROM JobdagMask WHERE JobdagUID = ? ";
		PreparedStatement ps = null;
		ResultSet r = null;
		String dagmask = "<jobdagmask></jobdagmask>";
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, daguid);
			r = ps.executeQuery();
			if (r.next()) {
				dagmask = r.getString(1);
			}
			return dagmask;
		} catch (SQLException e) {
			throw e;
		} finally {
			// The close error is reported and swallowed, so the mask read above is still returned.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Returns the update count, 1 when the row is added.
	 */
	@Override
	public int insert(Connection con, String daguid, String xml)
			throws SQLException {
		String sqltext = "INSERT INTO JobdagMask (JobdagUID, dagMask) VALUES (?, ?)";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, daguid);
			s.setString(2, xml);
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
	 * Replaces the XML on the rows with this UID; a result of 0 means nothing matched, and no row
	 * is created.
	 */
	@Override
	public int update(Connection con, String daguid, String xml)
			throws SQLException {
		String sqltext = "UPDATE JobdagMask SET dagMask=? WHERE JobdagUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, xml);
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
	 * Returns the number of rows removed, 0 if the DAG had no mask.
	 */
	@Override
	public int delete(Connection con, String daguid) throws SQLException {
		String sqltext = "DELETE FROM JobdagMask WHERE JobdagUID=?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, daguid);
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

}
