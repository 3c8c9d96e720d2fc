/*
 * Reads and writes the FrequencyCategory table over a Connection the caller supplies. SQL comes
 * from DBUtility helpers or literals, reads go through DBUtility.executeSELECT into collections
 * the caller owns, and writes use a PreparedStatement closed in finally. Name checks run a SELECT
 * 1 through DBUtility.executeSystemFunction, and write methods return the executeUpdate row count.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFrequencyCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBFrequencyCategory implements IDBFrequencyCategory{

	/* 
	 *  ===========================Case in which a DB process method return a recordset is special=============================
	 *  ===========================Because ResultSet should be read and closed during here,                ===========================
	 *  ===========================But has a different data set to return to the caller.                   ===========================
	 *  ===========================So data set is reformat and return through a Vector argument, whose data type is a Map. ===========================
	 *  ===========================Any change to a argument variable in a method return back to caller too.============================
	 *  ===========================So the caller may prepare a vector argument and pass it to this function.===========================
	 *  ===========================Reference - IDBFrequencyCategory.java                                           ===========================
	 */   
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		// Categories come back sorted by freqCategoryName.
		String sqltext = DBUtility.getSELECTStatement("FrequencyCategory", COLUMN_NAMES) + " ORDER BY freqCategoryName";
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
	public void getRecord(Connection con,Map<String, Object> record, String fcUid) throws SQLException
	{
		// fcUid fills the single placeholder, and a matching row is written into the caller's Map.
		String sqltext = DBUtility.getSELECTStatement("FrequencyCategory", COLUMN_NAMES) + " WHERE FreqCategoryUID = ?";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, fcUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void getRecordByName(Connection con, String fqcName, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("FrequencyCategory", COLUMN_NAMES) + " WHERE FreqCategoryName = ?";
				
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, fqcName);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public boolean isNameExisting(Connection con, String name) throws Exception
	{
		String sqltext = "SELECT 1 FROM FrequencyCategory WHERE FreqCategoryName = ?";
	
		String result = DBUtility.executeSystemFunction(con, sqltext, name);		
		// True only for a non-null result ending in "1"; null or anything else means the name is
		// not taken.
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isNameExisting(Connection con, String fcUid, String name) throws Exception
	{
		// Excluding fcUid lets a category keep its own name when edited, while a clash with any
		// other category is still caught.
		String sqltext = "SELECT 1 FROM FrequencyCategory WHERE FreqCategoryUID <> ? AND FreqCategoryName = ?";		
		
		String result = DBUtility.executeSystemFunction(con, sqltext, fcUid, name);		
		if (result != null && result.endsWith("1"))
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public int delete(Connection con, String fcUid) throws Exception { 
		String sqltext = "DELETE FROM FrequencyCategory WHERE FreqCategoryUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, fcUid);
			
			// Returns 0 when no category has this UID.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if(s != null){
				try {
					s.close();
				} catch (SQLException e) {
					// A close failure is reported and not thrown, so the count or the original
					// exception still reaches the caller.
					ErrorReport.report( e, "close resource failed.");
				}			
			}
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws Exception
	{
		// The three values are bound in COLUMN_NAMES order, matching the placeholder order of the
		// generated INSERT. Because of the cast, each must be a String or null.
		String sqltext = DBUtility.getINSERTStatement("FrequencyCategory", COLUMN_NAMES);
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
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
	public int update(Connection con, Map<String, Object> record) throws Exception
	{
		// FreqCategoryUID is bound last because it is used only in the WHERE clause, and the map
		// must hold it under exactly that key.
		String sqltext = "UPDATE FrequencyCategory SET FreqCategoryName = ?, Description = ?"
				+ " WHERE FreqCategoryUID = ?";
		
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			
	       	s.setString(1, (String)record.get("FreqCategoryName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("FreqCategoryUID"));
			
	       	// Returns 0 when no category has the given UID, so updating a record that is gone does
	       	// not raise.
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
}
