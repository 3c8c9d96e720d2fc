/*
 * Manages rows of the UserGroup table, keyed by GroupUid, through JDBC on a Connection the caller
 * supplies. DBUtility builds the INSERT and SELECT text from IDBUserGroup.COLUMN_NAMES, while
 * update and delete use hand-written SQL. Lookups fill a caller-supplied map or vector. The two
 * existence checks, by uid and by name, read the string returned by
 * DBUtility.executeSystemFunction.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBUserGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBUserGroup implements IDBUserGroup
{

	@Override
	public int insert(Connection con, Map<String,Object> record)
			throws SQLException
	{
		// Only three placeholders are bound, COLUMN_NAMES[0] to [2] in order, and each value must
		// be a String or the cast throws.
		String sqltext = DBUtility.getINSERTStatement("UserGroup", IDBUserGroup.COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(IDBUserGroup.COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(IDBUserGroup.COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(IDBUserGroup.COLUMN_NAMES[2]));

			int ret = s.executeUpdate();
			return ret;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
			{
				try
				{
					s.close();
				}
				catch(SQLException e)
				{

				}
			}
		}
	}

	
	@Override
	public int update(Connection con, String uid, Map<String,Object> record)
			throws SQLException
	{
		// Only GroupName and Description change, while GroupUid is the key and stays fixed; the
		// result is 0 when no group has this uid.
		String sqltext = "UPDATE UserGroup SET GroupName = ?, Description = ? WHERE GroupUid = ?";
		PreparedStatement s = null;
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get("GroupName"));
				s.setString(2, (String)record.get("Description"));
				s.setString(3, uid);
				int ret = s.executeUpdate();
				return ret;
			}
			catch (SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
				{
					try
					{
						s.close();
					}
					catch(SQLException e)
					{

					}
				}
			}
	}

	
	@Override
	public int delete(Connection con, String uid)
			throws SQLException
	{
		// Returns the number of group rows removed, 0 when uid matches none.
		String sqltext = "DELETE FROM UserGroup WHERE GroupUid = ?";
		PreparedStatement s = null;
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, uid);
				int ret = s.executeUpdate();
				return ret;
			}
			catch (SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
				{
					try
					{
						s.close();
					}
					catch(SQLException e)
					{

					}
				}
			}
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String,Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("UserGroup", IDBUserGroup.COLUMN_NAMES);
		sqltext = sqltext + " WHERE GroupUid = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUserGroup.COLUMN_NAMES, record, uid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	
	@Override
	public void getRecordByName(Connection con, String name, Map<String,Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("UserGroup", IDBUserGroup.COLUMN_NAMES);
		// An exact equality test on GroupName, with no pattern matching.
		sqltext = sqltext + " WHERE GroupName = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUserGroup.COLUMN_NAMES, record, name);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}
	
	@Override
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("UserGroup", IDBUserGroup.COLUMN_NAMES);
		// Groups come back sorted by GroupName, unlike the unsorted user list.
		sqltext += " ORDER BY GroupName";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBUserGroup.COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	
	@Override
	public boolean isUidExisting(Connection con, String uid)
			throws SQLException
	{
		String sqltext = "SELECT 1 FROM UserGroup WHERE GroupUid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// True only when the returned string is non-null and ends in "1".
		if(result != null && result.endsWith("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String name)
			throws SQLException
	{
		// Same test, keyed on GroupName instead of GroupUid.
		String sqltext = "SELECT 1 FROM UserGroup WHERE GroupName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if(result != null && result.endsWith("1"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
