/*
 * Copies job stream link rows into JobStreamVersion as a snapshot tied to one job version, reads
 * those snapshots back, and deletes them. All three methods key on JobVersionUID, and each
 * inserted snapshot row gets a freshly generated UUID as its own identifier.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStreamVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobStreamVersion implements IDBJobStreamVersion {
	/**
	 * Selects snapshot rows by jobversionuid alone; jobuid and versionid do not enter the query.
	 */
	@Override
	public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records, String jobversionuid)
			throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobStreamVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * Writes one JobStreamVersion row per source map. Parameter 1 is a new random UUID and
	 * parameter 3 is jobversionuid; the other six come from record at the matching COLUMN_NAMES
	 * index, so the source maps must carry those names. The same SQL is prepared again on s for
	 * each map and closed in finally before the next pass.
	 */
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobStreamVersion", COLUMN_NAMES);
		PreparedStatement s = null;

		for (Map<?, ?> record : records) {
			String jobstreamversionuid = UUID.randomUUID().toString();
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, jobstreamversionuid);
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
				s.setString(3, jobversionuid);
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
				s.setString(7, (String) record.get(COLUMN_NAMES[6]));
				s.setString(8, (String) record.get(COLUMN_NAMES[7]));
				s.executeUpdate();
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

	/**
	 * Removes every snapshot row of jobVerUid; no row count is returned.
	 */
	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
		// get sql
		String sqltext = "DELETE FROM JobStreamVersion WHERE JobVersionUID = ?";
		PreparedStatement s = null;
		// delete data
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobVerUid);
			s.executeUpdate();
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
