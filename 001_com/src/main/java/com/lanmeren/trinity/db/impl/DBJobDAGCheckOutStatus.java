/*
 * Keeps the checkout state of a job DAG in JobDAGCheckOutStatus, keyed by JobDAGUID, with the same
 * user, address, time and comment fields as the job-level table. insert falls back to update when
 * the INSERT throws, but here update rethrows its own errors. The insert's exception is also
 * rethrown when the fallback changes no row, so a failed save reaches the caller as an exception.
 * getJobDAGName reads the DAG's name from the separate JobDAG table.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * JobDAGCheckOutStatus table data manager.
 */
public class DBJobDAGCheckOutStatus implements IDBJobDAGCheckOutStatus {

	public DBJobDAGCheckOutStatus(){

	}

	/**
	 * Binds five String values from the record in COLUMN_NAMES order.
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = 
			DBUtility.getINSERTStatement("Jobdagcheckoutstatus", COLUMN_NAMES);
		
		PreparedStatement statement = null;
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
			int rows = update(con, record);
			// A count of 0 means the fallback found no row for this JobDAGUID, so the original
			// insert exception is rethrown rather than reporting success. If update itself throws,
			// that exception propagates instead, and finally still closes the insert statement.
			if (rows == 0) {
				throw e;
			}
			return rows;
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
	 * Rewrites the four status fields for the JobDAGUID taken from the map, using literal key
	 * names. It returns 0 when no row matches, and the insert fallback relies on that value.
	 */
	public int update(Connection con, Map<String, Object> record) throws SQLException {

		String sqltext = 
			"UPDATE JobDAGCheckOutStatus SET CheckOutUserUID = ?, FromIp = ?, CheckOutTime = ?, Comment = ? WHERE JobDAGUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);

			statement.setString(1, (String)record.get("CheckOutUserUID"));
			statement.setString(2, (String)record.get("FromIp"));
			statement.setString(3, (String)record.get("CheckOutTime"));
			statement.setString(4, (String)record.get("Comment"));
			statement.setString(5, (String)record.get("JobDAGUID"));
	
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

	/**
	 * Returns the number of rows deleted for the DAG, 0 if it had none.
	 */
	public int delete(Connection con,String jobdaguid) throws SQLException {
		String sqltext = "DELETE FROM JobDAGCheckOutStatus WHERE JobDAGUID = ?";
		PreparedStatement statement = null;

		try {
			statement = con.prepareStatement(sqltext);

			statement.setString(1,jobdaguid);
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

	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
	{
		// Fills record with the status row whose JobDAGUID matches uid.
		String sqltext = DBUtility.getSELECTStatement("Jobdagcheckoutstatus", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int duplicate(Connection con, String oldjobuid,
			String newjobuid, String newjobdagname, String newjobdagdesc,
			String newcategoryuid) throws SQLException {
		
		
		return 0;
	}

	public static String useruid;
	public static String userip;
	public static String time;
	public static String comment;
	
	@Override
	public String getCheckOutUserUID(Connection con, String uid)
			throws SQLException {
		
		return null;
	}

	@Override
	public boolean isNameExisting(Connection con, String cateuid, String jobname)
			throws SQLException {
		return false;
	}

	@Override
	public boolean isNameExisting(Connection con, String cateuid,
			String jobuid, String jobname) throws SQLException {
		return false;
	}

	@Override
	public int moveJob(Connection con, String jobuid, String newjobname,
			String newjobdesc, String newcateuid) throws SQLException {
		return 0;
	}

	/**
	 * Returns DAGName from the first matching JobDAG row, or null when nothing matches. The
	 * ResultSet is released when the statement is closed in finally, because JDBC closes a
	 * statement's open result set along with it.
	 */
	public String getJobDAGName(Connection con, String jobdaguid)
			throws SQLException
	{
		String sqltext = "SELECT DAGName FROM JobDAG WHERE JobDAGUID = ?";
		String jobname = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = con.prepareStatement(sqltext);
			statement.setString(1, jobdaguid);

			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				jobname = resultSet.getString(1);
			}
			return jobname;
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

	
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		
	}

	@Override
	public void getRecordsByCategory(Connection con, String catUUID,
			Vector<Map<String, Object>> records) throws SQLException {
		
	}

	
	@Override
	public void getRecordsByName(Connection con, String name,
			Vector<Map<String, Object>> records) throws SQLException {
		
	}
}
