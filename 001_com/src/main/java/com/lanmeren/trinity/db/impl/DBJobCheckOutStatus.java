/*
 * Keeps the checkout state of a job in JobCheckOutStatus, keyed by JobUID: the user holding it,
 * the address it came from, the checkout time and a comment. insert acts as an upsert: any
 * SQLException from the INSERT sends the same record to update. update reports its own SQL errors
 * through ErrorReport and returns 0. As a result, a failed save shows up to callers only as a zero
 * row count, never as an exception from these two methods.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * JobCheckOutStatus table data manager.
 */
public class DBJobCheckOutStatus implements IDBJobCheckOutStatus {

	public DBJobCheckOutStatus(){

	}

	/**
	 * The record must hold all five values as Strings, in COLUMN_NAMES order.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = DBUtility.getINSERTStatement("Jobcheckoutstatus", COLUMN_NAMES);
		
		PreparedStatement statement = null;
		// If preparing, binding or executing throws, the catch runs update with the same map, and
		// that count becomes the result. The finally block still closes this statement afterward.
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
			statement.setString(5, (String)record.get(COLUMN_NAMES[4]));

			int ret = statement.executeUpdate();
			return ret;

		}catch (SQLException e) {
			// insert failed (e.g. row already exists), fall back to update
			return update(con, record);
		}finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	/**
	 * Rewrites all four status fields for the JobUID found in the map, using literal key names. On
	 * SQLException it reports the error and returns 0, which looks the same as having no row to
	 * update, so callers cannot tell the two apart.
	 */
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = 
			"UPDATE JobCheckOutStatus SET CheckOutUserUID = ?, FromIp = ?, CheckOutTime = ?, Comment = ? WHERE JobUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);

			statement.setString(1, (String)record.get("CheckOutUserUID"));
			statement.setString(2, (String)record.get("FromIp"));
			statement.setString(3, (String)record.get("CheckOutTime"));
			statement.setString(4, (String)record.get("Comment"));
			statement.setString(5, (String)record.get("JobUID"));
	
			int ret = statement.executeUpdate();
            return ret;

		} catch (SQLException e) {
			ErrorReport.report(e, "update job checkout status failed.");
			return 0;
		}finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	
	/**
	 * Returns the number of rows removed, 0 when the job had no checkout row.
	 */
	public int delete(Connection con,String jobuid) throws SQLException {
		String sqltext = "DELETE FROM JobCheckOutStatus WHERE JobUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1,jobuid);
			int ret = statement.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	
	}

	public void getRecord(Connection con, String uid,Map<String, Object> record) throws SQLException
	{
		// Fills record with the single status row whose JobUID matches uid.
		String sqltext = DBUtility.getSELECTStatement("Jobcheckoutstatus",COLUMN_NAMES);
		sqltext += " WHERE JobUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

}
