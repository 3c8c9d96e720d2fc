/*
 * Reads and writes rows of the updateman.patch table over a caller-supplied JDBC Connection, with
 * each row carried as a Map keyed by column name. Reads build their SELECT from COLUMN_NAMES
 * through DBUtility and let DBUtility.executeSELECT fill the caller's Vector. Writes bind values
 * into a PreparedStatement and return the driver's update count. Each statement these methods
 * prepare themselves is closed in a finally block, and a close failure goes to ErrorReport instead
 * of being thrown, so it never replaces the method's own result or exception. No method commits or
 * rolls back, so transaction control stays with the owner of the connection.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBPatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class DBPatch implements IDBPatch {

	@Override
	public void getRecordsWithOutDelete(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Keeps only rows whose Activate is '0' or '1', newest UploadDate first; a row with any
		// other Activate value, such as '9', is left out.
		String sqltext = DBUtility.getSELECTStatement("updateman.patch", COLUMN_NAMES);
		sqltext += " WHERE Activate in ('0', '1') order by uploaddate desc";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch(SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordsInActivate(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("updateman.patch", COLUMN_NAMES);
		// Narrower than getRecordsWithOutDelete: only Activate '1' is kept, in the same
		// newest-first order.
		sqltext += " WHERE Activate in ('1') order by uploaddate desc";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch(SQLException e) {
			throw e;
		}
	}
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.patch", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			// Placeholder i takes the value stored under COLUMN_NAMES[i-1], so the order of
			// COLUMN_NAMES must match the column order getINSERTStatement writes, and a value of
			// the wrong Java type under any key fails its cast with ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			// The sixth value must be a java.sql.Timestamp, not a java.util.Date or a string, or
			// the cast throws before the statement runs.
			s.setTimestamp(6, (Timestamp)record.get(COLUMN_NAMES[5]));
			s.setString(7, (String)record.get(COLUMN_NAMES[6]));
			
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
		// Columns are named explicitly here, so unlike insert this statement does not depend on
		// COLUMN_NAMES order; PatchUID only picks the row and is never changed.
		String sqltext = "UPDATE updateman.patch SET UpdateAppUID = ?, Description = ?, Reversion = ? , "
				+ "Activate = ?, UploadDate = ?, Details = ? WHERE PatchUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("UpdateAppUID"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("Reversion"));
			s.setString(4, (String)record.get("Activate"));
			s.setTimestamp(5, (Timestamp)record.get("UploadDate"));
			s.setString(6, (String)record.get("Details"));
			s.setString(7, (String)record.get("PatchUID")); // for where
			
			// Returns the number of rows changed, so 0 means no patch had that PatchUID.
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
	public int updateActivate(Connection con, String uid, String activate) throws SQLException {
		// Only Activate is written and the rest of the row is left as it is, which makes this the
		// call to use when only Activate changes.
		String sqltext = "UPDATE updateman.patch SET Activate = ? WHERE PatchUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, activate);
			s.setString(2, uid);
			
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
}
