/*
 * Queries and deletes rows of the Domain table over a JDBC Connection that the caller supplies.
 * The lookups by UID, by exact name and by LIKE pattern, and the full listing, all start from a
 * SELECT built from COLUMN_NAMES by DBUtility and append their own WHERE and ORDER BY. Delete uses
 * a fixed statement that it closes in finally. getNameByUids turns a list of UIDs into a
 * UID-to-name map with one IN query.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBDomain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBDomain implements IDBDomain {

	@Override
	public void getRecord(Connection con, String domainUid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"Domain", COLUMN_NAMES);
		sqltext += " WHERE DomainUID = ? ";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record,
					domainUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Lists all domains sorted by Name.
	 */
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Domain",
				COLUMN_NAMES);
		sqltext += " ORDER BY Name";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * The pattern is bound as given, so the caller must supply any % or _ wildcards; without them
	 * LIKE acts as an exact match.
	 */
	@Override
	public void getRecordsByName(Connection con, String pattern,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"Domain", COLUMN_NAMES);
		sqltext += " WHERE Name LIKE ? ORDER BY Name";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records,
					pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"Domain", COLUMN_NAMES);
		sqltext += " WHERE Name = ? ORDER BY Name";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Removes only Domain rows and returns the count; DomainResource and DomainVariable rows keep
	 * their own delete methods keyed by DomainUID.
	 */
	@Override
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM Domain WHERE DomainUID = ?";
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

	@Override
	public void getNameByUids(Connection con, List<String> uidList,
			Map<String, String> records) throws SQLException {
		// A null or empty list returns at once and leaves records unchanged, since IN () with no
		// placeholders is not valid SQL.
		if (uidList == null || uidList.size() == 0) {
			return;
		}

		// Builds one placeholder per UID: for two UIDs the loop yields "? ,? ," and cutting the
		// last character leaves "? ,? ".
		String uids = "";
		for (String uid : uidList) {
			uids += "?" + " ,";
		}
		if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
			uids = uids.substring(0, uids.length() - 1);
		}

		String sqltext = "SELECT domainuid, name "
				+ " FROM Domain WHERE domainuid IN (" + uids + ")";

		try {
			final String[] columns = { "domainuid", "name" };

			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// The whole uidList is passed as the bind values, so its size has to match the
			// placeholder count built above.
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);

			// Both the UID and the name are trimmed before being stored. A UID with no Domain row
			// gets no entry, and duplicate UIDs collapse into one key.
			for (Map<String, Object> map : result) {
				String key = (String) map.get(columns[0]);
				String value = (String) map.get(columns[1]);
				records.put(key.trim(), value.trim());
			}
		} catch (SQLException e) {
			throw e;
		}
	}

}
