/*
 * Reads and prunes the JobDAGExclude table, whose rows link a job DAG to an exclude frequency.
 * getRecords loads every row, with no filter, through DBUtility. The two delete methods each
 * remove rows matching one side of that link and return how many were removed.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAGExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobDAGExclude implements IDBJobDAGExclude
{
	/**
	 * The SELECT has no WHERE clause, so the whole table goes into records.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = 
			DBUtility.getSELECTStatement("JobDAGExclude", COLUMN_NAMES);
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Removes every exclusion that refers to the frequency; returns 0 when none exist.
	 */
	public int deleteByExcludeFreq(Connection con, String freqUID) throws SQLException
	{
		String sqltext = "DELETE FROM JobDAGExclude WHERE ExcludeFrequencyUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, freqUID);
			int ret = statement.executeUpdate();
			return ret;

		} catch (SQLException e) {
			throw e;
		}finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}
	
	/**
	 * Removes every exclusion row of the DAG and returns the count removed.
	 */
	public int deleteByDAG(Connection con, String jobDAGUID) throws SQLException
	{
		String sqltext = "DELETE FROM JobDAGExclude WHERE JobDAGUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, jobDAGUID);
			int ret = statement.executeUpdate();
			return ret;

		} catch (SQLException e) {
			throw e;
		}finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e,"close resource failed.");
				}
			}
		}
	}
}
