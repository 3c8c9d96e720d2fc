/*
 * Reads, inserts and deletes JobAlertVersion rows keyed by job version UID, using DBUtility to
 * build column lists from COLUMN_NAMES. Each method runs on a connection the caller supplies, and
 * committing and closing that connection are left to the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobAlertVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBJobAlertVersion implements IDBJobAlertVersion {

	@Override
	public void getRecord(Connection con, String jobversionuid, Map<String, Object> record)
			throws SQLException {
		// The WHERE clause is appended to the generated SELECT, so record is filled with the row
		// matching jobversionuid, keyed by COLUMN_NAMES.
		String sqltext = DBUtility.getSELECTStatement("JobAlertVersion", COLUMN_NAMES);
		sqltext += " WHERE jobversionuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobversionuid);
		}
		catch(SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = DBUtility.getINSERTStatement("JobAlertVersion", COLUMN_NAMES);
		
		PreparedStatement s = null;
		
		try {
			s = con.prepareStatement(sqltext);
			
			// Parameter positions follow COLUMN_NAMES order, which matches the column list of the
			// generated INSERT. Each of the first five values must be a String or null.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(COLUMN_NAMES[4]));
			// The sixth value is turned into text and then parsed, so an Integer 3 and the string
			// "3" both bind as 3. A missing value becomes the text "null" and throws
			// NumberFormatException.
			s.setInt(6, Integer.valueOf(record.get(COLUMN_NAMES[5])+""));
			
			return s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}

	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
		
		String sqltext = "DELETE FROM JobAlertVersion WHERE JobVersionUID = ?"; 

		PreparedStatement s = null;
		
		try {
			
			s = con.prepareStatement(sqltext);
			
			s.setString(1, jobVerUid);
			
			s.executeUpdate();
		}
		catch(SQLException e) {
			throw e;
		}
		finally {
			if(s != null) {
				try {
					s.close();
				}
				catch(SQLException e) {
				}
			}
		}
	}
}
