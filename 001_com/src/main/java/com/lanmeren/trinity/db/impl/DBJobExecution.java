/*
 * Stores and reads each job's execution settings in the JobExecution table, one row per JobUID.
 * Before most reads and writes, check probes once whether the table has a HolidayUID column and
 * caches the answer in two instance fields. That answer picks the column list, NEW_COLUMN_NAMES or
 * COLUMN_NAMES, used by the SELECT, INSERT and UPDATE statements. Each method prepares its own
 * statement on the caller's connection, closes it in finally and passes SQL errors up, while the
 * connection and any transaction stay with the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobExecution;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobExecution implements IDBJobExecution {

	/**
	 * True once a probe has succeeded; while it is false, check runs the probe again on the next
	 * call.
	 */
	private boolean checkHoliday = false;
	/**
	 * Cached probe result; it stays false until a probe succeeds, so the shorter column list is
	 * used before then.
	 */
	private boolean holidayColumnFlag = false;

	/**
	 * Returns the number of rows removed, 0 when the JobUID has no row.
	 */
	public int delete(Connection con, String jobuid) throws SQLException {
		String sqltext = "DELETE FROM JobExecution WHERE JobUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobuid);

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
	 * Always uses NEW_COLUMN_NAMES and skips check, so it assumes the holiday columns exist.
	 */
	public void getRecordByJobForVersion(Connection con, Map<String, Object> record, String uid) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("JobExecution", DBJobExecution.NEW_COLUMN_NAMES);		
		sqltext +=" WHERE JobUID = ?";	
		try {
			DBUtility.executeSELECT(con, sqltext, DBJobExecution.NEW_COLUMN_NAMES, record, uid);
		} catch (SQLException e) {	
			
			throw e;
		}
		
	}
	

	public void getRecord(Connection con, String uid,
			Map<String, Object> record) throws SQLException {
		// Must run first so that holidayColumnFlag reflects the table before a column list is
		// chosen.
		check(con);
		
		if(holidayColumnFlag){
			String sqltext = DBUtility.getSELECTStatement("JobExecution", DBJobExecution.NEW_COLUMN_NAMES);		
			sqltext +=" WHERE JobUID = ?";	
			try {
				DBUtility.executeSELECT(con, sqltext, DBJobExecution.NEW_COLUMN_NAMES, record, uid);
			} catch (SQLException e) {	
				
				throw e;
			}
		}else{
			String sqltext = DBUtility.getSELECTStatement("JobExecution", DBJobExecution.COLUMN_NAMES);		
			sqltext +=" WHERE JobUID = ?";	
			try {
				DBUtility.executeSELECT(con, sqltext, DBJobExecution.COLUMN_NAMES, record, uid);
			} catch (SQLException e) {	
				
				throw e;
			}
		}	
	}

	/**
	 * Copies one job's execution row to another JobUID. getRecord runs check first, so the insert
	 * that follows uses the same column list the row was read with.
	 */
	public void duplicate(Connection con, String oldjobuid, String newjobuid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		getRecord(con, oldjobuid, record);
		// An empty map after the lookup is taken as no source row, and nothing is inserted.
		if (0 == record.size()) {
			return;
		}

		record.put("JobUID", newjobuid);
		insert(con, record);
	}

	/**
	 * Each value is cast to String, so the map must hold Strings or null under the column names;
	 * any other type fails with ClassCastException.
	 */
	public int insert(Connection con, Map<String, Object> record)
			throws SQLException {
		check(con);
		
		if(holidayColumnFlag){
			String sqltext = DBUtility.getINSERTStatement("JobExecution",
					DBJobExecution.NEW_COLUMN_NAMES);
			PreparedStatement s = null;
			try {

				s = con.prepareStatement(sqltext);
				// Parameters 1 to 9 take the first nine names of NEW_COLUMN_NAMES, in array order.
				s.setString(1, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[0]));
				s.setString(2, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[1]));
				s.setString(3, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[2]));
				s.setString(4, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[3]));
			    s.setString(5, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[5]));
				s.setString(7, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[6]));
				s.setString(8, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[7]));
				s.setString(9, (String) record.get(DBJobExecution.NEW_COLUMN_NAMES[8]));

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
		}else{
			String sqltext = DBUtility.getINSERTStatement("JobExecution",
					DBJobExecution.COLUMN_NAMES);
			PreparedStatement s = null;
			try {

				s = con.prepareStatement(sqltext);
				// Parameters 1 to 7 take the first seven names of COLUMN_NAMES.
				s.setString(1, (String) record.get(DBJobExecution.COLUMN_NAMES[0]));
				s.setString(2, (String) record.get(DBJobExecution.COLUMN_NAMES[1]));
				s.setString(3, (String) record.get(DBJobExecution.COLUMN_NAMES[2]));
				s.setString(4, (String) record.get(DBJobExecution.COLUMN_NAMES[3]));
			    s.setString(5, (String) record.get(DBJobExecution.COLUMN_NAMES[4]));
				s.setString(6, (String) record.get(DBJobExecution.COLUMN_NAMES[5]));
				s.setString(7, (String) record.get(DBJobExecution.COLUMN_NAMES[6]));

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

	public int update(Connection con, Map<String, Object> record)
			throws SQLException {
		check(con);

		// The trailing space lets the optional holiday clause and the WHERE clause be appended
		// directly.
		String sqltext = "UPDATE JobExecution SET WCalendarUID = ?, Activate = ?, ApplyDateRule = ?, ExecutionType = ?, ApplyTimeRule = ? ";
		if(holidayColumnFlag){
			sqltext+=" ,HolidayUID = ?, ConflictRule = ? "; 
		}	
		sqltext+=" WHERE JobUID = ?";
		
		PreparedStatement s = null;
		try {

			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get("WCalendarUID"));
			s.setString(2, (String) record.get("Activate"));
			s.setString(3, (String) record.get("ApplyDateRule"));
			s.setString(4, (String) record.get("ExecutionType"));
			s.setString(5, (String) record.get("ApplyTimeRule"));
			
			// Placeholder positions shift with the column set: with the holiday columns JobUID is
			// parameter 8, after HolidayUID (6) and ConflictRule (7); without them it is parameter
			// 6.
			if(holidayColumnFlag){
				s.setString(6, (String) record.get("HolidayUID"));
				s.setString(7, (String) record.get("ConflictRule"));
				s.setString(8, (String) record.get("JobUID"));
			}else{
				s.setString(6, (String) record.get("JobUID"));
			}
			
			// Returns the count of rows changed; 0 means no row has that JobUID.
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
	 * Appends every row of the table to records, using the column list chosen by the cached probe.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records)
			throws SQLException {
		check(con);
		
		if(holidayColumnFlag){
			
			String sqltext = DBUtility.getSELECTStatement("JobExecution", DBJobExecution.NEW_COLUMN_NAMES);		
			try {
				DBUtility.executeSELECT(con, sqltext, DBJobExecution.NEW_COLUMN_NAMES, records);
			} catch (SQLException e) {	
				
				throw e;
			}	
		}else{
			
			String sqltext = DBUtility.getSELECTStatement("JobExecution", DBJobExecution.COLUMN_NAMES);		
			try {
				DBUtility.executeSELECT(con, sqltext, DBJobExecution.COLUMN_NAMES, records);
			} catch (SQLException e) {	
				
				throw e;
			}
		}
		
	}

	/**
	 * Only a syntax or missing-column error from the probe (SQLState class 42) counts as "column
	 * missing". That includes a database that rejects the LIMIT syntax, which also gives false.
	 */
	public boolean checkHolidayColumnExist(Connection con) throws SQLException {
		
		// The result set is never read; the statement only has to execute for the column to count
		// as present.
		String sql = "SELECT holidayuid FROM JobExecution limit 1";
		PreparedStatement ps = null;
		try{
			
			ps = con.prepareStatement(sql);		
			ps.executeQuery();		
			return true;
			
		} catch (SQLException e){
			// Any other failure, such as a connection error whose SQLState starts with "08", is
			// rethrown instead of being read as a missing column.
			if (e.getSQLState() == null || !e.getSQLState().startsWith("42")) {
				throw e;
			}
			return false;
		}
	
		finally{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}		
		}		
	}
	
	/**
	 * Probes at most once per instance as long as the probe succeeds. After a failure the error is
	 * reported, not thrown, so callers go on with the previous flag value and the next call probes
	 * again.
	 */
	private void check(Connection con){
		if(!checkHoliday){
			try{
				holidayColumnFlag = this.checkHolidayColumnExist(con);
				checkHoliday = true;
			}catch(SQLException e){
				ErrorReport.report(e, "close resource failed.");
			}
						
		}else{
			return;
		}		
	}
	

}
