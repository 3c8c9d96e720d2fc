/*
 * Keeps the per-day entries of working calendars in the WorkingCalendarList table, where each row
 * pairs a calendar uid with integer year, month and day numbers. Rows are only inserted and
 * deleted, never updated. One delete clears every day of a calendar, and the other removes a
 * single day matched on all four columns. Reads put all rows, or those of one calendar, into a
 * caller-supplied vector using DBUtility's generated SELECT, and every call runs on the caller's
 * Connection.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBWorkingCalendarList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBWorkingCalendarList implements IDBWorkingCalendarList
{
	@Override
	public int insert(Connection con, Map<String,Object> record)
			throws SQLException
	{
		// The first column is bound as a String and the next three as ints. The Integer casts are
		// unboxed, so a missing key throws NullPointerException and a non-Integer value throws
		// ClassCastException before the insert runs.
		String sqltext = DBUtility.getINSERTStatement("WorkingCalendarList", IDBWorkingCalendarList.COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(IDBWorkingCalendarList.COLUMN_NAMES[0]));
			s.setInt(2, (Integer)record.get(IDBWorkingCalendarList.COLUMN_NAMES[1]));
			s.setInt(3, (Integer)record.get(IDBWorkingCalendarList.COLUMN_NAMES[2]));
			s.setInt(4, (Integer)record.get(IDBWorkingCalendarList.COLUMN_NAMES[3]));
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
		// Removes every day row of the calendar and returns how many there were.
		String sqltext = "DELETE FROM workingcalendarlist WHERE wcalendaruid = ?";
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
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException
	{
		// Every day row of every calendar, with no filter and no order.
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendarList", IDBWorkingCalendarList.COLUMN_NAMES);
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBWorkingCalendarList.COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordsByCalUid(Connection con, String caluid, Vector<Map<String,Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendarList", IDBWorkingCalendarList.COLUMN_NAMES);
		// All day rows of one calendar go into records.
		sqltext += " WHERE wcalendaruid = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBWorkingCalendarList.COLUMN_NAMES, records, caluid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public int delete(Connection con, Map<String, Object> record)
			throws SQLException {
		// All four columns must match, so this removes the single day identified by calendar uid,
		// year, month and day, and a result of 0 means no such entry.
		String sqltext = "DELETE FROM workingcalendarlist WHERE wcalendaruid = ? and yearnum = ? and monthnum = ? and daynum = ?";
		PreparedStatement s = null;
		try
		{
			// A null Integer is only unboxed at setInt, after the statement is prepared, so its
			// NullPointerException still passes through the finally that closes the statement.
			String caluid = (String)record.get("wcalendaruid");
			Integer yearnum = (Integer)record.get("yearnum");
			Integer monthnum = (Integer)record.get("monthnum");
			Integer daynum = (Integer)record.get("daynum");
			
			s = con.prepareStatement(sqltext);
			s.setString(1, caluid);
			s.setInt(2, yearnum);
			s.setInt(3, monthnum);
			s.setInt(4, daynum);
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
}
