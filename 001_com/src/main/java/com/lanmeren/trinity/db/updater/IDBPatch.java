/*
 * Declares the access contract for the updateman.patch table. Its column names are fixed in
 * COLUMN_NAMES, and implementations select and bind by them.
 */
package com.lanmeren.trinity.db.updater;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBPatch {
	public static final String TABLE_NAME = "updateman.patch";
	/**
	 * These are seven columns. UpdateAppUID has the same spelling as the key column in
	 * IDBUpdateApp.COLUMN_NAMES.
	 */
	public static final String[] COLUMN_NAMES = {"PatchUID", "UpdateAppUID", "Description", "Reversion", "Activate", "UploadDate", "Details"};
	
	public void getRecordsWithOutDelete(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	public void getRecordsInActivate(Connection con, Vector<Map<String, Object>> records) throws SQLException;
	public int insert(Connection con, Map<String, Object> record) throws SQLException;
	public int update(Connection con, Map<String, Object> record) throws SQLException;
	/**
	 * Takes the new Activate value as a String together with the patch uid, rather than a whole
	 * record map as update does.
	 */
	public int updateActivate(Connection con, String patchUid, String activate) throws SQLException;
}
