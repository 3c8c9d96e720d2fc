/*
 * Extra notification lookups and an update on top of the parent interface, all run on a
 * caller-supplied JDBC Connection and reporting failures as SQLException.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Shares its simple name with the parent in com.lanmeren.trinity.db.
 */
public interface IDBNotification extends com.lanmeren.trinity.db.IDBNotification {
	int updateTypeByUid(Connection conn, String uid, String notificationType) throws SQLException;

	/**
	 * Marked deprecated, and it returns void, so the row can come back only through the record map
	 * the caller passes in.
	 */
	@Deprecated
	void getRecord(Connection conn, String notificationUid, Map<String, Object> record) throws java.sql.SQLException;

	void getRecordByNameAndTargetUid(Connection conn, String name, String targetUid, Map<String, Object> record)
			throws java.sql.SQLException;

	boolean isUidExisting(Connection conn, String notificationUid) throws SQLException;

	List<Map<String, Object>> getRecordsByTargetUid(Connection conn, String targetUid) throws SQLException;
}
