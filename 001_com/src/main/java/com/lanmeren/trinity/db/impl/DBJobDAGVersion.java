/*
 * Reads and writes rows of the JobDAGVersion table over a caller-supplied JDBC Connection. It can
 * fetch one version by its own UID or by DAG UID plus version number, list a DAG's versions newest
 * first, find its highest version number, insert a version, delete all versions of a DAG, and list
 * DAG UIDs that have versions but no JobDAG row. SELECT and INSERT text is built by DBUtility from
 * the shared COLUMN_NAMES list, so binding by index depends on that list's order. Methods that
 * open their own PreparedStatement close it in finally and report a failed close through
 * ErrorReport instead of throwing it; SQLExceptions from the query itself reach the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAGVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class DBJobDAGVersion implements IDBJobDAGVersion {

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAGVersion", COLUMN_NAMES);
		sqltext += " WHERE JobDAGVersionUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record, int versionid, String jobdagversionuid)
			throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobDAGVersion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			// The cast and unboxing need an Integer in the record; a missing value throws
			// NullPointerException and another type throws ClassCastException.
			s.setInt(11, (Integer) record.get(COLUMN_NAMES[10]));			
			s.setString(12, (String) record.get(COLUMN_NAMES[11]));
			s.setString(13, (String) record.get(COLUMN_NAMES[12]));
			s.setString(14, (String) record.get(COLUMN_NAMES[13]));				
			s.setInt(15, versionid);			
			s.setString(16, jobdagversionuid);	
			s.setString(17, (String) record.get(COLUMN_NAMES[16]));
			s.setString(18, (String) record.get(COLUMN_NAMES[17]));
						
			// The number of rows inserted is returned to the caller.
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
	    } finally {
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
	public int getRecordsByFindMaxVersionID(Connection con, String jobuid) throws SQLException {
		String sqltext = "SELECT versionid FROM jobdagversion WHERE JobDAGUID =? "
				+" ORDER BY versionid DESC";
		PreparedStatement s = null;
		ResultSet r = null;
		Integer versionMax= -1;
	    try
	    {
	    	s = con.prepareStatement(sqltext);
	    	s.setString(1,jobuid);
	    	r = s.executeQuery();
	    	if(r.next()){
	    		// The cast needs the driver to map versionid to Integer.
	    		versionMax= (Integer) r.getObject("versionid");
	    	}	
	    }
	    catch (SQLException e)
	    {
	    	throw e;
	    }
	    finally
	    {
	    	// Under JDBC, closing the statement also closes the ResultSet it produced.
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
		return versionMax;
	}

	@Override
	public void getRecordForVC(Connection con, String jobuid, String versionid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAGVersion", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ? AND VersionID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid,Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	   public void getRecordsByDeleteJobUID(Connection con, ArrayList<String> record) throws SQLException
	    {
	        String sqltext = "SELECT jobDAGuid FROM jobdagversion EXCEPT "
	        		+ " SELECT jobdaguid FROM jobdag";
	        try
	        {
	            DBUtility.executeSelectByDeletedJob(con, sqltext, record, "JobDAGUID");
	        }
	        catch (SQLException e)
	        {
	            throw e;
	        }
	    }

	@Override
	public void getRecordsByOrder(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAGVersion", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ? ORDER BY  versionid DESC";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
		} catch (SQLException e) {
			throw e;
		}		
  }

	@Override
	public void deleteByJobDAGUid(Connection con, String jobDAGUid) throws SQLException {
		String sqltext = "DELETE FROM JobDAGVersion WHERE JobDAGUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, jobDAGUid);	

			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
	    } finally {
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
