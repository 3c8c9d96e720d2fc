/*
 * Reads and deletes exclusion rows that link job flows to exclude frequencies, and can delete by
 * either the frequency side or the flow side. Each delete returns the number of rows removed, 0
 * when none match.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobFlowExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobFlowExclude implements IDBJobFlowExclude {

	/**
	 * Appends every row of JobFlowExclude to records, with no filter or ordering.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobFlowExclude", COLUMN_NAMES);		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {	
			throw e;
		}		
	}

	/**
	 * Removes all rows that point at one exclude frequency, whichever flows they belong to.
	 */
	public int deleteByExcludeFreq(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM JobFlowExclude WHERE ExcludeFrequencyUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);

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
	 * Removes all exclusions for one flow, across every exclude frequency.
	 */
	public int deleteByFlow(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM JobFlowExclude WHERE JobFlowUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);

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
}
