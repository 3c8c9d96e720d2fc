/*
 * Reads and writes rows of the WorkingCalendar table over a JDBC connection that the caller
 * supplies. It also checks whether a calendar is referenced from the Frequency or JobExecution
 * tables. Lookups build their SELECT from COLUMN_NAMES through DBUtility, which fills the caller's
 * map or vector. Writes bind values into prepared statements and return the number of rows
 * affected. SQLExceptions go back to the caller, and failures to close a statement are only
 * reported. The class holds no fields, so commit and rollback stay with whoever owns the
 * connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBWorkingCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBWorkingCalendar implements IDBWorkingCalendar
{

	@Override
	public void getRecord(Connection con, String wcUid, Map<String, Object> record) throws SQLException
	{

		// Only the row whose WCalendarUID equals wcUid is selected, and the record map is handed
		// to DBUtility to receive its column values.
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", COLUMN_NAMES);
		sqltext += " Where WCalendarUID = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, wcUid);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecordByName(Connection con, String name,
			Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", COLUMN_NAMES);
		// Lookup by name instead of UID; the record is filled the same way as in getRecord.
		sqltext += " Where WCalendarName = ?";
		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, name);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
	{
		String sqltext = DBUtility.getSELECTStatement("WorkingCalendar", COLUMN_NAMES);
		// No WHERE clause, so every calendar is returned, sorted by name.
		sqltext += " Order by WCalendarName";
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
	public boolean isNameExisting(Connection con, String name) throws SQLException
	{
		String sqltext = "SELECT 1 FROM WorkingCalendar WHERE WCalendarName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		// executeSystemFunction returns a String, and a match counts only when that String is
		// non-null and ends with "1". A null result therefore gives false.
		if(result != null && result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public boolean isNameExisting(Connection con, String wcUid, String name) throws SQLException
	{
		// The calendar being edited is left out, so keeping its own name is not a clash. For
		// example, calendar "A" named "Std" finds no clash with itself, but does if a calendar "B"
		// is also named "Std".
		String sqltext = "SELECT 1 FROM WorkingCalendar WHERE WCalendarUID <> ? AND WCalendarName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, wcUid, name);
		if(result != null && result.endsWith("1"))
			return true;
		return false;
	}

	@Override
	public int delete(Connection con, String wcUid) throws SQLException
	{
		String sqltext = "DELETE FROM WorkingCalendar WHERE WCalendarUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1,wcUid);
			// Returns the number of rows removed, which is 0 when no calendar has that UID.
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
					// A close failure is reported instead of thrown, so it cannot replace the
					// return value or an SQLException that is already propagating.
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext = DBUtility.getINSERTStatement("WorkingCalendar", COLUMN_NAMES);
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// Parameters are bound by position from the first four entries of COLUMN_NAMES, so the
			// generated INSERT must list those columns in the same order. Each value is cast to
			// String, so any other type throws ClassCastException.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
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
	public int update(Connection con, Map<String, Object> record) throws SQLException
	{
		String sqltext = 
				"UPDATE WorkingCalendar SET " + 
						"WCalendarName = ?, " +
						"Description = ?, " +
						"Activate = ? " +
						"WHERE " +
						"WCalendarUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sqltext);
			// Unlike insert, this looks values up by literal column name. The UID is bound last
			// because it feeds the WHERE clause. A null UID matches no row in SQL, so 0 is
			// returned.
			s.setString(1, (String) record.get("WCalendarName"));
			s.setString(2, (String) record.get("Description"));
			s.setString(3, (String) record.get("Activate"));
			s.setString(4, (String) record.get("WCalendarUID"));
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
	public boolean isInFrequency(Connection con, String wcUid) throws SQLException
	{
		String sql = "SELECT 1 FROM Frequency WHERE WCalendarUID = ?";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sql);
			s.setString(1,wcUid);
			ResultSet rs = s.executeQuery();
			// True as soon as one Frequency row refers to the calendar; the row's contents are
			// never read.
			return rs.next();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s!=null)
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
	public boolean isInJobExecution(Connection con, String wcUid) throws SQLException
	{
		// The same UID fills both placeholders, so a calendar counts as in use whether a job
		// execution names it as its working calendar or as its holiday calendar. LIMIT 1 stops at
		// the first match.
		String sql = "SELECT 1 FROM JobExecution WHERE WCalendarUID = ? "
				+ " OR HolidayUID = ? LIMIT 1";
		PreparedStatement s = null;
		try
		{
			s = con.prepareStatement(sql);
			s.setString(1,wcUid);
	        s.setString(2,wcUid);
			ResultSet rs = s.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s!=null)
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
