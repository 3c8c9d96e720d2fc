/*
 * Reads the metaman.MetaAttribute rows that belong to one entity uid, ordered by their Sequence
 * column, and appends each row as a map to the caller's list.
 */
package com.lanmeren.trinity.db.metaman.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.metaman.IDBMetaAttribute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaAttribute implements IDBMetaAttribute {
	@Override
	public void getRecords(Connection con, String meUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaAttribute", COLUMN_NAMES);
		// The base SELECT carries no filter, so the clause is appended here. Its single
		// placeholder is bound to meUid, which is passed as the last executeSELECT argument.
		sqltext += " WHERE EntityUuid = ? ORDER BY Sequence";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, meUid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
}
