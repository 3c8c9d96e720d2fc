/*
 * Reads, inserts and deletes rows of streamjob.actionhistory, which can be selected or deleted by
 * actionuid, jobuid, brokeruid or job and broker together, and purged by lastupdatetime. Reads go
 * through StreamDBUtil.executeSELECT. Writes prepare and bind their own statement and close it in
 * a finally block that drops close errors. The statement work in each database method is caught as
 * Exception and rethrown wrapped in SQLException. The shared instance from getInstance holds no
 * per-call state.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamActionHistory;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database access for records in table streamjob.actionhistory.
 */
public class DBStreamActionHistory implements IDBStreamActionHistory {
	
	/**
	 * The lazily created shared instance.
	 */
	private static DBStreamActionHistory dbStreamActionHistory;
	
	private DBStreamActionHistory() {
		
	}
	
	/**
	 * Builds the instance on the first call and returns the stored one afterwards.
	 */
	public static DBStreamActionHistory getInstance() {
		if (dbStreamActionHistory == null)
			dbStreamActionHistory = new DBStreamActionHistory();
		return dbStreamActionHistory;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String actionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES);
		builder.append(" WHERE actionuid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), actionuid);
			// Returns the first matching row, or an empty map when there is no match.
			return recordList.size()<1 ? new HashMap<String, Object>() : recordList.get(0);
		}	
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES);
		try {
			// Has no WHERE clause, so every history row comes back in one list.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByJob(Connection con, String jobuid) 
			throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByBroker(Connection con, String brokeruid) 
			throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES);
		builder.append(" WHERE brokeruid = ? ");
		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), brokeruid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByJobAndBroker(Connection con, String jobuid, String brokeruid) 
			throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES);
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		try {
			// A row matches only when both jobuid and brokeruid equal the arguments.
			return StreamDBUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public String insert(Connection con, Map<String, Object> record) throws SQLException {
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.actionhistory", ACTION_HISTORY_COLUMN_NAMES_INSERT);
		PreparedStatement s = null;
		// The uid is taken from the record and returned; no generated key is read back.
		String uid = (String)record.get(ACTION_HISTORY_COLUMN_NAMES[0]);
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, uid);
			// Placeholders 1 to 6 take string columns and 7 to 10 take int columns. Values are
			// read from ACTION_HISTORY_COLUMN_NAMES by index while the SQL lists
			// ACTION_HISTORY_COLUMN_NAMES_INSERT, so the first ten entries of both arrays must
			// match position by position.
			s.setString(2, (String)record.get(ACTION_HISTORY_COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(ACTION_HISTORY_COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(ACTION_HISTORY_COLUMN_NAMES[3]));
			s.setString(5, (String)record.get(ACTION_HISTORY_COLUMN_NAMES[4]));
			s.setString(6, (String)record.get(ACTION_HISTORY_COLUMN_NAMES[5]));
			// Unboxing needs an Integer in the map; a null or another type throws inside the try
			// and reaches the caller as SQLException.
			s.setInt(7, (int)record.get(ACTION_HISTORY_COLUMN_NAMES[6]));
			s.setInt(8, (int)record.get(ACTION_HISTORY_COLUMN_NAMES[7]));
			s.setInt(9, (int)record.get(ACTION_HISTORY_COLUMN_NAMES[8]));
			s.setInt(10, (int)record.get(ACTION_HISTORY_COLUMN_NAMES[9]));
			s.executeUpdate();
			return uid;
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			// Close failures are dropped so that they cannot hide the insert's result or its
			// exception.
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}
	
	@Override
	public int delete(Connection con, String actionuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.actionhistory");
		builder.append(" WHERE actionuid = ?");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, actionuid);
			// Returns the number of rows removed, which is 0 when no row has that actionuid.
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByJob(Connection con, String jobuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.actionhistory");
		builder.append(" WHERE jobuid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			// Removes history for the job across all brokers.
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByBroker(Connection con, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.actionhistory");
		builder.append(" WHERE brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, brokeruid);
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByJobAndBroker(Connection con, String jobuid, String brokeruid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.actionhistory");
		builder.append(" WHERE jobuid = ? AND brokeruid = ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, jobuid);
			s.setString(2, brokeruid);
			// Deletes only rows where both jobuid and brokeruid match.
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}

	@Override
	public int deleteByDate(Connection con, Date date) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.actionhistory");
		// Uses <= so that rows stamped exactly at the cutoff are deleted too.
		builder.append("WHERE lastupdatetime <= ? ");
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(builder.toString());
			// The Timestamp gets the Date's full millisecond value, so any time of day it carries
			// counts in the comparison. A null date throws NullPointerException here, which the
			// caller receives wrapped in SQLException.
			s.setTimestamp(1, new Timestamp(date.getTime()));
			// Returns how many history rows were purged.
			return s.executeUpdate();
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
		finally {
			if (s!=null) try {s.close();}catch(SQLException e) {}
		}
	}
}
