/*
 * Reads step-level run records for tasks from the View_TaskStepLog view, narrowed by task, job,
 * running count or step status, and resolves step names from job version history. Most lookups
 * build a SELECT over COLUMN_NAMES and let DBUtility.executeSELECT fill the caller's collection.
 * Where order is requested, results are sorted by start date, start time and step sequence.
 * getRecord also adds a JCSStatus entry, which it computes by checking whether the task still
 * exists in Task.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBTaskStepLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBTaskStepLog implements IDBTaskStepLog
{
    @Override
    public void getRecords(Connection con, String taskuid, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        // Sorting by StartDate, then StartTime, then StepSeq lists steps in the order they began.
        // StepSeq breaks ties between steps that started at the same moment.
        sqltext += " WHERE TaskUID = ? ORDER BY StartDate, StartTime, StepSeq";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }
    
    @Override
    public void getRecordsCurrentFlowJob(Connection con, String taskuid, String jobuid, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        sqltext += " WHERE TaskUID = ? AND JobUID = ? ORDER BY StartDate, StartTime, StepSeq";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, jobuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }
    
    @Override
    public void getRecordsHistoricalFlowJob(Connection con, String taskuid, String jobuid, Integer rcount, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        // RunningCount selects one run of the job, so an earlier retry can be read back by passing
        // its count.
        sqltext += " WHERE TaskUID = ? AND JobUID = ? AND RunningCount = ? ORDER BY StartDate, StartTime, StepSeq";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, jobuid, rcount);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void getRecordsRunning(Connection con, String taskuid, String jobUID, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        // The subquery takes the highest RunningCount over all rows of the task, for any job, so
        // only running ('R') steps of the newest run are returned. For this reason taskuid is
        // bound twice.
        sqltext += " WHERE TaskUID = ? AND JobUID = ? AND StepStatus = 'R' AND RunningCount = (SELECT MAX(RunningCount) FROM View_TaskStepLog WHERE TaskUID = ?)";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, jobUID, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }
    
    public void getRecordsError(Connection con, String taskuid, Vector<Map<String, Object>> records)
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        // Returns error steps ('E') across every job and run of the task.
        sqltext += " WHERE TaskUID = ? AND StepStatus = 'E'";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void getRecordsError(Connection con, String taskuid, String jobUID, int runningcnt, Vector<Map<String, Object>> records) 
            throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        // Works like the lookup above but is narrowed to one job and one running count.
        sqltext += " WHERE TaskUID = ? AND JobUID = ? AND RunningCount = ? AND StepStatus = 'E'";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid, jobUID, runningcnt);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    @Override
    public void getRecord(Connection con, String taskStepLogUid, Map<String, Object> record) throws SQLException {
        String sqltext = DBUtility.getSELECTStatement("View_TaskStepLog", COLUMN_NAMES);
        sqltext += " WHERE TaskStepLogUid = ?";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, taskStepLogUid);
            // JCSStatus is not read from the view. It is derived here, after the view row has been
            // read into record.
            String taskUid = (String)record.get("TaskUID");
            // A task still present in the Task table is current, otherwise it is history
            String sql = "SELECT 1 FROM Task WHERE taskuid = ?";
			try (PreparedStatement s = con.prepareStatement(sql)) {
				s.setString(1, taskUid);
				try (ResultSet rs = s.executeQuery()) {
					// The put replaces any JCSStatus already in record: any matching Task row
					// gives 'C', and no row gives 'H'.
					if(rs.next()) {
						record.put("JCSStatus", "C");
					}else {
						record.put("JCSStatus", "H");
					}
				}
			}
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

	@SuppressWarnings("resource")
	@Override
	@Deprecated
	public Map<String, String> getHistoryStepName(Connection con, String taskuid) throws SQLException {
		Map<String, String> retMap = new HashMap<>();
		// The UNION gathers the task's steps whether its row is in tasklog or in task, and the
		// ORDER BY on checkintime sorts the combined result.
		String sql = "select distinct jsv.stepuid, jsv.stepname, jvh.checkintime " + 
"from tasklog t " + 
"join tasksteplog jsl on t.taskuid = jsl.taskuid " + 
"join jobversionhistory jvh on t.jobandflowuid = jvh.jobuid " + 
"join jobstepversion jsv on jvh.jobversionuid = jsv.jobversionuid " + 
"where t.taskuid = ? " + 
"union " + 
"select distinct jsv.stepuid, jsv.stepname, jvh.checkintime " + 
"from task t " + 
"join tasksteplog jsl on t.taskuid = jsl.taskuid " + 
"join jobversionhistory jvh on t.jobandflowuid = jvh.jobuid " + 
"join jobstepversion jsv on jvh.jobversionuid = jsv.jobversionuid " + 
"where t.taskuid = ? " + 
"order by checkintime";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sql);
			s.setString(1, taskuid);
			s.setString(2, taskuid);
			ResultSet rs = s.executeQuery();
			while(rs.next())
			{
				String stepuid = rs.getString(1);
				String stepname = rs.getString(2);
				// Rows arrive in check-in order, so a step that appears in several job versions
				// keeps the name from the latest check-in. For example, names A then B for one
				// stepuid leave B.
				retMap.put(stepuid, stepname);
			}
		} catch (SQLException e)
		{
			throw e;
		} finally
		{
			if (s != null)
				s.close();
        }
		return retMap;
	}

	@SuppressWarnings("resource")
	@Override
	public String getHistoryStepNameByStepUid(Connection con, String stepuid) throws SQLException {
		// Takes the name from the most recently updated version of the step. stepname stays an
		// empty string when the step UID has no versions.
		String sql = "select stepname from jobstepversion where stepuid = ? order by lastupdatetime desc limit 1;";
		PreparedStatement s = null;
		String stepname = "";
		try {
			s = con.prepareStatement(sql);
			s.setString(1, stepuid);
			ResultSet rs = s.executeQuery();
			while(rs.next())
			{				
				stepname = rs.getString(1);
			}
		} catch (SQLException e)
		{
			throw e;
		} finally
		{
			if (s != null)
				s.close();
        }
		
		return stepname;
	}
}
