/*
 * Manages NotificationList rows, identified by NotificationUID, DestinationUID and, in some
 * methods, NotificationType. The StreamDBUtil-based methods match all three keys and upper-case
 * the type character. The JDBC methods match only the first two keys, so one call can affect rows
 * of every type for that pair. The JDBC methods close their statement in finally, rethrow
 * SQLExceptions and ignore close failures.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBNotificationList
		extends com.lanmeren.trinity.db.impl.DBNotificationList
		implements IDBNotificationList {

  @Autowired
  private StreamDBUtil dbUtil;

  @Override
  public int deleteByPKs(Connection connection, String notificationUid, String destinationUid,
                         Character notificationType) throws SQLException {
    String sql = "DELETE FROM NotificationList WHERE NotificationUID = ? AND DestinationUID = ? AND NotificationType = ? ;";
    // The type becomes an upper-case string, so 'e' and 'E' match the same rows. A null Character
    // throws on charValue before any SQL runs.
    return dbUtil.executeUPDATE(connection, sql, notificationUid, destinationUid,
        Character.toString(notificationType.charValue()).toUpperCase());
  }

  @Override
  public int updateByPKs(Connection connection, String kNotificationUid, String kDestinationUid,
                         Character kNotificationType, Character vDestinationType, Character vActivate) throws SQLException {
    // Arguments follow placeholder order: the two new values, then the three keys. The new
    // DestinationType and Activate characters are passed unchanged, while the key type is
    // upper-cased.
    StringBuilder builder = dbUtil.getUpdateSQLBuilder("NotificationList")
        .append(" DestinationType = ?, Activate = ? WHERE NotificationUID = ? AND DestinationUID = ?" +
            " AND NotificationType = ?;");
    return dbUtil.executeUPDATE(connection, builder.toString(),
        vDestinationType, vActivate, kNotificationUid, kDestinationUid,
            Character.toString(kNotificationType.charValue()).toUpperCase());
  }

	@Override
	public int changeActivate(Connection con, String pk1, String pk2, String activate) throws SQLException {
		// Matches on the UID pair alone, so activate changes for every notification type under
		// that pair.
		String sqltext = "UPDATE notificationlist SET activate = ? WHERE notificationuid = ? And destinationuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, activate);
			s.setString(2, pk1);
			s.setString(3, pk2);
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
	public void deleteByDestUid(Connection con, String destuid) throws SQLException {
		String sqltext = "DELETE FROM NotificationList WHERE DestinationUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, destuid);
			// The row count is discarded, so deleting zero rows is not treated as an error.
			s.executeUpdate();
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
	public int deleteByPKs(Connection con, String pk1, String pk2) throws SQLException {
		// Deletes rows of every notification type for the pair and returns the count, unlike the
		// three-key deleteByPKs overload.
		String sqltext = "DELETE FROM notificationlist WHERE notificationuid = ? And destinationuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, pk1);
			s.setString(2, pk2);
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
	public boolean isPKsExisting(Connection con, String pk1, String pk2) throws SQLException {
		String sqltext = "SELECT 1 FROM notificationlist WHERE notificationuid = ? And destinationuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, pk1, pk2);
		// A match needs a non-null result that ends in "1"; every other result, including null,
		// gives false.
		if (result != null && result.endsWith("1")) {
			return true;
		}
		return false;
	}
}
