/*
 * Reads and writes the TaskLog table, which records task runs, using JDBC on a connection the
 * caller supplies. Most queries are built from COLUMN_NAMES by DBUtility and run by
 * DBUtility.executeSELECT, which fills the caller's Map or Vector instead of returning rows. Rows
 * enter TaskLog in one of two ways: one at a time from a field map, or copied from the Task table
 * with INSERT ... SELECT over the same column list. Statements opened here are closed in finally
 * blocks, and the connection and any commit are left to the caller.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBTaskLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DBTaskLog implements IDBTaskLog
{   
    @Override
    public void getRecord(Connection con, String taskuid, Map<String, Object> record) 
            throws SQLException
    {   
        // Looks up a single run by its TaskUID, and the matching columns are written into record.
        String sqltext = DBUtility.getSELECTStatement("TaskLog", COLUMN_NAMES);
        sqltext += " WHERE TaskUID = ?";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("TaskLog", COLUMN_NAMES);
        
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
    public void getRecordsByUuid(Connection con, String uuid, Vector<Map<String, Object>> records)
            throws SQLException
    {
        // Lists the distinct transaction dates of successful runs ('S') of one job or flow, newest
        // first, so each map in records holds only the TXDate key named below.
        String sqltext = "SELECT DISTINCT TXDate FROM tasklog WHERE JobAndFlowUID = ? AND TaskStatus = 'S' ORDER BY txdate DESC";
        
        final String[] colnames = { "TXDate" };
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, colnames, records, uuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
        
    }
    
    @Override
    public void getRecordsByUuid(Connection con, String uuid, int beforedate, int limits, Vector<Map<String, Object>> records)
    		throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("TaskLog", COLUMN_NAMES);
        // beforedate is inclusive and is compared with TaskDate. Sorting by TaskDate and then
        // TaskTime, both descending, puts the latest runs first: date 5 at time 1000 comes before
        // date 5 at time 900, which comes before date 4.
        sqltext += " WHERE JobAndFlowUID = ? AND TaskDate <= ? ORDER BY TaskDate DESC, TaskTime DESC";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, limits, COLUMN_NAMES, records, uuid, beforedate);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }    
    
    @Override
    public void getExternalId(Connection con, String taskuid, Map<String, Object> record)
            throws SQLException
    {
        // Only the ExternalID column is read, so record gets just that key for the given TaskUID.
        String[] columns = {"ExternalID"};
        
        String sqltext = DBUtility.getSELECTStatement("TaskLog", columns);
        sqltext += " WHERE TaskUID = ?";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, columns, record, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void insertTaskLog(Connection con, String taskUid, Map<String, Object> dataMap)
        throws SQLException
    {
        String sqltext = DBUtility.getINSERTStatement("TaskLog", COLUMN_NAMES);
            
        // Parameters are bound by position, 1 to 23, so the order of these set calls has to match
        // the column order of the INSERT built from COLUMN_NAMES.
        PreparedStatement p = con.prepareStatement(sqltext);
        try {
        p.setString( 1,   (String)dataMap.get("TaskUID") );
        // RunningCount, TaskDate and TaskTime are unboxed from Integer, so these keys must be
        // present. A missing one throws NullPointerException before anything is written.
        p.setInt( 2,      (Integer)dataMap.get("RunningCount") );
        p.setString( 3,   (String)dataMap.get("TaskType") );
        p.setString( 4,   (String)dataMap.get("JobAndFlowUID") );
        p.setString( 5,   (String)dataMap.get("FrequencyUID") );
        p.setInt( 6,      (Integer)dataMap.get("TaskDate") );
        p.setInt( 7,      (Integer)dataMap.get("TaskTime") );
        p.setString( 8,   (String)dataMap.get("TaskStatus") );

        // The four start and end fields are optional and are stored as 0 when absent, so a run
        // that has not started gets StartDate 0 and StartTime 0.
        if ( dataMap.get("StartDate") != null )
            p.setInt( 9, (Integer)dataMap.get("StartDate") );
        else
            p.setInt(9, 0);
        
        if ( dataMap.get("StartTime") != null )
            p.setInt( 10, (Integer)dataMap.get("StartTime") );
        else
            p.setInt(10, 0);
        
        if ( dataMap.get("EndDate") != null )
            p.setInt( 11, (Integer)dataMap.get("EndDate") );
        else
            p.setInt(11, 0);
        
        if ( dataMap.get("EndTime") != null )
            p.setInt( 12, (Integer)dataMap.get("EndTime") );
        else
            p.setInt(12, 0);
        
        p.setString( 13,  (String)dataMap.get("TXDate") );
        p.setString( 14,  (String)dataMap.get("BypassError") );
        p.setString( 15,  (String)dataMap.get("Reason") );
        // setObject with null writes SQL NULL, so these optional keys may be missing from dataMap.
        // ConfirmJob is passed through with whatever type the map holds.
        p.setObject( 16,  ( (dataMap.get("UpstreamUID") == null)? null : (String)dataMap.get("UpstreamUID")) );
        p.setObject( 17,  ( (dataMap.get("FlowTaskUID") == null)? null : (String)dataMap.get("FlowTaskUID")) );
        p.setObject( 18,  ( (dataMap.get("FlowUID") == null)? null : (String)dataMap.get("FlowUID")) );
        p.setObject( 19,  ( (dataMap.get("FlowLevel") == null)? null : (Integer)dataMap.get("FlowLevel")) );
        p.setObject( 20,  ( (dataMap.get("ExternalID") == null)? null : (String)dataMap.get("ExternalID")) );
        p.setObject( 21,  ( (dataMap.get("WOID") == null)? null : (Integer)dataMap.get("WOID")) );
        p.setObject( 22,  ( (dataMap.get("RefJobUID") == null)? null : (String)dataMap.get("RefJobUID")) );
        p.setObject( 23,  ( (dataMap.get("ConfirmJob") == null)? null : dataMap.get("ConfirmJob")) );
        p.executeUpdate();
        } finally {
            DBUtility.close(p, null);
        }
    }
    
	@Override
	public void insertCancelTaskLog(Connection con) throws SQLException {
		String insert_sqltext = DBUtility.getINSERTStatementWithoutValues("TaskLog", COLUMN_NAMES);
		String select_sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		// Copies every Task row whose JCSStatus is 'C' into TaskLog. The INSERT column list is
		// followed directly by a SELECT of the same COLUMN_NAMES from Task, so the two sides line
		// up column by column.
		String sqltext = insert_sqltext + " " + select_sqltext + " where JCSStatus='C'";
		
		Statement p = con.createStatement();
		try {
			p.executeUpdate(sqltext);
		} finally {
			DBUtility.close(p, null);
		}
		
	}
	
	@Override
	public void insertCancelTaskLogByUuid(Connection con, String taskUid) throws SQLException {
		String insert_sqltext = DBUtility.getINSERTStatementWithoutValues("TaskLog", COLUMN_NAMES);
		String select_sqltext = DBUtility.getSELECTStatement("Task", COLUMN_NAMES);
		// Does the same copy for one task only, so nothing is inserted if that task is not in 'C'
		// status.
		String sqltext = insert_sqltext + " " + select_sqltext + " where JCSStatus='C' and TaskUID=?";
		
		PreparedStatement p = con.prepareStatement(sqltext);
		try {
			p.setString(1, taskUid);
			p.executeUpdate();
		} finally {
			DBUtility.close(p, null);
		}
		
	}

    @Override
    public void insertFromTask(Connection con, List<String> taskUidList) throws SQLException {
        // Builds the same INSERT INTO TaskLog (...) SELECT ... FROM Task shape by hand, with a
        // single TaskUID placeholder, so one prepared statement serves the whole list.
        final StringBuffer sqltext = new StringBuffer();
        
        sqltext.append("INSERT INTO ").append("TaskLog").append(" (");
        for (int i=0; i<COLUMN_NAMES.length; i++)
        {
            if (i > 0)
                sqltext.append(", ");
            
            sqltext.append(COLUMN_NAMES[i]);
        }
        sqltext.append(") SELECT ");
        
        for (int i=0; i<COLUMN_NAMES.length; i++)
        {
        	if(i > 0)
        		sqltext.append(", ");
        	
        	sqltext.append(COLUMN_NAMES[i]);
        }
        sqltext.append(" FROM Task t WHERE TaskUID = ?");

        PreparedStatement p = con.prepareStatement(sqltext.toString());
        try
        {
            // Each UID adds one batch entry, and executeBatch runs them together. A UID with no
            // Task row copies nothing.
            for (String taskUID : taskUidList)
            {
                p.setString(1, taskUID);
                p.addBatch();
            }
            p.executeBatch();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally 
        {
            // A failure while closing is reported through ErrorReport and not thrown, so it cannot
            // replace an exception raised by the batch.
            if (p != null)
            {
				try {
					p.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
        }
    }

    @Override
    public void getJobElapseTime(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
        // For each job or flow, averages f_getelapsetime over its successful runs and casts the
        // result to int with the PostgreSQL :: cast. Runs in any other status do not count toward
        // the average.
        final String sql = "select jobandflowuid, avg(f_getelapsetime(startdate, starttime, enddate, endtime))::int as elapsetime"
        		+ " from (select * from tasklog where taskstatus = 'S') as temp1"
        		+ " group by jobandflowuid";
        
        // These are the keys for the two selected values in each result map, in select order.
        final String[] columns = new String[] {"JobAndFlowUid", "ElapseTime"};
    	DBUtility.executeSELECT(con, sql, columns, records);
    }

    @Override 
	public int deleteRecord(Connection con, String taskUID) throws SQLException
	{
    	// Returns the number of rows deleted, which is 0 when the TaskUID has no log rows.
    	String sqltext = "delete from TaskLog where TaskUID = ?";
    	PreparedStatement ps = null;
    	int ret = 0;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, taskUID);
			ret = ps.executeUpdate();
		} finally
		{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}
	
	@Override
	public String getFlowJobTaskUid(Connection con, String flowtaskuid, String jobuid) throws SQLException
	{
		// There is no ORDER BY, so when several runs match, the database decides which TaskUID
		// comes back.
		String sqltext = "SELECT TaskUID FROM TaskLog WHERE FlowTaskUID = ? AND JobAndFlowUID = ?";
    	PreparedStatement ps = null;
    	ResultSet rs = null;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, flowtaskuid);
			ps.setString(2, jobuid);
			rs = ps.executeQuery();
			// An empty string, not null, signals that no run of that job exists under the flow
			// task.
			if (!rs.next())
				return "";
			else
				return rs.getString(1);
		} finally
		{
			// The ResultSet and the statement are closed separately, so a failure on the first
			// still lets the second close. Either failure is only reported.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		
	}


}
