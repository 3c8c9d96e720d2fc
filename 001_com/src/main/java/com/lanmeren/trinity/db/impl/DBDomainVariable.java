/*
 * Reads and deletes DomainVariable rows over a JDBC Connection that the caller supplies. Rows are
 * found either directly by domain UID or indirectly from a job UID through that job's domain.
 * Reads fill record vectors that the caller owns via DBUtility and COLUMN_NAMES, and delete uses
 * its own statement, closed in finally.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDomainVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBDomainVariable implements IDBDomainVariable {

	/**
	 * Returns the domain's variables sorted by VariableName.
	 */
	@Override
	public void getRecordsByUID(Connection con, String uid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"DomainVariable", COLUMN_NAMES);
		sqltext += " WHERE DomainUID = ? ORDER BY VariableName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Finds the domain with a subquery on the job table. If no job has that UID, the subquery
	 * yields NULL, the comparison is never true, and records receives no rows.
	 */
	@Override
	public void getRecordsByJobUid(Connection con, String jobuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sql = DBUtility.getSELECTStatement("DomainVariable",
				COLUMN_NAMES);
		sql += " WHERE domainuid = (SELECT domainuid FROM job WHERE jobuid = ? ) ";

		try {
			DBUtility.executeSELECT(con, sql, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Removes every variable of the domain and returns the count.
	 */
	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM DomainVariable WHERE DomainUID = ?";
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
