/*
 * Reads the libraries linked to one BDObj for one platform version by joining BDLib to BDObjLib.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBBDLib;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the BDLib table, on the caller's connection.
 */
public class DBBDLib implements IDBBDLib {

	@Override
	public void getRecords(Connection con, String objId, String version, Vector<Map<String, Object>> records) throws SQLException {
		// Each column is qualified with alias l and renamed back to its bare name. The joined
		// result then still lines up with COLUMN_NAMES when read.
		String[] columns = new String[COLUMN_NAMES.length];
		for (int i = 0; i < COLUMN_NAMES.length; i++)
			columns[i] = "l." + COLUMN_NAMES[i] + " AS " + COLUMN_NAMES[i];
		String sqltext = DBUtility.getSELECTStatement("BDLib l", columns)
				+ " JOIN BDObjLib ol ON l.BDLibID = ol.BDLibID WHERE ol.BDObjID = ? AND l.BDVersion = ? ORDER BY l.BDLibName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, objId, version);
	}
}
