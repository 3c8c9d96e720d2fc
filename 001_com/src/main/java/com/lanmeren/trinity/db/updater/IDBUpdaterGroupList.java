/*
 * Declares the membership table updateman.updatergrouplist, which links a GroupUID to an
 * UpdaterUID and gives each link its own Activate flag.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterGroupList {
	public static final String TABLE_NAME = "updateman.updatergrouplist";
	public static final String[] COLUMN_NAMES = {"GroupUID", "UpdaterUID", "Activate"};
	
	public void getRecordsByGroupUid(Connection con, String groupUid, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	/**
	 * A single membership is addressed by both uids together, while deleteByGroupUid takes only
	 * the group uid.
	 */
	public int delete(Connection con, String groupUid, String updaterUid) throws SQLException;
	public int deleteByGroupUid(Connection con, String groupUid) throws SQLException;
}
