/*
 * Keeps an in-memory view of the tasks of one DAG flow in step with the Task table. The load
 * methods query the Task rows of a flow task and build a JCSTask and a TaskBaseObject for each
 * row. They index both by job-and-flow UID, link the matching DAG cell to the task UID, and
 * register or queue the object with TaskQueueManager. The update methods write status and time
 * changes to the Task row and mirror them into the cached JCSTask, so a job must be loaded before
 * it is updated. processDependencies copies earlier runs of the DAG's jobs into TaskLog, then
 * deletes them from TaskDependencyRule and Task. Each method that opens its own connection takes
 * one from the pool, retries every two seconds until it is connected, and releases it in a finally
 * block.
 */
package com.lanmeren.jcs.server.worker.dag;

import com.lanmeren.jcs.server.dispatcher.JCSTask;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskQueueManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one DAG map. Its three maps only grow or get overwritten as tasks are
 * loaded; no method here removes an entry.
 */
public class JCSWorkerDAGDependencyTool  {
    /**
     * Source of the job UIDs and of the flow UID that every Task query filters on. The load
     * methods also write task UIDs and statuses back onto its cells.
     */
    private DAGMap dagMap = null;
    private VOJobDAG jobDAG = null;
    /**
     * The caller's set, stored by reference. loadFlowTasks adds every cell whose task is not in
     * status S, so the caller sees those additions directly.
     */
    private Set activeCells;
    /**
     * Job-and-flow UID to task UID. Filled by every load method and read by getTaskUid; a second
     * load of the same job overwrites the entry.
     */
    private HashMap taskUidByJob = new HashMap();
    /**
     * Job-and-flow UID to the JCSTask built from its Task row. The update and reset methods look a
     * task up here and call setters on it, so the job must already have been loaded or they fail
     * after the database write.
     */
    private HashMap tasksByJob = new HashMap();
    /**
     * Job-and-flow UID to the TaskBaseObject handed to TaskQueueManager. Its status fields can
     * differ from the JCSTask in tasksByJob; for example, loadFlowTasksReady blanks them here
     * only.
     */
    private HashMap taskObjectsByJob = new HashMap();

    /**
     * Only stores the references; the maps start empty and are filled by a later load call.
     */
    public JCSWorkerDAGDependencyTool(DAGMap dagMap, VOJobDAG jobDAG, Set activeCells) {
        this.dagMap = dagMap;
        this.jobDAG = jobDAG;
        this.activeCells = activeCells;
    }
    
    /**
     * Get the dag map.
     * 
     * @return a <code>DAGMap</code> value
     */
    public DAGMap getDagMap() {
        return this.dagMap;
    }

    /**
     * Archive and delete the earlier tasks of all jobs in the DAG.
     * @param parentTaskUid - Parent Task UID
     * @param flowUid - flow UID
     * @param matchUpstream - match Upstream condition flag
     * @param parentTaskStatus - parent Task status
     * @param parentTaskObject - parent Task object
     */
    public void processDependencies(
        String parentTaskUid,
        String flowUid,
        boolean matchUpstream,
        int parentTaskStatus,
        TaskBaseObject parentTaskObject
    ) {
        
        // Gathers the job UID of every cell and the highest cell level. Only the job UIDs feed the
        // archive step; the level and count are used just for the log line.
        List jobUids = new ArrayList();
        Map cells = dagMap.getCells();
        // Starts at zero, so an empty map or one whose levels are all zero or negative logs 0
        // levels. Cells with levels 1, 3 and 2 log 3.
        int maxLevel = 0;
        int numOfJobs = cells.size();
        for (DAGCell cell : (Collection<DAGCell>) cells.values()) {
            jobUids.add(cell.getJobUid());
            if (cell.getLevel() > maxLevel)
                maxLevel = cell.getLevel();                
        } // while more cells.
        JCSLog.log(3, this.getClass(), "DAG dependency tool found " + maxLevel + " level(s) and " + numOfJobs + " job(s).");
                        
        // The parent task's date, time and work order id form the cutoff: only rows strictly
        // earlier than the parent are archived. parentTaskObject must therefore be non-null.
        try {
            archiveAndDeleteTasks(
                jobUids,
                parentTaskObject.getTaskDate(),
                parentTaskObject.getTaskTime(),
                parentTaskObject.getWoid()
            );
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs three statements in a fixed order: copy matching Task rows into TaskLog, delete their
     * TaskDependencyRule rows, then delete the Task rows. The copy and the dependency lookup both
     * read Task, so both must run before the final delete. Returns true only if the copy and the
     * Task delete both report success. The dependency delete's result is not part of the return
     * value.
     */
    public boolean archiveAndDeleteTasks(
        List jobUids,
        int taskDate,
        int taskTime,
        int woid
    ) throws SQLException {
    
        // Nothing to archive: returns true without taking a database connection.
        if (jobUids == null || jobUids.size() == 0)
            return true;
            
        // build the list of job uids.
        String jobUidsList = "";
        // Builds a quoted SQL IN list. For ["A","B"] this gives "'A','B'," and the substring below
        // trims it to "'A','B'". The trim is valid because the empty case has already returned.
        for (String jobUid : (List<String>) jobUids) {
            String oneJobUid = "'" + jobUid + "',";
            jobUidsList += oneJobUid;
        }
        // remove the trailing comma.
        jobUidsList = jobUidsList.substring(0, jobUidsList.length() - 1);
        
        JDBCAccess dbaccess = null;
        // Takes a pooled connection. A handle that is not connected goes back to the pool before
        // the two-second sleep, so the pool is not drained while waiting.
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());
    
            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
    
            // Unlike the other methods here, an interrupt restores the thread's interrupt flag and
            // aborts with SQLException instead of waiting on.
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for a database connection.");
            }
        }
        
        try {
            StringBuffer sqlStr = new StringBuffer();
            StringBuffer colClause = new StringBuffer();
            // The INSERT and the SELECT use the same column list, so the columns line up by
            // position. Any column added here must exist in both TaskLog and Task.
            colClause.append("TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, TaskDate, TaskTime, TaskStatus, StartDate, StartTime, EndDate, EndTime, ByPassError, Reason, TXDate, RefJobUID");
            // The three SystemContext flags each add their columns to both sides at once, which
            // keeps the two lists the same length.
            if (SystemContext.throttleEnabled) {
            	// only do this when throttle is enabled.
            	colClause.append(", UpstreamUID");
            }
            if (SystemContext.dataStoreReady) {
                colClause.append(", FlowTaskUID, FlowUID, FlowLevel");
            }
            if (SystemContext.verboseLogging) {
                colClause.append(", ExternalID, WOID");
            }
            sqlStr.append("INSERT INTO TaskLog ("
                          + colClause.toString() 
                          + ")")
                   .append(" SELECT " + colClause.toString())
                   .append(" FROM Task WHERE JobAndFlowUID in (" + jobUidsList + ")")
                   .append(" AND TaskType = 'Y' AND");
            // When dataStoreReady is set, the flow UID is matched on FlowUID; otherwise the same
            // value is matched on Reason. The delete statements below repeat this choice.
            if (SystemContext.dataStoreReady) {
                sqlStr.append(" FlowUID= '" + dagMap.getFlowUid() + "'");
            } else {
                sqlStr.append(" Reason= '" + dagMap.getFlowUid() + "'");
            }
            // Selects rows strictly before the cutoff in (date, time, woid) order. With taskDate
            // 20, taskTime 1000, woid 7: a row (19, 2300, 9) matches, (20, 900, 9) matches, (20,
            // 1000, 6) matches, and (20, 1000, 7) does not, so the parent itself is kept.
            sqlStr.append(" AND ("); // start time condition
            sqlStr.append("   TaskDate < " + taskDate + " OR ");
            sqlStr.append("  (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ") OR ");
            // same task date and same task time are ordered by Woid.
            sqlStr.append("  (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")");            
            sqlStr.append(")"); // end time condition
    
            boolean result1 = dbaccess.executeUpdate(sqlStr.toString());
            
            // delete Task dependency rules first.
            StringBuffer depQuery = new StringBuffer();
            // Collects the task UIDs of the same rows, using the same job, flow and time filter.
            // This must run before the Task delete at the end, which removes the rows it reads.
            depQuery.append("SELECT TaskUID FROM Task WHERE TaskType='Y' AND JobAndFlowUID in ("
                          + jobUidsList + ") AND");
            if (SystemContext.dataStoreReady) {
                depQuery.append(" FlowUID ='" + dagMap.getFlowUid() + "'");
            } else {
                depQuery.append(" Reason ='" + dagMap.getFlowUid() + "'");
            }
            depQuery.append(" AND ("); // start time condition
            depQuery.append("   TaskDate < " + taskDate + " OR ");
            depQuery.append("  (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ") OR ");
            depQuery.append("  (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")");            
            depQuery.append(")"); // end time condition
            ResultSet rsDep = dbaccess.executeQuery(depQuery.toString());
            String depToDelete = "";
            try {
                while (rsDep.next()) {
                    String tempTaskUid = rsDep.getString("TaskUID");
                    
                    String oneTaskUid = "'" + tempTaskUid + "',";
                    depToDelete += oneTaskUid;
                }
                // Each collected entry adds at least the three characters "'',", so any row makes
                // the string longer than 2. An empty result skips the delete, and the trim below
                // then leaves a valid IN list.
                if (depToDelete.length() > 2) {
                    depToDelete = depToDelete.substring(0, depToDelete.length() - 1);
                    dbaccess.executeUpdate(
                        "DELETE FROM TaskDependencyRule WHERE TaskUID in (" + depToDelete + ")"
                    );
                }
            } catch (SQLException sqlEx) {
                throw sqlEx;
            } finally {
                // The result set is closed whether the dependency delete succeeds or throws.
                rsDep.close();
            }
            
            // Repeats the INSERT's filter so that the rows removed here are the ones matched by
            // the copy into TaskLog. The branches differ only in FlowUID against Reason.
            StringBuffer sqlDel = new StringBuffer();
            if (SystemContext.dataStoreReady) {
                sqlDel.append("DELETE FROM Task WHERE TaskType='Y' AND JobAndFlowUID in ("
                          + jobUidsList + ") AND FlowUID='" + dagMap.getFlowUid() + "'");
                sqlDel.append(" AND ("); // start time condition
                sqlDel.append("   TaskDate < " + taskDate + " OR ");
                sqlDel.append("  (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ") OR ");
                sqlDel.append("  (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")");            
                sqlDel.append(")"); // end time condition
            } else {
                sqlDel.append("DELETE FROM Task WHERE TaskType='Y' AND JobAndFlowUID in ("
                          + jobUidsList + ") AND Reason='" + dagMap.getFlowUid() + "'");
                sqlDel.append(" AND ("); // start time condition
                sqlDel.append("   TaskDate < " + taskDate + " OR ");
                sqlDel.append("  (TaskDate = " + taskDate + " AND TaskTime < " + taskTime + ") OR ");
                sqlDel.append("  (TaskDate = " + taskDate + " AND TaskTime = " + taskTime + " AND Woid < " + woid + ")");
                sqlDel.append(")"); // end time condition
            }
            boolean result2 = dbaccess.executeUpdate(sqlDel.toString());
            
            return result1 && result2;

        } finally {
            // Runs on every exit, including the SQLException thrown from the statements above.
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }
    }

    /** 
     * Is a flow eligible to run?
     * 
     * @param flowUid - a <code>String</code> value
     * @return - a <code>boolean</code> value
     */
    public boolean isEligible(String flowUid) {
        // always return true.
        return true;
    }

    /**
     * Update task's status.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @param jcsStatus - a <code>String</code> value
     * @param taskStatus - a <code>String</code> value
     * @param action - a <code>String</code> value
     * @param downStream - a <code>String</code> value
     * @return - a <code>boolean</code> value
     */
    public boolean updateTaskStatus(
            String jobAndFlowUid, 
            String jcsStatus,
            String taskStatus,
            String action,
            String downStream
        ) {
        // Same connection wait as above, except that an interrupt is only logged and the loop
        // keeps waiting.
        JDBCAccess dbaccess = null;
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        try {
            StringBuffer sqlStr = new StringBuffer();
            // One date and time pair is taken once, so the database row and the cached task get
            // the same values.
            int today = SystemDataGenerator.todayDate();
            int now = SystemDataGenerator.currentTime();

            // The cached task is updated before the SQL runs and is kept even if executeUpdate
            // reports failure.
            JCSTask jcsTask = (JCSTask) tasksByJob.get(jobAndFlowUid);
            jcsTask.setJcsStatus(jcsStatus); // update the jcs status.
            jcsTask.setTaskStatus(taskStatus); // update the task status.

            // action must be non-null. "S" stamps the start and sets Downstream, "E" stamps the
            // end and sets XMLData to null, and any other value changes only the two statuses. The
            // match ignores case, so "s" also counts as a start.
            if (action.equalsIgnoreCase("S")) {
                sqlStr.append("UPDATE Task SET StartDate=" + today)
                    .append(", StartTime=" + now)
                    .append(", JCSStatus='" + jcsStatus + "'")
                    .append(", TaskStatus='" + taskStatus + "'")
                    .append(", Downstream='" + downStream + "'")
                    .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid + "'");
                if (SystemContext.dataStoreReady) {
                    sqlStr.append(" AND FlowUID='" + dagMap.getFlowUid() + "'");
                } else {
                    sqlStr.append(" AND Reason='" + dagMap.getFlowUid() + "'");
                }
                
                // Only the start fields of the cache change here; Downstream is written to the row
                // but not to the cached task.
                jcsTask.setStartDate(today); // update the start date.
                jcsTask.setStartTime(now); // update the start time.
            } else if (action.equalsIgnoreCase("E")) {
                sqlStr.append("UPDATE Task SET EndDate=" + today)
                    .append(", EndTime=" + now)
                    .append(", JCSStatus='" + jcsStatus + "'")
                    .append(", TaskStatus='" + taskStatus + "'")
                    .append(", XMLData=null")
                    .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid + "'");
                if (SystemContext.dataStoreReady) {
                    sqlStr.append(" AND FlowUID='" + dagMap.getFlowUid() + "'");
                } else {
                    sqlStr.append(" AND Reason='" + dagMap.getFlowUid() + "';");
                }
                
                // The cached XMLData is left as it was, although the row's XMLData is set to null.
                jcsTask.setEndDate(today); // update the end date.
                jcsTask.setEndTime(now); // update the end time.
            } else {
                sqlStr.append("UPDATE Task SET JCSStatus='" + jcsStatus + "'")
                    .append(", TaskStatus='" + taskStatus + "'")
                    .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid + "'");
                if (SystemContext.dataStoreReady) {
                    sqlStr.append(" AND FlowUID='" + dagMap.getFlowUid() + "'");
                } else {
                    sqlStr.append("AND JobAndFlowUID='" + jobAndFlowUid + "' AND Reason='" + dagMap.getFlowUid() + "'");
                }
                
            }

            // The returned flag comes from JDBCAccess.executeUpdate alone; the cache has already
            // been changed either way.
            boolean result = dbaccess.executeUpdate(sqlStr.toString());
            
            tasksByJob.put(jobAndFlowUid, jcsTask); // store it back to memory.

            return result;
        } finally {
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }
    }
    
    /**
     * Update task's start and end times.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @param taskStatus - a <code>String</code> value
     * @param startDate - a <code>String</code> value
     * @param startTime - a <code>String</code> value
     * @param endDate - a <code>String</code> value
     * @param endTime - a <code>String</code> value
     * @return - a <code>boolean</code> value
     */
    public boolean updateTaskTimes(
        String jobAndFlowUid,
        String taskStatus,
        String startDate,
        String startTime,
        String endDate,
        String endTime
    ) {

        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        JDBCAccess dbaccess = null;
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        try {
            StringBuffer sqlStr = new StringBuffer();
            // All four values must be decimal integer strings. Parsing happens after the
            // connection is taken, so a NumberFormatException leaves the row and the cache
            // unchanged, and the finally block still releases the connection.
            int sDate = Integer.parseInt(startDate);
            int sTime = Integer.parseInt(startTime);
            int eDate = Integer.parseInt(endDate);
            int eTime = Integer.parseInt(endTime);

            // The two statements are identical except for the flow filter column, FlowUID or
            // Reason.
            if (SystemContext.dataStoreReady) {
                sqlStr.append("UPDATE Task SET StartDate=" + sDate)
                    .append(", StartTime=" + sTime)
                    .append(", EndDate=" + eDate)
                    .append(", EndTime=" + eTime)
                    .append(", TaskStatus='" + taskStatus + "'")
                    .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid
                        + "' AND FlowUID='" + dagMap.getFlowUid() + "'");
            } else {
                sqlStr.append("UPDATE Task SET StartDate=" + sDate)
                    .append(", StartTime=" + sTime)
                    .append(", EndDate=" + eDate)
                    .append(", EndTime=" + eTime)
                    .append(", TaskStatus='" + taskStatus + "'")
                    .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid
                        + "' AND Reason='" + dagMap.getFlowUid() + "'");
            }
            boolean result = dbaccess.executeUpdate(sqlStr.toString());
            
            // Unlike updateTaskStatus, the cache is updated only after the database write returns,
            // and the JCS status is left as it was.
            JCSTask jcsTask = (JCSTask) tasksByJob.get(jobAndFlowUid);
            jcsTask.setTaskStatus(taskStatus); // update the task status.
            
            jcsTask.setStartDate(sDate); // update the start date.
            jcsTask.setStartTime(sTime); // update the start time.
            jcsTask.setEndDate(eDate); // update the end date.
            jcsTask.setEndTime(eTime); // update the end time.
            tasksByJob.put(jobAndFlowUid, jcsTask); // store it back to memory.

            return result;
        } finally {
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }
    }

    /**
     * Mark a task for rerun.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @param stepNo - a <code>int</code> value
     * @param xmlData - a <code>String</code> value
     * @return - a <code>boolean</code> value
     */
    public boolean markTaskForRerun(String jobAndFlowUid, int stepNo, String xmlData) {
        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        JDBCAccess dbaccess = null;
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        try {
            StringBuffer sqlStr = new StringBuffer();
            int today = SystemDataGenerator.todayDate();
            int now = SystemDataGenerator.currentTime();

            // Marks the task ended now, with JCS status N, task status X and the given rerun step.
            // XMLData is stored with quotes doubled by escapeSql, so "a'b" is written as 'a''b'.
            sqlStr.append("UPDATE Task SET EndDate=" + today)
                .append(", EndTime=" + now)
                .append(", JCSStatus='N'")
                .append(", TaskStatus='X'")
                .append(", RerunStep=" + stepNo)
                .append(", XMLData='" + escapeSql(xmlData) + "'")
                .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid + "'");
            if (SystemContext.dataStoreReady) {
                sqlStr.append(" AND FlowUID='" + dagMap.getFlowUid() + "'");
            } else {
                sqlStr.append(" AND Reason='" + dagMap.getFlowUid() + "';");
            }

            boolean result = dbaccess.executeUpdate(sqlStr.toString());
            
            // The cache receives the unescaped xmlData; only the SQL text needs the doubled
            // quotes.
            JCSTask jcsTask = (JCSTask) tasksByJob.get(jobAndFlowUid);
            jcsTask.setTaskStatus("X"); // update the task status.
            
            jcsTask.setEndDate(today); // update the end date.
            jcsTask.setEndTime(now); // update the end time.
            jcsTask.setRerunStep(stepNo);
            jcsTask.setXmlData(xmlData);
            tasksByJob.put(jobAndFlowUid, jcsTask); // store it back to memory.
            
            return result;

        } finally {
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }
    }
    
    /**
     * Works on the caller's connection and neither takes nor releases one, so it can run inside
     * another method's borrowed connection. It sets JCS status N and task status W and leaves the
     * start and end fields alone.
     */
    public boolean resetTaskToWaiting(
            JDBCAccess dbAccess,
            String jobAndFlowUid,
            int stepNo,
            String xmlData
        ) {
    	
    	StringBuffer sqlStr = new StringBuffer();

        sqlStr.append("UPDATE Task SET JCSStatus='N'")
            .append(", TaskStatus='W'")
            .append(", RerunStep=" + stepNo)
            .append(", XMLData='" + xmlData + "'")
            .append(" WHERE TaskType='Y' AND JobAndFlowUID='" + jobAndFlowUid + "'");
        if (SystemContext.dataStoreReady) {
            sqlStr.append(" AND FlowUID='" + dagMap.getFlowUid() + "'");
        } else {
            sqlStr.append(" AND Reason='" + dagMap.getFlowUid() + "';");
        }

        boolean result = dbAccess.executeUpdate(sqlStr.toString());
        
        // The job must already be in tasksByJob; loadFlowTasksForRerun puts it there before
        // calling this method.
        JCSTask jcsTask = (JCSTask) tasksByJob.get(jobAndFlowUid);
        jcsTask.setTaskStatus("W"); // update the task status.
        
        jcsTask.setRerunStep(stepNo);
        jcsTask.setXmlData(xmlData);
        tasksByJob.put(jobAndFlowUid, jcsTask); // store it back to memory.

        return result;
    }

    /**
     * Get the Task UID of a job.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @return a <code>String</code> value
     */
    public String getTaskUid(String jobAndFlowUid) {
        // Returns null for a job that no load method has seen.
        return (String) taskUidByJob.get(jobAndFlowUid);
    }
    
    /**
     * Get the JCSTask of a job.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @return a <code>JCSTask</code> value
     */
    public JCSTask getTask(String jobAndFlowUid) {
        return (JCSTask) tasksByJob.get(jobAndFlowUid);
    }
    
    /**
     * Get the TaskBaseObject of a job.
     * 
     * @param jobAndFlowUid - a <code>String</code> value
     * @return a <code>TaskBaseObject</code> value
     */
    public TaskBaseObject getTaskBaseObject(String jobAndFlowUid) {
        return (TaskBaseObject) taskObjectsByJob.get(jobAndFlowUid);
    }
    
    /**
     * Read the TX date of a flow from JobFlowTxDate.
     * 
     * @param flowUid - flow UID
     * @return a <code>Calendar</code> value
     */
    private Calendar getTxDate(String flowUid) {
        // Starts as the empty string, so it is still empty when no JobFlowTxDate row matches or
        // the query fails.
        String strTxDate = "";
        JDBCAccess dbaccess = null;

        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }
        
        try {
            // Only the first matching row is read.
            ResultSet rs = dbaccess.executeQuery(
                "SELECT * FROM JobFlowTxDate WHERE JobFlowUID='" + flowUid + "'"
            );
            if (rs.next()) {
                strTxDate = rs.getString("TXDate");
            }
        } catch (SQLException ex) {
            JCSLog.logException(this.getClass(), ex);
        } finally {
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }
        
        Calendar txDate = SystemDataGenerator.parseDateString(strTxDate);
        return txDate;
    }
    
    /**
     * Load all tasks of the flow task.
     *
     * @param flowTaskUid - flow task UID
     * @param flowUid - flow UID
     * @param levelNo - level number
     * @param isHalted - halted flag for the loaded tasks
     *
     */
    public void loadFlowTasks(
        String flowTaskUid,
        String flowUid,
        int levelNo,
        boolean isHalted
    ) {
        // Loads the flow task's rows and decides for each one whether it is queued, registered or
        // shown as active. levelNo is the current run number: rows whose RunningCount differs
        // belong to another run and are treated differently below. TaskStatus is assumed non-null,
        // because equals is called on it directly.
        Map cells = dagMap.getCells();

        JDBCAccess dbaccess = null;
        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        ResultSet rs = null;
        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("SELECT * FROM Task WHERE TaskType = 'Y'");
            // Rows are selected by flow task and flow only, with no date cutoff. Every Y-type row
            // of that flow task is loaded.
            sqlStr.append(" AND FlowTaskUID = '" + flowTaskUid
                + "' AND FlowUID = '" + flowUid + "'");
            rs = dbaccess.executeQuery(sqlStr.toString());

            while (rs.next()) {
                String taskUid = rs.getString("TaskUID");
                int runningCount = rs.getInt("RunningCount");
                String taskType = rs.getString("TaskType");
                String jobFlowUid = rs.getString("JobAndFlowUID");
                String freqUid = rs.getString("FrequencyUID");
                int taskDate = rs.getInt("TaskDate");
                int taskTime = rs.getInt("TaskTime");
                int twb = rs.getInt("TimeWindowBegin");
                int twe = rs.getInt("TimeWindowEnd");
                int priority = rs.getInt("Priority");
                String jobStatus = rs.getString("JCSStatus");
                String taskStatus = rs.getString("TaskStatus");
                String txDate = rs.getString("TXDATE");
                String byPassErr = rs.getString("ByPassError");
                String downstream = rs.getString("DownStream");
                String reason = rs.getString("Reason");
                String xmlData = rs.getString("XMLData");
                int woid = rs.getInt("Woid");
                int startDate = rs.getInt("StartDate");
                int startTime = rs.getInt("StartTime");
                int endDate = rs.getInt("EndDate");
                int endTime = rs.getInt("EndTime");
                int retryCount = rs.getInt("RetryCount");
                
                JCSTask t1 = new JCSTask();
                t1.setTaskUid(taskUid);
                t1.setRunningCount(runningCount);
                t1.setTaskType(taskType);
                t1.setJobAndFlowUid(jobFlowUid);
                t1.setFrequencyUid(freqUid);
                t1.setTaskDate(taskDate);
                t1.setTaskTime(taskTime);
                t1.setJcsStatus(jobStatus);
                t1.setTaskStatus(taskStatus);
                t1.setTxDate(txDate);
                t1.setByPassError(byPassErr);
                t1.setDownstream(downstream);
                t1.setReason(reason);
                t1.setXmlData(xmlData);
                t1.setTimeWindowBegin(twb);
                t1.setTimeWindowEnd(twe);
                t1.setPriority(priority);
                t1.setWoid(woid);
                t1.setStartDate(startDate);
                t1.setStartTime(startTime);
                t1.setRetryCount(retryCount);
                
                // An EndDate of 0 means the task has not ended. The end fields are then left at
                // whatever JCSTask starts with, and the EndTime column is ignored.
                if (endDate != 0) {
                    // Task has ended. Load EndDate and EndTime.
                    t1.setEndDate(endDate);
                    t1.setEndTime(endTime);
                }

                String flowTaskUidNew = rs.getString("FlowTaskUID");
                int flowLevel = rs.getInt("FlowLevel");

                t1.setFlowTaskUid(flowTaskUidNew);
                // Set from the parameter rather than the row; the query guarantees they are equal.
                t1.setFlowUid(flowUid);
                t1.setFlowLevel(flowLevel);

                // A later row with the same job-and-flow UID overwrites both entries.
                taskUidByJob.put(jobFlowUid, taskUid);
                tasksByJob.put(jobFlowUid, t1);

                TaskBaseObject tbean = new TaskBaseObject(taskUid);
                tbean.setTaskType("Y");
                tbean.setJcsStatus(jobStatus);
                tbean.setTaskStatus(taskStatus);
                tbean.setHalted(isHalted);
                
                // reflect status R on the DAG.
                DAGCell dagCell = (DAGCell) cells.get(jobFlowUid);
                // A running task marks its cell R and gets its halted flag set in TaskQueueManager
                // by task UID. This flag is separate from the TaskBaseObject's own halted field
                // set above.
                if (taskStatus.equals("R")) {
                    if (dagCell != null) {
                        dagCell.setStatus("R");
                    }
                    
                    TaskQueueManager.getInstance().setTaskFlag(taskUid, isHalted);
                }
                
                // copyTaskToObject does not touch the JCS or task status, so the statuses set on
                // tbean above survive the copy.
                copyTaskToObject(tbean, t1);
                taskObjectsByJob.put(jobFlowUid, tbean);

                // Another run: queued only if the row is JCS Q and task W; otherwise tbean's
                // statuses are blanked. Current run: queued only if the task is P. For example,
                // with levelNo 2, a row with RunningCount 2 and status P is queued, while one with
                // RunningCount 1 and JCS N, task W is blanked and not queued.
                if (levelNo != runningCount) {
                    if ("Q".equals(jobStatus) && "W".equals(taskStatus))
                        TaskQueueManager.getInstance().addTask(tbean);
                    else {
                        tbean.setJcsStatus("");
                        tbean.setTaskStatus("");
                    }
                } else {
                    if ("P".equals(taskStatus))
                        TaskQueueManager.getInstance().addTask(tbean);
                }

                // Status X is queued from either branch. Its original statuses are put back
                // because the other-run branch may just have blanked them. With levelNo 2 and a
                // row with RunningCount 1, JCS N and task X, tbean is blanked, restored to N/X and
                // queued.
                if (taskStatus.equals("X")) {
                    tbean.setJcsStatus(jobStatus);
                    tbean.setTaskStatus(taskStatus);
                    TaskQueueManager.getInstance().addTask(tbean);
                }

                // Every task except those in S or E is registered, whether or not it was queued
                // above.
                if (!taskStatus.equals("S") && !taskStatus.equals("E")) {
                    TaskQueueManager.getInstance().registerTask(tbean);
                }
                
                // The cell status follows the task except for W, so a waiting task leaves the cell
                // as it was. Every cell not in S is added to activeCells, including those in E.
                if (dagCell != null) {
                    dagCell.setTaskUid(tbean.getTaskUid());
                    if (!"W".equals(taskStatus)) {
                        // don't update the cell status when the task is "W"aiting.
                        dagCell.setStatus(taskStatus);
                    }
                    if (!"S".equals(taskStatus)) {
                        // add the cell to Active Cell list for monitoring.
                        activeCells.add(dagCell);
                    }
                }
            }

        } catch (SQLException ex) {
            // Rows processed before the failure stay in the maps and in TaskQueueManager. The
            // caller receives an unchecked IllegalStateException.
            ex.printStackTrace();
            throw new IllegalStateException("Failed to load the flow tasks.", ex);
        } finally {
            // Close errors are ignored so that the connection below is always released.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex1) {
                }
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }

    }
    
    /**
     * Load all tasks of the flow task in order to rerun them.
     *
     * @param flowTaskUid - flow task UID
     * @param flowUid - flow UID
     * @param levelNo - level number
     *
     */
    public void loadFlowTasksForRerun(
        String flowTaskUid,
        String flowUid,
        int levelNo
    ) {
        // Loads the flow task for a rerun. Failed tasks (E or T) of the current run are reset to
        // waiting, and every task is registered but none is queued. Cells get only the task UID,
        // not a status.
        Map cells = dagMap.getCells();

        JDBCAccess dbaccess = null;
        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        ResultSet rs = null;
        try {
            StringBuffer sqlStr = new StringBuffer();
            // Left-joins the job log row whose task UID equals this flow task and whose job UID
            // equals the job, to read its return code. With no log row, JDBC getInt returns 0 for
            // the NULL column. A job with several matching log rows appears several times, and the
            // last row wins in the maps.
            sqlStr.append("SELECT t.*, tj.returncode FROM Task t ");
            sqlStr.append("LEFT JOIN taskjoblog tj ON t.flowtaskuid = tj.taskuid AND t.jobandflowuid = tj.jobuid ");
            sqlStr.append("WHERE t.TaskType = 'Y' AND t.FlowTaskUID = '" + flowTaskUid
                + "' AND t.FlowUID = '" + flowUid + "'");
            rs = dbaccess.executeQuery(sqlStr.toString());

            while (rs.next()) {
                String taskUid = rs.getString("TaskUID");
                int runningCount = rs.getInt("RunningCount");
                String taskType = rs.getString("TaskType");
                String jobFlowUid = rs.getString("JobAndFlowUID");
                String freqUid = rs.getString("FrequencyUID");
                int taskDate = rs.getInt("TaskDate");
                int taskTime = rs.getInt("TaskTime");
                int twb = rs.getInt("TimeWindowBegin");
                int twe = rs.getInt("TimeWindowEnd");
                int priority = rs.getInt("Priority");
                String jobStatus = rs.getString("JCSStatus");
                String taskStatus = rs.getString("TaskStatus");
                String txDate = rs.getString("TXDATE");
                String byPassErr = rs.getString("ByPassError");
                String downstream = rs.getString("DownStream");
                String reason = rs.getString("Reason");
                String xmlData = rs.getString("XMLData");
                int woid = rs.getInt("Woid");
                int returncode = rs.getInt("ReturnCode");
                
                JCSTask t1 = new JCSTask();
                t1.setTaskUid(taskUid);
                t1.setRunningCount(runningCount);
                t1.setTaskType(taskType);
                t1.setJobAndFlowUid(jobFlowUid);
                t1.setFrequencyUid(freqUid);
                t1.setTaskDate(taskDate);
                t1.setTaskTime(taskTime);
                t1.setJcsStatus(jobStatus);
                t1.setTaskStatus(taskStatus);
                t1.setTxDate(txDate);
                t1.setByPassError(byPassErr);
                t1.setDownstream(downstream);
                t1.setReason(reason);
                t1.setXmlData(xmlData);
                t1.setTimeWindowBegin(twb);
                t1.setTimeWindowEnd(twe);
                t1.setPriority(priority);
                t1.setWoid(woid);
                t1.setReturnCode(returncode);

                String flowTaskUidNew = rs.getString("FlowTaskUID");
                int flowLevel = rs.getInt("FlowLevel");

                t1.setFlowTaskUid(flowTaskUidNew);
                t1.setFlowUid(flowUid);
                t1.setFlowLevel(flowLevel);

                // Must come before resetTaskToWaiting below, which looks the task up in tasksByJob
                // and changes t1 through that entry.
                taskUidByJob.put(jobFlowUid, taskUid);
                tasksByJob.put(jobFlowUid, t1);

                TaskBaseObject tbean = new TaskBaseObject(taskUid);
                tbean.setTaskType("Y");
                tbean.setJcsStatus(jobStatus);
                tbean.setTaskStatus(taskStatus);
                
            	// Only failed tasks of the current run are reset. With levelNo 3, a row with
            	// RunningCount 3 in status E is rewritten as N/W with rerun step -1 and empty
            	// XMLData, in both the row and t1. The same failure with RunningCount 2 keeps its
            	// statuses.
            	if (taskStatus.equals("E") || taskStatus.equals("T")) {
                    // check run count
                    if (levelNo == runningCount) {
                        // reset failed tasks of this run to "W"aiting with
                        // JCS status "N"o so that they can be rerun.
                        this.resetTaskToWaiting(dbaccess, jobFlowUid, -1, "");
                        
						tbean.setJcsStatus("N");
						tbean.setTaskStatus("W");
						// reset the rerun step as well.
						t1.setRerunStep(-1);
						tbean.setRerunStep(-1);
                    }
            	}
                
                // Runs after the reset, so the copy picks up t1's rerun step -1 and empty XMLData.
                copyTaskToObject(tbean, t1);
                taskObjectsByJob.put(jobFlowUid, tbean);

            	TaskQueueManager.getInstance().registerTask(tbean);
                
                DAGCell dagCell = (DAGCell) cells.get(jobFlowUid);
                if (dagCell != null) {
                    dagCell.setTaskUid(tbean.getTaskUid());
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Failed to load the flow tasks.", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex1) {
                }
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }

    }

    /**
     * Load all the tasks of the flow task with their status; tasks in
     * status R get JCS status X.
     * 
     * @param flowTaskUid - flow task UID
     * @param flowUid - flow UID
     */
    public void loadFlowTasksWithStatus(String flowTaskUid, String flowUid) {

        // Loads every task with its stored statuses, except that a running task (R) is recorded
        // with JCS status X and its TaskBaseObject is suspended. All tasks are registered and none
        // is queued; cells get only the task UID.
        Map cells = dagMap.getCells();

        JDBCAccess dbaccess = null;
        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        ResultSet rs = null;
        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("SELECT * FROM Task WHERE TaskType = 'Y'");
            sqlStr.append(" AND FlowTaskUID = '" + flowTaskUid
                + "' AND FlowUID = '" + flowUid + "'");
            rs = dbaccess.executeQuery(sqlStr.toString());

            while (rs.next()) {
                String taskUid = rs.getString("TaskUID");
                int runningCount = rs.getInt("RunningCount");
                String taskType = rs.getString("TaskType");
                String jobFlowUid = rs.getString("JobAndFlowUID");
                String freqUid = rs.getString("FrequencyUID");
                int taskDate = rs.getInt("TaskDate");
                int taskTime = rs.getInt("TaskTime");
                int twb = rs.getInt("TimeWindowBegin");
                int twe = rs.getInt("TimeWindowEnd");
                int priority = rs.getInt("Priority");
                String jobStatus = rs.getString("JCSStatus");
                String taskStatus = rs.getString("TaskStatus");
                String txDate = rs.getString("TXDATE");
                String byPassErr = rs.getString("ByPassError");
                String downstream = rs.getString("DownStream");
                String reason = rs.getString("Reason");
                String xmlData = rs.getString("XMLData");
                int woid = rs.getInt("Woid");
                
                JCSTask t1 = new JCSTask();
                t1.setTaskUid(taskUid);
                t1.setRunningCount(runningCount);
                t1.setTaskType(taskType);
                t1.setJobAndFlowUid(jobFlowUid);
                t1.setFrequencyUid(freqUid);
                t1.setTaskDate(taskDate);
                t1.setTaskTime(taskTime);
                t1.setTaskStatus(taskStatus);
                t1.setTxDate(txDate);
                t1.setByPassError(byPassErr);
                t1.setDownstream(downstream);
                t1.setReason(reason);
                t1.setXmlData(xmlData);
                t1.setTimeWindowBegin(twb);
                t1.setTimeWindowEnd(twe);
                t1.setPriority(priority);
                t1.setWoid(woid);
                
                // The JCS status override is applied to both t1 and tbean, so the two stay in
                // agreement for running tasks.
                if (taskStatus.equals("R")) {
                    t1.setJcsStatus("X");
                } else {
                    t1.setJcsStatus(jobStatus);
                }

                String flowTaskUidNew = rs.getString("FlowTaskUID");
                int flowLevel = rs.getInt("FlowLevel");

                t1.setFlowTaskUid(flowTaskUidNew);
                t1.setFlowUid(flowUid);
                t1.setFlowLevel(flowLevel);

                taskUidByJob.put(jobFlowUid, taskUid);
                tasksByJob.put(jobFlowUid, t1);

                TaskBaseObject tbean = new TaskBaseObject(taskUid);
                tbean.setTaskType("Y");
                tbean.setTaskStatus(taskStatus);
                
                if (taskStatus.equals("R")) {
                    tbean.setJcsStatus("X");
                    tbean.setSuspended(true);
                } else {
                    tbean.setJcsStatus(jobStatus);
                }
                
                copyTaskToObject(tbean, t1);
                taskObjectsByJob.put(jobFlowUid, tbean);
                
                // Registered whatever its status, including S and E, unlike loadFlowTasks.
                TaskQueueManager.getInstance().registerTask(tbean);
                
                DAGCell dagCell = (DAGCell) cells.get(jobFlowUid);
                if (dagCell != null) {
                    dagCell.setTaskUid(tbean.getTaskUid());
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Failed to load the flow tasks.", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex1) {
                }
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }

    }

    /**
     * Load all the tasks of the flow task and register them all with
     * cleared statuses.<br>
     * <br>
     * No tasks will be posted to TaskQueueManager for scheduling here.<br>
     * 
     * @param flowTaskUid - flow task UID
     * @param flowUid - flow UID
     */
    public void loadFlowTasksReady(String flowTaskUid, String flowUid) {
    	
        // Loads every task and registers a TaskBaseObject with blank statuses. The JCSTask in
        // tasksByJob keeps the stored statuses. Running tasks are also suspended.
        Map cells = dagMap.getCells();

        JDBCAccess dbaccess = null;
        // Same connection wait as above; an interrupt is logged and the loop keeps waiting.
        while (true) {
            dbaccess = ConnectionPool.getInstance().acquire(this.getClass());

            if (dbaccess.isConnected()) {
                break;
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);

            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException ex1) {
                JCSLog.log(2, this.getClass(), "Interrupted.");
            }
        }

        ResultSet rs = null;
        try {
            StringBuffer sqlStr = new StringBuffer();
            sqlStr.append("SELECT * FROM Task WHERE TaskType = 'Y'");
            sqlStr.append(" AND FlowTaskUID = '" + flowTaskUid
                + "' AND FlowUID = '" + flowUid + "'");
            rs = dbaccess.executeQuery(sqlStr.toString());

            while (rs.next()) {
                String taskUid = rs.getString("TaskUID");
                int runningCount = rs.getInt("RunningCount");
                String taskType = rs.getString("TaskType");
                String jobFlowUid = rs.getString("JobAndFlowUID");
                String freqUid = rs.getString("FrequencyUID");
                int taskDate = rs.getInt("TaskDate");
                int taskTime = rs.getInt("TaskTime");
                int twb = rs.getInt("TimeWindowBegin");
                int twe = rs.getInt("TimeWindowEnd");
                int priority = rs.getInt("Priority");
                String jobStatus = rs.getString("JCSStatus");
                String taskStatus = rs.getString("TaskStatus");
                String txDate = rs.getString("TXDATE");
                String byPassErr = rs.getString("ByPassError");
                String downstream = rs.getString("DownStream");
                String reason = rs.getString("Reason");
                String xmlData = rs.getString("XMLData");
                int woid = rs.getInt("Woid");
                
                JCSTask t1 = new JCSTask();
                t1.setTaskUid(taskUid);
                t1.setRunningCount(runningCount);
                t1.setTaskType(taskType);
                t1.setJobAndFlowUid(jobFlowUid);
                t1.setFrequencyUid(freqUid);
                t1.setTaskDate(taskDate);
                t1.setTaskTime(taskTime);
                t1.setJcsStatus(jobStatus);
                t1.setTaskStatus(taskStatus);
                t1.setTxDate(txDate);
                t1.setByPassError(byPassErr);
                t1.setDownstream(downstream);
                t1.setReason(reason);
                t1.setXmlData(xmlData);
                t1.setTimeWindowBegin(twb);
                t1.setTimeWindowEnd(twe);
                t1.setPriority(priority);
                t1.setWoid(woid);
                
                String flowTaskUidNew = rs.getString("FlowTaskUID");
                int flowLevel = rs.getInt("FlowLevel");

                t1.setFlowTaskUid(flowTaskUidNew);
                t1.setFlowUid(flowUid);
                t1.setFlowLevel(flowLevel);

                taskUidByJob.put(jobFlowUid, taskUid);
                tasksByJob.put(jobFlowUid, t1);

                TaskBaseObject tbean = new TaskBaseObject(taskUid);
                tbean.setTaskType("Y");
                tbean.setJcsStatus(jobStatus);
                tbean.setTaskStatus(taskStatus);
                // The suspended flag is set before the statuses are blanked and survives the
                // blanking, so a task that was running stays marked.
                if (taskStatus.equals("R")) {
                    tbean.setSuspended(true);
                }
                
                copyTaskToObject(tbean, t1);
                
                // clear the statuses of all loaded tasks.
                tbean.setJcsStatus("");
                tbean.setTaskStatus("");
                
                taskObjectsByJob.put(jobFlowUid, tbean);
                
                TaskQueueManager.getInstance().registerTask(tbean);
                
                DAGCell dagCell = (DAGCell) cells.get(jobFlowUid);
                if (dagCell != null) {
                    dagCell.setTaskUid(tbean.getTaskUid());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Failed to load the flow tasks.", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex1) {
                }
            }
            ConnectionPool.getInstance().release(this.getClass(), dbaccess);
        }

    }
    
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal: "it's" becomes
     * "it''s". Null is returned as null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Copy all task information/attributes from a JCSTask into its
     * corresponding TaskBaseObject for the scheduling purpose.
     * 
     * @param taskObject
     * @param task
     */
    private void copyTaskToObject(TaskBaseObject taskObject, JCSTask task) {
    	
        // Copies scheduling attributes from the JCSTask to the queue object. The JCS status, task
        // status, task time and start and end fields are not copied, so callers set those on the
        // TaskBaseObject themselves. Weight, affinity, service window and the constraints are
        // never set by the loaders here, so they carry whatever the JCSTask holds by default.
        taskObject.setTimeWindowBegin(task.getTimeWindowBegin());
        taskObject.setTimeWindowEnd(task.getTimeWindowEnd());
        taskObject.setRerunStep(task.getRerunStep());
        taskObject.setFlowTaskUid(task.getFlowTaskUid());
        taskObject.setFlowUid(task.getFlowUid());
        taskObject.setJobAndFlowUid(task.getJobAndFlowUid());
        taskObject.setFrequencyUid(task.getFrequencyUid());
        taskObject.setTxDate(task.getTxDate());
        taskObject.setByPassError(task.getByPassError());
        taskObject.setDownstream(task.getDownstream());
        taskObject.setReason(task.getReason());
        taskObject.setXmlData(task.getXmlData());
        taskObject.setPriority(task.getPriority());
        taskObject.setRunningCount(task.getRunningCount());
        
        taskObject.setWeight(task.getWeight());
        taskObject.setWeightLimit(task.getWeightLimit());
        taskObject.setTaskDate(task.getTaskDate());
        taskObject.setWoid(task.getWoid());

        taskObject.setServiceWindowId(task.getServiceWindowId());
        
        taskObject.setAffinity(task.getAffinity());
        taskObject.setFrequencyUid(task.getFrequencyUid());
        
        taskObject.setReservationConstraint(task.getReservationConstraint());

        taskObject.setSubRackConstraint(task.getSubRackConstraint());
        
        taskObject.setRetryCount(task.getRetryCount());
        // The enabled flag is converted to the string "1" or "0".
        taskObject.setEnabledFlag(task.isEnabled() ? "1" : "0");
        
        taskObject.setRedirectObject(task.getRedirectObject());
        taskObject.setTimeWindowEnd(task.getTimeWindowEnd());
        // Set step count from task object to task base object
        taskObject.stepCount=task.getStepCount();
    }

}
