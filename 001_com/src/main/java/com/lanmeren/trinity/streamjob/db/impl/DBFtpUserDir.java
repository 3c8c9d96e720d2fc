/*
 * Stores and removes pairs of a useruid and an accessdir in the streamjob.ftpuserdir table, over a
 * Connection the caller supplies and through the one object that getInstance returns. Lookups
 * build SQL with getSelectSQLBuilder and run it through StreamDBUtil.executeSELECT. Writes prepare
 * their own statement, bind two values per row by position, and close the statement in a finally
 * block. Insert and delete each come in single and batch forms, and separate deletes clear every
 * row for one user or for one directory. Failures inside the try blocks are rethrown as an
 * SQLException that wraps the cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBFtpUserDir;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFtpUserDir implements IDBFtpUserDir
{
	/**
	 * Stays null until getInstance first runs.
	 */
	private static DBFtpUserDir dbFtpUserDir = null;
	
	private DBFtpUserDir()
	{
		
	}
	
	public static DBFtpUserDir getInstance()
	{
		// Creates the object on the first call and returns the same one afterwards.
		if (dbFtpUserDir == null)
		{
			dbFtpUserDir = new DBFtpUserDir();
		}
		return dbFtpUserDir;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String useruid, String accessdir) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
		builder.append(" WHERE useruid = ? AND accessdir = ? ");
		
		try
		{
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), useruid, accessdir);
			// Matches the exact useruid and accessdir pair. The result is an empty map when the
			// pair is absent, otherwise the first matching row.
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
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
		
		try
		{
			// Returns every user-directory row, with no filter.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByUser(Connection con, String useruid) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
		builder.append(" WHERE useruid = ? ");
		
		try
		{
			// Returns every directory row recorded for one useruid.
			return StreamDBUtil.executeSELECT(con, builder.toString(), useruid);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByDir(Connection con, String accessdir) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
		builder.append(" WHERE accessdir = ? ");
		
		try
		{
			// Returns the rows for one directory across all users.
			return StreamDBUtil.executeSELECT(con, builder.toString(), accessdir);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
					
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			// The first two COLUMN_NAME entries are bound in order, so the map must hold its
			// values under exactly those keys.
			ps.setString(1, (String)record.get(COLUMN_NAME[0]));
			ps.setString(2, (String)record.get(COLUMN_NAME[1]));
			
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
	public int batchInsert(Connection con, List<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.ftpuserdir", COLUMN_NAME);
					
		PreparedStatement ps = null;
		
		try
		{
			// The statement is prepared once and reused. Each addBatch keeps the values bound at
			// that moment, so the next record can overwrite the parameters safely.
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records)
			{
				ps.setString(1, (String)record.get(COLUMN_NAME[0]));
				ps.setString(2, (String)record.get(COLUMN_NAME[1]));
				
				ps.addBatch();
			}
			
			// The length of the update-count array equals the number of commands sent, one per
			// record, so on success the result is records.size(). Whether earlier rows stay
			// written when one record fails depends on the caller's commit mode.
			return ps.executeBatch().length;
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
	public int delete(Connection con, String useruid, String accessdir) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserdir");
		builder.append(" WHERE useruid = ? AND accessdir = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useruid);
			ps.setString(2, accessdir);
			
			// Returns 0 when the pair does not exist.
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
	public int batchDelete(Connection con, List<Map<String, Object>> records) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserdir");
		builder.append(" WHERE useruid = ? AND accessdir = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records)
			{
				// The value under COLUMN_NAME[0] fills the first placeholder, useruid = ?, and the
				// value under COLUMN_NAME[1] fills the second, accessdir = ?.
				ps.setString(1, (String)record.get(COLUMN_NAME[0]));
				ps.setString(2, (String)record.get(COLUMN_NAME[1]));
				
				ps.addBatch();
			}
			
			// This counts commands, not rows removed. For example, a list of three pairs where
			// only one exists still returns 3.
			return ps.executeBatch().length;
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
	public int deleteByUser(Connection con, String useruid) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserdir");
		builder.append(" WHERE useruid = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useruid);
			
			// Removes every directory granted to the user and returns how many rows went; the
			// result is 0 if there were none.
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
	public int deleteByDir(Connection con, String accessdir) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserdir");
		builder.append(" WHERE accessdir = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, accessdir);
			
			// Removes this directory for every user who has it.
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
}
