/*
 * Reads, inserts and deletes job step version rows in the JobStepVersion table, where each row
 * belongs to one job version through JobVersionUID. Inserts bind twelve parameters per record,
 * each on its own prepared statement closed in a finally block, where a close failure is only
 * reported.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStepVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobStepVersion implements IDBJobStepVersion
{
	
	public void getRecord(Connection con, String jobstepversionuid, Map<String, Object> record) 
			throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("JobStepVersion", COLUMN_NAMES);
		sqltext += " WHERE JobStepVersionUID = ?";					

		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobstepversionuid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Only jobversionuid filters the query, and rows come back ordered by StepSeq so steps keep
	 * their sequence.
	 */
	public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records
			,String jobversionuid) throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("JobStepVersion", COLUMN_NAMES);
		sqltext += " WHERE JobVersionUID = ?";	
		sqltext += " ORDER BY StepSeq";

		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	public void insertMany(Connection con, Vector<Map<String, Object>> records,
			int versionid, String jobuid, String jobversionuid) throws SQLException 
	{
			
		for (Map<?, ?> record : records)
		{
			String sqltext = DBUtility.getINSERTStatement("JobStepVersion", COLUMN_NAMES);
			PreparedStatement s = null;
			
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				// Column 2 always takes the jobversionuid argument, so every inserted step joins
				// that job version whatever the record holds.
				s.setString(2, jobversionuid);
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));				
				// Parameters 4, 10 and 11 are read as Integer and bound with setInt; all the
				// others are bound as strings.
				s.setInt(4, (Integer)record.get(COLUMN_NAMES[3]));
				s.setString(5, (String)record.get(COLUMN_NAMES[4]));
				s.setString(6, (String)record.get(COLUMN_NAMES[5]));
				s.setString(7, (String)record.get(COLUMN_NAMES[6]));
				s.setString(8, (String)record.get(COLUMN_NAMES[7]));
				s.setString(9, (String)record.get(COLUMN_NAMES[8]));
				s.setInt(10, (Integer)record.get(COLUMN_NAMES[9]));
				s.setInt(11, (Integer)record.get(COLUMN_NAMES[10]));
				s.setString(12, (String)record.get(COLUMN_NAMES[11]));

				// An exception ends the loop, and earlier rows stay inserted since nothing here
				// rolls back.
				s.executeUpdate();
				
			}
			catch(SQLException e)
			{
				throw e;
			}
			finally
			{
				if(s != null)
					try
					{
						s.close();
					}
					catch(SQLException e)
					{
						ErrorReport.report(e, "close resource failed.");
					}
			}
		}
	}
	
	/**
	 * Removes every step row of one job version and returns no count.
	 */
	public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException
	{
		String sqltext = "DELETE FROM JobStepVersion WHERE JobVersionUID = ?";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, jobVerUid);

			s.executeUpdate();
		}
		catch(SQLException e)
		{
			throw e;
		}
		finally
		{
			if(s != null)
				try
				{
					s.close();
				}
				catch(SQLException e)
				{
					ErrorReport.report(e, "close resource failed.");
				}
		}			
	}
	
	
}
