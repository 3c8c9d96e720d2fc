/*
 * Deletes and reads GroupMember rows for one GroupUID over a Connection the caller supplies. The
 * delete uses a PreparedStatement closed in finally, and the read uses DBUtility.executeSELECT.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBGroupMember;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBGroupMember implements IDBGroupMember{

	@Override
	public int deleteByGroupUid(Connection con, String groupUid) throws SQLException {
		String sqltext = "DELETE FROM GroupMember WHERE GroupUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	s.setString(1, groupUid);
			
	       	// Returns the number of member rows removed, or 0 when the group had none.
	       	int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}

	@Override
	public void getRecordByGroupUid(Connection con, String groupUid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("GroupMember", COLUMN_NAMES);
		// All member rows of the group are written into the caller's Vector; the query has no
		// ORDER BY, so their order is unspecified.
		sqltext += " WHERE GroupUID = ?";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, groupUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
}
