/*
 * Declares upkeep of updateman.updaterapplist, a two-column table that pairs an UpdaterUID with an
 * UpdateAppUID. Rows can be added or removed for one uid against many uids of the other kind. They
 * can also be deleted all at once for one side, or read for one side or in full.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBUpdaterAppList {
	public static final String TABLE_NAME = "updateman.updaterapplist";
	public static final String[] COLUMN_NAMES = {"UpdaterUID", "UpdateAppUID"};
	
	public int deleteAllByUpdaterUid(Connection con, String updaterUid) throws SQLException;
	public int deleteAllByUpdateAppUid(Connection con, String updateAppUid) throws SQLException;
	public int delete(Connection con, String updaterUid, String updateAppUid) throws SQLException;
	
	/**
	 * The varargs let one call pair a single update app with several updaters. Callers may pass
	 * either an array or separate arguments.
	 */
	public int insertByUpdateAppUid(Connection con, String updateAppUid, String... updaterUids) throws SQLException;
	public int insertByUpdaterUid(Connection con, String updaterUid, String... updateAppUids) throws SQLException;
	
	public void getRecordsByUpdaterUid(Connection con, String updaterUid, Vector<Map<String, Object>> records) throws SQLException;
	public void getRecordsByUpdateAppUid(Connection con, String updaterUid, Vector<Map<String, Object>> records) throws SQLException;
	
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	
	/**
	 * Unlike deleteAllByUpdateAppUid, these methods take the specific partner uids whose pairings
	 * are to be removed.
	 */
	public int deleteByUpdateAppUid(Connection con, String updateAppUid, String... updaterUids) throws SQLException;
	public int deleteByUpdaterUid(Connection con, String updaterUid, String... updateAppUids) throws SQLException;
}
