/*
 * Data-access implementation for the Notification table, where each method works on a
 * caller-supplied open JDBC Connection that it never closes. SELECTs are built from COLUMN_NAMES
 * through DBUtility and fill a caller's Vector or Map. Inserts, updates and deletes each prepare
 * and close their own statement. Unlike DBNotification, reads here do no per-type de-duplication,
 * and updates and deletes match on uid or target alone.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBNotification2018;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBNotification2018 implements IDBNotification2018 {
	
	/**
	 * Returns every row for the target, sorted by name, with no DISTINCT step, so a uid stored
	 * under several types appears once per row.
	 */
	public void getRecordsByTargetUid(Connection con, Vector<Map<String, Object>> records, String targetUid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE TargetUID = ? ORDER BY NotificationName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, targetUid);
		} catch (SQLException e) {
			throw e;
 		}
	}

	/**
	 * Uses the Map overload of executeSELECT, so the result goes into a single record rather than
	 * a list.
	 */
	public void getRecordByUid(Connection con, String uid,Map<String, Object> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE NotificationUid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Deletes every row with this uid, regardless of type.
	 */
	public void delete(Connection con, String nfcuid) throws SQLException {
		final String sqltext = "DELETE FROM Notification WHERE NotificationUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, nfcuid);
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
	
	/**
	 * Removes all notifications whose TargetUID is the given job uid.
	 */
	public void deleteByJob(Connection con, String jobuid) throws SQLException {
		final String sqltext = "DELETE FROM Notification WHERE targetuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);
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
	
	/**
	 * Parameter i+1 is bound from COLUMN_NAMES[i] for i from 0 to 8, matching the column list
	 * given to getINSERTStatement. Missing keys insert NULL, and non-String values fail the cast.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("Notification", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			s.setString(8, (String)record.get(COLUMN_NAMES[7]));
			s.setString(9, (String)record.get(COLUMN_NAMES[8]));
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
	
	/**
	 * All six SET columns come from the map, so a missing key blanks that column to NULL. The uid
	 * is read from the key "NotificationUID".
	 */
	public void update(Connection con, Map<String, Object> record) throws SQLException {
		final String sqltext = "UPDATE Notification SET NotificationName = ?, Description = ?, NotificationType = ?, NotificationTiming = ?, AttachLog = ?, XmlData = ? WHERE NotificationUid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("NotificationName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("NotificationType"));
			s.setString(4, (String)record.get("NotificationTiming"));
			s.setString(5, (String)record.get("AttachLog"));
			s.setString(6, (String)record.get("XmlData"));
			s.setString(7, (String)record.get("NotificationUID"));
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
	
	/**
	 * True only when a row with this target and name exists, which shows up as a result string
	 * ending in "1". Null means no match.
	 */
	public boolean isNameExisting(Connection con, String targetuid, String nfcname) throws SQLException {
		String sqltext = "SELECT 1 FROM Notification WHERE TargetUID = ? AND NotificationName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, targetuid, nfcname);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Binds target uid, then name, and writes the matching row into the supplied Map.
	 */
	public void getRecordByName(Connection con, String targetuid, String nfcname, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE TargetUID = ? AND NotificationName = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, targetuid, nfcname);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Excludes nfcUid from the search, so an existing notification being renamed is not counted as
	 * a duplicate of itself.
	 */
	public boolean isNameExisting(Connection con, String targetuid,
			String nfcUid, String nfcname) throws SQLException {
		String sqltext = "SELECT 1 FROM Notification WHERE TargetUID = ? AND NotificationUID <> ? AND NotificationName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, targetuid, nfcUid, nfcname);
		if (result != null && result.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}
}
