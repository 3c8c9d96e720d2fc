/*
 * Reads and writes rows of the streamjob.ftpuser table over a JDBC Connection the caller passes
 * in, through the one shared object that getInstance returns. Each method builds its SQL text with
 * a StreamDBUtil builder over the COLUMN_NAME array. Lookups hand that text to
 * StreamDBUtil.executeSELECT. Writes prepare their own PreparedStatement, bind values by position
 * and close it in a finally block. Failures inside each try block reach the caller as an
 * SQLException wrapping the original, and no method here commits the connection, so transaction
 * control stays with the caller.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBFtpUser;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFtpUser implements IDBFtpUser
{
	/**
	 * Stays null until the first getInstance call creates the object.
	 */
	private static DBFtpUser dbFtpUser = null;
	
	private DBFtpUser()
	{
		
	}
	
	public static DBFtpUser getInstance()
	{
		// The first call creates the object; every later call returns that same one.
		if (dbFtpUser == null)
		{
			dbFtpUser = new DBFtpUser();
		}
		return dbFtpUser;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String useruid) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuser", COLUMN_NAME);
		builder.append(" WHERE useruid = ? ");
		
		try
		{
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), useruid);
			// When nothing matches, the result is an empty mutable map, never null, so callers
			// test isEmpty(); when several rows match, only the first row in the list is returned.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public Map<String, Object> getRecordByUserInfo(Connection con, String useraccount) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuser", COLUMN_NAME);
		builder.append(" WHERE useraccount = ? ");
		
		try
		{
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), useraccount);
			// Same contract as getRecord, keyed on useraccount: an empty map when absent,
			// otherwise the first matching row.
			return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuser", COLUMN_NAME);
		
		try
		{
			// There is no WHERE clause, so this returns every row in the table.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.ftpuser", COLUMN_NAME);
					
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			// Parameters follow COLUMN_NAME order: indexes 0 to 5 as strings, 6 to 10 as ints and
			// 11 to 12 as strings, so the column list from the insert builder must keep that same
			// order.
			ps.setString(1, (String)record.get(COLUMN_NAME[0]));
			ps.setString(2, (String)record.get(COLUMN_NAME[1]));
			ps.setString(3, (String)record.get(COLUMN_NAME[2]));
			ps.setString(4, (String)record.get(COLUMN_NAME[3]));
			ps.setString(5, (String)record.get(COLUMN_NAME[4]));
			ps.setString(6, (String)record.get(COLUMN_NAME[5]));
			// Each (Integer) cast is unboxed to int. A null or absent value therefore throws
			// NullPointerException, and a String value throws ClassCastException; the catch below
			// rethrows either one as an SQLException.
			ps.setInt(7, (Integer)record.get(COLUMN_NAME[6]));
			ps.setInt(8, (Integer)record.get(COLUMN_NAME[7]));
			ps.setInt(9, (Integer)record.get(COLUMN_NAME[8]));
			ps.setInt(10, (Integer)record.get(COLUMN_NAME[9]));
			ps.setInt(11, (Integer)record.get(COLUMN_NAME[10]));
			ps.setString(12, (String)record.get(COLUMN_NAME[11]));
			ps.setString(13, (String)record.get(COLUMN_NAME[12]));
			
			return ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
		finally
		{
			if (ps != null)
			{
				// A failure while closing is ignored, so it cannot replace the returned count or
				// an exception already being thrown.
				try {ps.close();}catch(SQLException ex){}
			}
		}
	}
	
	@Override
	public int edit(Connection con, Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.ftpuser", COLUMN_NAME, 1);
	
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			
			// COLUMN_NAME[0] is left out here. Columns 1 to 12 fill parameters 1 to 12, shifted
			// down by one from their insert positions.
			ps.setString(1, (String)record.get(COLUMN_NAME[1]));
			ps.setString(2, (String)record.get(COLUMN_NAME[2]));
			ps.setString(3, (String)record.get(COLUMN_NAME[3]));
			ps.setString(4, (String)record.get(COLUMN_NAME[4]));
			ps.setString(5, (String)record.get(COLUMN_NAME[5]));
			ps.setInt(6, (Integer)record.get(COLUMN_NAME[6]));
			ps.setInt(7, (Integer)record.get(COLUMN_NAME[7]));
			ps.setInt(8, (Integer)record.get(COLUMN_NAME[8]));
			ps.setInt(9, (Integer)record.get(COLUMN_NAME[9]));
			ps.setInt(10, (Integer)record.get(COLUMN_NAME[10]));
			ps.setString(11, (String)record.get(COLUMN_NAME[11]));
			ps.setString(12, (String)record.get(COLUMN_NAME[12]));
			
			// The column-0 value is bound last, as parameter 13, so it fills the final placeholder
			// of the text built with getUpdateSQLBuilder(..., 1).
			ps.setString(13, (String)record.get(COLUMN_NAME[0]));
			
			return ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
		finally
		{
			if (ps != null)
			{
				try {ps.close();}catch(SQLException ex){}
			}
		}
	}
	
	@Override
	public int delete(Connection con, String useruid) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuser");
		builder.append(" WHERE useruid = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useruid);
			
			// Returns the number of rows removed, which is 0 when no row has that useruid.
			return ps.executeUpdate();
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
		finally
		{
			if (ps != null)
			{
				try {ps.close();}catch(SQLException ex){}
			}
		}
	}
	
	@Override
	public boolean isUserExist(Connection con, String useraccount) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuser", COLUMN_NAME);
		builder.append(" WHERE useraccount = ? ");
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useraccount);
			rs = ps.executeQuery();
			
			// True when at least one row matches the account; the selected columns are never read.
			return rs.next();
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
		finally
		{
			if (ps != null)
			{
				// Under JDBC rules, closing the statement also closes the ResultSet it produced.
				try {ps.close();}catch(SQLException ex){}
			}
		}
	}
}
