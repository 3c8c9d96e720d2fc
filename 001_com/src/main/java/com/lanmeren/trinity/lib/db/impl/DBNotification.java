/*
 * Reads and updates Notification table rows by notification UID, by name with target UID, or by
 * target UID alone. getRecordsByTargetUid returns a new list through StreamDBUtil. getRecord and
 * getRecordByNameAndTargetUid fill a caller-supplied map through DBUtility. updateTypeByUid
 * prepares, binds and closes its own statement, returning the affected-row count and ignoring
 * close failures.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBNotification;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBNotification 
		extends com.lanmeren.trinity.db.impl.DBNotification 
		implements IDBNotification {

  @Autowired
  private StreamDBUtil dbUtil;

  @Override
  public List<Map<String, Object>> getRecordsByTargetUid(Connection connection, String targetUid) throws SQLException {
    StringBuilder builder = dbUtil.getSelectSQLBuilder("Notification", COLUMN_NAMES)
        .append(" WHERE TargetUID = ? ;");
    // Returns each row whose TargetUID matches, as a list of column maps.
    return dbUtil.executeSELECT(connection, builder.toString(), targetUid);
  }

	@Override
	public int updateTypeByUid(Connection con, String uid, String type) throws SQLException {
		// Changes only notificationtype. The return value is the number of rows whose
		// notificationuid matched, 0 when none did.
		String sqltext = "UPDATE notification SET notificationtype = ? WHERE notificationuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, type);
			s.setString(2, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record)
			throws SQLException {
		// Table: "Notification"
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		// Condition: "NotificationUID = uid"
		sqltext += " WHERE notificationuid = ?";
		try {
			// The matching row's columns are written into the caller's record map.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordByNameAndTargetUid(Connection con, String name, String targetUid,
			Map<String, Object> record) throws SQLException {
		// Table: "Notification"
		String sqltext = DBUtility.getSELECTStatement("Notification", COLUMN_NAMES);
		// Condition: "NotificationName = name && TargetUID = targetUid"
		sqltext += " WHERE NotificationName = ? And TargetUID = ?";
		try {
			// name and targetUid bind in that order to the two placeholders, and the result fills
			// the caller's map.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name, targetUid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public boolean isUidExisting(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT 1 FROM notification WHERE notificationuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// A match needs a non-null result that ends in "1"; every other result, including null,
		// gives false.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
	
}
