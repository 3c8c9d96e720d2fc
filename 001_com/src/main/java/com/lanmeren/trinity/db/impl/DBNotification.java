/*
 * Data-access implementation for the Notification table, where each method takes an open JDBC
 * Connection from the caller and never closes or commits it. Reads build their SELECT from the
 * shared COLUMN_NAMES list through DBUtility and fill a caller-supplied Vector or Map. Writes use
 * their own PreparedStatement, which is always closed in a finally block. Several methods treat a
 * NotificationUID as able to hold more than one row, told apart by NotificationType, and the
 * type-aware deletes and updates rely on that. The DISTINCT ON and ILIKE clauses are PostgreSQL
 * syntax.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBNotification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBNotification implements IDBNotification {
	
	/**
	 * Wraps the plain per-target SELECT in a PostgreSQL DISTINCT ON subquery, so a notification
	 * stored once per type shows up once per uid and name pair instead of once per row. The single
	 * placeholder in the inner query is bound to targetUid.
	 */
	public void getRecordsByTargetUid(Connection con, Vector<Map<String, Object>> records, String targetUid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE TargetUID = ?";
		// one row per notification uid and name
		String sql = "SELECT distinct on (NotificationUID, NotificationName) * from ( "+sqltext+" ) data ORDER BY NotificationName";
		try {
			DBUtility.executeSELECT(con, sql, COLUMN_NAMES, records, targetUid);
		} catch (SQLException e) {
			throw e;
 		}
	}
	
	/**
	 * Unlike the method above, this keeps one row per uid and type pair, so a notification with
	 * two types gives two entries. The name ordering sits inside the subquery, not on the outer
	 * result.
	 */
	public void getRecordsByTargetUidDistType(Connection con, Vector<Map<String, Object>> records, String targetUid) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE TargetUID = ? ORDER BY NotificationName";
		// one row per notification uid and type
		String sql = "SELECT distinct on (NotificationUID, NotificationType) * from ( "+sqltext+" ) data ";
		try {
			DBUtility.executeSELECT(con, sql, COLUMN_NAMES, records, targetUid);
		} catch (SQLException e) {
			throw e;
 		}
	}

	/**
	 * Fills the Vector with every row that has this uid, which can be more than one when the same
	 * uid is stored under several types.
	 */
	public void getRecordByUid(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		sqltext += " WHERE NotificationUid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Removes all rows for the uid, whatever their type. Use the three-argument overload to remove
	 * just one type.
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
	 * Bulk removal of every notification whose TargetUID equals the given job uid.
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
	 * Binds parameters 1 to 9 from COLUMN_NAMES[0] to [8], the same array passed to
	 * getINSERTStatement, so the placeholders follow the column order of that array. A key missing
	 * from the map binds SQL NULL, and a non-String value fails the cast with ClassCastException.
	 * Returns the JDBC update count.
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
	 * The map keys must match exactly, with the uid read from "NotificationUID". Any key that is
	 * absent sets its column to NULL, so callers should pass the full record, not only changed
	 * fields. Every row with this uid is updated, whatever its type.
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
	 * The query yields 1 when a matching row exists, and the check accepts any result string
	 * ending in "1". A null result, meaning no row, gives false.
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
	 * This overload of executeSELECT fills one Map instead of a Vector, and it takes two bound
	 * values in placeholder order: target uid, then name.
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
	 * The same duplicate-name check, but it ignores the row whose uid is nfcUid, so renaming a
	 * notification does not clash with its own current name.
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
	
	@Override
	public void delete(Connection con, String nfcuid, String notificationType) throws SQLException {
		final String sqltext = "DELETE FROM Notification WHERE NotificationUID = ? and NotificationType=? ";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, nfcuid);
			s.setString(2, notificationType);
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
	 * The record's NotificationType is bound twice, as the new value and as the ILIKE pattern, so
	 * the row's type can only change case. For example, a record type "b" matches a stored "B" and
	 * rewrites it to "b". Because this is ILIKE, % or _ in the type act as wildcards.
	 */
	public void updateByUidAndType(Connection con, Map<String, Object> record) throws SQLException {
		final String sqltext = "UPDATE Notification SET NotificationName = ?, Description = ?, NotificationType = ?, NotificationTiming = ?, AttachLog = ?, XmlData = ? WHERE NotificationUid = ? and NotificationType ILIKE ? ";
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
			s.setString(8, (String)record.get("NotificationType"));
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
	 * Matches only the row stored with type exactly 'B'. The record's NotificationType is still
	 * written in the SET list, so a different value there moves that row to the new type.
	 */
	public void updateByUidAndTypeB(Connection con, Map<String, Object> record) throws SQLException {
		final String sqltext = "UPDATE Notification SET NotificationName = ?, Description = ?, NotificationType = ?, NotificationTiming = ?, AttachLog = ?, XmlData = ? WHERE NotificationUid = ? and NotificationType ='B' ";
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
}
