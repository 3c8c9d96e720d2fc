/*
 * Reads, deletes and inserts FrequencyRelation rows, which pair a FrequencyUID with a
 * FreqCategoryUID. It uses the same SQL-building and PreparedStatement pattern as the other DB
 * classes, over a Connection the caller supplies.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBFrequencyRelation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

public class DBFrequencyRelation implements IDBFrequencyRelation{
	
	@Override
	public void getRecordsByFqUid(Connection con, String freqUid, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("FrequencyRelation", COLUMN_NAMES);
		// The result goes into a single Map, so this fills one record for the frequency, not a
		// list.
		sqltext += " WHERE FrequencyUID = ?";
		
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, freqUid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public int delete(Connection con, String fUid) throws SQLException {
		// Deletes every relation row of the frequency and returns how many went, or 0 when it had
		// none.
		String sqltext = "DELETE FROM FrequencyRelation WHERE FrequencyUID = ?";
		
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
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getINSERTStatement("FrequencyRelation", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
	       	// Both values are bound in COLUMN_NAMES order and must be Strings or null.
	       	s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			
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
