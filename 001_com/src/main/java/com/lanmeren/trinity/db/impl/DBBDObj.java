/*
 * Reads BDObj rows in one of two ways: every object of one type ordered by name, or a single
 * object joined to its plugin licence.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBBDObj;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the BDObj table, on the caller's connection.
 */
public class DBBDObj implements IDBBDObj {

	@Override
	public void getRecords(Connection con, String objType, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES) + " WHERE BDObjType = ? ORDER BY BDObjName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, objType);
	}

	@Override
	public void getRecordJoinLicense(Connection con, String objId, Map<String, Object> record) throws SQLException {
		// The extra slot past COLUMN_NAMES holds LicenseKey, which comes from the joined table.
		String[] columns = new String[COLUMN_NAMES.length + 1];
		StringBuilder select = new StringBuilder("SELECT ");
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			columns[i] = COLUMN_NAMES[i];
			select.append("o.").append(COLUMN_NAMES[i]).append(", ");
		}
		columns[COLUMN_NAMES.length] = "LicenseKey";
		// The loop leaves a trailing ", ", which l.LicenseKey completes, giving "SELECT o.BDObjID,
		// ..., o.BDObjJar, l.LicenseKey FROM ...". The LEFT JOIN keeps the object row when
		// PluginLicense has no match.
		select.append("l.LicenseKey FROM BDObj o LEFT JOIN PluginLicense l ON o.BDObjID = l.PluginID WHERE o.BDObjID = ?");
		DBUtility.executeSELECT(con, select.toString(), columns, record, objId);
	}
}
