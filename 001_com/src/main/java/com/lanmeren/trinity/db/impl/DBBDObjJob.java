/*
 * Lists the job kinds of one BDJobCategory, ordered by BDJobName, through DBUtility on the
 * caller's connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBBDObjJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the BDObjJob table, on the caller's connection.
 */
public class DBBDObjJob implements IDBBDObjJob {

	@Override
	public void getRecords(Connection con, String category, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES) + " WHERE BDJobCategory = ? ORDER BY BDJobName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, category);
	}
}
