/*
 * Declares inserting rows into updateman.updatertaskhistory. Its COLUMN_NAMES match
 * IDBUpdaterTask.COLUMN_NAMES entry for entry, in the same order.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBUpdaterTaskHistory {
	public static final String TABLE_NAME = "updateman.updatertaskhistory";
	public static final String[] COLUMN_NAMES = {"TaskUID", "UpdaterUID", "UpdateAppUID", "PatchUID", "Task", "TaskStatus", "TaskMsg", "TaskDate", "UpdateDate", "Details"};
	
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
}
