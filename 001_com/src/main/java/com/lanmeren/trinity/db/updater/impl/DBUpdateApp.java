/*
 * Reads and writes rows of the updateman.updateapp table through a caller-supplied JDBC
 * Connection, carrying each row as a Map keyed by column name. Lookups build the SELECT from
 * COLUMN_NAMES via DBUtility, and the single-row lookup binds the uid as its only parameter.
 * Insert and update bind values into a PreparedStatement they close themselves, reporting close
 * failures to ErrorReport without throwing. Unlike the patch reads, getRecords applies no Activate
 * filter, so it returns the whole table.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdateApp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUpdateApp implements IDBUpdateApp {

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updateapp", COLUMN_NAMES);
		// The uid is passed to executeSELECT as the one bind value for this placeholder, not
		// spliced into the text.
		sqltext += " WHERE UpdateAppUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch(SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.updateapp", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updateapp", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			// Five values are bound in COLUMN_NAMES order, all as strings; a non-String value
			// under any of these keys throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			
			int ret = s.executeUpdate();
			
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Columns are named, so this does not rely on COLUMN_NAMES order; UpdateAppUID only
		// selects the row and is not itself updated.
		String sqltext = "UPDATE updateman.updateapp SET UpdateAppName = ?, Activate = ?, "
				+ "Description = ? , Details = ? WHERE UpdateAppUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("UpdateAppName"));
			s.setString(2, (String)record.get("Activate"));
			s.setString(3, (String)record.get("Description"));
			s.setString(4, (String)record.get("Details"));
			s.setString(5, (String)record.get("UpdateAppUID")); // for where
			
			int ret = s.executeUpdate();
			
			// Returns the number of rows changed; 0 means the UpdateAppUID matched nothing.
			return ret;
		} catch(SQLException e) {
			throw e;
		} finally {
			if(s != null) {
				try {
					s.close();
				} catch(SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

}
