/*
 * Gives the job worker its database access: reading and writing task rows, job and step run logs,
 * received-file records, transaction dates, scoped variables, meta tables, user e-mails and plugin
 * licenses. Most methods spin on ConnectionPool.getInstance().acquire until a connected JDBCAccess
 * comes back, run SQL built by concatenation or bound through executeBatch, and release the handle
 * in finally. Keys pass between calls: TaskJobLogUID is stored on the task for
 * updateTaskJobLogStart and updateTaskJobLogEnd, and TaskStepLogUID is stored on the XML message
 * for upsertTaskStepOutputLog. Optional columns depend on static SystemContext flags, so a query
 * and its reader must test the same flag.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.dispatcher.FileItem;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.JCSJobStepList;
import com.lanmeren.jcs.server.dispatcher.JCSTask;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJobExecution;
import com.lanmeren.jcs.server.repository.VOJobSourceMetaTable;
import com.lanmeren.jcs.server.repository.VOJobTargetMetaTable;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.UUIDGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.license.function.MethodInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Has no fields of its own, so an instance carries no state between calls. Most methods acquire a
 * pooled JDBCAccess on entry and release it in finally. updateBlob, insertBlob and the private
 * plugin-license helpers instead work on a Connection handed to them.
 */
public class JCSWorkerDBUtil
{
    public void JobWorkerDBUtil()
    {
    }

    /**
     * Returns the calendar's days as year-month-day strings in ascending year, month, day order.
     * An unknown calendar UID gives an empty list. A SQLException is logged and yields the days
     * read before the failure.
     */
    public List getWorkingCalendarList(String WCalendarUID)
    {
        JDBCAccess db_access = null;
        // Blocks until the pool hands out a connected handle. A handle that reports not connected
        // goes back to the pool, and the thread sleeps 2000 ms before asking again, with no retry
        // limit. Most methods in this class repeat this loop, so a database outage stalls callers
        // rather than failing them.
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	// Releasing the disconnected handle before sleeping means this thread holds no
            	// handle while it waits.
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    // Thread.sleep clears the interrupt flag when it throws. After logging, the
                    // loop simply tries again, so an interrupt does not end the wait.
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet res_set = null;
        List wc_list = new ArrayList();
        // Ordering on the three numeric parts gives chronological order. The string form keeps
        // that order because month and day are zero-padded below.
        String StrSql = "SELECT * FROM workingcalendarlist "
                         + " WHERE wcalendaruid = '"
                         + WCalendarUID + "' ORDER BY yearnum, monthnum, daynum";
        try
        {
            try
            {
                res_set = db_access.executeQuery(StrSql);
                while (res_set.next())
                {
                    String wyear = String.valueOf(res_set.getInt("YearNum"));
                    String wmonth = String.valueOf(res_set.getInt("MonthNum"));
                    String wday = String.valueOf(res_set.getInt("DayNum"));
                    // Pads month and day to two digits so the month-day part has a fixed width.
                    // Year Y, month 3, day 7 gives Y followed by "0307". The year itself is not
                    // padded.
                    if (wmonth.length() == 1) {
                        wmonth = "0" + wmonth;
                    }
                    if (wday.length() == 1) {
                        wday = "0" + wday;
                    }
                    wc_list.add(wyear + wmonth + wday);
                }
                // Returning from inside the try still runs both finally blocks, so the result set
                // is closed and the connection released before the caller gets the list.
                return wc_list;
            }
            catch (SQLException sqle)
            {
                // After a logged SQLException, control reaches the final return with the days
                // already collected.
                JCSLog.logException(getClass(), sqle);
            }
            finally
            {
                if (res_set != null)
                {
                    try
                    {
                        res_set.close();
                    }
                    catch (SQLException sqle)
                    {
                    }
                }
            }
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return wc_list;
    }
    
    /**
     * Loads the scheduling settings for one job into a VOJobExecution. Returns null when no
     * jobexecution row exists or the query fails; that SQLException is dropped without logging.
     */
    public VOJobExecution getJobExecution(String jobUUID)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet res_set = null;
        VOJobExecution jobExecution = null;
        String StrSql = "SELECT je.JobUID, je.WCalendarUID, je.Activate, " +
				        	   "je.ApplyDateRule, je.ExecutionType, " +
				        	   "je.ApplyTimeRule, w.activate as WActivate";
        // HolidayUID and ConflictRule are selected only once SystemContext.startupComplete is set.
        // The reader below tests the same flag, and the two checks must agree: reading an
        // unselected column throws, which turns the result into null.
        if (SystemContext.startupComplete) {
        	 StrSql += ", je.HolidayUID, je.ConflictRule";
        }
        // Both joins are LEFT joins, so a job with no matching working calendar still returns its
        // row, with WActivate null.
        StrSql += " FROM jobexecution je " +
        				"LEFT JOIN job j " +
        				"ON j.jobuid = je.jobuid " +
        				"LEFT JOIN workingcalendar w " +
        				"ON je.wcalendaruid = w.wcalendaruid " +
        				"WHERE je.jobuid='" + jobUUID + "'";
        try
        {
            try
            {
                res_set = db_access.executeQuery(StrSql);

                // Only the first row is read; any further rows for the same jobuid are ignored.
                if (res_set.next())
                {
                	jobExecution = new VOJobExecution();
                	
					jobExecution.setJobUID(res_set.getString("JobUID"));
					jobExecution.setWCalendarUID(res_set.getString("WCalendarUID"));
					jobExecution.setActivate(res_set.getString("Activate"));
					jobExecution.setWActivate(res_set.getString("WActivate"));
					jobExecution.setApplyDateRule(res_set.getString("ApplyDateRule"));
					jobExecution.setExecutionType(res_set.getString("ExecutionType"));
					jobExecution.setApplyTimeRule(res_set.getString("ApplyTimeRule"));
					if (SystemContext.startupComplete) {
						jobExecution.setHolidayUID(res_set.getString("HolidayUID"));
						jobExecution.setConflictRule(res_set.getString("ConflictRule"));
					}

                    return jobExecution;
                }
            }
            catch (SQLException sqle)
            {
            }
            finally
            {
                if (res_set != null)
                {
                    try
                    {
                        res_set.close();
                    }
                    catch (SQLException sqle)
                    {
                    }
                }
            }
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return null;
    }

    /**
     * Builds the comma-separated column list that moveTaskToTaskLog copies from Task to TaskLog.
     * There are 16 base columns, and SystemContext flags extend them: throttleEnabled adds 1,
     * dataStoreReady adds 3 and verboseLogging adds 2. With all three set the list has 22 columns.
     */
    public String getTaskLogColumn() {
    	StringBuffer col = new StringBuffer();
    	col.append("TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, " +
    			   "TaskDate, TaskTime, TaskStatus, StartDate, StartTime, " +
    			   "EndDate, EndTime, ByPassError, Reason, TXDate, RefJobUID");
    	if (SystemContext.throttleEnabled) {
    		col.append(", UpstreamUID");
    	}
    	
    	if (SystemContext.dataStoreReady) {
    		col.append(", FlowTaskUID, FlowUID, FlowLevel");
    	}
    	
    	if (SystemContext.verboseLogging) {
    		col.append(", ExternalID, WOID");
    	}
    	
		// The list is rebuilt on each call. moveTaskToTaskLog calls this twice, once for the
		// INSERT half and once for the SELECT half, and the halves line up only if the flags do
		// not change between the two calls.
		return col.toString();
	}

    /**
     * Collects earlier tasks of types J, F, D, X and Y with the same job-or-flow key into vResult,
     * oldest first. Returns true after a successful query even when nothing matches, and false
     * after a logged failure.
     */
    public boolean findPreviousTask(Vector vResult, 
    				 				   int taskDate, 
    				 				   int taskTime, 
    				 				   String jobAndFlowUID, 
    				 				   int woid)
    {
        // Cleared before a connection is acquired, so stale rows from an earlier call are gone
        // whatever happens next.
        vResult.clear();
        
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        // These names are handed to queryToVector and follow the SELECT list one for one, so a
        // column added to the query has to be added here as well.
        String columns[] = {"TaskUID", "JCSStatus", "TaskStatus", "TaskType", "BypassError", "EndDate", "EndTime", "FlowUid"};
        
        // Matches tasks strictly before the given point in (TaskDate, TaskTime, Woid) order. For
        // taskDate 5, taskTime 930 and woid 4: a task on date 4 matches at any time, and one on
        // date 5 at time 900 matches. One on date 5 at time 930 matches only with Woid 3 or lower,
        // so the task itself (Woid 4) is excluded.
        String StrSql = "SELECT TaskUID, JCSStatus, TaskStatus, TaskType, BypassError, EndDate, EndTime, FlowUid " + 
        				" FROM Task WHERE JobAndFlowUID = '" + jobAndFlowUID + "' " +
                        "AND TaskType IN ('J', 'F', 'D', 'X', 'Y') " +
                        "AND (   TaskDate < " + taskDate +
                        " OR   (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ")" + 
                        " OR   (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")" + 
                        ") ORDER BY TaskDate, TaskTime";
        try
        {
        	db_access.queryToVector(StrSql, columns, vResult);
        }
        catch (Exception sqle)
        {
            JCSLog.logException(getClass(), sqle);
            // A failure returns false instead of true, which lets callers tell a failed lookup
            // from an empty history.
            return false;
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return true;
    }
    
    /**
     * Uses the same time window as findPreviousTask. Returns only the TaskUIDs of earlier job
     * tasks (type J) that ended in status E with the exact agent-lookup failure reason.
     */
    public boolean findPreviousTaskWasAgentError(Vector vResult, 
    				 				   					int taskDate, 
    				 				   					int taskTime, 
    				 				   					String jobAndFlowUID, 
    				 				   					int woid)
    {
        vResult.clear();
        
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        String columns[] = {"TaskUID"};
        
        // The Reason filter is an exact string match, so it finds only rows written with precisely
        // this text.
        String StrSql = "SELECT TaskUID " + 
        				" FROM Task WHERE JobAndFlowUID = '" + jobAndFlowUID + "' AND TaskType = 'J' AND TaskStatus = 'E' AND Reason = 'Can not find JCSAgent definition.' " +
                        "AND (   TaskDate < " + taskDate +
                        " OR   (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ")" + 
                        " OR   (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")" + 
                        ") ORDER BY TaskDate, TaskTime";
        try
        {
        	db_access.queryToVector(StrSql, columns, vResult);
        }
        catch (Exception sqle)
        {
            JCSLog.logException(getClass(), sqle);
            return false;
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return true;
    }
    
    /**
     * Checks whether a TaskJobLog row already exists for the task's job and flow. If so, stores
     * its TaskJobLogUID on the task, which updateTaskJobLogStart and updateTaskJobLogEnd then use
     * as their key. Returns false when no row exists or the query throws; the exception is not
     * logged.
     */
    public boolean findExistingTaskJobLog(TaskBaseObject task) {
    	JDBCAccess db_access = null;
    	do {
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected()) {
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try {
    				Thread.sleep(2000);
    			} catch (InterruptedException ce) {
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		} else {
    			break;
    		}
    	} while (true);
    	
    	boolean found = false;
    	ResultSet res_set = null;
    	try {
    		try {
    			String StrSql = "";
    			
    			// Flow and DAG tasks log under their parent's FlowTaskUID rather than their own
    			// TaskUID. insertTaskJobLogStart and findTaskLastStepLog follow the same rule, so
    			// all three have to change together.
    			final boolean jobRerun = task.isFlowTask() || task.isDagTask();
    			
        		if (!jobRerun) {
        			StrSql = "SELECT TaskJobLogUID FROM TaskJobLog WHERE TaskUID='" + task.getTaskUID() + "' AND JobUID='" + task.getJobUID() + 
        					 "' AND FlowUID='" + task.getFlowUID() + "'";
        		} else {
        			StrSql = "SELECT TaskJobLogUID FROM TaskJobLog WHERE TaskUID='" + task.getFlowTaskUID() + "' AND JobUID='" + task.getJobUID() + 
        					 "' AND FlowUID='" + task.getFlowUID() + "'";
        		}
	
    			res_set = db_access.executeQuery(StrSql);
    			// Only the first matching row is taken; its UID is written to the task as a side
    			// effect of the lookup.
    			if (res_set.next()) {
    				found = true;
    				task.setTaskJobLogUID(res_set.getString(1));
    			}
    		} catch (SQLException sqle) {
    		} finally {
    			if (res_set != null) {
    				try {
    					res_set.close();
    				} catch (SQLException sqle) {
    				}
    			}
    		}
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    	
    	return found;
    }
    
    /**
     * Reads the highest-sequence TaskStepLog row for the task's current running count and copies
     * it into the task's fields. When no row matches or the query throws, the task is left
     * unchanged.
     */
    public void findTaskLastStepLog(TaskBaseObject task) {
    	JDBCAccess db_access = null;
    	do {
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected()) {
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try {
    				Thread.sleep(2000);
    			} catch (InterruptedException ce) {
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		} else {
    			break;
    		}
    	} while (true);
    	
    	ResultSet res_set = null;
    	try {
    		try {
    			String StrSql = "";
    			
    			final boolean jobRerun = task.isFlowTask() || task.isDagTask();
    			
        		if (!jobRerun) {
        			// Both branches build the same statement, so the rerun step UID makes no
        			// difference to the row chosen.
        			if ( task.getRerunStepUID() == null || task.getRerunStepUID().trim().isEmpty() ) {
        				// RunningCount is fixed by the WHERE clause, so the ordering picks the
        				// largest StepSeq and limit 1 keeps just that row.
        				StrSql = "SELECT TaskStepLogUID, StepUID, StepSeq, StepStatus, StartDate, StartTime, EndDate, EndTime " +
        						 "FROM TaskStepLog WHERE TaskUID = '" + task.getTaskUID() + "' " +
        						 "AND   JobUID = '" + task.getJobUID() + "' " +
        						 "AND   RunningCount = " + task.getRunningCount() + " " +
        						 "ORDER BY RunningCount DESC , StepSeq DESC limit 1";
        			} else {
        				StrSql = "SELECT TaskStepLogUID, StepUID, StepSeq, StepStatus, StartDate, StartTime, EndDate, EndTime " +
        						 "FROM TaskStepLog WHERE TaskUID = '" + task.getTaskUID() + "' " +
        						 "AND   JobUID = '" + task.getJobUID() + "' " +
        						 "AND   RunningCount = " + task.getRunningCount() + " " +
        						 "ORDER BY RunningCount DESC , StepSeq DESC limit 1";
        			}
        		} else {
        			// Flow and DAG tasks read the log kept under the parent FlowTaskUID, matching
        			// the keying in findExistingTaskJobLog.
        			StrSql = "SELECT TaskStepLogUID, StepUID, StepSeq, StepStatus, StartDate, StartTime, EndDate, EndTime " +
   						 	 "FROM TaskStepLog WHERE TaskUID = '" + task.getFlowTaskUID() + "' " +
   						 	 "AND   JobUID = '" + task.getJobUID() + "' " +
   						 	 "AND   RunningCount = " + task.getRunningCount() + " " +
   						 	 "ORDER BY RunningCount DESC , StepSeq DESC limit 1";
        		}
	
    			res_set = db_access.executeQuery(StrSql);
    			// Columns are copied by position into these task fields: TaskStepLogUID to
    			// flowKey, StepUID to dagKey, StepSeq to the last step sequence, StepStatus to
    			// remark, and the start and end date/time to fromDate, fromTime, toDate and
    			// toTime.
    			if (res_set.next()) {
    				task.flowKey = res_set.getString(1);
    				task.dagKey = res_set.getString(2);
    				task.setLastStepSeq(res_set.getInt(3));
    				task.remark = res_set.getString(4);
    				task.fromDate = res_set.getInt(5);
    				task.fromTime = res_set.getInt(6);
    				task.toDate = res_set.getInt(7);
    				task.toTime = res_set.getInt(8);
    			}
    		} catch (SQLException sqle) {
    		} finally {
    			if (res_set != null) {
    				try {
    					res_set.close();
    				} catch (SQLException sqle) {
    				}
    			}
    		}
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }
    
    /**
     * Stores a step's standard output, gzip-compressed, in TaskStepOutputLog under the
     * TaskStepLogUID carried by the XML message. Inserts a row the first time and replaces the
     * content afterwards. Returns the blob write's result, or false after a logged SQLException.
     */
    public boolean upsertTaskStepOutputLog(TrinityJCSXML xml, String stdout) {
        JDBCAccess db_access = null;
        boolean ok = false;
        
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);
        
        boolean updateFlag = false;

        try {
    		// The UID comes from xml.getTaskStepLogUID(), which writeToTaskStepLog sets. That
    		// method has to run first for the output to land on the right step.
    		String selectSql = "SELECT TaskStepLogUID FROM TaskStepOutputLog WHERE TaskStepLogUID = '" + xml.getTaskStepLogUID() + "'";
    		ResultSet res_set = db_access.executeQuery(selectSql);
    		while (res_set.next()) {
    	        final String taskStepLogUID = res_set.getString("TaskStepLogUID");
    	        if (taskStepLogUID != null) {
    	        	updateFlag = true;
    	        	JCSLog.log(3, getClass(), "Update TaskStepOutputLog, TaskStepLogUID[" + taskStepLogUID + "].");
    	        }
    		}
    		res_set.close();
       	          
            String StrSql = "";
            
            // Both statements take LogContent as the first parameter and TaskStepLogUID as the
            // second, so one blob call serves the update and the insert alike.
            if (updateFlag) {
                StrSql = "UPDATE TaskStepOutputLog SET LogContent = ? WHERE TaskStepLogUID = ?";
            } else {
                StrSql = "INSERT INTO TaskStepOutputLog (LogContent, TaskStepLogUID) VALUES (?, ?);";
            }

			// The whole output is compressed into memory before the write; the byte array's size
			// is the compressed size of stdout.
			GZIPHandler oGZIPHandler = new GZIPHandler();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oGZIPHandler.writeGzipString(baos, stdout);
			ok = db_access.executeBlobUpdate(StrSql, baos.toByteArray(), xml.getTaskStepLogUID());
        } catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return ok;
    }

    /**
     * Marks a task as started by setting the running count, both statuses and the start date/time.
     * EndDate and EndTime are cleared so no end stamp from an earlier run survives the restart.
     * Returns false if the update fails or throws.
     */
    public boolean changeTaskStart(String taskUID, 
			 					   int running_count, 
			 				       String jcsstatus, 
			 				       String status,
			 				       int start_date, 
			 				       int start_time)
    {
        boolean ok = false;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            String StrSql = "UPDATE Task SET RunningCount=" + running_count +
            				", JCSStatus='" + jcsstatus + "', TaskStatus='" + status + "', StartDate=" + start_date + 
            				", StartTime=" + start_time + ", EndDate=null, EndTime=null WHERE TaskUID='" + taskUID + "'";
            ok = db_access.executeUpdate(StrSql);
        }
        catch (Exception se)
        {
            JCSLog.logException(getClass(), se);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return ok;
    }

    /**
     * Records a task's final status, end date/time and reason. Exceptions from the update are not
     * caught here; they reach the caller after the finally block releases the connection.
     */
    public boolean updateTaskDone(String taskUID, 
    		 					  String status, 
    		 				      long end_date, 
    		 				      long end_time, 
    		 				      String reason)
    {
        // Caps the reason at 255 characters; a 300-character message keeps its first 255. A null
        // reason throws here, before any connection is taken.
        int size = 255;
        if (reason.length() > size) {
            reason = reason.substring(0, size);
        }
        
        // Wraps the reason in $$ dollar quotes so single quotes inside it need no escaping. The
        // reason itself must not contain $$, which would end the literal early.
        String newreason = "Reason=$$" + reason + "$$";

        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE Task SET TaskStatus='" + status + 
       	    		        "', EndDate=" + end_date + ", EndTime=" + end_time + ", " + 
       		    			newreason + " WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Like the other updateTaskDone, but also sets JCSStatus and binds every value as a ?
     * parameter through executeBatch, so the reason needs no quoting. Exceptions propagate after
     * the connection is released.
     */
    public boolean updateTaskDone(String taskUID,
			 					  String jscstatus,
			 					  String status, 
			 					  long end_date, 
			 					  long end_time, 
			 					  String reason)
    {
        // Same 255-character cap as the other overload, applied before the connection is acquired.
        int size = 255;
        if (reason.length() > size) {
            reason = reason.substring(0, size);
        }

        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE Task SET JCSStatus= ?, TaskStatus= ? , EndDate= ?, EndTime= ?, Reason= ?"
       		    		  + "  WHERE TaskUID= ?";
        	// Parameters are positional, so the list order must match the placeholders. The two
        	// long values are boxed as Long.
        	final List params = new ArrayList();
        	params.add(jscstatus);
        	params.add(status);
        	params.add(end_date);
        	params.add(end_time);
        	params.add(reason);
        	params.add(taskUID);
            return db_access.executeBatch(StrSql, params);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Sets the task's RefJobUID and returns the update's success flag. Exceptions propagate after
     * release.
     */
    public boolean updateTaskReferJobUID(String taskUID, String reference_jobUID)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE Task SET RefJobUID='" + reference_jobUID + "' WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Stores in ConfirmJob the UID of the job that confirmed this task. Return value and exception
     * handling are the same as in updateTaskReferJobUID.
     */
    public boolean updateTaskConfirmJob(String taskUID, 
			 							  String confirm_job_uid)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE Task SET ConfirmJob='" + confirm_job_uid + "' WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Overwrites only the running count; statuses and timestamps are untouched.
     */
    public boolean updateTaskRunningCount(String taskUID, int running_count)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE Task SET RunningCount=" + running_count + " WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Writes the full start/end window, both statuses and the reason in one parameterised update.
     * The reason is capped at 255 characters first, and a null reason throws before any connection
     * is taken.
     */
    public boolean updateTask(String taskUID, 
			 				String jscstatus,
			 				String status, 
			 				long start_date, 
			 				long start_time, 
			 				long end_date, 
			 				long end_time, 
			 				String reason)
    {
    	int size = 255;
    	if (reason.length() > size) {
    		reason = reason.substring(0, size);
    	}

    	JDBCAccess db_access = null;
    	do
    	{
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected())
    		{
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try
    			{
    				Thread.sleep(2000);
    			}
    			catch (InterruptedException ce)
    			{
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		}
    		else
    		{
    			break;
    		}
    	}
    	while (true);

    	try
    	{
    		String StrSql = "UPDATE Task SET StartDate= ?, StartTime = ?, EndDate = ?, EndTime = ?, " +
    						"JCSStatus = ?, TaskStatus = ?, Reason = ? WHERE TaskUID = ?";
    		// Bound in placeholder order: the four long timestamps, then JCSStatus, TaskStatus and
    		// Reason, and finally TaskUID for the WHERE clause.
    		final List params = new ArrayList();
    		params.add(start_date);
    		params.add(start_time);
    		params.add(end_date);
    		params.add(end_time);
    		params.add(jscstatus);
    		params.add(status);
        	params.add(reason);
        	params.add(taskUID);
    		return db_access.executeBatch(StrSql, params);
    	}
    	finally
    	{
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }
    
    /**
     * Same as updateTask plus the ConfirmJob column, which is set from job_uid. The reason is
     * capped at 255 characters.
     */
    public boolean updateTaskConfirm(String taskUID, 
            String jscstatus,      
            String status, 
            long start_date, 
            long start_time, 
            long end_date, 
            long end_time,
            String job_uid, 
            String reason)
    {
    	int size = 255;
    	if (reason.length() > size) {
    		reason = reason.substring(0, size);
    	}

    	JDBCAccess db_access = null;
    	do
    	{
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected())
    		{
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try
    			{
    				Thread.sleep(2000);
    			}
    			catch (InterruptedException ce)
    			{
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		}
    		else
    		{
    			break;
    		}
    	}
    	while (true);

    	try
    	{
    		String StrSql = "UPDATE Task SET StartDate= ?, "
    					  + "StartTime= ?, EndDate= ?, EndTime= ?, "
    					  + "JCSStatus= ?, TaskStatus= ?, ConfirmJob= ?, "
    					  + "Reason= ? WHERE TaskUID= ?";
    		// job_uid is the seventh parameter, matching ConfirmJob's position between TaskStatus
    		// and Reason.
    		final List params = new ArrayList();
    		params.add(start_date);
    		params.add(start_time);
    		params.add(end_date);
    		params.add(end_time);
    		params.add(jscstatus);
    		params.add(status);
    		params.add(job_uid);
    		params.add(reason);
    		params.add(taskUID);
    		return db_access.executeBatch(StrSql, params);
    	}
    	finally
    	{
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }

    /**
     * Delegates to JDBCAccess.updateField with the task UID and reason. Any exception is logged
     * and reported as false.
     */
    public boolean updateTaskReason(String taskUID,
            String reason)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	return db_access.updateField(taskUID, reason);
        }
        catch (Exception se) {
            JCSLog.logException(getClass(), se);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return false;
    }

    /**
     * Forwards the four values to JDBCAccess.insertRow in the order received. Exceptions are
     * logged and yield false.
     */
    public boolean updateTaskStatusReason(String taskUID, 
			 							  String status,
			 							  String jcsstatus,
			 							  String reason)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	return db_access.insertRow(taskUID, status, jcsstatus,reason);
        }
        catch (Exception se)
        {
            JCSLog.logException(getClass(), se);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return false;
    }

    /**
     * Forwards the retry details (status, date, time, running count and reason) to
     * JDBCAccess.insertRowWithFlags. Exceptions are logged and yield false.
     */
    public boolean updateTaskRetry(String taskUID,
			 					   String status, 
			 					   int date, 
			 					   int time, 
			 					   int runningcount, 
			 					   String reason)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	return db_access.insertRowWithFlags(taskUID, status, date, time, runningcount, reason);
        }
        catch (Exception se)
        {
            JCSLog.logException(getClass(), se);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return false;
    }

    /**
     * Deletes the ReceiveFileLog rows for one task, job and file source, so a later
     * writeFileItemToDB for that source starts from nothing. Failures are logged and not reported.
     */
    public void cleanReceiveFileLog(String taskUID, String jobUID, String fileSourceUID) {
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            db_access.executeUpdate("DELETE FROM ReceiveFileLog WHERE TaskUID ='" + taskUID + "' AND JobUID = '" + jobUID + "' AND FileSourceUID = '" + fileSourceUID + "'");
        } catch (Exception se) {
            JCSLog.logException(getClass(), se);
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Removes a task's stored history, including its child tasks, from Task, the job, step, full
     * and output step logs, the dependency rules and the received-file logs. An error is logged
     * and stops the remaining deletes, so a failure can leave history partly removed.
     */
    public void cleanTaskHistory(String taskUID) {
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            // TaskStepOutputLog is keyed by TaskStepLogUID, not TaskUID, so the step log UIDs are
            // collected first. Once the TaskStepLog rows are gone, there would be no way to find
            // the matching output rows.
            ResultSet res_set = db_access.executeQueryWithParam("SELECT TaskStepLogUID FROM TaskStepLog WHERE TaskUID =?", taskUID);
            List taskStepLogUIDList = new ArrayList();
            while(res_set.next()) {
                taskStepLogUIDList.add(res_set.getString(1));   
            }
           
            if ( taskStepLogUIDList.size() > 0 ) {
                StringBuffer buffer = new StringBuffer();
                Iterator it = taskStepLogUIDList.iterator();
                while (it.hasNext()) {
                    String id = (String) it.next();
                    // Builds a quoted IN list: UIDs a and b become 'a','b', with the trailing
                    // comma trimmed below.
                    buffer.append("'").append(id).append("',");
                }
                if (buffer.length() > 0) {
                    buffer.delete(buffer.length()-1, buffer.length());
                    db_access.executeUpdate("DELETE FROM TaskStepOutputLog WHERE TaskStepLogUID IN ("+ buffer.toString() +")");
                }
            }
            
            // Delete child task as well.
            db_access.executeBatch("DELETE FROM Task WHERE TaskUID =? OR FlowTaskUID = ?", Arrays.asList(new Object[]{taskUID, taskUID}));

            // These deletes run after the output-log delete. TaskStepLog in particular must go
            // only after its UIDs were collected above.
            db_access.executeBatch("DELETE FROM TaskJobLog WHERE TaskUID =?", Arrays.asList(new Object[]{taskUID}));
            db_access.executeBatch("DELETE FROM TaskStepLog WHERE TaskUID =?", Arrays.asList(new Object[]{taskUID}));
            db_access.executeBatch("DELETE FROM TaskStepFullLog WHERE TaskUID =?", Arrays.asList(new Object[]{taskUID}));
            db_access.executeBatch("DELETE FROM TaskDependencyRule WHERE TaskUID =?", Arrays.asList(new Object[]{taskUID}));
            db_access.executeBatch("DELETE FROM ReceiveFileLog WHERE TaskUID =?", Arrays.asList(new Object[]{taskUID}));
            
        } catch (Exception se) {
            JCSLog.logException(getClass(), se);
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Moves a task row from Task into TaskLog with INSERT ... SELECT, then deletes the Task row
     * and its dependency rules. Returns true only when the copy and the Task delete both succeed;
     * any exception is logged and gives false.
     */
    public boolean moveTaskToTaskLog(String taskUID) {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	StringBuffer buffer= new StringBuffer();
        	// Column lists on both sides come from getTaskLogColumn, so the copy carries exactly
        	// the columns enabled by the SystemContext flags.
        	buffer.append("INSERT INTO TaskLog (" + getTaskLogColumn() + ")")
        		  .append(" SELECT " + getTaskLogColumn())
        		  .append(" FROM Task WHERE TaskUID = '" + taskUID + "'");
        	boolean ok = db_access.executeUpdate(buffer.toString());
        	// If the copy fails, TaskLog rows with this TaskUID are deleted and the copy is
        	// retried once. A task moved before therefore replaces its earlier TaskLog entry.
        	if (!ok) {
        		db_access.executeBatch("DELETE FROM TaskLog WHERE TaskUID = ?", Arrays.asList(new Object[]{taskUID}));
        		ok = db_access.executeUpdate(buffer.toString());
        	}
        	
        	boolean ok2 = false;
            // The Task row is deleted only after a successful copy, so a failed move leaves the
            // task where it was.
            if (ok) {
            	ok2 = db_access.executeUpdate("DELETE FROM Task WHERE TaskUID = '" + taskUID + "'");
        		db_access.executeUpdate("DELETE FROM TaskDependencyRule WHERE TaskUID = '" + taskUID + "'");
            }
            
            // The TaskDependencyRule delete does not affect this result.
            return ok && ok2;
        } catch (Exception se) {
            JCSLog.logException(getClass(), se);
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        
        return false;
    }
    
    /**
     * Returns a map with keys connectiontype and xml for one connection, or null for a null or
     * empty UID. The UID is trimmed before the lookup.
     */
    public HashMap getConnectionXMLData(String connection_uid)
    {
        HashMap connection_data = new HashMap();
        if ((connection_uid == null) || (connection_uid.length() < 1))
        {
            return null;
        }
        
        String xmldata="";
        String connectionType = "";
        
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT ConnectionType, XMLData FROM connection WHERE ConnectionUID ='" + connection_uid.trim() + "'");
            if (res_set.next())
            {
            	connectionType = res_set.getString("ConnectionType");
            	xmldata = res_set.getString("XMLData");
            }
            
            // Both keys are put even when no row matched, so a missing connection gives empty
            // strings rather than absent keys. Only a SQLException before this point leaves the
            // map empty.
            connection_data.put("connectiontype", connectionType);
            connection_data.put("xml", xmldata);
 
        }
        catch (SQLException se)
        {
            // SQLExceptions whose message contains "empty result set" are not logged; others are.
            if (se.getMessage().indexOf("empty result set") < 0) {
                JCSLog.logException(JCSWorkerDBUtil.class, se);
            }
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return connection_data;
    }
    
    
  
    /**
     * Returns every connection as a map with keys connectionuid and xml, in the order the database
     * returns them. A failure returns the maps read so far.
     */
    public List getAllConnectionXMLData()
    {
        List connectionDataList = new ArrayList();

        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT ConnectionUID, XMLData FROM connection ");
            while (res_set.next())
            {
            	HashMap connectionData = new HashMap();

            	String connectionUID = res_set.getString("ConnectionUID");
            	String xmlData = res_set.getString("XMLData");

            	// These keys differ from getConnectionXMLData's: the UID is included, and the
            	// connection type is not.
            	connectionData.put("connectionuid", connectionUID);
            	connectionData.put("xml", xmlData);

                connectionDataList.add(connectionData);
            }
        }
        catch (SQLException se)
        {
            if (se.getMessage().indexOf("empty result set") < 0) {
                JCSLog.logException(JCSWorkerDBUtil.class, se);
            }
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return connectionDataList;
    }
    
    
    /**
     * Replaces a connection's XMLData through a parameterised update and returns executeBatch's
     * result. Exceptions propagate after release.
     */
    public boolean updateConnectionXmldata(String connectionuid,
    									   String xmLdata) {

        int counter = 1;
    	JDBCAccess db_access = null;
    	do
    	{
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected())
    		{
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try
    			{
    				Thread.sleep(2000);
    			}
    			catch (InterruptedException ce)
    			{
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		}
    		else
    		{
    			break;
    		}
    	}
    	while (true);

    	try
    	{
    		String StrSql = "UPDATE connection SET " +
    				 "xmldata" + " = ?" +
    				" WHERE " + "connectionuid" + " = ?";

    		final List params = new ArrayList();
    		params.add(xmLdata);
    		params.add(connectionuid);

    		return db_access.executeBatch(StrSql, params);
    	}
    	finally
    	{
        	ConnectionPool.getInstance().release(getClass(), db_access);
    	}
}
    
    
    /**
     * Creates or updates the TaskStepLog row for one step of one run and returns its
     * TaskStepLogUID. A row is matched on task key, running count, job UID and step UID. A match
     * has its status (and start stamp) updated; otherwise a new row is inserted under a generated
     * UID.
     */
    public String upsertTaskStepLog(String taskKey, 
                                    JCSJobStep jcsjobstep, 
                                    int runningCount,
                                    int startDate, 
                                    int startTime, 
                                    String stepStatus) {
        String taskStepLogUID = "";
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);
        
        int count = 0; 
        ResultSet res_set = null;
        try {
        	try {
        		// If more than one row matches, the loop leaves the last UID read, and only that
        		// row is updated.
        		String StrSql = "SELECT TaskStepLogUID FROM TaskStepLog WHERE TaskUID='" + taskKey + 
        						"' AND RunningCount=" + runningCount + " AND JobUID='" + jcsjobstep.getJobUID() + "' AND StepUID='" + jcsjobstep.getStepUID() + "'";
        		res_set = db_access.executeQuery(StrSql);
        		while (res_set.next()) {
        			taskStepLogUID = res_set.getString("TaskStepLogUID");
        			count++;
        		}
        	} catch (SQLException sqle) {
        	}
            
            // A SQLException in the lookup is dropped and leaves count at 0, so the method falls
            // through to inserting a new row.
            boolean updateFlag = count != 0;

            if (updateFlag) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("UPDATE TaskStepLog SET StepStatus='" + stepStatus + "'");

                // -1 in either argument means no start stamp. startDate 5 with startTime 930
                // writes both columns. startDate 5 with startTime -1 leaves StartDate and
                // StartTime unchanged on update and unset on insert.
                boolean hasStartDT = (startDate != -1) & (startTime != -1);
                if ( hasStartDT ) {
                    buffer.append(", StartDate = " + startDate +", StartTime = " + startTime);
                }

                buffer.append(" WHERE TaskStepLogUID='" + taskStepLogUID + "'");
                db_access.executeUpdate(buffer.toString());
            } else {
                // The generated UID is what the method returns, so the caller gets a key whether
                // the row was found or created.
                taskStepLogUID = UUIDGenerator.generate();

                StringBuffer buffer = new StringBuffer();
                buffer.append("INSERT INTO TaskStepLog (TaskStepLogUID, TaskUID, RunningCount, JobUID, StepUID, StepSeq");
                boolean hasStartDT = (startDate != -1) & (startTime != -1);
                if ( hasStartDT ) {
                    buffer.append(", StartDate, StartTime");
                }
                // StepSeq comes from the JCSJobStep on insert only; an update keeps the sequence
                // stored earlier.
                buffer.append(",  StepStatus) VALUES ('" + taskStepLogUID
                		                               + "', '" + taskKey + "', " + runningCount
                		                               + ", '" + jcsjobstep.getJobUID() + "', '" + jcsjobstep.getStepUID() 
                		                               + "', " + jcsjobstep.getStepSeq());
                
                if ( hasStartDT ) {
                    buffer.append(", " + startDate + ", " + startTime);
                }
                
                buffer.append(", '" + stepStatus + "')");
               
                db_access.executeUpdate(buffer.toString());
            }
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return taskStepLogUID;
    }


    /**
     * Returns the received-file records of one task and job as FileItem objects. Returns null when
     * taskUID is null or jobUID is empty; a null jobUID is not checked and throws.
     */
    public List getReceiveFileLog(String taskUID, String jobUID)
    {
        if ((taskUID == null) || (jobUID.length() < 1))
        {
            return null;
        }
        List receivefiles = new ArrayList();
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT ControlFileName, FileCreatedDatetime, ReceiveFileName, CurrentPath, FileReceivedDatetime, RecordCount, FileSize FROM ReceiveFileLog"
                    + " WHERE TaskUID ='" + taskUID.trim() + "' AND JobUID='" + jobUID + "'");
            while (res_set.next())
            {
                // Columns go into FileItem fields by a fixed mapping that writeFileItemToDB
                // reverses: ControlFileName to note, FileCreatedDatetime to fileExt,
                // ReceiveFileName to directory, CurrentPath to fileName, FileReceivedDatetime to
                // filePath, RecordCount to owner and FileSize to status.
                FileItem fileitem = new FileItem();
                fileitem.setNote(res_set.getString("ControlFileName"));
                fileitem.setFileExt(res_set.getString("FileCreatedDatetime"));
                fileitem.setDirectory(res_set.getString("ReceiveFileName"));
                fileitem.setFileName(res_set.getString("CurrentPath"));
                fileitem.setFilePath(res_set.getString("FileReceivedDatetime"));
                fileitem.setOwner(res_set.getInt("RecordCount") + "");
                // getBigDecimal returns null for a SQL NULL, and concatenation turns that into the
                // text "null". RecordCount uses getInt, which gives "0" for NULL.
                fileitem.setStatus(res_set.getBigDecimal("FileSize") + "");
                receivefiles.add(fileitem);
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return receivefiles;
    }

    /**
     * Loads the steps of a job and returns them in JCSJobStep's natural order inside a
     * JCSJobStepList. An unknown job gives an empty list; a null job_uid throws at trim.
     */
    public JCSJobStepList getJobStepList(String job_uid)
    {
        List lStep = new ArrayList();
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT * FROM JobStep WHERE JobUID='" + job_uid.trim() + "'");
            while (res_set.next())
            {
                lStep.add(convertSetToJobStep(res_set));
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        // The sort runs on the in-memory list after the connection has been released.
        Collections.sort(lStep);
        return new JCSJobStepList((JCSJobStep[]) lStep.toArray(new JCSJobStep[0]));
    }
    
    /**
     * Returns the XMLData of a step's jobstepdm row. Returns null for an empty UID, a missing row
     * or a logged SQLException.
     */
    public String getJobStepDM(String stepuid)
    {
        if ((stepuid == null) || (stepuid.length() < 1))
        {
            return null;
        }
        
        String xmldata = null;
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT XMLData FROM jobstepdm WHERE StepUID='" + stepuid.trim() + "'");
            if (res_set.next())
            {
            	xmldata = res_set.getString("XMLData");
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return xmldata;
    }

    
    /**
     * Updates job variables in one JDBC batch, matching names against UPPER(variableName). By the
     * code below, entries whose statement counted rows are removed from the caller's values map
     * and kept in the returned map. Entries that matched nothing are removed from the returned map
     * and stay in values.
     */
    public HashMap updateJobValue(String job_uid, HashMap values)
    {
        // Starts as a copy of every entry, so an empty job_uid or a failed batch returns all
        // entries and leaves values untouched.
        HashMap failedToUpdate = new HashMap(values);
    	if ((job_uid == null) || (job_uid.length() < 1))
        {
            return failedToUpdate;
        }
        

        JDBCAccess db_access = null;
    	PreparedStatement prepStatement = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);
       
        try
        {
            // Names are compared upper-cased on the table side only, so a lower-case key matches
            // nothing and counts as not updated.
            prepStatement = db_access.getConnection().prepareStatement("UPDATE jobVariable SET variableValue=? WHERE jobUid=? AND UPPER(variableName)=?");
            
            LinkedList jobVariableName = new LinkedList();
            Iterator it = values.entrySet().iterator();
            while (it.hasNext())
            {
            	Map.Entry entry = (Map.Entry)it.next();
            	prepStatement.setString(1, (String)entry.getValue());
            	prepStatement.setString(2, job_uid);
            	prepStatement.setString(3, (String)entry.getKey());
            	prepStatement.addBatch();
            	// Names are queued in the same order as the addBatch calls, so result[ii] pairs
            	// with the ii-th name below.
            	jobVariableName.add((String)entry.getKey());
            	prepStatement.clearParameters();
            }
            int[] result = prepStatement.executeBatch();
            for (int ii=0; ii<result.length; ii++)
            {
            	// -2 is Statement.SUCCESS_NO_INFO and -3 is Statement.EXECUTE_FAILED; those and 0
            	// rows all count as not updated. For a result array of {1, 0}, the first name
            	// counts as updated and the second does not.
            	if (result[ii] != 0 && result[ii] != -2 && result[ii] != -3)
            	{
            		values.remove(jobVariableName.get(ii));
            	}
            	else
            	{
            		failedToUpdate.remove(jobVariableName.get(ii));
            	}
            }
        }
        catch (SQLException se)
        {
            // A BatchUpdateException is a SQLException, so it lands here too, before either map
            // has been changed.
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (prepStatement != null)
            {
                try
                {
                	prepStatement.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        return failedToUpdate;
    }
    
    /**
     * Same batch scheme as updateJobValue, against jobCategoryVariable keyed by categoryUid. Each
     * counted update is also passed to ResourceManager.putEntityVar.
     */
    public HashMap updateCateValue(String cate_id, HashMap values)
    {
    	HashMap failedToUpdate = new HashMap(values);
        if ((cate_id == null) || (cate_id.length() < 1))
        {
            return failedToUpdate;
        }
        

        JDBCAccess db_access = null;
        PreparedStatement prepStatement = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);
       
        try
        {
            prepStatement = db_access.getConnection().prepareStatement("UPDATE jobCategoryVariable SET variableValue=? WHERE categoryUid=? AND UPPER(variableName)=?");
            
            LinkedList cateVariableName = new LinkedList();
            // Values are queued alongside the names so the ResourceManager call below uses the
            // value that went into the batch.
            LinkedList cateVariableValue = new LinkedList();
            Iterator it = values.entrySet().iterator();
            while (it.hasNext())
            {
            	Map.Entry entry = (Map.Entry)it.next();
            	prepStatement.setString(1, (String)entry.getValue());
            	prepStatement.setString(2, cate_id);
            	prepStatement.setString(3, (String)entry.getKey());
            	prepStatement.addBatch();
            	cateVariableName.add((String)entry.getKey());
            	cateVariableValue.add((String)entry.getValue());
            	prepStatement.clearParameters();
            }
            int[] result = prepStatement.executeBatch();
            for (int ii=0; ii<result.length; ii++)
            {
            	if (result[ii] != 0 && result[ii] != -2 && result[ii] != -3)
            	{
            		values.remove(cateVariableName.get(ii));
            		// Only updates the database counted are forwarded to ResourceManager, so it is
            		// not handed a value the table did not take.
            		ResourceManager.getInstance().putEntityVar(cate_id, (String)cateVariableName.get(ii), (String)cateVariableValue.get(ii));
            	}
            	else
            	{
            		failedToUpdate.remove(cateVariableName.get(ii));
            	}
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (prepStatement != null)
            {
                try
                {
                	prepStatement.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        return failedToUpdate;
    }

    /**
     * Same batch scheme, against busEntityVariable keyed by busEntityUid. Each counted update is
     * also passed to ResourceManager.putCategoryVar.
     */
    public HashMap updateBusEntityValue(String busEntity_uid, HashMap values)
    {
    	HashMap failedToUpdate = new HashMap(values);
        if ((busEntity_uid == null) || (busEntity_uid.length() < 1))
        {
            return failedToUpdate;
        }
        

        JDBCAccess db_access = null;
        PreparedStatement prepStatement = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);
       
        try
        {
            prepStatement = db_access.getConnection().prepareStatement("UPDATE busEntityVariable SET variableValue=? WHERE busEntityUid=? AND UPPER(variableName)=?");
            
            LinkedList busEntityVariableName = new LinkedList();
            LinkedList busEntityVariableValue = new LinkedList();
            Iterator it = values.entrySet().iterator();
            while (it.hasNext())
            {
            	Map.Entry entry = (Map.Entry)it.next();
            	prepStatement.setString(1, (String)entry.getValue());
            	prepStatement.setString(2, busEntity_uid);
            	prepStatement.setString(3, (String)entry.getKey());
            	prepStatement.addBatch();
            	busEntityVariableName.add((String)entry.getKey());
            	busEntityVariableValue.add((String)entry.getValue());
            	prepStatement.clearParameters();
            }
            int[] result = prepStatement.executeBatch();
            for (int ii=0; ii<result.length; ii++)
            {
            	if (result[ii] != 0 && result[ii] != -2 && result[ii] != -3)
            	{
            		values.remove(busEntityVariableName.get(ii));
            		ResourceManager.getInstance().putCategoryVar(busEntity_uid, (String)busEntityVariableName.get(ii), (String)busEntityVariableValue.get(ii));
            	}
            	else
            	{
            		failedToUpdate.remove(busEntityVariableName.get(ii));
            	}
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (prepStatement != null)
            {
                try
                {
                	prepStatement.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        return failedToUpdate;
    }

    /**
     * Same batch scheme, against domainVariable keyed by domainUid. Each counted update is also
     * passed to ResourceManager.putProcessVar.
     */
    public HashMap updateDomainValue(String domain_uid, HashMap values)
    {
    	HashMap failedToUpdate = new HashMap(values);
        if ((domain_uid == null) || (domain_uid.length() < 1))
        {
            return failedToUpdate;
        }
        

        JDBCAccess db_access = null;
        PreparedStatement prepStatement = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);
       
        try
        {
            prepStatement = db_access.getConnection().prepareStatement("UPDATE domainVariable SET variableValue=? WHERE domainUid=? AND UPPER(variableName)=?");
            
            LinkedList domainVariableName = new LinkedList();
            LinkedList domainVariableValue = new LinkedList();
            Iterator it = values.entrySet().iterator();
            while (it.hasNext())
            {
            	Map.Entry entry = (Map.Entry)it.next();
            	prepStatement.setString(1, (String)entry.getValue());
            	prepStatement.setString(2, domain_uid);
            	prepStatement.setString(3, (String)entry.getKey());
            	prepStatement.addBatch();
            	domainVariableName.add((String)entry.getKey());
            	domainVariableValue.add((String)entry.getValue());
            	prepStatement.clearParameters();
            }
            int[] result = prepStatement.executeBatch();
            for (int ii=0; ii<result.length; ii++)
            {
            	if (result[ii] != 0 && result[ii] != -2 && result[ii] != -3)
            	{
            		values.remove(domainVariableName.get(ii));
            		ResourceManager.getInstance().putProcessVar(domain_uid, (String)domainVariableName.get(ii), (String)domainVariableValue.get(ii));
            	}
            	else
            	{
            		failedToUpdate.remove(domainVariableName.get(ii));
            	}
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (prepStatement != null)
            {
                try
                {
                	prepStatement.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        return failedToUpdate;
    }

    /**
     * Sets CurrentPath for the received file whose ReceiveFileName equals the item's directory
     * field, matching the mapping in getReceiveFileLog. Exceptions propagate after release.
     */
    public boolean updateReceiveFileLogCurrentPath(String taskUID, String jobUID, FileItem fileItem)
    {
        String fileName = fileItem.getFileName();
        // The path goes into an E'...' escape string, where a backslash starts an escape, so each
        // backslash is doubled. A path like C:\in appears as C:\\in in the SQL text and is stored
        // as C:\in. Newlines are then removed.
        fileName = fileName.replaceAll("\\\\", "\\\\\\\\");
        fileName = fileName.replaceAll("\\n", "");

        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	String StrSql = "UPDATE ReceiveFileLog SET CurrentPath=E'" + fileName + "'" +
        			        " WHERE TaskUID='" + taskUID + "' AND ReceiveFileName='" + fileItem.getDirectory() + "' AND JobUID='" + jobUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Returns true when at least one ReceiveFileLog row exists for the task, job and file source.
     * A logged SQLException gives false.
     */
    public boolean checkIfFileSourceExistInReceiveFileLog(String taskUID, String jobUID, String fileSourceUID)
    {
        int count = 0;
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            // SELECT 1 reads no columns; only whether a row comes back matters.
            String query = "SELECT 1 FROM ReceiveFileLog " +
                            "WHERE TaskUID='" + taskUID + "' " +
                            "AND JobUID='" + jobUID + "' " +
                            "AND FileSourceUID='" + fileSourceUID + "'";

            res_set = db_access.executeQuery(query);
            if (res_set.next()) {
            	count++;
            }
        } catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
            if (res_set != null) {
                try {
                    res_set.close();
                } catch (SQLException se) {
                }
            }
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return count > 0;
    }

    /**
     * Inserts one ReceiveFileLog row per FileItem, each with a fresh UID. Returns true only if
     * none of the inserts reported failure. An exception aborts the rest, is logged and gives
     * false.
     */
    public boolean writeFileItemToDB(String taskUID, String jobUID, String fileSourceUID, List fileList)
    {
        boolean ok = false;
        
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	Iterator it = fileList.iterator();
        	while (it.hasNext())
        	{
        		FileItem item = (FileItem) it.next();
        		
        		// One trailing separator is removed, so /data/in/ and /data/in are stored the
        		// same.
        		String path = item.getFileName();
        		
        		// Make sure remove tailing separator.
        		if ( path.endsWith("/") || path.endsWith("\\") ) {
                    path = path.substring(0, path.length() - 1);
                }
                
                // Backslashes are doubled for the E'...' literal below, as in
                // updateReceiveFileLogCurrentPath.
                path = path.replaceAll("\\\\", "\\\\\\\\");
                
        		// The field mapping is the reverse of getReceiveFileLog: directory to
        		// ReceiveFileName, status to FileSize, fileExt to FileCreatedDatetime, filePath to
        		// FileReceivedDatetime, owner to RecordCount, remark to FileStatus and note to
        		// ControlFileName. FileSize and RecordCount are unquoted, so those fields must
        		// hold numeric text.
        		String StrSql = "INSERT INTO ReceiveFileLog (ReceiveFileLogUID, TaskUID, JobUID, ReceiveFileName, " +
        				"FileSourceUID, FileSize, FileCreatedDatetime, FileReceivedDatetime, RecordCount, FileStatus, CurrentPath, ControlFileName" +
        						") VALUES ('" + UUIDGenerator.generate() + "', '" + taskUID + "', '" + jobUID + "', '" + item.getDirectory() + "', '" +
        				fileSourceUID + "', " + item.getStatus() + ", '" + item.getFileExt() + "', '" + item.getFilePath() + "', " + item.getOwner() + ", '" + item.getRemark() + "', " +
        				"E'" + path + "', '" + item.getNote() + "')";
        		
        		boolean result = db_access.executeUpdate(StrSql);
        		// Here ok marks that some insert failed. The loop keeps going, and the method
        		// returns its negation.
        		if (!result)
        			ok = true;
        	}
        }
        catch (Exception se)
        {
            JCSLog.logException(getClass(), se);
            return false;
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return !ok;
    }

    /**
     * Overwrites TaskStatus only and returns the update's success flag. Exceptions propagate after
     * release.
     */
    public boolean changeTaskStatus(String taskUID, String status)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            String StrSql = "UPDATE Task SET TaskStatus='" + status + "' WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Overwrites JCSStatus only, leaving TaskStatus as it was.
     */
    public boolean changeJCSStatus(String taskUID, String jcsStatus)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            String StrSql = "UPDATE Task SET JCSStatus='" + jcsStatus + "' WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Sets both status columns in a single UPDATE statement, so they change together.
     */
    public boolean changeJCSTaskStatus(String taskUID, String jcsStatus, String taskStatus) {
    	JDBCAccess db_access = null;
    	do {
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected()) {
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try {
    				Thread.sleep(2000);
    			} catch (InterruptedException ce) {
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		} else {
    			break;
    		}
    	} while (true);
    	
    	try {
    		String StrSql = "UPDATE Task SET JCSStatus='" + jcsStatus + "', TaskStatus = '" + taskStatus + "' WHERE TaskUID='" + taskUID + "'";
    		return db_access.executeUpdate(StrSql);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }

    /**
     * Delegates to JDBCAccess.queryMap with the task UID and returns its map. Exceptions propagate
     * after the connection is released.
     */
    public Map checkTaskExisting(String taskUID)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            return db_access.queryMap(taskUID);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Overload that sets RunningCount together with TaskStatus.
     */
    public boolean changeTaskStatus(String taskUID, String status, int runningCount)
    {
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            String StrSql = "UPDATE Task SET RunningCount=" + runningCount + ", TaskStatus='" + status + "' WHERE TaskUID='" + taskUID + "'";
            return db_access.executeUpdate(StrSql);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }

    /**
     * Writes a SystemLog entry describing a failed agent connection, keyed by a random UUID and
     * timestamped with the database's now(). Returns the insert's success flag; exceptions
     * propagate after release.
     */
    public boolean writeToSystemLog(String taskUID, String ip, String port, HashMap agent_info) {
        boolean ok = false;
        
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            UUID uuid = UUID.randomUUID(); 
            String key = uuid.toString(); 
            
            HashMap hm = new HashMap();
            // agent_info must be non-null. If it has no AgentUID entry, concatenation writes the
            // text "null" into the description.
            String desc = "ConnectException: TaskUID[" + taskUID + "], AgentUID[" + (String) agent_info.get("AgentUID") + "], IP[" + ip + "], port[" + port + "]";
            hm.put("description", desc);
            
            XMLDataUtility xmlutility = new XMLDataUtility();
            String xml = xmlutility.toXML(true, hm);
            // Each single quote in the XML gets a backslash in front of it before the XML is
            // embedded in the quoted SQL literal.
            xml = xml.replaceAll("'", "\\\\'");
           
            String StrSql = "INSERT INTO SystemLog (LogUID, LogDatetime, XMLData) VALUES ('" + key + "', now() , '" + xml + "')";
            ok = db_access.executeUpdate(StrSql);
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return ok;
    }

    /**
     * Upserts a job's transaction date in JobTxDate. It tries an UPDATE first and inserts a new
     * row only if the update touched zero rows. Returns true when the update hit rows or the
     * insert succeeded.
     */
    public boolean updateJobTXDate(String jobKey, 
					    		   String txDate, 
					    		   int lastTaskDate, 
					    		   int lastTaskTime, 
					    		   boolean autocommit)
  {
      boolean ok = false;
      JDBCAccess db_access = null;
      do
      {
          db_access = ConnectionPool.getInstance().acquire(getClass());
          if (!db_access.isConnected())
          {
          	ConnectionPool.getInstance().release(getClass(), db_access);
              try
              {
                  Thread.sleep(2000);
              }
              catch (InterruptedException ce)
              {
                  JCSLog.log(2, getClass(), "Interrupted.");
              }
          }
          else
          {
              break;
          }
      }
      while (true);

      try
      {
          StringBuffer buffer = new StringBuffer();
          buffer.append("UPDATE JobTxDate SET TXDate='" + txDate + "'");
          // LastTaskDate and LastTaskTime are written only when SystemContext.workerReady is set.
          // The insert below checks the same flag, so its column and value lists keep the same
          // length.
          if ( SystemContext.workerReady) {
              buffer.append(", LastTaskDate=" + lastTaskDate + " , LastTaskTime=" + lastTaskTime);
          }
          buffer.append(" WHERE JobUID='" + jobKey + "'");
          
          if (db_access.executeUpdateCount(buffer.toString()) == 0)
          {
              buffer.setLength(0);
              buffer.append("INSERT INTO JobTxDate (JobUID, TXDate");
              if (SystemContext.workerReady) {
                  buffer.append(", LastTaskDate, LastTaskTime");
              }
              buffer.append(") VALUES ('" + jobKey + "', '" + txDate + "'");
              if (SystemContext.workerReady) {
                  buffer.append(", " + lastTaskDate + ", " + lastTaskTime);
              }
              buffer.append(")");
              // Only the insert passes the autocommit argument on, through executeWithCommit; the
              // update above goes through executeUpdateCount.
              ok = db_access.executeWithCommit(buffer.toString(), autocommit);
          }
          else
          {
              ok = true;
          }
      }
      finally
      {
      	ConnectionPool.getInstance().release(getClass(), db_access);
      }
      return ok;
  }
	
	/**
	 * Copies a transaction date to each target meta table of a job or flow whose UpdateTxDateFlag
	 * is "1". Returns false if the lookup failed or any upsert failed. Returns true otherwise,
	 * including when there are no target tables.
	 */
	public boolean updateMetaTable(String type, String id, String txDate) {
		String table = "";
		String column1 = "";
		String column2 = "";
		
		// "job" in any case selects JobTargetMetaTable keyed by JobUID. Any other type selects
		// FlowTargetMetaTable keyed by JobFlowUID.
		if (type.equalsIgnoreCase("job")) {
			table = "JobTargetMetaTable";
			column1 = "JobUID";
		} else {
			table = "FlowTargetMetaTable";
			column1 = "JobFlowUID";
		}
		
		JDBCAccess db_access = null;
		do
		{
			db_access = ConnectionPool.getInstance().acquire(getClass());
			if (!db_access.isConnected()) {
				ConnectionPool.getInstance().release(getClass(), db_access);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ce) {
					JCSLog.log(2, getClass(), "Interrupted.");
				}
			} else {
				break;
			}
		} while (true);
		
		ResultSet res_set = null;
		boolean ok = false;
		List metaTableList = new ArrayList();
		try {
			int count = 0;
			try {
				String StrSql = "SELECT * FROM " + table + " WHERE " + column1 + "='" + id + "'";
				res_set = db_access.executeQuery(StrSql);
				while (res_set.next()) {
					JobAndFlowTargetMetaTable obj = new JobAndFlowTargetMetaTable();
					obj.setJobOrFlowUID(res_set.getString(column1));
					obj.setMetaTableUID(res_set.getString("MetaTableUID"));
					obj.setUpdateTxDateFlag(res_set.getString("UpdateTxDateFlag"));
					obj.setType(res_set.getString("Type"));
					metaTableList.add(obj);
					count++;
				}
				// Set only after the lookup completes, so a SQLException leaves ok false, with
				// count at the rows read so far.
				ok = true;
			} catch (SQLException sqle) {
			}
			
			boolean updateFlag = count != 0;

			if (updateFlag) {
				for ( final Iterator it=metaTableList.iterator(); it.hasNext() ; ) {
					final JobAndFlowTargetMetaTable obj = (JobAndFlowTargetMetaTable) it.next();
					// Rows whose flag is not "1" are skipped and keep their previous transaction
					// date.
					if ( obj.getUpdateTxDateFlag().equalsIgnoreCase("1") ) {
						table = "";
						column1 = "";
						column2 = "";
						// Type M tables keep their dates in metaman.metaentitytxdate keyed by
						// entityuuid; the others use MetaTableTxDate keyed by MetaTableUID.
						if ( "M".equals(obj.getType()) ) {
							table = "metaman.metaentitytxdate";
							column2 = "entityuuid";
						} else {
							table = "MetaTableTxDate";
							column2 = "MetaTableUID";
						}
						
						// && short-circuits here. The INSERT runs only when the UPDATE touched no
						// rows, and the failure branch runs only when that insert also failed.
						if (db_access.executeUpdateCount("UPDATE " + table + " SET TXDate='" + txDate + "' WHERE " + column2 + "='" + obj.getMetaTableUID() + "'") <= 0
								&& !db_access.executeUpdate("INSERT INTO " + table + " (" + column2 + ", TXDate) VALUES ('" + obj.getMetaTableUID() + "', '" + txDate + "')")) {
							JCSLog.log(2, getClass(), "Updsert " + obj.getMetaTableUID() + " as by " + obj.getJobOrFlowUID() + " failed. ");
							ok = false;
						}
					}
				}
			}
		} finally {
			ConnectionPool.getInstance().release(getClass(), db_access);
		}
		return ok;
	}

	/**
	 * Same update-then-insert scheme as updateJobTXDate, on JobFlowTxDate keyed by JobFlowUID and
	 * also gated by SystemContext.workerReady. It takes no autocommit argument.
	 */
	public boolean updateFlowTXDate(String jobKey, 
								    String txDate, 
								    int lastTaskDate, 
								    int lastTaskTime)
	{
	    boolean ok = false;
	    JDBCAccess db_access = null;
		do
		{
			db_access = ConnectionPool.getInstance().acquire(getClass());
			if (!db_access.isConnected())
			{
				ConnectionPool.getInstance().release(getClass(), db_access);
			    try
			    {
			        Thread.sleep(2000);
			    }
			    catch (InterruptedException ce)
			    {
			        JCSLog.log(2, getClass(), "Interrupted.");
			    }
			}
			else
			{
			    break;
			}
		}
		while (true);

	    try
	    {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("UPDATE JobFlowTxDate SET TXDate='" + txDate + "'");
	        if ( SystemContext.workerReady) {
	            buffer.append(", LastTaskDate=" + lastTaskDate + " , LastTaskTime=" + lastTaskTime);
	        }
	        buffer.append(" WHERE JobFlowUID='" + jobKey + "'");
	        
	        if (db_access.executeUpdateCount(buffer.toString()) == 0)
	        {
	            buffer.setLength(0);
	            buffer.append("INSERT INTO JobFlowTxDate (JobFlowUID, TXDate");
	            if (SystemContext.workerReady) {
	                buffer.append(", LastTaskDate, LastTaskTime");
	            }
	            buffer.append(") VALUES ('" + jobKey + "', '" + txDate + "'");
	            if (SystemContext.workerReady) {
	                buffer.append(", " + lastTaskDate + ", " + lastTaskTime);
	            }
	            buffer.append(")");
	            ok = db_access.executeUpdate(buffer.toString());
	        }
	        else
	        {
	            ok = true;
	        }
	    }
	    finally
	    {
			ConnectionPool.getInstance().release(getClass(), db_access);
	    }
	    return ok;
	}

	/**
	 * Same scheme on JobDAGTxDate keyed by JobDAGUID. Here the LastTaskDate and LastTaskTime
	 * columns are gated by SystemContext.dispatcherRunning instead of workerReady.
	 */
	public boolean updateDAGTXDate(String jobKey, 
				  				   String txDate, 
				  				   int lastTaskDate, 
				  				   int lastTaskTime)
	{
	    boolean ok = false;
	    JDBCAccess db_access = null;
		do
		{
			db_access = ConnectionPool.getInstance().acquire(getClass());
			if (!db_access.isConnected())
			{
				ConnectionPool.getInstance().release(getClass(), db_access);
			    try
			    {
			        Thread.sleep(2000);
			    }
			    catch (InterruptedException ce)
			    {
			        JCSLog.log(2, getClass(), "Interrupted.");
			    }
			}
			else
			{
			    break;
			}
		}
		while (true);

	    try
	    {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("UPDATE JobDAGTxDate SET TXDate='" + txDate + "'");
	        if ( SystemContext.dispatcherRunning ) {
	            buffer.append(", LastTaskDate=" + lastTaskDate + " , LastTaskTime=" + lastTaskTime);
	        }
	        buffer.append(" WHERE JobDAGUID='" + jobKey + "'");
	        
	        if (db_access.executeUpdateCount(buffer.toString()) == 0)
	        {
	            buffer.setLength(0);
	            buffer.append("INSERT INTO JobDAGTxDate (JobDAGUID, TXDate");
	            if ( SystemContext.dispatcherRunning ) {
	                buffer.append(", LastTaskDate, LastTaskTime");
	            }
	            buffer.append(") VALUES ('" + jobKey + "', '" + txDate + "'");
	            if ( SystemContext.dispatcherRunning ) {
	                buffer.append(", " + lastTaskDate + ", " + lastTaskTime);
	            }
	            buffer.append(")");
	            ok = db_access.executeUpdate(buffer.toString());
	        }
	        else
	        {
	            ok = true;
	        }
	    }
	    finally
	    {
			ConnectionPool.getInstance().release(getClass(), db_access);
	    }
	    return ok;
	}
  
  /**
   * Returns the TXDate string stored for a job, or an empty string when no row exists or the query
   * fails.
   */
  public String getPreviousJobTxDate(String jobKey)
  {
      String msgText = "";
      JDBCAccess db_access = null;
      do
      {
          db_access = ConnectionPool.getInstance().acquire(getClass());
          if (!db_access.isConnected())
          {
              ConnectionPool.getInstance().release(getClass(), db_access);
              try
              {
                  Thread.sleep(2000);
              }
              catch (InterruptedException ce)
              {
                  JCSLog.log(2, getClass(), "Interrupted.");
              }
          }
          else
          {
              break;
          }
      }
      while (true);

      try
      {
          ResultSet res_set = db_access.executeQuery("SELECT * FROM JobTxDate WHERE JobUID='" + jobKey + "'");
          // With more than one row, the last one read wins.
          while (res_set.next())
          {
              msgText = res_set.getString("TXDate");
          }
          res_set.close();
      }
      catch (SQLException e)
      {
          JCSLog.logException(getClass(), e);
      }
      finally
      {
          ConnectionPool.getInstance().release(getClass(), db_access);
      }
      return msgText;
  }

  /**
   * Map form for JobTxDate. The three wrappers here differ only in the table and key column they
   * pass.
   */
  public HashMap getPreviousJobTXDate(String jobKey) {
      return getPreviousTXDate("JobTxDate", "JobUID", jobKey);
  }
  
  public HashMap getPreviousFlowTXDate(String jobKey) {
      return getPreviousTXDate("jobflowtxdate", "jobflowuid", jobKey);
  }
  
  public HashMap getPreviousDagTXDate(String jobKey) {
      return getPreviousTXDate("jobdagtxdate", "jobdaguid", jobKey);
  }

  /**
   * Returns a map with txDate, lastTaskDate and lastTaskTime as strings. With no matching row all
   * three are empty strings. A SQLException before the puts yields an empty map and is not logged.
   * Table and column names are concatenated as given; the three wrappers above pass fixed names.
   */
  private HashMap getPreviousTXDate(String tableName, String columnName, String jobKey) {
      HashMap txDate = new HashMap();
      String dateStr = "";
      String lastTaskDate = "";
      String lastTaskTime = "";
      ResultSet res_set = null;
      JDBCAccess db_access = null;
      do
      {
          db_access = ConnectionPool.getInstance().acquire(getClass());
          if (!db_access.isConnected())
          {
          	ConnectionPool.getInstance().release(getClass(), db_access);
              try
              {
                  Thread.sleep(2000);
              }
              catch (InterruptedException ce)
              {
                  JCSLog.log(2, getClass(), "Interrupted.");
              }
          }
          else
          {
              break;
          }
      }
      while (true);

      try
      {
          res_set = db_access.executeQuery("SELECT * FROM " + tableName + " WHERE " + columnName + "='" + jobKey + "'");
          if (res_set.next())
          {
              dateStr = res_set.getString("TXDate");
              // getInt returns 0 for a SQL NULL, so a row without last-task values gives "0"
              // rather than an empty string.
              lastTaskDate = res_set.getInt("LastTaskDate") + "";
              lastTaskTime = res_set.getInt("LastTaskTime") + "";
          }
          txDate.put("txDate", dateStr);  
          txDate.put("lastTaskDate", lastTaskDate);
          txDate.put("lastTaskTime", lastTaskTime);

      }
      catch (SQLException e)
      {
      }
      finally
      {
          if (res_set != null) {
              try {
            	  res_set.close();
              } catch (SQLException e1) {
              }
          }
          ConnectionPool.getInstance().release(getClass(), db_access);
      }
      return txDate;
  }
  
  /**
   * Creates or updates the TaskStepLog row for a finished step, using the timings, return code and
   * status from the XML message. Then stores the resulting TaskStepLogUID on that message for
   * upsertTaskStepOutputLog and returns it.
   */
  public String writeToTaskStepLog(TrinityJCSXML xml,
                                    JCSJobStep step, 
                                    String taskKey, 
                                    int runningCount)
    {
        String taskStepLogUID = "";
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            boolean update = false;
            int count = 0; 
            ResultSet res_set = null;
            try
            {
                // Looks the row up by task key, running count and the JCSJobStep's job and step
                // UIDs. A SQLException is dropped and leads to an insert.
                String StrSql = "SELECT TaskStepLogUID FROM TaskStepLog WHERE TaskUID='" + taskKey + 
                                "' AND RunningCount=" + runningCount + " AND JobUID='" + step.getJobUID() + "' AND StepUID='" + step.getStepUID() + "'";
                res_set = db_access.executeQuery(StrSql);
                while (res_set.next())
                {
                    taskStepLogUID = res_set.getString("TaskStepLogUID");
                    count ++;
                }
            }
            catch (SQLException sqle)
            {
            }
            
            if (count != 0) {
                update = true;
            } 

            if (update)
            {
                String StrSql = "UPDATE TaskStepLog SET StartDate=" + xml.getStartDate() + 
        						", StartTime=" + xml.getStartTime() + 
        						", EndDate=" + xml.getEndDate() + 
        						", EndTime=" + xml.getEndTime() + 
        						", ElapsedTime=" + xml.getElapsedTime() + 
        						", ReturnCode=" + xml.getReturnCode() + 
        						", StepStatus='" + xml.getStepStatus() + "'" +
        						" WHERE TaskStepLogUID='" + taskStepLogUID + "'";
                db_access.executeUpdate(StrSql);
            }
            else
            {
                taskStepLogUID = UUIDGenerator.generate();
                // The insert takes its job and step UIDs from the XML message, while the lookup
                // above used the JCSJobStep's. The two need to agree for a later call to find this
                // row.
                String StrSql = "INSERT INTO TaskStepLog (TaskStepLogUID, TaskUID, RunningCount, JobUID, StepUID, StepSeq, StartDate, StartTime, EndDate, EndTime, " +
                				"ElapsedTime, ReturnCode, StepStatus)" +
                						" VALUES ('" + taskStepLogUID + "', '" + taskKey + "', " + runningCount + 
                								", '" + xml.getJobUID() + "', '" + xml.getStepUID() + "', " + step.getStepSeq() + 
                								", " + xml.getStartDate() + ", " + xml.getStartTime() +
                						        ", " + xml.getEndDate() + ", " + xml.getEndTime() +
                						        ", " + xml.getElapsedTime() + ", " + xml.getReturnCode() +
                						        ", '" + xml.getStepStatus() + "')";
               
                db_access.executeUpdate(StrSql);
            }
        }
        finally
        {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        // Set after the connection is released, whether or not the database write succeeded.
        xml.setTaskStepLogUID(taskStepLogUID);
        return taskStepLogUID;
    }

    /**
     * Records a step's full statistics (timings, return code, status and seven record counters) in
     * TaskStepFullLog under the given stepLogUID. Returns the insert's success flag or, if the
     * insert failed, the update's.
     */
    public boolean writeToTaskStepFullLog(TrinityJCSXML xml,
						                  JCSJobStep step, 
						                  String taskKey, 
						                  int runningCount,
						                  String stepLogUID,
						                  long recRead,
						                  long recInsert,
						                  long recUpdate,
						                  long recDelete,
						                  long recError1,
						                  long recError2,
						                  long recError3)
	    {
    	    boolean ok = false;
	        JDBCAccess db_access = null;
	        do
	        {
	            db_access = ConnectionPool.getInstance().acquire(getClass());
	            if (!db_access.isConnected())
	            {
	            	ConnectionPool.getInstance().release(getClass(), db_access);
	                try
	                {
	                    Thread.sleep(2000);
	                }
	                catch (InterruptedException ce)
	                {
	                    JCSLog.log(2, getClass(), "Interrupted.");
	                }
	            }
	            else
	            {
	                break;
	            }
	        }
	        while (true);
	
	        try
	        {
                StringBuffer buffer = new StringBuffer();
                buffer.append("INSERT INTO TaskStepFullLog (TaskStepLogUID, TaskUID, RunningCount, JobUID, StepUID, StepSeq, StartDate, StartTime, EndDate, " +
                				"EndTime, ElapsedTime, ReturnCode, StepStatus, RecRead, RecInsert, RecUpdate, RecDelete, RecError1, RecError2, RecError3)" +
                						" VALUES ('" + stepLogUID + "', '" + taskKey + "', " + runningCount + 
                								", '" + xml.getJobUID() + "', '" + xml.getStepUID() + "', " + step.getStepSeq() + 
                								", " + xml.getStartDate() + ", " + xml.getStartTime() +
                						        ", " + xml.getEndDate() + ", " + xml.getEndTime() +
                						        ", " + xml.getElapsedTime() + ", " + xml.getReturnCode() +
                						        ", '" + xml.getStepStatus() + "', " + recRead +
                						        ", " + recInsert + ", " + recUpdate +
                						        ", " + recDelete + ", " + recError1 +
                						        ", " + recError2 + ", " + recError3 + ")");
	            // Inserts first and falls back to an UPDATE by TaskStepLogUID when the insert is
	            // refused. A second call with the same stepLogUID thus ends in the update path and
	            // overwrites the earlier figures.
	            ok = db_access.executeUpdate(buffer.toString());
	            
	            if (!ok) {
	            	buffer = new StringBuffer();
	                buffer.append("UPDATE TaskStepFullLog SET TaskUID = '" + taskKey + "', RunningCount = " + runningCount +
                            	  ", JobUID = '" + xml.getJobUID() + "', StepUID = '" + xml.getStepUID() + "', StepSeq = " +
                            	  step.getStepSeq() + ", StartDate = " + xml.getStartDate() + ", StartTime = " + xml.getStartTime() +
                            	  ", EndDate = " + xml.getEndDate() + ", EndTime = " + xml.getEndTime() + ", ElapsedTime = " +
                            	  xml.getElapsedTime() + ", ReturnCode = " + xml.getReturnCode() + ", StepStatus = '" +
                            	  xml.getStepStatus() + "', RecRead = " + recRead + ", RecInsert = " +
                            	  recInsert + ", RecUpdate = " + recUpdate + ", RecDelete = " +
                            	  recDelete + ", RecError1 = " + recError1 + ", RecError2 = " +
                            	  recError2 + ", RecError3 = " + recError3);
	                buffer.append(" WHERE TaskStepLogUID = '" + stepLogUID + "'");
	                ok = db_access.executeUpdate(buffer.toString());
	            }
	        }
	        finally
	        {
	            ConnectionPool.getInstance().release(getClass(), db_access);
	        }
	        
	        return ok;
	    }

	/**
	 * Returns the job's Activate column, or an empty string when the job is absent or the query
	 * fails.
	 */
	public String queryJobActivate(String jobKey)
	{
	    ResultSet res_set = null;
	    String msgText = "";
	    JDBCAccess db_access = null;
	    do
	    {
	        db_access = ConnectionPool.getInstance().acquire(getClass());
	        if (!db_access.isConnected())
	        {
	        	ConnectionPool.getInstance().release(getClass(), db_access);
	            try
	            {
	                Thread.sleep(2000);
	            }
	            catch (InterruptedException ce)
	            {
	                JCSLog.log(2, getClass(), "Interrupted.");
	            }
	        }
	        else
	        {
	            break;
	        }
	    }
	    while (true);
	
	    try
	    {
	        String StrSql = "SELECT Activate FROM Job WHERE JobUID='" + jobKey + "'";
	        res_set = db_access.executeQuery(StrSql);
	        if (res_set.next())
	        {
	            msgText = res_set.getString("Activate");
	        }
	    }
	    catch (SQLException e)
	    {
	        JCSLog.logException(getClass(), e);
	    }
	    finally
	    {
	    	try { if (res_set != null) res_set.close(); } catch (SQLException e1) { }
	    	ConnectionPool.getInstance().release(getClass(), db_access);
	    }
	    return msgText;
	}
	
	/**
	 * Marks each Task row waiting on this upstream UID as ready (UpstreamStatus '1'), then
	 * notifies TaskQueueManager. Having no waiting rows counts as success.
	 */
	public boolean signalUpstreamReady(String upstreamUID)
	{
		boolean ok = false;
	    ResultSet res_set = null;
	    JDBCAccess db_access = null;
	    do
	    {
	        db_access = ConnectionPool.getInstance().acquire(getClass());
	        if (!db_access.isConnected())
	        {
	        	ConnectionPool.getInstance().release(getClass(), db_access);
	            try
	            {
	                Thread.sleep(2000);
	            }
	            catch (InterruptedException ce)
	            {
	                JCSLog.log(2, getClass(), "Interrupted.");
	            }
	        }
	        else
	        {
	            break;
	        }
	    }
	    while (true);
	
	    try
	    {
	        final String StrSql = "SELECT 1 FROM Task WHERE UpstreamUID = '" + upstreamUID + "'";
	        res_set = db_access.executeQuery(StrSql);
	        if (res_set.next())
	        {
	        	final String StrSql2 = "UPDATE Task SET UpstreamStatus = '1' WHERE UpstreamUID = '" + upstreamUID + "'";
	        	ok = db_access.executeUpdate(StrSql2);
	        }
	        else
	        {
	        	ok = true;
	        }
	    }
	    catch (Exception e)
	    {
	        JCSLog.logException(getClass(), e);
	        // On an exception the method returns here once the finally block has run, and
	        // TaskQueueManager is not signalled.
	        return ok;
	    }
	    finally
	    {
	    	try
	    	{
	    		if (res_set != null)
	    		    res_set.close();
	    	}
	    	catch (java.sql.SQLException e1)
	    	{
	    	}
	    	
	    	ConnectionPool.getInstance().release(getClass(), db_access);
	    }
	    
	    // Runs after the connection is released and only when no exception occurred. The return
	    // value reflects the database step, not the signal.
	    final TaskQueueManager taskQ = TaskQueueManager.getInstance();
	    taskQ.signalUpstreamReady(upstreamUID);
	    
	    return ok;
	}
    
	/**
	 * Stores XMLData on the TaskStepLog row for one task, run, job and step, using bound
	 * parameters. Exceptions propagate after release.
	 */
	public boolean updateTaskStepLogXMLData(String taskUID, int runningCount, String jobUID, String stepUID, String xmlData)
	{
		boolean ok = false;
	    JDBCAccess db_access = null;
	    do
	    {
	        db_access = ConnectionPool.getInstance().acquire(getClass());
	        if (!db_access.isConnected())
	        {
	        	ConnectionPool.getInstance().release(getClass(), db_access);
	            try
	            {
	                Thread.sleep(2000);
	            }
	            catch (InterruptedException ce)
	            {
	                JCSLog.log(2, getClass(), "Interrupted.");
	            }
	        }
	        else
	        {
	            break;
	        }
	    }
	    while (true);

	    try
	    {
	        final String StrSql = "UPDATE TaskStepLog SET XMLData=? WHERE TaskUID=? AND RunningCount=? AND JobUID=? AND StepUID=?";
	        final List params = new ArrayList();
	        params.add(xmlData);
	        params.add(taskUID);
	        params.add(runningCount);
	        params.add(jobUID);
	        params.add(stepUID);
	        ok = db_access.executeBatch(StrSql, params);
        }
        finally
        {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
	    return ok;
	}
  
  /**
   * Inserts the TaskJobLog row that opens a job run. The generated TaskJobLogUID is written back
   * onto the task for updateTaskJobLogEnd to use.
   */
  public boolean insertTaskJobLogStart(TaskBaseObject task, String status, String agentUID)
  {
	  JDBCAccess db_access = null;
	  do
	  {
		  db_access = ConnectionPool.getInstance().acquire(getClass());
		  if (!db_access.isConnected())
		  {
			  ConnectionPool.getInstance().release(getClass(), db_access);
			  try
			  {
				  Thread.sleep(2000);
			  }
			  catch (InterruptedException ce)
			  {
				  JCSLog.log(2, getClass(), "Interrupted.");
				  // Unlike the other wait loops, an interrupt here gives up and returns false; no
				  // connection is held at this point.
				  return false;
			  }
		  }
		  else
		  {
			  break;
		  }
	  }
	  while (true);
	  
	  boolean ok = false;
	  String StrSql = "";
	  // RerunStep is written as 0 in this insert.
	  int rerun = 0;
	  
	  try
	  {
		  String taskJobLogUID = UUIDGenerator.generate();
		  
		  final boolean jobRerun = task.isFlowTask() || task.isDagTask();
		  
		  if (!jobRerun)
		  {
			  StrSql = "INSERT INTO TaskJobLog (TaskJobLogUID, TaskUID, RunningCount, JobUID, FlowUID, " +
					  "StartDate, StartTime, JobStatus, RerunStep, AgentUID) VALUES ('" + 
					  taskJobLogUID + "', '" + task.getTaskUID() + "', " + task.getRunningCount() +
					  ", '" + task.getJobUID() + "', '" + task.getFlowUID() + "', " + task.getStartDate() + 
					  ", " + task.getStartTime() + ", '" + status + "', " + rerun + ", '" + agentUID + "')";
		  }
		  else
		  {
			  StrSql = "INSERT INTO TaskJobLog (TaskJobLogUID, TaskUID, RunningCount, JobUID, FlowUID, " +
					  "StartDate, StartTime, JobStatus, RerunStep, AgentUID) VALUES ('" + 
					  taskJobLogUID + "', '" + task.getFlowTaskUID() + "', " + task.getRunningCount() +
					  ", '" + task.getJobUID() + "', '" + task.getFlowUID() + "', " + task.getStartDate() + 
					  ", " + task.getStartTime() + ", '" + status + "', " + rerun + ", '" + agentUID + "')";
		  }
		  
		  ok = db_access.executeUpdate(StrSql);      
		  // The UID is stored on the task even when the insert reported failure.
		  task.setTaskJobLogUID(taskJobLogUID);
	  }
	  finally
	  {
		  ConnectionPool.getInstance().release(getClass(), db_access);
	  }
	  
	  return ok;
  }
  
  /**
   * Reuses an existing TaskJobLog row for a new run. Resets the end date/time and return code to
   * NULL and ElapsedTime to 0, and writes the new start details. The row is found by the task's
   * TaskJobLogUID, which findExistingTaskJobLog or insertTaskJobLogStart sets.
   */
  public boolean updateTaskJobLogStart(TaskBaseObject task, String status, String agentUID) {
	  JDBCAccess db_access = null;
	  do
	  {
		  db_access = ConnectionPool.getInstance().acquire(getClass());
		  if (!db_access.isConnected())
		  {
			  ConnectionPool.getInstance().release(getClass(), db_access);
			  try
			  {
				  Thread.sleep(2000);
			  }
			  catch (InterruptedException ce)
			  {
				  JCSLog.log(2, getClass(), "Interrupted.");
			  }
		  }
		  else
		  {
			  break;
		  }
	  }
	  while (true);
	  
	  boolean ok = false;
	  String StrSql = "";
	  int rerun = 0;
	  
	  try
	  {
		  StrSql = "UPDATE TaskJobLog SET RunningCount=" + task.getRunningCount() + ", JobUID='" + task.getJobUID() + "', " +
				   "FlowUID='" + task.getFlowUID() + "', StartDate=" + task.getStartDate() + ", StartTime=" + task.getStartTime() + ", EndDate=null, " +
				   " EndTime=null, JobStatus='" + status + "', ElapsedTime=0, ReturnCode=NULL, RerunStep=" + rerun + 
				   ", AgentUID='" + agentUID + "' WHERE TaskJobLogUID='" + task.getTaskJobLogUID() + "'";
		  
		  ok = db_access.executeUpdate(StrSql);      
	  }
	  finally
	  {
		  ConnectionPool.getInstance().release(getClass(), db_access);
	  }
	  
	  return ok;
  }

  /**
   * Closes a run's TaskJobLog row, keyed by the task's TaskJobLogUID. Writes the end date/time
   * taken from the task, plus the given status, elapsed time and return code.
   */
  public boolean updateTaskJobLogEnd(TaskBaseObject task, String status, int returnCode, int elapsedTime) {
	  JDBCAccess db_access = null;
	  do
	  {
		  db_access = ConnectionPool.getInstance().acquire(getClass());
		  if (!db_access.isConnected())
		  {
			  ConnectionPool.getInstance().release(getClass(), db_access);
			  try
			  {
				  Thread.sleep(2000);
			  }
			  catch (InterruptedException ce)
			  {
				  JCSLog.log(2, getClass(), "Interrupted.");
			  }
		  }
		  else
		  {
			  break;
		  }
	  }
	  while (true);
	  
	  boolean ok = false;
	  String StrSql = "";
	  
	  try
	  {
		  StrSql = "UPDATE TaskJobLog SET EndDate=" + task.getEndDate() + ", " +
				   "EndTime=" + task.getEndTime() + ", JobStatus='" + status + "', ElapsedTime=" +
				   elapsedTime + ", ReturnCode=" + returnCode +  
				   " WHERE TaskJobLogUID='" + task.getTaskJobLogUID() + "'";
		  ok = db_access.executeUpdate(StrSql);      
	  }
	  finally
	  {
		  ConnectionPool.getInstance().release(getClass(), db_access);
	  }
	  return ok;
  }
  
  /**
   * Returns a business entity's variables keyed by upper-cased name, matching the
   * UPPER(variableName) comparison in updateBusEntityValue. Returns null for an empty UID and an
   * empty map when there are no rows.
   */
  public HashMap getBusEntityValue(String busEntityUID)
  {
      if ((busEntityUID == null) || (busEntityUID.length() < 1))
      {
          return null;
      }
      HashMap busEntityValueMap = new HashMap();

      ResultSet res_set = null;
      JDBCAccess db_access = null;
      do
      {
          db_access = ConnectionPool.getInstance().acquire(getClass());
          if (!db_access.isConnected())
          {
          	ConnectionPool.getInstance().release(getClass(), db_access);
              try
              {
                  Thread.sleep(2000);
              }
              catch (InterruptedException ce)
              {
                  JCSLog.log(2, getClass(), "Interrupted.");
              }
          }
          else
          {
              break;
          }
      }
      while (true);

      try
      {
          res_set = db_access.executeQuery("SELECT VariableName, VariableValue FROM BusEntityVariable WHERE BusEntityUID ='" + busEntityUID.trim() + "'");
          while (res_set.next())
          {
              // Names that differ only in case collapse to one key, and the last row read wins.
              busEntityValueMap.put(res_set.getString("VariableName").toUpperCase(), res_set.getString("VariableValue"));
          }
      }
      catch (SQLException se)
      {
          JCSLog.logException(JCSWorkerDBUtil.class, se);
      }
      finally
      {
          if (res_set != null)
          {
              try
              {
                  res_set.close();
              }
              catch (SQLException se)
              {
              }
          }
          
      	ConnectionPool.getInstance().release(getClass(), db_access);
      }
      return busEntityValueMap;
  }
    
    /**
     * Returns the domain's Name. A blank UID, a missing row or a logged SQLException gives an
     * empty string.
     */
    public String getDomainName(String domainUID)
    {
        if ((domainUID == null) || (domainUID.trim().length() < 1))
        {
            return "";
        }
        
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT Name FROM Domain WHERE DomainUID='" + domainUID + "'");
            if (res_set.next()) {
                // Returning inside the try still runs the finally block, which closes the result
                // set and releases the connection.
                return res_set.getString("Name");
            } else {
                return "";
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }

        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return "";
    }

    /**
     * Domain counterpart of getBusEntityValue, with the same upper-case keys and the same null and
     * empty results.
     */
    public HashMap getDomainValue(String domainUID)
    {
        if ((domainUID == null) || (domainUID.length() < 1))
        {
            return null;
        }
        HashMap domainValueMap = new HashMap();

        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT VariableName, VariableValue FROM DomainVariable WHERE DomainUID ='" + domainUID.trim() + "'");
            while (res_set.next())
            {
                domainValueMap.put(res_set.getString("VariableName").toUpperCase(), res_set.getString("VariableValue"));
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return domainValueMap;
    }
    
    
/**
 * Returns the task's TaskDate and TaskTime as strings under the keys TaskDate and TaskTime. No row
 * gives an empty map, and a null taskUID throws at trim.
 */
public Map getTaskDateTime(String taskUID) {
		
		Map dateTimeMap = new HashMap();
		ResultSet res_set = null;
		JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);
        
        try {
            res_set = db_access.executeQuery("SELECT TaskDate, TaskTime FROM Task WHERE TaskUID ='" + taskUID.trim() + "'");
            while (res_set.next()) {
                final String taskDate = res_set.getInt("TaskDate")+ "";
                final String taskTime = res_set.getInt("TaskTime")+ "";
                dateTimeMap.put("TaskDate", taskDate);
                dateTimeMap.put("TaskTime", taskTime);
            }
        } catch (SQLException se) {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        } finally {
            if (res_set != null) {
                try {
                    res_set.close();
                } catch (SQLException se) {
                }
            }
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return dateTimeMap;	
	}

    
    
    /**
     * Returns the task's XMLData, or an empty string for an empty UID, a missing row or a logged
     * SQLException. A row whose XMLData is NULL returns null.
     */
    public String getTaskXMLData(String taskUID) {
        if ((taskUID == null) || (taskUID.length() < 1)) {
            return "";
        }
        String taskData = "";

        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT XMLData FROM Task WHERE TaskUID ='" + taskUID.trim() + "'");
            while (res_set.next())
            {
                taskData = res_set.getString("XMLData");
            }
        }
        catch (SQLException se)
        {
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return taskData;

    }
	
	/**
	 * Returns the AgentUID recorded in TaskJobLog for a job run, or an empty string when there is
	 * no row. A SQLException is printed, not logged.
	 */
	public String getTaskJobLogAgentUID(String taskUID, String jobUID, int runningCount)
    {
        String agentuid = "";
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            ResultSet res_set = null;
            try
            {
                String StrSql = "SELECT AgentUID FROM TaskJobLog WHERE TaskUID='" + taskUID + 
                                "' AND JobUID='" + jobUID + "' AND RunningCount=" + runningCount;
                res_set = db_access.executeQuery(StrSql);
                if (res_set.next()) {
                    agentuid = res_set.getString("AgentUID");
                }
            }
            catch (SQLException sqle)
            {
                sqle.printStackTrace();
            }
            finally
            {
                if (res_set != null) {
                  try {
                    res_set.close();
                  } catch (SQLException sqle) {}
                }
            }
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return agentuid;
    }
    
    /**
     * Deletes the Task rows of a job or flow and the dependency rules that name it as DepJobUID.
     * Returns only the Task delete's flag; exceptions are logged and give false.
     */
    public boolean deleteTask(String jobAndFlowUID)
    {
        boolean ok = false;

        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            String StrSql = "DELETE FROM Task WHERE JobAndFlowUID ='" + jobAndFlowUID + "'";
            ok = db_access.executeUpdate(StrSql);

            StrSql = "DELETE FROM TaskDependencyRule WHERE DepJobUID ='" + jobAndFlowUID + "'";
			db_access.executeUpdate(StrSql);
        }
        catch (Exception se)
        {
            JCSLog.logException(getClass(), se);
        }
        finally
        {
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }

        return ok;
    }
    
    /**
     * Lists the active source meta tables of jobs whose J or X tasks are in status R, leaving out
     * the task with the given UID. The join is per task, so a job with two running tasks
     * contributes its meta tables twice.
     */
    public List getJobSourceMetaTableRelatedRows(String taskUID) {
    	List list = new ArrayList();
    	
    	JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet rs = null;
        try {
    		String StrSql = "SELECT MetaTableUID, JobUID, Activate, Description, Type FROM JobSourceMetaTable j " +
    				 		" JOIN Task t ON j.JobUID = t.JobAndFlowUID" +
    				 		" WHERE t.TaskType IN ('J', 'X') AND t.TaskStatus = 'R' AND Activate = '1' AND t.JobAndFlowUID = j.JobUID AND t.TaskUID <> '" + taskUID + "'";

            rs = db_access.executeQuery(StrSql);
            while (rs.next())
            {
            	VOJobSourceMetaTable vo = new VOJobSourceMetaTable();
            	vo.setMetaTableUID(rs.getString("MetaTableUID"));
            	vo.setJobUID(rs.getString("JobUID"));
            	vo.setActivate(rs.getString("Activate"));
            	vo.setDescription(rs.getString("Description"));
            	vo.setType(rs.getString("Type"));
            	list.add(vo);
            }
    	} catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
        	try { if (rs != null) rs.close(); } catch (SQLException se) { }
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    	return list;
    }

    /**
     * Target-table counterpart of getJobSourceMetaTableRelatedRows that also carries
     * UpdateTxDateFlag; rows are duplicated in the same way.
     */
    public List getJobTargetMetaTableRelatedRows(String taskUID) {
    	List list = new ArrayList();
    	
    	JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet rs = null;
        try {
    		String StrSql = "SELECT MetaTableUID, JobUID, Activate, Description, UpdateTxDateFlag, Type FROM JobTargetMetaTable j " + 
    				        " JOIN Task t ON j.JobUID = t.JobAndFlowUID" +
			 		        " WHERE t.TaskType IN ('J', 'X') AND t.TaskStatus='R' AND Activate = '1' AND t.JobAndFlowUID = j.JobUID AND t.TaskUID <> '" + taskUID + "'";

            rs = db_access.executeQuery(StrSql);
            while (rs.next())
            {
            	VOJobTargetMetaTable vo = new VOJobTargetMetaTable();
            	vo.setMetaTableUID(rs.getString("MetaTableUID"));
            	vo.setJobUID(rs.getString("JobUID"));
            	vo.setActivate(rs.getString("Activate"));
            	vo.setDescription(rs.getString("Description"));
            	vo.setUpdateTxDateFlag(rs.getString("UpdateTxDateFlag"));
            	vo.setType(rs.getString("Type"));
            	list.add(vo);
            }
    	} catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
        	try { if (rs != null) rs.close(); } catch (SQLException se) { }
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
    	return list;
    }

    /**
     * Returns the UIDs of a job's active source meta tables as a set, so repeated UIDs collapse.
     * Failures are logged and give whatever was read.
     */
    public Set getJobSourceMetaTableSet(String jobUID)
    {
        Set set = new HashSet();
        
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet rs = null;
        try {
    		String StrSql = "SELECT MetaTableUID FROM JobSourceMetaTable WHERE " +
    						 		"JobUID='" + jobUID + "' AND Activate = '1'";
            rs = db_access.executeQuery(StrSql);
            while (rs.next())
            {
            	set.add(rs.getString("MetaTableUID"));
            }
    	} catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
        	try { if (rs != null) rs.close(); } catch (SQLException se) { }
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return set;
    }

    /**
     * Target-table counterpart of getJobSourceMetaTableSet.
     */
    public Set getJobTargetMetaTableSet(String jobUID)
    {
    	JDBCAccess db_access = null;
        Set set = new HashSet();
        
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        ResultSet rs = null;
        try {
    		String StrSql = "SELECT MetaTableUID FROM JobTargetMetaTable WHERE " +
    						"JobUID='" + jobUID + "' AND Activate = '1'";
            rs = db_access.executeQuery(StrSql);
            while (rs.next())
            {
            	set.add(rs.getString("MetaTableUID"));
            }
    	} catch (SQLException se) {
            JCSLog.logException(getClass(), se);
        } finally {
        	try { if (rs != null) rs.close(); } catch (SQLException se) { }
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return set;
    }

    /**
     * Works out a job's last known outcome inside a flow task from TaskJobLog joined to the child
     * Task row. Returns JobStatus, ReturnCode, RunningCount and RerunStep as strings, or an empty
     * map when no rows exist. S stays S; R, task status X, or W in both job and task becomes R;
     * anything else becomes E with return code 999.
     */
    protected HashMap getLastJobStatus(String taskUID, String jobUID, int runningCount, boolean rerunable) {
    	JDBCAccess db_access = null;
        int curRunningCount = 0;
        int returnCode = 0;
        int rerunStep = 0;
        int maxRunningCount = 0;
        boolean hasData = false;
        // Starts as E so the result reports an error if no row sets it.
        String curJobStatus = "E";
        String curTaskStatus = "";
        
        HashMap jobStatusMap = new HashMap();
        
    	ResultSet rs = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
            	ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
        	// taskUID is matched against Task.FlowTaskUID and jobUID against Task.JobAndFlowUID,
        	// so TaskStatus comes from that job's child task row.
        	String StrSql = "SELECT tj.RunningCount, tj.JobStatus, t.TaskStatus, tj.ReturnCode, tj.RerunStep FROM TaskJobLog tj join task t on tj.taskuid = t.flowtaskuid " +
                            "AND tj.jobuid = t.jobandflowuid WHERE tj.TaskUID = '" + taskUID.trim() + "' AND tj.JobUID = '" + jobUID + "'"; 
        	
        	// Non-rerunable callers see only runs at or after the given running count; rerunable
        	// ones see all runs, ordered by count.
        	if (!rerunable)
    			StrSql += " and tj.RunningCount >= " + runningCount;
        	else
        		StrSql += " ORDER By tj.RunningCount";
        	
            rs = db_access.executeQuery(StrSql);
            while (rs.next())
            {
            	hasData = true;
                curRunningCount = rs.getInt("RunningCount");
                // Keeps the row with the highest RunningCount. Because the test is strict, a later
                // row with the same count does not replace the first, and rows with count 0 do not
                // set the status, which then stays E. For runs 1 (E) and 2 (S), the result is S
                // with run 2's return code.
                if (curRunningCount > maxRunningCount) {
                	maxRunningCount = curRunningCount;
                	
                    curJobStatus = rs.getString("JobStatus");
                    returnCode = rs.getInt("ReturnCode");
                    rerunStep = rs.getInt("RerunStep");
                    curTaskStatus = rs.getString("TaskStatus");
                }
            }
        }
        catch (SQLException se)
        {
            // On a SQLException the status gathered so far is reported: S with its return code, or
            // E with 999. The map is filled even when no row was read.
            JCSLog.logException(JCSWorkerDBUtil.class, se);
            if (curJobStatus.equalsIgnoreCase("S")) {
                jobStatusMap.put("JobStatus", "S");
                jobStatusMap.put("ReturnCode", returnCode + "");
                jobStatusMap.put("RunningCount", maxRunningCount + "");
                jobStatusMap.put("RerunStep", rerunStep + "");
            }
            else {
                jobStatusMap.put("JobStatus", "E");
                jobStatusMap.put("ReturnCode", "999");
                jobStatusMap.put("RunningCount", maxRunningCount + "");
                jobStatusMap.put("RerunStep", rerunStep + "");
            }
            return jobStatusMap;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException se)
                {
                }
            }
            
        	ConnectionPool.getInstance().release(getClass(), db_access);
        }  


        // No rows at all returns an empty map, which is distinct from the E result.
        if (!hasData) {
        	return jobStatusMap;
        }
        
        
        if (curJobStatus.equalsIgnoreCase("S")) {
            jobStatusMap.put("JobStatus", "S");
            jobStatusMap.put("ReturnCode", returnCode + "");
            jobStatusMap.put("RunningCount", maxRunningCount + "");
            jobStatusMap.put("RerunStep", rerunStep + "");
        }
        else  {
            // Job status W with task status W gives R, while job W with task status E gives E with
            // 999.
            if ( curJobStatus.equalsIgnoreCase("R") || curTaskStatus.equalsIgnoreCase("X") || (curJobStatus.equalsIgnoreCase("W") && curTaskStatus.equalsIgnoreCase("W")) ) {
                jobStatusMap.put("JobStatus", "R");
                jobStatusMap.put("ReturnCode", returnCode + "");
                jobStatusMap.put("RunningCount", maxRunningCount + "");
                jobStatusMap.put("RerunStep", rerunStep + "");
            }
            else {
                jobStatusMap.put("JobStatus", "E");
                jobStatusMap.put("ReturnCode", "999");
                jobStatusMap.put("RunningCount", maxRunningCount + "");
                jobStatusMap.put("RerunStep", rerunStep + "");
            }
        }

        return jobStatusMap;
    }
    
    /**
     * Returns a meta table's name. Flag "M" reads metaman.metaentity by entityuuid; any other flag
     * reads MetaTable by MetaTableUID. A missing row, a NULL name or a logged SQLException gives
     * an empty string.
     */
    public String getMetaTableName(String metaTableUID, String metaManTableFlag) {
    	JDBCAccess db_access = null;
    	do
    	{
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected())
    		{
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try
    			{
    				Thread.sleep(2000);
    			}
    			catch (InterruptedException ce)
    			{
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		}
    		else
    		{
    			break;
    		}
    	}
    	while (true);

    	ResultSet res_set = null;
    	try {
    		if ( "M".equals(metaManTableFlag) ) {
    			res_set = db_access.executeQuery("SELECT entityname FROM metaman.metaentity WHERE entityuuid='" + metaTableUID + "'");
    			if ( res_set.next() ) {
    				String name = res_set.getString("entityname");
    				if (name == null) name = "";
    				return name;
    			} else {
    				return "";
    			}    			
    		}
    		
    		res_set = db_access.executeQuery("SELECT MetaTableName FROM MetaTable WHERE MetaTableUID='" + metaTableUID + "'");
    		if ( res_set.next() ) {
    			String name = res_set.getString("MetaTableName");
    			if (name == null) name = "";
    			return name;
    		} else {
    			return "";
    		}
    	} catch (SQLException se) {
    		JCSLog.logException(getClass(), se);
    		return "";
    	} finally {
    		try { if (res_set != null) res_set.close(); } catch (SQLException se) { }
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }
    
	/**
	 * Reads the X-type tasks of one flow run, selected by FlowTaskUID and FlowUID, and copies each
	 * row into a JCSTask.
	 */
	public void reloadTypeXJob(String flowTaskUID, String flowUID) {
		JDBCAccess db_access = null;
		do {
			db_access = ConnectionPool.getInstance().acquire(getClass());
			if (!db_access.isConnected()) {
				ConnectionPool.getInstance().release(getClass(), db_access);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ce) {
					JCSLog.log(2, getClass(), "Interrupted.");
				}
			} else {
				break;
			}
		} while (true);

		ResultSet res_set = null;
		try {
			StringBuffer buff = new StringBuffer();
			buff.append("SELECT * FROM Task WHERE TaskType = 'X'");
			buff.append(" AND FlowTaskUID = '" + flowTaskUID + "' AND FlowUID = '" + flowUID + "'");
			res_set = db_access.executeQuery(buff.toString());
			while (res_set.next()) {
				String taskName = res_set.getString("TaskUID");
				int runCount = res_set.getInt("RunningCount");
				String taskType = res_set.getString("TaskType");
				String flowUid = res_set.getString("JobAndFlowUID");
				String sch = res_set.getString("FrequencyUID");
				int priority = res_set.getInt("TaskDate");
				int sequence = res_set.getInt("TaskTime");
				String owner = res_set.getString("JCSStatus");
				String target = res_set.getString("TaskStatus");
				String description = res_set.getString("TXDATE");
				String taskReasonExpression = res_set.getString("ByPassError");
				String host = res_set.getString("DownStream");
				String message = res_set.getString("Reason");
				String status = res_set.getString("XMLData");

				// Fields are filled as the setters stand: TaskDate into priority, TaskTime into
				// sequence, JCSStatus into owner, TaskStatus into target, TXDATE into description,
				// DownStream into host, Reason into message and XMLData into status.
				JCSTask obj = new JCSTask();
				obj.setTaskName(taskName);
				obj.setRunCount(runCount);
				obj.setTaskType(taskType);
				obj.setFlowUid(flowUid);
				obj.setFrequencyUID(sch);
					
				obj.setPriority(priority);
				obj.setSequence(sequence);
				obj.setOwner(owner);
				
				obj.setTarget(target);
				obj.setDescription(description);
				obj.setByPassError(taskReasonExpression);
				
				obj.setHost(host);
				obj.setMessage(message);
					
				obj.setStatus(status);
					
				String flowTaskUid = res_set.getString("FlowTaskUID");
				int flowLevel = res_set.getInt("FlowLevel");
				// FlowTaskUID goes to detail, the flowUID argument to comment, and FlowLevel to
				// the error count.
				obj.setDetail(flowTaskUid);
				obj.setComment(flowUID);
				obj.setErrorCount(flowLevel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (res_set != null) {
				try {
					res_set.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().release(getClass(), db_access);
		}
	}
	
    /**
     * Collects the member user UIDs of each listed group and releases the connection. Then hands
     * the list to getTrinityUserEmail, which takes its own connection. A user in two groups
     * appears twice, and a failure part-way passes on the UIDs gathered so far.
     */
    public List getTrinityUserEmailByGroup(List groupList) {
    	JDBCAccess db_access = null;
    	do {
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected()) {
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try {
    				Thread.sleep(2000);
    			} catch (InterruptedException ce) {
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		} else {
    			break;
    		}
    	} while (true);
    	
    	// 1. Find user uid from group
    	List userList = new ArrayList();
    	try {
    		for ( final Iterator it = groupList.iterator(); it.hasNext(); ) {
    			final String groupuid = (String) it.next();
    			ResultSet res_set = db_access.executeQuery("SELECT useruid FROM groupmember WHERE groupuid ='" + groupuid + "'");
    			while (res_set.next()) {
    				final String useruid = res_set.getString(1);
    				userList.add(useruid);
    			}
    			res_set.close();
    		}
    	} catch (Exception sqle) {
    		JCSLog.logException(getClass(), sqle);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    	return getTrinityUserEmail(userList);
    }
    
    /**
     * Looks up each user's e-mail and returns the non-blank ones in input order. While
     * SystemContext.exportInProgress is set, addresses parsed from the user's xmldata are appended
     * after each e-mail. Duplicates are kept, and a failure returns what was collected.
     */
    public List getTrinityUserEmail(List userList) {
    	JDBCAccess db_access = null;
    	do {
    		db_access = ConnectionPool.getInstance().acquire(getClass());
    		if (!db_access.isConnected()) {
    			ConnectionPool.getInstance().release(getClass(), db_access);
    			try {
    				Thread.sleep(2000);
    			} catch (InterruptedException ce) {
    				JCSLog.log(2, getClass(), "Interrupted.");
    			}
    		} else {
    			break;
    		}
    	} while (true);
    	
    	
    	// 1. Find user email.
    	List emailList = new ArrayList();
    	try {
    		for ( final Iterator it = userList.iterator(); it.hasNext(); ) {
    			final String useruid = (String) it.next();
    			String fields = "SELECT email";
    			// The same flag decides whether column 2 exists, so it is checked again when the
    			// row is read below.
    			if (SystemContext.exportInProgress) {
                    fields += ", xmldata";
                }
    			ResultSet res_set = db_access.executeQuery(fields + " FROM trinityuser WHERE useruid ='" + useruid + "'");
                while (res_set.next()) {
                    final String email = res_set.getString(1);
                    if (email != null && !email.trim().isEmpty()) {
                        emailList.add(email);
                    }

                    if (SystemContext.exportInProgress) {
                        final String xmLdata = res_set.getString(2);
                        emailList.addAll(new XMLDataUtility().parseEmailList(xmLdata));
                    }
                }
                res_set.close();
    		}
    	} catch (Exception sqle) {
    		JCSLog.logException(getClass(), sqle);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    	return emailList;
    }

    /**
     * Stores a report's password and zip file name for a task step in stepsqlreportkey. Updates
     * the row when one exists, otherwise inserts one. Errors are logged and not reported.
     */
    public void upsertSQLReportKey(String taskUID, String stepUID, String password, String zipFilename) {
        JDBCAccess db_access = null;

        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            String fields = "SELECT password";
            ResultSet set = db_access.executeQuery(fields + " FROM stepsqlreportkey WHERE taskuid ='" + taskUID + "' AND stepuid ='" + stepUID + "';");
            if ( set.next() ) {
                db_access.executeUpdate("UPDATE stepsqlreportkey SET password ='" + password + "', zipfilename = '" + 
                        zipFilename +"' WHERE taskuid ='" + taskUID + "' AND stepuid ='" + stepUID + "';");

            } else {
                db_access.executeUpdate("INSERT INTO stepsqlreportkey(stepuid, taskuid, password, zipfilename) VALUES ("   
                    + "'" + stepUID + "', '" + taskUID + "', '" + password + "', '" + zipFilename + "');");
            }
            set.close();
    	} catch (Exception sqle) {
    		JCSLog.logException(getClass(), sqle);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    }

    /**
     * Returns the stored password for a task step, or an empty string when none exists or the
     * query fails.
     */
    public String getSQLReportKey(String taskUID, String stepUID) {
        JDBCAccess db_access = null;

        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        String password = "";
        try {
            String fields = "SELECT password";
            ResultSet set = db_access.executeQuery(fields + " FROM stepsqlreportkey WHERE taskuid ='" + taskUID + "' AND stepuid ='" + stepUID + "';");
            if ( set.next() ) {
                password = set.getString(1);
            }
            set.close();
    	} catch (Exception sqle) {
    		JCSLog.logException(getClass(), sqle);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
        return password;
    }
    
    /**
     * Reads the task's XMLData, merges the given variables into it with
     * XMLDataUtility.mergeVariables and writes the result back with bound parameters. Returns
     * false when the task is missing or anything throws.
     */
    public boolean updateTaskXMLDataVars(String taskUID, Map updateValueMap) {
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        boolean ok = false;
        try {
            ResultSet set = db_access.executeQuery("Select xmldata from task where taskuid = '" + taskUID + "';");
            if (set.next()) {
                final String xmldata = set.getString(1);
                final XMLDataUtility utility = new XMLDataUtility();
                final String mergeString = utility.mergeVariables(xmldata, updateValueMap);

                final String StrSql = "UPDATE Task SET XmlData= ? WHERE TaskUID= ?";
                final List params = new ArrayList();
                params.add(mergeString);
                params.add(taskUID);

                ok = db_access.executeBatch(StrSql, params);
            }
            set.close();
    	} catch (Exception sqle) {
    		JCSLog.logException(getClass(), sqle);
    	} finally {
    		ConnectionPool.getInstance().release(getClass(), db_access);
    	}
    	return ok;
    }
    
    /**
     * Writes each plugin's license key (update, else insert), then recomputes which plugin
     * categories are active. Exits early, writing nothing, when the license method class cannot be
     * loaded. Errors are logged.
     */
    public void upsertPluginLicense(Map map) {
        JDBCAccess db_access = null;
        do {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected()) {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ce) {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            } else {
                break;
            }
        } while (true);

        try {
            MethodInterface mi = getMethodInterface();
            // The return happens inside try, so the finally block still releases the connection.
            if (mi == null) return;
            
            // The decrypted value serves as the session key for decoding license keys in
            // validateLicense.
            String sessionKey = Crypto.decrypt("6A63F0D2EB042B7BE2F788CEB298EE990CBF8F4D22D6B070CE45DA46F10ED683653A2448ABA7283A275785518BE6A8ACA7B258D7EB11C8867068F666637640B931648FCFF7CFBFEF794BC994B5C3E654");
            Connection conn = db_access.getConnection();
            for ( final Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                final String pluginID = (String) entry.getKey();
                // CR and LF are stripped before storing, so a key pasted across several lines is
                // stored as one line.
                final String licenseKey = ((String)entry.getValue()).replaceAll("\n", "").replaceAll("\r", "");
                // An update count of 0 means the plugin has no row yet, so one is inserted.
                int cnt = updatePluginLicense(conn, pluginID, licenseKey);
                if (cnt == 0) {
                   insertPluginLicense(conn, pluginID, licenseKey);
                }
            }

            // Runs after all keys are written, so the category check sees the new keys.
            recheckPluginCategory(db_access, mi, sessionKey);
        } catch (Exception sqle) {
            JCSLog.logException(getClass(), sqle);
        } finally {
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
    }
    
    /**
     * Loads the license method class by name and instantiates it through its no-argument
     * constructor. Any failure is printed and gives null.
     */
    private MethodInterface getMethodInterface() {
        MethodInterface mi = null;
        try {
            final Class clazz = Class.forName("com.lanmeren.license.function.Method");
            mi = (MethodInterface) clazz.newInstance();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return mi;
    }
    
    /**
     * Returns the number of rows updated, so upsertPluginLicense can decide whether to insert. The
     * statement is closed even when the update throws.
     */
    private int updatePluginLicense(Connection conn, String pluginID, String licenseKey) throws SQLException {
        String sql = "UPDATE pluginlicense SET licensekey = ? WHERE pluginid = ? ;";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, licenseKey);
            stmt.setString(2, pluginID);
            int affectedRow = stmt.executeUpdate();
            return affectedRow;
        } finally {
            if(stmt != null) stmt.close();
        }
    }
    
    /**
     * Inserts a new pluginlicense row. Exceptions propagate to upsertPluginLicense after the
     * statement is closed.
     */
    private void insertPluginLicense(Connection conn, String pluginID, String licenseKey) throws SQLException {
        String sql = "INSERT INTO pluginlicense(pluginid, licensekey) VALUES (?, ?);";
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pluginID);
            stmt.setString(2, licenseKey);
            stmt.execute();
        } finally {
            if(stmt != null) stmt.close();
        }
    }

	/**
	 * Decides each plugin category's activate flag from the license results. A category ends at
	 * "1" if any of its license entries validated, else "0". Categories with no license row are
	 * left untouched.
	 */
	private void recheckPluginCategory(JDBCAccess db_access, MethodInterface mi, String sessionKey) {
        final Connection conn = db_access.getConnection();
        final List checkPluginLicenseList = getPluginCategoryCheckLicense(conn);
        final Map licenseValidResultMap = getValidatePluginLicense(conn, mi, sessionKey);
        final Map activateResultMap = new HashMap();

        for ( final Iterator it = checkPluginLicenseList.iterator(); it.hasNext(); ) {
            final String str = (String) it.next();
            // Each entry is "pluginname,key" as built by getPluginCategoryCheckLicense; the split
            // yields the name and the key to look up.
            final String[] s = str.split(",");
            final String pluginname = s[0];
            final String checkPluginLicense = s[1];
            final String result = (String) licenseValidResultMap.get(checkPluginLicense);
            // Get result null means no record in check license table.
            if (result == null) continue;
            
            // For results 0 then 1 the plugin ends at 1. For 1 then 0 it also ends at 1, because
            // the second pair is skipped.
            final String curActivate = (String) activateResultMap.get(pluginname);
            
            // Each plugin can have multiple license to check, if any of them is ok will active.
            if (curActivate != null && ( curActivate == null || "1".equals(curActivate) ) ) continue;
                        
            activateResultMap.put(pluginname, result);
        }

        // Only plugin names present in the map are updated.
        updatePluginCategory(conn, activateResultMap);
	}

    /**
     * Returns one "pluginname,key" string per plugin-category pairing. The key is the plugin's
     * licensegroup if set, else its pluginid. A plugin in group G gives "name,G"; with no group it
     * gives "name," followed by its pluginid.
     */
    private List getPluginCategoryCheckLicense(Connection conn) {
        final List list = new ArrayList();

        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = "select pcl.pluginname, p.pluginid, p.licensegroup from plugin p join plugincategorylist pcl on pcl.pluginid = p.pluginid";
        try {
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                final String pluginName = rs.getString("pluginname");
                final String pluginID = rs.getString("pluginid");
                final String licenseGroup = rs.getString("licensegroup");
                
                if (licenseGroup != null && !licenseGroup.isEmpty()) {
                    list.add(pluginName + "," + licenseGroup);
                } else {
                	list.add(pluginName + "," + pluginID);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
            }
        }

        return list;
    }

    /**
     * Maps each pluginlicense row's pluginid to "1" when its key is "*" or validates as OK, else
     * to "0". A SQLException is printed and the entries built so far are returned.
     */
    private Map getValidatePluginLicense(Connection conn, MethodInterface methodInterface, String sessionKey) {
        final Map map = new HashMap();

        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = "SELECT * FROM pluginlicense";
        try {
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String value = "";
                final String pluginID = rs.getString("pluginid");
                final String licenseKey = rs.getString("licensekey");
                // A key of "*" is accepted without decoding.
                if ("*".equals(licenseKey)) {
                    value = "1";
                } else {
                    final Map resultMap = validateLicense(methodInterface, sessionKey, pluginID, licenseKey);
                    final String pluginStatus = (String) resultMap.get("PluginStatus");
                    if ("OK".equals(pluginStatus)) {
                        value = "1";
                    } else {
                        value = "0";
                    }
                }
                
                map.put(pluginID, value);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
            }
        }

        return map;
    }

    /**
     * Sets plugincategory.activate for each plugin name in the map, one update per entry on a
     * single prepared statement. A SQLException stops the loop and is printed.
     */
    private void updatePluginCategory(Connection conn, Map activateResultMapMap) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        final String sql = "UPDATE plugincategory SET activate = ?  WHERE pluginname = ? ";
        try {
            stmt = conn.prepareStatement(sql);

            for ( final Iterator it = activateResultMapMap.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) it.next();
                final String pluginName = (String) entry.getKey();
                final String activate = (String)entry.getValue();
                
                stmt.setString(1, activate);
                stmt.setString(2, pluginName);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Decodes a license value with the given key and checks it against the module and expiry date.
     * Returns PluginStatus OK or a message, plus ExpiredDate once one is found.
     */
    public Map validateLicense(MethodInterface mi, String key, String module, String licenseValue) {
        String rslt = "";
        HashMap kv = new HashMap();
        Map resultMap = new HashMap();

        // A null or empty license value stops here with "No license".
        if (licenseValue == null || (licenseValue != null && licenseValue.isEmpty())) {
            resultMap.put("PluginStatus", "No license");
            return resultMap;
        }

        if (licenseValue != null && !licenseValue.isEmpty()) {
            try {
                // A decode failure is ignored and leaves rslt empty, which then fails the module
                // check with "License incorrect.".
                rslt = mi.decode(key, licenseValue);
            } catch (Exception ignore) {
            }

            // The decoded text is a ;-separated list of name=value pairs, each split at its first
            // =. For example, module=abc;exp=X gives module abc and exp X. A part that starts with
            // = or lacks one is skipped.
            String[] arr = rslt.split(";");

            for (String a : arr) {
                if (a.indexOf("=") > 0) {
                    kv.put(a.substring(0, a.indexOf("=")), a.substring(a.indexOf("=") + 1, a.length()));
                }
            }
            
            // The module named in the license must equal the module argument exactly.
            if (!module.equals(kv.get("module"))) {
                resultMap.put("PluginStatus", "License incorrect.");
                return resultMap;
            }

            String expDate = (String) kv.get("exp");
            if (expDate == null) {
                resultMap.put("PluginStatus", "License expired date not set!");
                return resultMap;
            }
            resultMap.put("ExpiredDate", expDate);
            String dateformat = "";
            // The date pattern follows the separator in exp: - selects yyyy-MM-dd and / selects
            // yyyy/MM/dd.
            if (expDate.indexOf("-") != -1) {
                dateformat = "yyyy-MM-dd";
            } else if (expDate.indexOf("/") != -1) {
                dateformat = "yyyy/MM/dd";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
            String today = sdf.format(new Date());

            // today is formatted in the same pattern as exp, so plain string comparison orders the
            // dates as long as exp is zero-padded. An exp equal to today still passes.
            if (expDate.compareTo(today) < 0) {
                resultMap.put("PluginStatus", "License expired!");
                return resultMap;
            }
            resultMap.put("PluginStatus", "OK");
            return resultMap;
        }
        return resultMap;
    }
    
    /**
     * Returns a pluginlet's PluginletXML and Activate in a map. Gives an empty map when no row
     * exists and null for an empty UID.
     */
    public Map getPluginletXMLData(String pluginletUID)
    {
        if ((pluginletUID == null) || (pluginletUID.length() < 1))
        {
            return null;
        }
        
        Map pluginletData = new HashMap();
        
        ResultSet res_set = null;
        JDBCAccess db_access = null;
        do
        {
            db_access = ConnectionPool.getInstance().acquire(getClass());
            if (!db_access.isConnected())
            {
                ConnectionPool.getInstance().release(getClass(), db_access);
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ce)
                {
                    JCSLog.log(2, getClass(), "Interrupted.");
                }
            }
            else
            {
                break;
            }
        }
        while (true);

        try
        {
            res_set = db_access.executeQuery("SELECT PluginletXML, Activate FROM pluginlet WHERE PluginletUID ='" + pluginletUID.trim() + "'");
            if (res_set.next())
            {
                String xml = res_set.getString("PluginletXML");
                String activate = res_set.getString("Activate");
                pluginletData.put("PluginletXML", xml);
                pluginletData.put("Activate", activate);
            }
        }
        catch (SQLException se)
        {
            if (se.getMessage().indexOf("empty result set") < 0) {
                JCSLog.logException(JCSWorkerDBUtil.class, se);
            }
        }
        finally
        {
            if (res_set != null)
            {
                try
                {
                    res_set.close();
                }
                catch (SQLException se)
                {
                }
            }
            ConnectionPool.getInstance().release(getClass(), db_access);
        }
        return pluginletData;
    }

	public String getMetamanCodeTable(String path) {
		if ((path == null) || path.isEmpty() ) {
			return null;
		}

		// A leading slash is dropped, so /Sales/Region and Sales/Region split the same way:
		// subject area Sales, domain Region.
		if ( path.startsWith("/") ) {
			path = path.substring(1);
		}

		final String[] pathArr = path.split("/");
		String domainName;
		String codetable = "";
		ResultSet res_set = null;
		JDBCAccess db_access = null;
		do
		{
			db_access = ConnectionPool.getInstance().acquire(getClass());
			if (!db_access.isConnected())
			{
				ConnectionPool.getInstance().release(getClass(), db_access);
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException ce)
				{
					JCSLog.log(2, getClass(), "Interrupted.");
				}
			}
			else
			{
				break;
			}
		}
		while (true);

		try
		{
			String subjectAreaUUID = "";
            String fields = "";
			// Only exactly two segments use a subject area. One segment, or three or more, use the
			// first segment as the domain name.
			if ( pathArr.length == 2 ) {
				// With subject area.
				domainName = pathArr[1];
				res_set = db_access.executeQuery("SELECT subjectareauuid FROM metaman.subjectarea WHERE subjectarea ='" + pathArr[0] + "'");
				if ( res_set.next() ) {
					subjectAreaUUID = res_set.getString(1);
					res_set.close();
				} else {
					return "@NOTFOUND@";
				}
			} else {
				// Only domain.
				domainName = pathArr[0];
			}
			
			// Without a subject area, the domain is looked up with an empty subject area UUID.
			res_set = db_access.executeQuery("SELECT extendattribute FROM metaman.datadomain WHERE datadomain ='" + domainName.trim() + "' AND subjectareauuid = '" + subjectAreaUUID + "'");
			XMLDataUtility xmlutility = new XMLDataUtility();
			if (res_set.next())
			{
				// The extendattribute XML is parsed into a map, and its "code" entry is parsed
				// again. That second map's keys are the code values; its values are not used.
				String codelistxml = (String) xmlutility.parseToMap(res_set.getString(1)).get("code");
				if ( codelistxml != null && !codelistxml.isEmpty() ) {
					Map codelistmap = xmlutility.parseToMap(codelistxml);
					for ( Iterator i = codelistmap.keySet().iterator(); i.hasNext(); ) {
						String codevalue = (String) i.next();
						// Codes A and B give "A,B" once the trailing comma is removed below, in
						// the key order of the map parseToMap returns.
						codetable = codetable + codevalue + ",";
					}
					
					if ( codetable.isEmpty() ) {
						return "@CODETABLEEMPTY@";
					} else {
						return codetable.substring(0, codetable.length() - 1);
					}
				} else {
					return "@CODETABLEEMPTY@";
				}
			} else {
				return "@NOTFOUND@";
			}
		}
		catch (SQLException se)
		{
			// On a SQLException the method falls through and returns codetable, which is empty
			// unless codes were being collected.
			if (se.getMessage().indexOf("empty result set") < 0) {
				JCSLog.logException(JCSWorkerDBUtil.class, se);
			}
		}
		finally
		{
			if (res_set != null)
			{
				try
				{
					res_set.close();
				}
				catch (SQLException se)
				{
				}
			}

			ConnectionPool.getInstance().release(getClass(), db_access);
		}
		return codetable;
	}

    /**
     * Runs sql with the byte array bound as parameter 1 and key as parameter 2, committing when
     * the connection is not in auto-commit mode. Returns true only when exactly one row changed.
     * Exceptions propagate after the statement is closed.
     */
    public boolean updateBlob(final Connection conn, final String sql, final byte[] dataByte, final String key) throws SQLException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(dataByte);
        PreparedStatement stmt = null;

        int affectedRow = 0;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setBinaryStream(1, bais, bais.available());
            stmt.setString(2, key);

            affectedRow = stmt.executeUpdate();
            if (conn.getAutoCommit() == false) {
                conn.commit();
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }

        if(affectedRow == 1)
            return true;
        else 
            return false;
    }

    /**
     * Runs sql with uuid as parameter 1 and the byte array as parameter 2, committing when
     * auto-commit is off. Returns true whenever no exception is thrown.
     */
    public boolean insertBlob(final Connection conn, final String sql, final String uuid, final byte[] dataByte) throws SQLException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(dataByte);
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, uuid);
            stmt.setBinaryStream(2, bais, bais.available());

            stmt.executeUpdate();
            if (conn.getAutoCommit() == false) {
                conn.commit();
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if(stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }

        return true;
    }

    /**
     * Convert a JobStep from a db record
     * 
     * @param res_set
     *            Recordset
     * @return JCSJobStep object
     */
    private JCSJobStep convertSetToJobStep(ResultSet res_set)
    {
        JCSJobStep jobStep = new JCSJobStep();

        try
        {
            jobStep.setStepUID(res_set.getString("StepUID"));
            jobStep.setStepSeq(res_set.getInt("StepSeq"));
            jobStep.setStepName(res_set.getString("StepName"));
            jobStep.setDescription(res_set.getString("Description"));
            jobStep.setJobUID(res_set.getString("JobUID"));
            jobStep.setStepType(res_set.getString("StepType"));
            jobStep.setSuccessRule(res_set.getString("SuccessRule"));
            jobStep.setSuccessValue1(res_set.getInt("SuccessValue1"));
            jobStep.setSuccessValue2(res_set.getInt("SuccessValue2"));
            jobStep.setXMLData(res_set.getString("XMLData"));
            // Activate is read as an int and stored as text, so 1 becomes "1" and NULL becomes
            // "0".
            jobStep.setActivate(res_set.getInt("Activate") + "");
        }
        catch (SQLException se)
        {
            // On a failure the fields read so far stay set, and the step is still returned and
            // added to the list.
            JCSLog.logException(JCSWorkerDBUtil.class, se);
        }

        return jobStep;
    }

	/**
	 * Holds one JobTargetMetaTable or FlowTargetMetaTable row for updateMetaTable: the owning job
	 * or flow UID, the meta table UID, the UpdateTxDateFlag and the Type. Type M sends the date to
	 * the metaman table.
	 */
	public class JobAndFlowTargetMetaTable {
		String metaTableUUID;
		String jobOrFlowUID;
		String updateTxDateFlag;
		String type;
		
		void setMetaTableUID(String uuid) {
			this.metaTableUUID = uuid;
		}
		
		String getMetaTableUID() {
			return this.metaTableUUID;
		}
		
		void setJobOrFlowUID(String uuid) {
			this.jobOrFlowUID = uuid;
		}
		
		String getJobOrFlowUID() {
			return this.jobOrFlowUID;
		}
		
		void setUpdateTxDateFlag(String flag) {
			this.updateTxDateFlag = flag;
		}
		
		String getUpdateTxDateFlag() {
			return this.updateTxDateFlag;
		}
		
		void setType(String type) {
			this.type = type;
		}
		
		String getType() {
			return this.type;
		}
	}
}
