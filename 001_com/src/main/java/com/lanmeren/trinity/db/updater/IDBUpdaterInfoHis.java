/*
 * Declares the updateman.updaterinfohis table. It carries the same version and status columns as
 * updateman.updaterinfo but has StartDate and EndDate instead of LastUpdate. Rows can be listed
 * per updater, inserted and updated.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterInfoHis {
	public static final String TABLE_NAME = "updateman.updaterinfohis";
	public static final String[] COLUMN_NAMES = {"UpdaterUID", "UpdaterVersion", "UpdaterStatus", "StartDate", "EndDate", "Details"};
	
	public void getRecordsByUpdaterUid(Connection con, String updaterUid, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
}
