/*
 * Reads, inserts and deletes the versioned copies of job step data-miner XML in the
 * JobStepDMVersion table, keyed by JobStepVersionUID. Each statement is prepared per call or per
 * record and closed in a finally block, where a close failure is only reported.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DBJobStepDMVersion implements IDBJobStepDMVersion
{
	
	public void getRecord(Connection con, String jobstepversionid, Map<String, Object> record) 
			throws SQLException 
	{
		String sqltext = DBUtility.getSELECTStatement("JobStepDMVersion", COLUMN_NAMES);
		sqltext += " WHERE JobStepVersionUID = ?";					

		try
		{
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobstepversionid);
		}
		catch(SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Binds all three parameters from the record in COLUMN_NAMES order, on a new statement for
	 * each record. A failure stops the loop, and rows inserted before it stay.
	 */
	public void insertMany(Connection con, Vector<Map<String, Object>> records,
			int versionid, String jobuid) throws SQLException 
	{
		String sqltext = DBUtility.getINSERTStatement("JobStepDMVersion", COLUMN_NAMES);
		PreparedStatement s = null;

		for (Map<?, ?> record : records)
		{
			try
			{
				s = con.prepareStatement(sqltext);
				s.setString(1, (String)record.get(COLUMN_NAMES[0]));
				s.setString(2, (String)record.get(COLUMN_NAMES[1]));
				s.setString(3, (String)record.get(COLUMN_NAMES[2]));				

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
	 * Mirrors the JobStepDM lookup. For each entry it queries by JobStepVersionUID into the shared
	 * records vector, then scans all of records and sets the entry's StepUID on every row whose
	 * JobStepVersionUID matches.
	 */
	public void getRecords(Connection con, Vector<Map<String, Object>> records, Vector<Map<String, Object>> recordsStepID, String versionid)
			throws SQLException
	{
		
		for (Map<?, ?> recordSingleStepID : recordsStepID)
		{	String sqltext = DBUtility.getSELECTStatement("JobStepDMVersion", COLUMN_NAMES);
			sqltext += " WHERE JobStepVersionUID = ?";					

			try
			{
				DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, (String)recordSingleStepID.get("JobStepVersionUID"));
			}
			catch(SQLException e)
			{
				throw e;
			}
			
			//add the StepUid to the records using the JobStepVerUid
			Iterator<Map<String, Object>> i = records.iterator();

			while (i.hasNext()) 
			{
				Map<String, Object> tempMap = i.next();
			    if (tempMap.get("JobStepVersionUID").equals((String)recordSingleStepID.get("JobStepVersionUID")))
			    {
			    	//get the step uid by the jobstep version uid
			    	tempMap.put("StepUID", (String)recordSingleStepID.get("StepUID"));
			    }
			}		
			//end add the StepUid
		}
	}

	
	/**
	 * Unlike the JobStepDM deletes, this returns no row count.
	 */
	public void deleteByJobStepVersionUid(Connection con, String jobStepVerUid) throws SQLException
	{
		String sqltext = "DELETE FROM JobStepDMVersion WHERE JobStepVersionUID = ?";
		PreparedStatement s = null;

		try
		{
			s = con.prepareStatement(sqltext);
			s.setString(1, jobStepVerUid);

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
