/*
 * Reads received-file log entries through the View_ReceiveFileLog view, filtered by task, by job
 * or by both, and deletes entries from the ReceiveFileLog table. The deletes do not prepare
 * statements themselves. Each builds a column-name array and a matching record map and hands both,
 * with the SQL, to DBUtility.executeUpdate.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBReceivedFileLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBReceivedFileLog implements IDBReceivedFileLog {

	public void getRecordsByTaskUID(Connection con, String taskuid, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("View_ReceiveFileLog", COLUMN_NAMES);
		sqltext += " WHERE TaskUID = ? ORDER BY ReceiveFileName ASC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Lists the newest receipts first, and orders files received at the same moment by name.
	 */
	public void getRecordsByJobUID(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("View_ReceiveFileLog", COLUMN_NAMES);
		sqltext += " WHERE JobUID = ? ORDER BY FileReceivedDatetime DESC, ReceiveFileName ASC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void getRecordsByTaskUIDandJobUID(Connection con, String taskuid, String jobuid, Vector<Map<String, Object>> records) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("View_ReceiveFileLog", COLUMN_NAMES);
		sqltext += " WHERE TaskUID = ? AND JobUID = ? ORDER BY ReceiveFileName ASC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * The columns array names the record keys in the same order as the three placeholders.
	 * Reordering either the WHERE clause or the array alone would put values against the wrong
	 * columns. Returns the number of rows removed.
	 */
	public int delete(Connection con, String taskuid, String jobuid, String rcvfile) throws SQLException {
		String sqltext = "DELETE FROM ReceiveFileLog WHERE TaskUID = ? AND JobUID = ? AND ReceiveFileName = ?";
		String[] columns = new String[] { "TaskUID", "JobUID", "ReceiveFileName" };
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("TaskUID", taskuid);
		record.put("JobUID", jobuid);
		record.put("ReceiveFileName", rcvfile);
		return DBUtility.executeUpdate(con, sqltext, columns, record);
	}

	/**
	 * Works like the three-argument delete but without the TaskUID condition, so the file's
	 * entries are removed for every task of the job.
	 */
	public int delete(Connection con, String jobuid, String rcvfile) throws SQLException {
		String sqltext = "DELETE FROM ReceiveFileLog WHERE JobUID = ? AND ReceiveFileName = ?";
		String[] columns = new String[] { "JobUID", "ReceiveFileName" };
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("JobUID", jobuid);
		record.put("ReceiveFileName", rcvfile);
		return DBUtility.executeUpdate(con, sqltext, columns, record);
	}
}
