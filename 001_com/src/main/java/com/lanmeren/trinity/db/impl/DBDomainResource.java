/*
 * Reads and deletes DomainResource rows through a JDBC Connection that the caller supplies. Full
 * records for one domain come from DBUtility with COLUMN_NAMES. The two getNameList overloads
 * collect distinct resource names, either across all domains or within one, into a list the caller
 * owns, sorted by name. Delete removes every resource row of a domain in one statement.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDomainResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBDomainResource implements IDBDomainResource {

	/**
	 * Fills records with all resource rows of one domain, in no set order.
	 */
	@Override
	public void getRecords(Connection con, String domainUid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"DomainResource", COLUMN_NAMES);
		sqltext += " WHERE DomainUID = ? ";
		try {
			DBUtility
					.executeSELECT(con, sqltext, COLUMN_NAMES, records, domainUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Appends to list without clearing it, so entries already there stay and may repeat; the
	 * ResultSet is released when the Statement is closed.
	 */
	@Override
	public void getNameList(Connection con, List<String> list)
			throws SQLException {
		String sqltext = "SELECT DISTINCT ResourceName "
				+ "FROM Domainresource " + "ORDER BY ResourceName";
		Statement stat = null;
		try {
			stat = con.createStatement();
			ResultSet rset = stat.executeQuery(sqltext);
			while (rset.next()) {
				list.add(rset.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Works like the overload above but is limited to one domain through a bound parameter, and
	 * likewise appends to list.
	 */
	@Override
	public void getNameList(Connection con, String domainUID, List<String> list)
			throws SQLException {
		String sqltext = "SELECT DISTINCT ResourceName "
				+ "FROM Domainresource "
				+ "WHERE domainuid = ? " 
				+ "ORDER BY ResourceName";
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, domainUID);
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				list.add(rset.getString(1));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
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
	 * Deletes every resource row whose DomainUID matches and returns how many were removed.
	 */
	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM Domainresource WHERE DomainUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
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
