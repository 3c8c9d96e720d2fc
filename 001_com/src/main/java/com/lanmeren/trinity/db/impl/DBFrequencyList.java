/*
 * Reads and writes FrequencyList rows keyed by FrequencyUID over a Connection the caller supplies.
 * Reads go through DBUtility.executeSELECT into a Vector of Maps the caller owns, including two
 * DISTINCT projections of the date and time columns. Writes are a delete of every row for one
 * FrequencyUID and a batch insert that reuses a single PreparedStatement.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFrequencyList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFrequencyList implements IDBFrequencyList {
	
	/* 
	 *  ===========================Case in which a DB process method return a recordset is special=============================
	 *  ===========================Because ResultSet should be read and closed during here,                ===========================
	 *  ===========================But has a different data set to return to the caller.                   ===========================
	 *  ===========================So data set is reformat and return through a Vector argument, whose data type is a Map. ===========================
	 *  ===========================Any change to a argument variable in a method return back to caller too.============================
	 *  ===========================So the caller may prepare a vector argument and pass it to this function.===========================
	 *  ===========================Reference - IDBFrequencyList.java                                           ===========================
	 */   
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException 
	{
		// There is no WHERE or ORDER BY, so every row of the table is returned in whatever order
		// the database gives.
		String sqltext = DBUtility.getSELECTStatement("FrequencyList", COLUMN_NAMES);
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void  getRecordsByUid(Connection con, String freqUid, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("FrequencyList", COLUMN_NAMES);
		// Rows for one frequency come back ordered by Seq.
		sqltext += " WHERE FrequencyUID = ? Order By Seq";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, freqUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void  getDBFrequencyListDistinctByDate(Connection con, String freqUid, Vector<Map<String, Object>> records) throws SQLException
	{
		// Each distinct combination of year, month, day and weekday appears once, however many
		// time rows share it. There is no ORDER BY, so the order is unspecified.
		String sql = "SELECT DISTINCT yearnum, monthnum, daynum, weekdaynum "
					+ "FROM Frequencylist WHERE frequencyuid= ?"; 
		
		String[] columns = {"YearNum","MonthNum","DayNum", "WeekdayNum"};
		try
		{
			DBUtility.executeSELECT(con, sql, columns, records, freqUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void  getDBFrequencyListDistinctByTime(Connection con, String freqUid, Vector<Map<String, Object>> records) throws SQLException
	{
		// Works the same way for the time part: each distinct hour and minute pair appears once,
		// unordered.
		String sql = "SELECT DISTINCT hour, minute "
				+ "FROM Frequencylist WHERE frequencyuid= ?"; 

		String[] columns = {"Hour","Minute"};
		try
		{
			DBUtility.executeSELECT(con, sql, columns, records, freqUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public int delete(Connection con, String fUid) throws SQLException {
		
		// Removes all list rows of the frequency in one statement and returns how many went, or 0
		// when there were none.
		String sqltext = "DELETE FROM FrequencyList WHERE FrequencyUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	s.setString(1, fUid);
			
	       	int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}		
	}

	@Override
	public int insert(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("FrequencyList", COLUMN_NAMES);
		
		int ret = 0;
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			// The one statement is rebound and executed for each record, and the counts are
			// summed. An empty vector returns 0 without executing anything, and rows inserted
			// before a failing record are not undone here.
			for(Map<String, Object> record : records){
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				// Positions 2 to 8 must hold non-null Integer values: a null fails when unboxed
				// for setInt, and any other type fails the cast.
				s.setInt(2, (Integer)record.get(COLUMN_NAMES[1]));
				s.setInt(3, (Integer)record.get(COLUMN_NAMES[2]));
				s.setInt(4, (Integer)record.get(COLUMN_NAMES[3]));
				s.setInt(5, (Integer)record.get(COLUMN_NAMES[4]));
				s.setInt(6, (Integer)record.get(COLUMN_NAMES[5]));
				s.setInt(7, (Integer)record.get(COLUMN_NAMES[6]));
				s.setInt(8, (Integer)record.get(COLUMN_NAMES[7]));
				
				ret += s.executeUpdate();
			}
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}
}
