/*
 * Reads, deletes and bulk-inserts the day rows of one working calendar in the WorkingCalendarList
 * table, keyed by WCalendarUID. Reads build the SELECT from COLUMN_NAMES through DBUtility. Writes
 * return the number of rows affected and pass SQLExceptions back to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBWorkingCalendarList implements IDBWorkingCalendarList
{

	@Override
	public void getRecords(Connection con, String wcUid, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendarList", COLUMN_NAMES);
		// Rows come back in date order: by year, then month, then day.
		sqltext += " WHERE WCalendarUID = ? Order by YearNum, MonthNum, DayNum";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, wcUid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public int delete(Connection con,String wcUid) throws SQLException
	{
		// Removes every day row of the calendar in one statement and returns 0 if it had none.
		String sqltext = "DELETE FROM WorkingCalendarList WHERE WCalendarUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, wcUid);
			int ret = s.executeUpdate();
			return ret;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}		
	}
	
	@Override
	public int insert(Connection con,Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getINSERTStatement("WorkingCalendarList", COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			int ret = 0;

			// One prepared statement is reused for every record, and ret adds up the update
			// counts, so an empty vector returns 0 without executing anything. The Integer casts
			// unbox, so a missing number throws NullPointerException. If a row fails partway
			// through, rows already inserted stay unless the caller rolls back.
			for (Map<String, Object> record : records)
			{
				s.setString(1, (String) record.get(COLUMN_NAMES[0]));
				s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
				s.setInt(3, (Integer) record.get(COLUMN_NAMES[2]));
				s.setInt(4, (Integer) record.get(COLUMN_NAMES[3]));
				ret += s.executeUpdate();
			}
			return ret;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch (SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
	}

}
