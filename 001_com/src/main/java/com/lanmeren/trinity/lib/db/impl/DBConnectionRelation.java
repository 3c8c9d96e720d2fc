/*
 * Records which connection belongs to which connection category in the ConnectionRelation table.
 * It can insert a link, remove all links for one connection, or list every link. Each method works
 * on the caller's Connection and leaves it open.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBConnectionRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Class DBConnectionRelation.
 * Implementation of {@link IDBConnectionRelation}.
 */
public class DBConnectionRelation implements IDBConnectionRelation {

	/**
	 * @see IDBConnectionRelation#insert(java.sql.Connection, Map)
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		// Two values are bound by position from COLUMN_NAMES[0] and COLUMN_NAMES[1], so their
		// order must match the columns of the generated INSERT.
		String sqltext = DBUtility.getINSERTStatement("ConnectionRelation",
				COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * @see IDBConnectionRelation#deleteByConnectionUid(java.sql.Connection,
	 *      String)
	 */
	@Override
	public int deleteByConnectionUid(Connection con, String conUid)
			throws SQLException {
		// Removes every category link of the connection, so a connection filed under two
		// categories returns 2.
		String sqltext = "DELETE FROM connectionrelation WHERE connectionuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, conUid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * @see IDBConnectionRelation#getRecords(java.sql.Connection, Vector)
	 */
	@Override
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		// Runs with no filter and no ordering, so every link in the table is appended to records.
		String sqltext = DBUtility.getSELECTStatement("ConnectionRelation",
				COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

}
