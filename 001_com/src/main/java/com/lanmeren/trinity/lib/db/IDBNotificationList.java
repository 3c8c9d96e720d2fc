/*
 * Changes and checks on rows addressed by the pair notificationUid and destUid, each run on a
 * caller-supplied Connection.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBNotificationList extends com.lanmeren.trinity.db.IDBNotificationList {
	int changeActivate(Connection conn, String notificationUid, String destUid, String type) throws SQLException;

	void deleteByDestUid(Connection conn, String destUid) throws SQLException;

	int deleteByPKs(Connection conn, String notificationUid, String destUid) throws SQLException;

	boolean isPKsExisting(Connection conn, String notificationUid, String destUid) throws SQLException;

	/**
	 * Activate, status and reason are Character objects rather than char, so each of them may be
	 * null.
	 */
	int updateByPKs(Connection conn, String notificationUid, String destUid, Character activate, Character status,
			Character reason) throws SQLException;

	/**
	 * Overload of deleteByPKs that adds a Character type; the number of arguments alone picks
	 * between the two.
	 */
	int deleteByPKs(Connection conn, String notificationUid, String destUid, Character type) throws SQLException;
}
