/*
 * Stores and removes pairs of a useruid and an accessip in the streamjob.ftpuserip table, using a
 * Connection the caller passes in and the one object that getInstance hands out. Reads get SQL
 * text from getSelectSQLBuilder and run it through StreamDBUtil.executeSELECT. Writes prepare a
 * statement, bind two values per row by position and close the statement in a finally block.
 * Insert and delete come in single and batch forms, plus deletes that clear every row for one user
 * or one IP. Errors inside each try block are rethrown as an SQLException carrying the original as
 * its cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBFtpUserIp;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBFtpUserIp implements IDBFtpUserIp
{
	/**
	 * Null until the first getInstance call creates the object.
	 */
	private static DBFtpUserIp dbFtpUserIp = null;
	
	private DBFtpUserIp()
	{
		
	}
	
	public static DBFtpUserIp getInstance()
	{
		// Later calls skip creation and return the object built first.
		if (dbFtpUserIp == null)
		{
			dbFtpUserIp = new DBFtpUserIp();
		}
		return dbFtpUserIp;
	}
	
	@Override
	public Map<String, Object> getRecord(Connection con, String useruid, String accessip) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
		builder.append(" WHERE useruid = ? AND accessip = ? ");
		
		try
		{
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), useruid, accessip);
			// Requires both useruid and accessip to match. The result is an empty map if no row
			// matches, otherwise the first row returned.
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
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
		
		try
		{
			// Returns the whole table, with no WHERE clause.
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
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
		builder.append(" WHERE useruid = ? ");
		
		try
		{
			// Returns every IP entry stored for one useruid.
			return StreamDBUtil.executeSELECT(con, builder.toString(), useruid);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public List<Map<String, Object>> getRecordsByIp(Connection con, String accessip) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
		builder.append(" WHERE accessip = ? ");
		
		try
		{
			// Returns the rows for one IP across all users.
			return StreamDBUtil.executeSELECT(con, builder.toString(), accessip);
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
					
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			// Binding is positional, so the values must sit in the map under the first two
			// COLUMN_NAME names, in that order.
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
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.ftpuserip", COLUMN_NAME);
					
		PreparedStatement ps = null;
		
		try
		{
			// One prepared statement serves the whole list. Each addBatch snapshots the current
			// parameters before the next record rebinds them.
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records)
			{
				ps.setString(1, (String)record.get(COLUMN_NAME[0]));
				ps.setString(2, (String)record.get(COLUMN_NAME[1]));
				
				ps.addBatch();
			}
			
			// The result is the number of batched commands, one per record, not a row total.
			// Whether earlier records persist after a failure depends on the caller's commit mode.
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
	public int delete(Connection con, String useruid, String accessip) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserip");
		builder.append(" WHERE useruid = ? AND accessip = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useruid);
			ps.setString(2, accessip);
			
			// Returns 1 when the pair existed and 0 when it did not, given at most one row per
			// pair; more duplicates give a larger count.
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
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserip");
		builder.append(" WHERE useruid = ? AND accessip = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			
			for (Map<String, Object> record : records)
			{
				// The value under COLUMN_NAME[0] fills useruid = ? and the value under
				// COLUMN_NAME[1] fills accessip = ?, in the order of the WHERE text.
				ps.setString(1, (String)record.get(COLUMN_NAME[0]));
				ps.setString(2, (String)record.get(COLUMN_NAME[1]));
				
				ps.addBatch();
			}
			
			// The count covers submitted pairs: deleting two pairs where neither exists still
			// returns 2.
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
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserip");
		builder.append(" WHERE useruid = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, useruid);
			
			// Clears every IP entry for the user and returns the number of rows removed.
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
	public int deleteByIp(Connection con, String accessip) throws SQLException
	{
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.ftpuserip");
		builder.append(" WHERE accessip = ? ");
		
		PreparedStatement ps = null;
		
		try
		{
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, accessip);
			
			// Removes this IP from all users and returns how many rows were deleted.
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
