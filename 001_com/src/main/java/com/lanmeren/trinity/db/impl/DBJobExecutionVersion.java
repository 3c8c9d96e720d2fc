/*
 * Writes, deletes and reads the job execution rows kept per job version in JobExecutionVersion,
 * keyed by JobVersionUID; insert binds each value according to its runtime type.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobExecutionVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBJobExecutionVersion implements IDBJobExecutionVersion{

	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		
		String sqltext = DBUtility.getINSERTStatement("JobExecutionVersion",
				COLUMN_NAMES);
		PreparedStatement s = null;
		try {

			s = con.prepareStatement(sqltext);
			
			// Each COLUMN_NAMES entry becomes parameter i + 1. A String goes through setString, an
			// Integer such as 5 through setInt, and anything else, including the null from a
			// missing key, through setObject.
			for (int i = 0; i < COLUMN_NAMES.length; i++) {	
		
				if (record.get(COLUMN_NAMES[i]) instanceof String) {		
					s.setString(i + 1, (String) record.get(COLUMN_NAMES[i]));	
				}else if (record.get(COLUMN_NAMES[i]) instanceof Integer) {
					s.setInt(i + 1, (Integer) record.get(COLUMN_NAMES[i]));
				}else{
					s.setObject(i + 1, record.get(COLUMN_NAMES[i]));
				}				
			}
			
			int ret = s.executeUpdate();
			return ret;

		} catch (SQLException e) {
			throw e;

		} finally {

			if (s != null) {

				try {

					s.close();

				} catch (SQLException e) {

					ErrorReport.report(e, "close resource failed.");

				}

			}

		}
	
	}

	/**
	 * Returns how many rows carried that JobVersionUID, 0 when there were none.
	 */
	public int deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException {
			
		String sqltext = "DELETE FROM JobExecutionVersion WHERE JobVersionUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobVerUid);

			int ret = s.executeUpdate();
			return ret;

		} catch (SQLException e) {			
			throw e;

		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}

	/**
	 * The jobUid argument is matched against JobVersionUID, and the row's columns are written into
	 * record.
	 */
	public void getRecordByVersion(Connection con, String jobUid, Map<String, Object> record)
			throws SQLException {
	
		String sqltext = DBUtility.getSELECTStatement("JobExecutionVersion", COLUMN_NAMES);		
		sqltext +=" WHERE JobVersionUID = ?";	
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobUid);
		} catch (SQLException e) {	
			
			throw e;
		}
		
	}



}
