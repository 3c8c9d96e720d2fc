/*
 * Manages the link table between file sources and categories over JDBC, with the caller owning the
 * Connection. Rows are only inserted or deleted, never updated. Links can be removed in bulk by
 * either side, by category uid or by file source uid. A full, unfiltered read goes through
 * DBUtility.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFileSourceRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFileSourceRelation implements IDBFileSourceRelation {

	/**
	 * Binds two parameters by position from COLUMN_NAMES[0] and COLUMN_NAMES[1]. Returns the
	 * executeUpdate count.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("FileSourceRelation",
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
	 * Removes every link for the category, whatever the file source, and returns how many rows
	 * went. Returns 0 when none exist.
	 */
	public int deleteByCategoryUid(Connection con, String categoryUid)
			throws SQLException {
		String sqltext = "DELETE FROM filesourcerelation WHERE fscategoryuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, categoryUid);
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
	 * The counterpart keyed on file source. Every category link for that source is removed at
	 * once.
	 */
	public int deleteByFileSourceUid(Connection con, String fileSourceUid)
			throws SQLException {
		String sqltext = "DELETE FROM filesourcerelation WHERE filesourceuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, fileSourceUid);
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

	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		// Unfiltered and unordered, so it returns every link row in the order the database returns
		// them.
		String sqltext = DBUtility.getSELECTStatement("FileSourceRelation",
				COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

}
