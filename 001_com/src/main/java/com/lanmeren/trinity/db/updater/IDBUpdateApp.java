/*
 * Declares reading, inserting and updating rows of updateman.updateapp, with each row passed as a
 * map. COLUMN_NAMES lists the table's five columns.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdateApp {
	public static final String TABLE_NAME = "updateman.updateapp";
	public static final String[] COLUMN_NAMES = {"UpdateAppUID", "UpdateAppName", "Activate", "Description", "Details"};
	
	/**
	 * The single-row lookup fills a map the caller owns rather than returning one, just as
	 * getRecords fills a Vector the caller owns.
	 */
	public void getRecord(Connection con, String updateAppUid, Map<String, Object> record) throws SQLException;
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
}
