/*
 * Handles ExcludeFrequency rows, keyed by excludefrequencyuid and also looked up by
 * excludefrequencyname. Write methods prepare, bind, execute and close their own statement, and
 * return the affected row count. Read and existence methods append a clause to text from DBUtility
 * and hand the query to DBUtility helpers. Nothing here deletes the matching ExcludeFrequencyList
 * rows, which have their own delete keyed by the same uid.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBExcludeFrequency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBExcludeFrequency implements IDBExcludeFrequency {
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("ExcludeFrequency",
				COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			// Four String values are bound in COLUMN_NAMES order. A non-String value fails the
			// cast before the statement runs.
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int update(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		// The SQL names tables and columns in lowercase, while insert and select take them from
		// COLUMN_NAMES. This works only where the database treats these unquoted names without
		// regard to case.
		String sqltext = "UPDATE excludefrequency SET excludefrequencyname = ? , description = ?, activate = ? WHERE excludefrequencyuid = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("excludefrequencyname"));
			s.setString(2, (String) record.get("description"));
			// The activate value is passed through as given, with no check of its content here.
			s.setString(3, (String) record.get("activate"));
			s.setString(4, uid);

			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM excludefrequency WHERE excludefrequencyuid = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);

			// A result of 0 means no row matched. A result of 1 means the frequency row is gone,
			// but its list rows are untouched.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e1) {
				}
			}
		}
	}

	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ExcludeFrequency",
				COLUMN_NAMES);
		// The list comes back sorted by name. Results reach the caller only through the vector,
		// since the method returns nothing.
		sqltext += " ORDER BY excludefrequencyname";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ExcludeFrequency",
				COLUMN_NAMES);
		sqltext += " WHERE excludefrequencyuid = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordByName(Connection con, String pattern,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("ExcludeFrequency",
				COLUMN_NAMES);
		// This is exact equality on the name, with no wildcard matching.
		sqltext += " WHERE excludefrequencyname = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isUidExisting(Connection con, String uid)
			throws SQLException {
		String sqltext = "SELECT 1 FROM ExcludeFrequency WHERE excludefrequencyuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// Any result ending in "1" means present. A null result, such as when no row matched,
		// means absent.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}

	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM ExcludeFrequency WHERE excludefrequencyname = ?";
		// This matches the name exactly, so callers can use it to keep names distinct before
		// calling insert or update.
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
}
