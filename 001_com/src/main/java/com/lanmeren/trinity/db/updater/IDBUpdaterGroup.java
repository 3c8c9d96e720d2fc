/*
 * Declares reading, inserting, updating and deleting rows of updateman.updatergroup, with each
 * group passed as a map and addressed by its GroupUID.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterGroup {
	public static final String TABLE_NAME = "updateman.updatergroup";
	public static final String[] COLUMN_NAMES = {"GroupUID", "GroupName", "Description", "Activate", "Details"};
	
	public void getRecord(Connection con, String groupUid, Map<String, Object> record) throws SQLException;
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	/**
	 * Takes only the group uid. Membership rows in updateman.updatergrouplist refer to the same
	 * GroupUID, and they have their own deleteByGroupUid.
	 */
	public int delete(Connection con, String groupUid) throws SQLException;
}
