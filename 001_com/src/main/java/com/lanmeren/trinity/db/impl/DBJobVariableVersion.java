/*
 * Reads, inserts and deletes rows of JobVariableVersion, which are grouped by a job version uid,
 * using the caller's connection. The list insert repeats the single-row insert and adds up the
 * counts. The delete removes every variable row of one job version.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobVariableVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Purpose: Provides database operations on table JobVariableVersion.
 **/

public class DBJobVariableVersion implements IDBJobVariableVersion {
	
	@Override
	public void getRecord(Connection con, String jobversionuid,
			Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobVariableVersion", COLUMN_NAMES);
		// Fills a list even though it takes one uid, because the filter can match many rows.
		sqltext = sqltext + " WHERE jobversionuid = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobVariableVersion", COLUMN_NAMES);
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			// Parameters 1 to 4 come from the first four COLUMN_NAMES entries in order, so the
			// generated INSERT must use the same order. Each value is cast to String.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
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
	public int insert(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Inserts the rows one by one; a failure ends the loop and leaves the earlier rows already
		// written.
		int i = 0;
		for (Map<String, Object> record: records){
			i += insert(con, record);
		}
		return i;
	}
	
	@Override
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
		// Removes every variable row stored under the given job version uid in one statement.
		final String sqltext = "DELETE FROM JobVariableVersion WHERE JobVersionUID = ?";
		PreparedStatement s = null; 
		try { 
			s = con.prepareStatement(sqltext);
			s.setString(1, jobVerUid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		}
		finally {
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
