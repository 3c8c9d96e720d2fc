/*
 * Reads and writes rows of the updateman.updatergroup table over a JDBC connection the caller
 * supplies. The two read methods build a SELECT from COLUMN_NAMES through DBUtility and have it
 * fill the caller's map or vector. Insert, update and delete each prepare one statement, bind
 * values from the arguments or the record map, return the affected-row count and close the
 * statement. The connection is left open, so commit and transaction handling stay with the caller.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBUpdaterGroup implements IDBUpdaterGroup {
	@Override
	public void getRecord(Connection con, String uid,
			Map<String,Object> record) throws SQLException {
		// The shared SELECT is narrowed by GroupUID, bound as its single parameter, and the result
		// lands in the caller's record map instead of being returned.
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updatergroup", COLUMN_NAMES);
		sqltext += " WHERE GroupUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		}catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con,
			Vector<Map<String, Object>> records) throws SQLException {
		// With no WHERE clause appended, every group row is requested into records.
		String sqltext = DBUtility.getSELECTStatement(
				"updateman.updatergroup", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updatergroup", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// Values are bound in COLUMN_NAMES order, so these five positions must stay aligned
			// with the INSERT column list built from the same array; a non-String entry throws
			// ClassCastException before the statement runs.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			// A failed close is only reported, so it cannot replace the row count or the
			// SQLException from the statement itself.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Column keys are written out here instead of taken from COLUMN_NAMES; GroupUID is the
		// match key, bound last and never changed by this statement.
		String sqltext = "UPDATE updateman.updatergroup SET GroupName = ?, Description = ?, Activate = ?, Details = ? WHERE GroupUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
			s.setString(1, (String)record.get("GroupName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("Activate"));
			s.setString(4, (String)record.get("Details"));
			s.setString(5, (String)record.get("GroupUID"));
			
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int delete(Connection con, String groupUid) throws SQLException {
		String sqltext = "DELETE FROM updateman.updatergroup WHERE GroupUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, groupUid);
			
			// A UID that matches no group deletes nothing and returns 0.
			int ret = s.executeUpdate();
			return ret;
		}catch(SQLException e) {
			throw e;
		}finally{
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

}
