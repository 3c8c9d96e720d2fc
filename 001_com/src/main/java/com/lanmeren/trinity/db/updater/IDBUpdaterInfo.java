/*
 * Declares per-updater status rows in updateman.updaterinfo. They are looked up and deleted by
 * UpdaterUID and hold version, status and last-update columns.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBUpdaterInfo {
	public static final String TABLE_NAME = "updateman.updaterinfo";
	public static final String[] COLUMN_NAMES = {"UpdaterUID", "UpdaterVersion", "UpdaterStatus", "LastUpdate", "Details"};
	
	/**
	 * The caller supplies the map that receives the row.
	 */
	public void getRecord(Connection con, String updaterUid, Map<String, Object> record) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	public int delete(Connection con, String updaterUid) throws SQLException;
}
