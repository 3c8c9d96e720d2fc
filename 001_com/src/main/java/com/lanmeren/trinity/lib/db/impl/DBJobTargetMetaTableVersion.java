/*
 * Copies and reads the target meta table rows belonging to one job version in
 * JobTargetMetaTableVersion. The INSERT and SELECT text both come from DBUtility built on
 * COLUMN_NAMES, and rows are tied together by job version UID.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobTargetMetaTableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobTargetMetaTableVersion implements IDBJobTargetMetaTableVersion {

	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid,
			String jobversionuid) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobTargetMetaTableVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		// Each record is inserted with its own prepared statement, closed in finally; rows written
		// before a failing record stay as they are.
		for (Map<?, ?> record : records) {
			// A new random UUID becomes the copied row's key instead of any key the record
			// carries.
			String jobtarmetatableversionuid = UUID.randomUUID().toString();
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, jobtarmetatableversionuid);
				// Parameters 2, 4, 5 and 6 are taken from the record by column name, 1 and 3 are
				// the new key and the version UID; each value must be a String or null for the
				// cast.
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
				s.setString(3, jobversionuid);
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
				s.executeUpdate();
			} catch (SQLException e) {
				throw e;
			} finally {
				if (s != null)
					try {
						s.close();
					} catch (SQLException e) {
					}
			}
		}
	}

	@Override
	public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records,
			String jobversionuid) throws SQLException {
		// The WHERE clause filters only on the job version UID.
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTableVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		try {
			// Matching rows are added by the helper to the caller's Vector.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
