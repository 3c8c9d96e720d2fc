/*
 * Keeps one row per updater in updateman.updaterinfo, keyed by UpdaterUID. getRecord fills the
 * caller's map through DBUtility using a SELECT narrowed to that UID. Insert, update and delete
 * each prepare one statement, bind values from the arguments or the record map and return the
 * affected-row count. Timestamp columns are bound with setTimestamp, so the record must hold
 * java.sql.Timestamp values there.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

public class DBUpdaterInfo implements IDBUpdaterInfo {


	@Override
	public int delete(Connection con, String uid) throws SQLException {
		// A UID with no row deletes nothing and returns 0.
		String sqltext = "DELETE FROM updateman.updaterinfo WHERE UpdaterUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			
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
	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updaterinfo", COLUMN_NAMES);
		// UpdaterUID is the single bound parameter, and the matching row is placed into the
		// caller's record map.
		sqltext += " WHERE UpdaterUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updaterinfo", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Positions follow COLUMN_NAMES, with the fourth bound as a Timestamp and the rest as
			// Strings, so reordering that array means changing these casts too.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setTimestamp(4, (Timestamp) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));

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
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// UpdaterUID is the match key and is never rewritten; the other four columns take whatever
		// the record holds, and a missing key yields null from the map.
		String sqltext = "UPDATE updateman.updaterinfo"
				+ " SET UpdaterVersion = ?, UpdaterStatus = ?, LastUpdate = ?, Details = ? WHERE UpdaterUID = ?";

		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("UpdaterVersion"));
			s.setString(2, (String) record.get("UpdaterStatus"));
			// LastUpdate must be a Timestamp in the map; any other type throws ClassCastException
			// before the update runs.
			s.setTimestamp(3, (Timestamp) record.get("LastUpdate"));
			s.setString(4, (String) record.get("Details"));
			s.setString(5, (String) record.get("UpdaterUID"));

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
