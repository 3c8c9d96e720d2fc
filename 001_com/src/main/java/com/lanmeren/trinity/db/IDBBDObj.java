package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The BDObj table: the big-data objects (readers, writers and the like) that plugins stand for.
 */
public interface IDBBDObj {
	public static final String TABLE_NAME = "BDObj";
	public static final String[] COLUMN_NAMES = { "BDObjID", "BDType", "BDObjType", "BDObjName", "BDObjClass", "BDObjJar" };

	public void getRecords(Connection con, String objType, Vector<Map<String, Object>> records) throws SQLException;

	/**
	 * The object with the licence key of the plugin of the same id; LicenseKey is null when the
	 * plugin has no licence row.
	 */
	public void getRecordJoinLicense(Connection con, String objId, Map<String, Object> record) throws SQLException;
}
