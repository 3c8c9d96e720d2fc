/*
 * Reads and deletes MetaDatabase rows over a caller-supplied connection. The record methods build
 * their SELECT with DBUtility.getSELECTStatement and run it through DBUtility.executeSELECT,
 * filling the caller's map or vector. getNameByUidList instead turns a list of uids into a
 * uid-to-name map.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBMetaDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBMetaDatabase implements IDBMetaDatabase {

	public void getRecord(Connection con, String dbuid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		sqltext += " WHERE MetaDatabaseUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, dbuid);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}

	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		// Sorted by MetaDatabaseName in the database's own collation.
		sqltext += " ORDER BY MetaDatabaseName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}

	public void getNameByUidList(Connection con, List<String> uidList, Map<String, String> records) throws SQLException {
		// A null or empty list returns at once and leaves records unchanged.
		if (uidList == null || uidList.size() == 0) return;
		
		String uids = "";
		
		for (String uid : uidList) {
			uids += "?" + ",";
		}
		
		// With a non-empty list the string always ends in a comma, so this cuts it: three uids
		// give "?,?,?".
		if (uids.length() > 0 && uids.lastIndexOf(",") != - 1) {
			uids = uids.substring(0, uids.length() - 1);
		}
		
		String sqltext = "SELECT " + COLUMN_NAMES[0] + ", " + COLUMN_NAMES[1] +
				" FROM " + "MetaDatabase" +
				" WHERE " + COLUMN_NAMES[0] + " IN (" + uids + ")";
		
		try {
			String[] columns = new String[] { COLUMN_NAMES[0], COLUMN_NAMES[1] };
			Vector<Map<String, Object>> result = new Vector<Map<String, Object>>();
			// Only the first two COLUMN_NAMES entries are selected, and the uid list is passed
			// whole to executeSELECT to fill the placeholders.
			DBUtility.executeSELECT(con, sqltext, columns, result, uidList);
			
			for (Map<String, Object> map : result) {
				String key = (String) map.get(columns[0]);
				String value = (String) map.get(columns[1]);
				// Key and value are trimmed before storing, so space padding from the columns is
				// dropped; duplicate uids collapse to one entry, and a null name would fail on
				// trim().
				records.put(key.trim(), value.trim());
			}
			
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}

	public void getRecordByName(Connection con, String dbName, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		sqltext += " WHERE MetaDatabaseName = ?";

		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, dbName);
		} catch (SQLException e) {
			throw e;
		}
		
		return;
	}
	
	public int delete(Connection con, String fUid) throws Exception {
		String sqltext = "DELETE FROM MetaDatabase WHERE MetaDatabaseUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, fUid);
			// Returns the number of rows removed, which is 0 when no row has that uid.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (s != null) s.close();
			} catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

}
