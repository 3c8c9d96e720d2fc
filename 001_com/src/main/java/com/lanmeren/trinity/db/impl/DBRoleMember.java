/*
 * Reads and deletes RoleMember rows, which pair role UIDs with user UIDs. Most lookups add a WHERE
 * clause to the SELECT that DBUtility builds from COLUMN_NAMES, and DBUtility.executeSELECT binds
 * the arguments and appends rows to the caller's Vector. The role-list lookup instead joins
 * TrinityUser to add each member's user ID.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBRoleMember;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBRoleMember implements IDBRoleMember {

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByRoleUid(Connection con, String roleUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		sqltext += " WHERE RoleUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, roleUid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordByUids(Connection con, String roleuid, String useruid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		// Both UIDs must match, so only rows for that exact role and user pairing are appended.
		sqltext += " Where roleuid = ? And useruid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, roleuid, useruid);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	@Override
	public int deleteByUid(Connection con, String roleUid) throws SQLException {
		// Removes every membership of the role and returns the affected row count, which is zero
		// when the role has no members.
		String sqltext = "DELETE FROM RoleMember WHERE RoleUID = ?";
		PreparedStatement s = null;
		int ret;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, roleUid);
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					// A close failure is only reported, so the delete count is still returned.
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}

	@Override
	public void getRecordsByRoleUidList(Connection con, List<String> roleUidList, Vector<Map<String, Object>> records)
			throws SQLException {
		// A null or empty list returns early and leaves records untouched, since an empty IN ()
		// list is not valid SQL.
		if (roleUidList == null || roleUidList.size() == 0) {
			return;
		}
		
		String uids = "";
		for (String uid : roleUidList) {
			// Adds one placeholder per UID. For three UIDs the loop yields "?,?,?," and the trim
			// below leaves "?,?,?".
			uids += "?,";
		}
		if (uids.length() > 0 && uids.lastIndexOf(",") != -1) {
			uids = uids.substring(0, uids.length() - 1);
		}
		
		String sql = "SELECT m.roleuid, m.useruid, u.userid FROM RoleMember m, TrinityUser u "
				+ " WHERE m.useruid = u.useruid AND "
				+ " m.roleuid in " + "(" + uids + ") "
				+ " ORDER BY m.roleuid";
		
		try {
			String[] COLUMN_NAME = {"roleuid", "useruid", "userid"};
			// This array matches the three selected columns. The whole list is passed as the
			// values for the IN placeholders, in list order.
			DBUtility.executeSELECT(con, sql, COLUMN_NAME, records, roleUidList);
		} catch (SQLException e) {
			throw e;
		}	
	}

	@Override
	public void getRecordsByUserUid(Connection con, String userUid, Vector<Map<String, Object>> records)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("RoleMember", COLUMN_NAMES);
		sqltext += " WHERE UserUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, userUid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
