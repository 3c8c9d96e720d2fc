/*
 * Reads and writes rows of the file source category table over JDBC, using a caller-supplied
 * Connection that is never closed here. Category maps go in and out, with insert and the reads
 * driven by COLUMN_NAMES and DBUtility, and update driven by literal keys. Three checks, on uid,
 * on name and on remaining relation rows, all use the rule that a result ending in "1" means the
 * row exists.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBFileSourceCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFileSourceCategory implements IDBFileSourceCategory {

	/**
	 * Binds three parameters by position from COLUMN_NAMES[0] to COLUMN_NAMES[2]. The order must
	 * match the placeholders that getINSERTStatement builds.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("FileSourceCategory",
				COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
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
	 * Looks up the keys "FSCategoryname" and "Description" exactly as spelled, so a map holding
	 * other spellings sets these columns to null. Returns 0 when no category has the uid.
	 */
	public int update(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE filesourcecategory SET fscategoryname = ?, description = ? WHERE fscategoryuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("FSCategoryname"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, uid);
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
	 * Leaves filesourcerelation rows untouched. isReferenceFileSource reports whether any still
	 * point at this category.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM filesourcecategory WHERE fscategoryuid = ?";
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
				}
			}
		}
	}

	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		// No ORDER BY is added, so the row order is whatever the database returns.
		String sqltext = DBUtility.getSELECTStatement("FileSourceCategory",
				COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("FileSourceCategory",
				COLUMN_NAMES);
		sqltext += " WHERE FSCategoryUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM filesourcecategory WHERE FSCategoryUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM filesourcecategory WHERE fscategoryname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true while at least one relation row links a file source to this category. The check
	 * reads only filesourcerelation.
	 */
	public boolean isReferenceFileSource(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM filesourcerelation WHERE fscategoryuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

}
