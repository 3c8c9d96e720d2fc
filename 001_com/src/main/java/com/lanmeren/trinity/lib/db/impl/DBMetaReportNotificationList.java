/*
 * Manages rows of the metareportnotificationlist table, keyed by destinationuid, over a JDBC
 * connection that stays open and owned by the caller. insert writes a full row, update changes
 * only its activate value, delete removes it, getRecords lists every row, and isUidExisting checks
 * whether a key is already in use. Each statement is closed in a finally block, and any error from
 * that close is ignored so the result or original exception is kept.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaReportNotificationList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaReportNotificationList implements IDBMetaReportNotificationList
{
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		// All three values are bound as strings, by position, in COLUMN_NAMES order.
		String sqltext =  DBUtility.getINSERTStatement("metareportnotificationlist", COLUMN_NAMES);
	
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
			statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
			statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	@Override
	public int update(Connection con, String uid, String activate) throws SQLException
	{
		// Only the activate column changes. When no row has the given destinationuid the method
		// returns 0 and throws nothing.
		String sqltext =  "UPDATE metareportnotificationlist SET activate = ?  WHERE destinationuid = ?";
		
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			
			statement.setString(1, activate);
			statement.setString(2, uid);
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}	
		
	@Override
	public int delete(Connection con, String uid) throws SQLException
	{
		String sqltext =  "DELETE FROM metareportnotificationlist WHERE destinationuid = ?";
		
		PreparedStatement statement = null;
		try
		{
			statement = con.prepareStatement(sqltext);
			statement.setString(1, uid);
			
			int ret = statement.executeUpdate();
			
			return ret;
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					//ignore exception
				}
			}
		}
	}
	
	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException 
	{
		// The query has no WHERE or ORDER BY, so every row is appended to records in whatever
		// order the database returns.
		String sqltext =  DBUtility.getSELECTStatement("metareportnotificationlist", COLUMN_NAMES);
		
		try
		{
		    DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public boolean isUidExisting(Connection con, String uid) throws SQLException 
	{
		String sqltext =  "SELECT 1 FROM metareportnotificationlist WHERE destinationuid = ?";
		// True only when the returned string is non-null and ends with "1". Any other result,
		// including null, means the uid is free.
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		
		if(result != null && result.endsWith("1"))
			return true;
		else
			return false;
	}
}
