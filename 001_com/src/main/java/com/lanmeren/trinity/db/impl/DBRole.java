/*
 * Reads and deletes rows of the Role table on a Connection supplied by the caller. The readers
 * return all roles sorted by role name, a single role looked up by UID or by name, or the roles
 * matching a list of UIDs.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBRole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBRole implements IDBRole 
{
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("Role", COLUMN_NAMES);
		sqltext += " order by rolename";
		try 
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} 
		catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Returns the number of Role rows removed, 0 when roleUid matches none.
	 */
	public int delete(Connection con, String roleUid) throws SQLException {
		String sqltext = "DELETE FROM Role WHERE RoleUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, roleUid);
			int ret = s.executeUpdate();
			return ret;
		} catch(SQLException e) {
			throw e;
		}
		finally {
			if (s != null) try { s.close(); } catch(SQLException e) { ErrorReport.report(e, "close resource failed."); }
		}
	}

	public void getRecord(Connection con, String roleUid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("Role", COLUMN_NAMES);
		sqltext += " WHERE RoleUID = ?";
		try 
		{			
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, roleUid);
		} 
		catch (SQLException e) 
		{
			throw e;
		}
	}

	public void getRecordByName(Connection con, String roleName, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("Role", COLUMN_NAMES);
		sqltext += " WHERE RoleName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, roleName);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void getRecordsByUidList(Connection con, List<String> uidList, Vector<Map<String, Object>> records) throws SQLException 
	{
		// A null or empty list returns at once and leaves records untouched, so no SQL with an
		// empty IN () is ever built.
		if(uidList == null || uidList.size() == 0){
			return;
		}
		
		// one bind placeholder per uid
		String uids = "";
		for(String uid : uidList)
		{
			uids += "?,";
		}
		
		// Strips the trailing comma: three uids give "?,?,?," and then "?,?,?".
		if(uids.length() > 0 && uids.lastIndexOf(",") != -1){
			uids = uids.substring(0, uids.length() - 1);
		}
		
		String sqltext = DBUtility.getSELECTStatement("Role", COLUMN_NAMES);
		sqltext += " WHERE roleuid IN (" + uids + ")";
		try {
			// uidList supplies the placeholder values, and the number of placeholders equals its
			// size.
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uidList);
		} catch (SQLException e) {
			throw e;
		}
	}
}
