/*
 * Reads metaman.MetaCollection either as a full list sorted by CollectionName or as the single row
 * for one CollectionUuid. Both methods start from the same DBUtility base SELECT. They differ only
 * in the clause appended to it and in whether they fill a list or one map.
 */
package com.lanmeren.trinity.db.metaman.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.metaman.IDBMetaCollection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaCollection implements IDBMetaCollection {
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaCollection", COLUMN_NAMES);
		sqltext += " ORDER BY CollectionName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
	
	@Override
	public void getRecord(Connection con, String mcUid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaCollection", COLUMN_NAMES);
		// The map-taking executeSELECT overload receives the row for mcUid. The uid is bound to
		// the placeholder, not concatenated into the SQL text.
		sqltext += " Where CollectionUuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, mcUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
}
