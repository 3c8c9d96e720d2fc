/*
 * Stores working-calendar header rows in the WorkingCalendar table, keyed by wcalendaruid, with
 * name, description and activate columns changed on update. DBUtility generates the insert and
 * select statements from IDBWorkingCalendar.COLUMN_NAMES. Update, delete and the existence checks
 * use hand-written SQL with lower-case table and column names. Every method runs on the caller's
 * Connection, and besides checking its own uids and names the class asks the Frequency table
 * whether any row refers to a calendar.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBWorkingCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBWorkingCalendar implements IDBWorkingCalendar
{
	@Override
	public int insert(Connection con, Map<String,Object> record)
			throws SQLException
	{
		// Binds four String values from COLUMN_NAMES[0] to [3] in that order.
		String sqltext = DBUtility.getINSERTStatement("WorkingCalendar", IDBWorkingCalendar.COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get(IDBWorkingCalendar.COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(IDBWorkingCalendar.COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(IDBWorkingCalendar.COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(IDBWorkingCalendar.COLUMN_NAMES[3]));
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
		// The record keys read here are lower-case literals rather than COLUMN_NAMES entries, so
		// the caller's map must use these spellings; wcalendaruid is the key and is not changed.
		String sqltext = "UPDATE workingcalendar SET wcalendarname = ? "
				+ ", description = ?"
				+ ", activate = ? WHERE wcalendaruid = ?";
		PreparedStatement s = null;
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get("wcalendarname"));
				s.setString(2, (String)record.get("description"));
				s.setString(3, (String)record.get("activate"));
				s.setString(4, uid);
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
		// Deletes only from workingcalendar, while the calendar's day rows in workingcalendarlist
		// are handled by DBWorkingCalendarList.delete(con, uid).
		String sqltext = "DELETE FROM workingcalendar WHERE wcalendaruid = ?";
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
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", IDBWorkingCalendar.COLUMN_NAMES);
		sqltext += " WHERE wcalendaruid = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBWorkingCalendar.COLUMN_NAMES, record, uid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", IDBWorkingCalendar.COLUMN_NAMES);
		// Calendars come back sorted by name.
		sqltext += " ORDER BY wcalendarname";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBWorkingCalendar.COLUMN_NAMES, records);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String pattern, Map<String,Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", IDBWorkingCalendar.COLUMN_NAMES);
		// Despite the parameter name, this is an exact equality match on wcalendarname, not a LIKE
		// pattern.
		sqltext += " WHERE wcalendarname = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, IDBWorkingCalendar.COLUMN_NAMES, record, pattern);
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
		String sqltext = "SELECT 1 FROM workingcalendar WHERE wcalendaruid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		// True only when executeSystemFunction returns a non-null string ending in "1".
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
		// Same check, keyed on wcalendarname.
		String sqltext = "SELECT 1 FROM workingcalendar WHERE wcalendarname = ?";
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

	@Override
	public boolean isReferenceFrequency(Connection con, String uid) throws SQLException {
		// Looks in the Frequency table rather than workingcalendar, so this is true when at least
		// one Frequency row carries this wcalendaruid, read the same way as the checks above.
		String sqltext = "SELECT 1 FROM Frequency WHERE wcalendaruid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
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
