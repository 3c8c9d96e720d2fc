package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The BDLib table: the libraries of the big-data platforms; BDObjLib ties them to objects.
 */
public interface IDBBDLib {
	public static final String TABLE_NAME = "BDLib";
	public static final String[] COLUMN_NAMES = { "BDLibID", "BDType", "BDVersion", "BDLibType", "BDLibName", "BDLibJar", "BDLibPath" };

	/**
	 * The libraries of one object for one platform version.
	 */
	public void getRecords(Connection con, String objId, String version, Vector<Map<String, Object>> records) throws SQLException;
}
