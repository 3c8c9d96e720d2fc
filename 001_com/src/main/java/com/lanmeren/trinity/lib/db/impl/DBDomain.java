/*
 * Manages Domain rows, keyed by DomainUID, plus lookups by Name and a check for referencing rows
 * in the job table. Inserts bind map values in COLUMN_NAMES order, and updates and deletes bind
 * the uid as the last parameter. Selects build their text with DBUtility.getSELECTStatement and
 * append a WHERE or ORDER BY clause. Each method closes only the statement it created.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBDomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBDomain implements IDBDomain {
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Domain", COLUMN_NAMES);

		PreparedStatement s = null;
		try {
			// All three values are cast to String. The binding order must match the order in which
			// getINSERTStatement lists COLUMN_NAMES.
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
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int update(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		String sqltext = "UPDATE Domain SET Name = ?, Description = ? WHERE DomainUID = ?";

		PreparedStatement s = null;
		try {
			// Only Name and Description change. A missing map key binds null for that column, so
			// callers should pass both values even when only one changed.
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("Name"));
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
				} catch (SQLException e1) {
				}
			}
		}
	}

	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM Domain WHERE DomainUID = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);

			// Returns the number of rows removed, so 0 means the uid was not found. Rows in job
			// that carry this domainuid are not touched here.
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
		String sqltext = DBUtility.getSELECTStatement("Domain", COLUMN_NAMES);
		// The appended clause relies on the generated SELECT having no trailing WHERE or ORDER BY
		// of its own.
		sqltext += " ORDER BY Name";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordsByName(Connection con, String pattern,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Domain", COLUMN_NAMES);
		sqltext += " WHERE Name LIKE ? ORDER BY Name";

		try {
			// The caller supplies the LIKE wildcards. For example, "dev%" matches "dev" and
			// "dev-east", while "dev" alone matches only an exact name.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,
					pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Domain", COLUMN_NAMES);
		sqltext += " WHERE domainuid = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordByName(Connection con, String pattern,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Domain", COLUMN_NAMES);
		// Despite the parameter name, this is an exact match, so a value such as "dev%" matches
		// only a name spelled with a literal percent sign.
		sqltext += " WHERE Name = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isNameExisting(Connection con, String name)
			throws SQLException {
		String sqltext = "SELECT 1 FROM Domain WHERE Name = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}

	public boolean isReferenceJob(Connection con, String uid)
			throws SQLException {
		// The check is true if the result from executeSystemFunction ends in "1". Callers can use
		// it to see whether job rows still reference the domain before deleting it.
		String sqltext = "SELECT 1 FROM job WHERE domainuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
}
