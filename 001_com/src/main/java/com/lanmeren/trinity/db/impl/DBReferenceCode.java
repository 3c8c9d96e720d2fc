/*
 * Appends the ReferenceCode rows of one ReferenceObject to the caller's vector, ordered by
 * ReferenceValue.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBReferenceCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBReferenceCode implements IDBReferenceCode {

	public void getRecords(Connection con, String object, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("ReferenceCode", COLUMN_NAMES);
		sqltext += " WHERE ReferenceObject = ? ORDER BY ReferenceValue";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, object);
		} catch (SQLException e) {
			throw e;
		}
	}
}
