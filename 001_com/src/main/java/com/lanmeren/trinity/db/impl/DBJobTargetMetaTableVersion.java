/*
 * Stores, reads and deletes per-version snapshots of job-to-meta-table links in
 * JobTargetMetaTableVersion, all keyed by JobVersionUID, and gives each new snapshot row a random
 * UUID.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobTargetMetaTableVersion implements IDBJobTargetMetaTableVersion {

	/**
	 * Writes one snapshot row per map: parameter 1 gets a new UUID, parameter 3 gets
	 * jobversionuid, and parameters 2, 4, 5 and 6 come from record at COLUMN_NAMES indices 1, 3, 4
	 * and 5. The statement is prepared again on s for each map and closed in finally before the
	 * loop moves on.
	 */
	@Override
	public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobTargetMetaTableVersion", COLUMN_NAMES);
		PreparedStatement s = null;

		for (Map<?, ?> record : records) {
			String jobtarmetatableversionuid = UUID.randomUUID().toString();
			try {
				s = con.prepareStatement(sqltext);
				s.setString(1, jobtarmetatableversionuid);
				s.setString(2, (String) record.get(COLUMN_NAMES[1]));
				s.setString(3, jobversionuid);
				s.setString(4, (String) record.get(COLUMN_NAMES[3]));
				s.setString(5, (String) record.get(COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(COLUMN_NAMES[5]));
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
	 * Selects snapshot rows into records by jobversionuid only; jobuid and versionid are not part
	 * of the filter.
	 */
	@Override
	public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records, String jobversionuid)
			throws SQLException {
		// get sql
		String sqltext = DBUtility.getSELECTStatement("JobTargetMetaTableVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";
		// get data
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		} catch (SQLException e) {
			throw e;
		}

	}
	
	/**
	 * Deletes every snapshot row of jobVerUid without returning a count.
	 */
	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
		// get sql
		String sqltext = "DELETE FROM JobTargetMetaTableVersion WHERE JobVersionUID = ?";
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
