/*
 * Reads and writes the JobDAGVersionHistory table, which holds check-in entries per DAG version,
 * over a caller-supplied JDBC Connection. It can insert one entry, list a DAG's entries either as
 * raw columns or joined with TrinityUser to show the checking-in user's name, read one entry by
 * DAG UID and version number, and delete all entries of a DAG. Statements it prepares itself are
 * closed in finally, and a failed close is reported rather than thrown.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobDAGVersionHistory implements IDBJobDAGVersionHistory {

	@Override
	public void insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("JobDAGVersionHistory", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setInt(2, (Integer) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));

			s.executeUpdate();
	    }
	    catch (SQLException e)
	    {
	        throw e;
		}
	    finally {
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
	public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAGVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
    public void getRecordsEx(Connection con, String daguid, Vector<Map<String, Object>> records) throws SQLException
    {
	    // These keys must equal the select-list labels, including the CheckInUserName alias,
	    // because getObject looks each value up by label.
	    String[] cols = {"VersionID", "CheckInUserName", "FromIP", "CheckInTime", "Comment"};
	    
	    String sqltext = "SELECT A.VersionID, B.UserName AS CheckInUserName, A.FromIP, A.CheckInTime, A.Comment" +
	                " FROM JobDAGVersionHistory A " +
	                " JOIN TrinityUser B ON A.CheckInUserUID = B.UserUID" +
	                " WHERE A.JobDAGUID = ? ORDER BY 1";
        PreparedStatement s = null;
	    ResultSet r = null;
	    try
	    {
	        s = con.prepareStatement(sqltext);
	        s.setString(1, daguid);
	        r = s.executeQuery();
	        while(r.next())
	        {
	            Map<String, Object> data = new HashMap<>();
	    		for(int i = 0; i < cols.length; i++)
	    		{
	    		    Object col = r.getObject(cols[i]);
	    			data.put(cols[i], col);
	    		}
	    		records.add(data);
	        }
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
	public void getRecordForVC(Connection con, String jobuid, String versionid, Map<String, Object> record)
			throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("JobDAGVersionHistory", COLUMN_NAMES);
		sqltext += " WHERE JobDAGUID = ? AND VersionID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, jobuid,Integer.valueOf(versionid));
		} catch (SQLException e) {
			throw e;
		}
	}
	
    @Override
	public void deleteByJobDAGUid(Connection con, String jobDAGUid) throws SQLException {
		String sqltext = "DELETE FROM JobDAGVersionHistory WHERE JobDAGUID = ?";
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
