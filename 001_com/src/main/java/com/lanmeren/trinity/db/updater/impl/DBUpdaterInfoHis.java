/*
 * Stores history rows in updateman.updaterinfohis, where one updater can have several rows.
 * getRecordsByUpdaterUid collects all rows of one updater through DBUtility. Insert binds six
 * values in COLUMN_NAMES order, and update rewrites a row chosen by UpdaterUID together with
 * StartDate. Each write returns the affected-row count and closes its statement, leaving the
 * connection to the caller.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterInfoHis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterInfoHis implements IDBUpdaterInfoHis {

	@Override
	public void getRecordsByUpdaterUid(Connection con,
			String uid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updaterinfohis", COLUMN_NAMES);
		// All history rows of the updater are requested into records; no ORDER BY is added, so
		// their order is whatever the database returns.
		sqltext += " WHERE UpdaterUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		}catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updaterinfohis", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Positions 4 and 5 are bound as Timestamps and the others as Strings, matching
			// COLUMN_NAMES order; a value of another type throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setTimestamp(4, (Timestamp)record.get(COLUMN_NAMES[3]));
			s.setTimestamp(5, (Timestamp)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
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
	public int update(Connection con,
			Map<String, Object> record) throws SQLException {
		String sqltext = "UPDATE updateman.updaterinfohis SET UpdaterVersion = ?, UpdaterStatus = ?, StartDate = ?, EndDate = ?, Details = ?" +
				" WHERE UpdaterUID = ? AND StartDate = ?";
		
		PreparedStatement s = null;
		try {
			// The WHERE clause matches UpdaterUID and StartDate, so only the history row of that
			// start is changed and its StartDate stays as it was.
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("UpdaterVersion"));
			s.setString(2, (String)record.get("UpdaterStatus"));
			s.setTimestamp(3, (Timestamp)record.get("StartDate"));
			s.setTimestamp(4, (Timestamp)record.get("EndDate"));
			s.setString(5, (String)record.get("Details"));
			s.setString(6, (String)record.get("UpdaterUID"));
			// The same StartDate entry fills parameters 3 and 7, so the SET writes back exactly
			// the value the WHERE matched on.
			s.setTimestamp(7, (Timestamp)record.get("StartDate"));
			
			// Returns 0 when no row has that UpdaterUID and StartDate pair.
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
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
