/*
 * Keeps the Task rows of one running flow instance and their in-memory copies in step, keyed by
 * the job UID of each cell in a FlowMap. Rows enter through insertFlowTask or the four loaders
 * (restore, refresh, load, requeue). The loaders read every TaskType 'X' row for a flow task UID,
 * rebuild a JCSTask and a TaskBaseObject per row, hand most of them to TaskQueueManager and tag
 * the matching FlowCell. The status and time updaters write to the row and change the cached
 * JCSTask too, so that cache entry must exist first. Each database method except markTaskWaiting,
 * which uses the caller's connection, borrows a pooled connection, retries every two seconds until
 * it is connected and releases it in a finally block; SystemContext.dataStoreReady decides whether
 * a row is tied to the flow by FlowUID or by Reason.
 */
package com.lanmeren.jcs.server.worker.flow;

import com.lanmeren.jcs.server.dispatcher.JCSTask;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.worker.TaskBaseObject;
import com.lanmeren.jcs.server.worker.TaskQueueManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The three maps share the job UID as key: taskUids holds the TaskUID, tasks the JCSTask whose
 * generic fields carry the Task columns, and taskObjects the TaskBaseObject given to
 * TaskQueueManager. dirtyCells is the set passed to the constructor and is held by reference, so
 * cells that restoreFlowTasks adds are visible to whoever passed it in. jobFlow supplies the flow
 * key written into the ByPassError column of each inserted row.
 */
public class JCSWorkerFlowDependencyTool {
	/**
	 * concrete flow map
	 */
	private FlowMap flowMap = null;
	
	/**
	 * original job flow object
	 */
	private VOJobFlow jobFlow = null;
	
	/**
	 * all the dirty cells
	 */
	private Set dirtyCells = null;

	/**
	 * key=JobUID, value=TaskUID
	 */
	private HashMap taskUids = new HashMap();
	
	/**
	 * tasks spawned when starting the flow, each job mapped to a task
	 */
	private HashMap tasks = new HashMap();

	/**
	 * key=JobUID, value=TaskBaseObject
	 */
	private HashMap taskObjects = new HashMap();	
	
	/**
	 * job excluded explicitly
	 */
	private Set excludedJobs = new HashSet();
	
	/**
	 * Stores the three references as given; nothing is read from the database until a loader or
	 * insertFlowTask runs, so all caches start empty.
	 */
	public JCSWorkerFlowDependencyTool(FlowMap map, VOJobFlow flow, Set cells){
		super();
		this.flowMap = map;
		this.jobFlow = flow;
		this.dirtyCells = cells;
	}
	
	public FlowMap getFlowMap(){
		return flowMap;
	}
	
	/**
	 * archives and deletes the earlier tasks of all jobs in the flow map
	 * @param flowTaskUid
	 * @param flowUid
	 * @param manualStart
	 * @param runningCount
	 * @param taskObject
	 */
	public void archiveFlowLevels(String flowTaskUid, String flowUid, boolean manualStart,
			int runningCount, TaskBaseObject taskObject) {

		// Walks the cell grid row by row; each row counts as one level whether or not it has
		// cells, and each non-null cell contributes its job name and its 1-based row number. For a
		// grid [[A, null], [B, C]] this gives jobs A, B, C with levels 1, 2, 2 and logs 2 levels
		// and 3 jobs.
		List jobUids = new ArrayList();
		List levels = new ArrayList();
		
		FlowCell[][] sortedCells = flowMap.getCells();
		
		int jobAmount = 0;
		int levelAmount = 0;
		for (int i=0; i<sortedCells.length; i++) {
			levelAmount++;
			for (int j=0; j<sortedCells[i].length; j++) {
				FlowCell cell = sortedCells[i][j];
				if (cell != null) {
					jobUids.add(cell.getJobName());
					levels.add(Integer.valueOf(levelAmount));
					jobAmount++;
				}
			}		
		}

		JCSLog.log(3, getClass(), "Flow dependency tool found "+levelAmount+" level(s) and "+jobAmount+" job(s).");

		// Only rows of these jobs in this flow that come before the given task object (by
		// scheduled date, time, then sequence number) are archived; an SQLException is printed and
		// not rethrown, so this method returns normally either way.
		try {
			archiveAndDeleteTasks(jobUids, taskObject.getScheduledDate(), taskObject.getScheduledTime(), taskObject.getSequenceNo());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies Task rows of the given jobs that belong to this flow and precede the current instance
	 * into TaskLog, removes their TaskDependencyRule rows, then deletes them from Task. A null or
	 * empty list returns true at once, so no empty IN clause is built; otherwise the result is
	 * true only when both the archive insert and the Task delete report success.
	 */
	public boolean archiveAndDeleteTasks(List jobUids, int taskDate, int taskTime, int woid) throws SQLException {
		
		if ( (jobUids==null) || (jobUids.size()==0) ) return true;
		
		// Builds the quoted IN list: jobs a and o'k give "'a','o''k'," and the substring below
		// drops the trailing comma.
		String tempString = "";
		for (Iterator it = jobUids.iterator(); it.hasNext();) {
			String currentJobUid = "'" + escapeQuotes((String) it.next()) + "',";
			tempString += currentJobUid;
		}

		
		String jobUidString = tempString.substring(0, tempString.length() - 1);
		
		JDBCAccess jdbc = null;
		// Unlike the other wait loops in this class, an interrupt here restores the thread's
		// interrupt flag and ends the wait with an SQLException instead of retrying.
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while waiting for a database connection.");
			}		
		}
		
		try {
		
		//archive all the related job tasks which run before the current running instance of flow job
		StringBuffer insertSQL = new StringBuffer();
		
		// One column list is used for both the INSERT target and the SELECT source, so TaskLog and
		// Task columns line up by position; each SystemContext flag adds the same optional group
		// on both sides.
		StringBuffer sqlSegment = new StringBuffer();
		sqlSegment.append("TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, TaskDate, TaskTime, TaskStatus, StartDate, StartTime, EndDate, EndTime, ByPassError, Reason, TXDate, RefJobUID");
		if (SystemContext.throttleEnabled) {
			sqlSegment.append(", UpstreamUID");
		}
		if (SystemContext.dataStoreReady) {
			sqlSegment.append(", FlowTaskUID, FlowUID, FlowLevel");
		}
		if (SystemContext.verboseLogging) {
			sqlSegment.append(", ExternalID, WOID");
		}		
		insertSQL.append("INSERT INTO TaskLog ("+sqlSegment.toString()+")")
			.append(" SELECT "+sqlSegment.toString())
			.append(" FROM Task WHERE JobAndFlowUID in ("+jobUidString+")")
			.append(" AND TaskType = 'X' AND");
		// A flow's rows carry its map name in FlowUID when the data store is ready and in Reason
		// otherwise; the same switch recurs in the other updates and deletes, while the loaders
		// always filter on FlowUID.
		if (SystemContext.dataStoreReady) {
			insertSQL.append(" FlowUID= '"+escapeQuotes(flowMap.getMapName())+"'");
		} else {
			insertSQL.append(" Reason= '"+escapeQuotes(flowMap.getMapName())+"'");
		}
		insertSQL.append(" AND (");
		
		// The three OR terms pick rows strictly earlier in (TaskDate, TaskTime, Woid) order: with
		// taskDate D, taskTime 1200 and woid 5, a row at D/1200 with Woid 4 is archived, while the
		// row with Woid 5 and any later row stay.
		insertSQL.append("   TaskDate < "+taskDate+" OR ");
		insertSQL.append("  (TaskDate = "+taskDate+" AND TaskTime < "+taskTime+") OR ");
		insertSQL.append("  (TaskDate = "+taskDate+" AND TaskTime = "+taskTime+" AND Woid < "+woid+")");

		insertSQL.append(")");
		
		// flag1 only feeds the return value; the dependency delete and the Task delete run
		// whatever it reports.
		boolean flag1 = jdbc.executeUpdate(insertSQL.toString());
		
		//deleting all TaskDependencyRule
		StringBuffer taskUidSQL = new StringBuffer();
		// TaskUIDs are read before the Task rows are deleted below, because after that delete
		// nothing would be left to find the dependency rules by.
		taskUidSQL.append("SELECT TaskUID FROM Task WHERE TaskType='X' AND JobAndFlowUID in ("+jobUidString+") AND");
		
		if (SystemContext.dataStoreReady) {
			taskUidSQL.append(" FlowUID ='"+escapeQuotes(flowMap.getMapName())+"'");
		} else {
			taskUidSQL.append(" Reason ='"+escapeQuotes(flowMap.getMapName())+"'");
		}		

		taskUidSQL.append(" AND (");
		
		taskUidSQL.append("   TaskDate < "+taskDate+" OR ");
		taskUidSQL.append("  (TaskDate = "+taskDate+" AND TaskTime < "+taskTime+") OR ");
		taskUidSQL.append("  (TaskDate = "+taskDate+" AND TaskTime = "+taskTime+" AND Woid < "+woid+")");

		taskUidSQL.append(")");		

		ResultSet rs = jdbc.executeQuery(taskUidSQL.toString());
		
		String tempString1 = "";
		try {
			while (rs.next()) {
				String currentTaskUid = "'" + escapeQuotes(rs.getString("TaskUID")) + "',";
				tempString1 += currentTaskUid;				
			}
			
			// Each entry is at least three characters ("'',"), so a length over 2 means at least
			// one row was found; with none the DELETE is skipped rather than sent with an empty IN
			// list, and its result never reaches the return value.
			if (tempString1.length() > 2) {
				String taskUidString1 = tempString1.substring(0, tempString1.length() - 1);
				
				jdbc.executeUpdate("DELETE FROM TaskDependencyRule WHERE TaskUID in ("+taskUidString1+")");			
			}
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			// Only the result set is closed here; the connection stays open for the Task delete
			// and is released in the outer finally.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
		}
		
		//delete all the related job tasks from table Task after archiving them to table TaskLog
		StringBuffer deleteSQL = new StringBuffer();
		
		// Uses the same job list, flow match and ordering terms as the archive insert, so it
		// removes the rows just copied to TaskLog.
		if (SystemContext.dataStoreReady) {
			deleteSQL.append("DELETE FROM Task WHERE TaskType='X' AND JobAndFlowUID in ("+jobUidString+") AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
			deleteSQL.append(" AND (");
			deleteSQL.append("   TaskDate < "+taskDate+" OR ");
			deleteSQL.append("  (TaskDate = "+taskDate+" AND TaskTime < "+taskTime+") OR ");
			deleteSQL.append("  (TaskDate = "+taskDate+" AND TaskTime = "+taskTime+" AND Woid < "+woid+")");
			deleteSQL.append(")");
		} else {
			deleteSQL.append("DELETE FROM Task WHERE TaskType='X' AND JobAndFlowUID in ("+jobUidString+") AND Reason='"+escapeQuotes(flowMap.getMapName())+"'");
			deleteSQL.append(" AND (");
			deleteSQL.append("   TaskDate < "+taskDate+" OR ");
			deleteSQL.append("  (TaskDate = "+taskDate+" AND TaskTime < "+taskTime+") OR ");
			deleteSQL.append("  (TaskDate = "+taskDate+" AND TaskTime = "+taskTime+" AND Woid < "+woid+")");
			deleteSQL.append(")");
		}
		
		boolean flag2 = jdbc.executeUpdate(deleteSQL.toString());
		
		return (flag1 && flag2);
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
	}

	/**
	 * always allows the job to run
	 */
	public boolean canRunJob(String jobUid) {
		// Ignores jobUid and returns true for every job; isFirstTask forwards here.
		return true;
	}
	
	/**
	 * update status to table Task
	 * @param jobUid
	 * @param jcsStatus
	 * @param taskStatus
	 * @param dateTimeFlag
	 * @param hostname
	 */
	public boolean updateTaskStatus(String jobUid, String jcsStatus, String taskStatus, String dateTimeFlag, String hostname) {
		
		// Writes new JCSStatus and TaskStatus to this job's row in this flow and sets them on the
		// cached JCSTask as owner and target. dateTimeFlag, compared ignoring case, picks extra
		// columns: "S" stamps StartDate/StartTime with the current time and writes hostname to
		// Downstream, "E" stamps EndDate/EndTime and clears XMLData, and any other value changes
		// only the two statuses. dateTimeFlag must not be null and the job must already be in
		// tasks, or a NullPointerException is thrown.
		boolean result = false;
		
		JDBCAccess jdbc = null;
		// Waits for a connected pooled connection, handing back each unconnected one before
		// sleeping two seconds; here an interrupt is only logged and the loop keeps waiting.
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}
		
		try {
		
		StringBuffer sql = new StringBuffer();
		
		// The stamps come from SystemDataGenerator at call time, not from the task's scheduled
		// date and time.
		int txDate = SystemDataGenerator.getCurrentDate();
		int txTime = SystemDataGenerator.getCurrentTime();
		
		// The cached task is changed before the UPDATE runs, so it holds the new statuses even
		// when executeUpdate returns false.
		JCSTask task = (JCSTask) tasks.get(jobUid);
		task.setOwner(jcsStatus);
		task.setTarget(taskStatus);
		
		if (dateTimeFlag.equalsIgnoreCase("S")) {
			sql.append("UPDATE Task SET StartDate="+txDate+", StartTime="+txTime+", JCSStatus='"+escapeQuotes(jcsStatus)+"', TaskStatus='"+escapeQuotes(taskStatus)+"', Downstream='"+escapeQuotes(hostname)+"'");
			sql.append(" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobUid)+"'");
			if (SystemContext.dataStoreReady) {
				sql.append(" AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
			} else {
				sql.append(" AND Reason='"+escapeQuotes(flowMap.getMapName())+"'");
			}
			// The start date and time go into attempts and maxAttempts, the fields
			// copyTaskToObject reads as start date and time; the "E" branch puts end values into
			// weight and slot in the same way.
			task.setAttempts(txDate);
			task.setMaxAttempts(txTime);
		} else if (dateTimeFlag.equalsIgnoreCase("E")) {
			sql.append("UPDATE Task SET EndDate="+txDate+", EndTime="+txTime+", JCSStatus='"+escapeQuotes(jcsStatus)+"', TaskStatus='"+escapeQuotes(taskStatus)+"', XMLData=null");
			sql.append(" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobUid)+"'");
			if (SystemContext.dataStoreReady) {
				sql.append(" AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
			} else {
				sql.append(" AND Reason='"+escapeQuotes(flowMap.getMapName())+"';");
			}
			task.setWeight(txDate);
			task.setSlot(txTime);
		} else {
			sql.append("UPDATE Task SET JCSStatus='"+escapeQuotes(jcsStatus)+"', TaskStatus='"+escapeQuotes(taskStatus)+"'");
			sql.append(" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobUid)+"'");
			if (SystemContext.dataStoreReady) {
				sql.append(" AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
			} else {
				sql.append("AND JobAndFlowUID='"+escapeQuotes(jobUid)+"' AND Reason='"+escapeQuotes(flowMap.getMapName())+"'");
			}
		}
		
		result = jdbc.executeUpdate(sql.toString());
		tasks.put(jobUid, task);
		
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);		
		}		
		
		return result;
	}
	
	/**
	 * 
	 * @param jobUid
	 * @param taskStatus
	 * @param startDate
	 * @param startTime
	 * @param endDate
	 * @param endTime
	 * @return
	 */
	public boolean updateTaskTimes(String jobUid, String taskStatus, String startDate, String startTime, String endDate, String endTime) {
		
		// Overwrites the start and end stamps and TaskStatus of the job's row with the given
		// values and copies them into the same cached-task fields updateTaskStatus uses. Each of
		// the four strings must parse as an int; otherwise a NumberFormatException escapes before
		// any SQL runs, and the finally block still returns the connection.
		boolean result = false;
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}
		
		try {
		
		String updateSQL = "";
		
		int iStartDate = Integer.parseInt(startDate);
		int iStartTime = Integer.parseInt(startTime);
		int iEndDate = Integer.parseInt(endDate);
		int iEndTime = Integer.parseInt(endTime);
		
		if (SystemContext.dataStoreReady) {
			updateSQL = "UPDATE Task SET StartDate="+iStartDate+", StartTime="+iStartTime+", EndDate="+iEndDate+", EndTime="+iEndTime+", TaskStatus='"+escapeQuotes(taskStatus)+"'"+
				" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobUid)+"' AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'";			
		} else {
			updateSQL = "UPDATE Task SET StartDate="+iStartDate+", StartTime="+iStartTime+", EndDate="+iEndDate+", EndTime="+iEndTime+", TaskStatus='"+escapeQuotes(taskStatus)+"'"+
				" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobUid)+"' AND Reason='"+escapeQuotes(flowMap.getMapName())+"'";			
		}
		
		result = jdbc.executeUpdate(updateSQL);
		
		// Unlike updateTaskStatus, the cache is changed only after the UPDATE, whatever it
		// returned; the job must already be in tasks.
		JCSTask task = (JCSTask) tasks.get(jobUid);
		task.setTarget(taskStatus);
		task.setAttempts(iStartDate);
		task.setMaxAttempts(iStartTime);
		task.setWeight(iEndDate);
		task.setSlot(iEndTime);			
		
		tasks.put(jobUid, task);
		
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);		
		}		
		
		return result;		
		
	}

	/**
	 * update status of a job to 'X'
	 * @param jobTaskUid
	 * @param rerunStep
	 * @param xmlData
	 * @return
	 */
	public boolean markTaskRerun(String jobTaskUid, int rerunStep, String xmlData) {
		
		// Marks the job's row for another run: JCSStatus 'N', TaskStatus 'X', end stamp set to
		// now, plus the rerun step and XML payload. jobTaskUid is matched against JobAndFlowUID,
		// so it is the job UID used as the cache key. The cached task gets target 'X', level set
		// to the rerun step and status set to the XML; restoreFlowTasks queues rows in status 'X',
		// so a row marked here goes back into the queue on the next restore.
		boolean result = false;
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}

		try {

		StringBuffer sql = new StringBuffer();
		
		int txDate = SystemDataGenerator.getCurrentDate();
		int txTime = SystemDataGenerator.getCurrentTime();
		
		// A null xmlData is stored as the text null, because escapeQuotes returns null and string
		// concatenation writes it that way.
		sql.append("UPDATE Task SET EndDate="+txDate+", EndTime="+txTime+", JCSStatus='N', TaskStatus='X', RerunStep="+rerunStep+", XMLData='"+escapeQuotes(xmlData)+"'");
		sql.append(" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobTaskUid)+"'");
		if (SystemContext.dataStoreReady) {
			sql.append(" AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
		} else {
			sql.append(" AND Reason='"+escapeQuotes(flowMap.getMapName())+"';");
		}
		result = jdbc.executeUpdate(sql.toString());
		
		JCSTask task = (JCSTask) tasks.get(jobTaskUid);
		task.setTarget("X");
		task.setWeight(txDate);
		task.setSlot(txTime);
		task.setLevel(rerunStep);
		task.setStatus(xmlData);
		tasks.put(jobTaskUid, task);
		
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);		
		}
		
		return result;
		
	}
	
	/**
	 * update status of a job to 'W'
	 * @param jdbc
	 * @param jobTaskUid
	 * @param rerunStep
	 * @param xmlData
	 * @return
	 */	
	public boolean markTaskWaiting(JDBCAccess jdbc, String jobTaskUid, int rerunStep, String xmlData) {

		// Sets the row back to JCSStatus 'N' and TaskStatus 'W' with the given rerun step and XML,
		// leaving all date columns as they are. It neither takes nor releases a connection;
		// refreshFlowTasks calls it with the connection whose result set it is still reading.
		StringBuffer sql = new StringBuffer();

		sql.append("UPDATE Task SET JCSStatus='N', TaskStatus='W', RerunStep="+rerunStep+", XMLData='"+escapeQuotes(xmlData)+"'");
		sql.append(" WHERE TaskType='X' AND JobAndFlowUID='"+escapeQuotes(jobTaskUid)+"'");
		if (SystemContext.dataStoreReady) {
			sql.append(" AND FlowUID='"+escapeQuotes(flowMap.getMapName())+"'");
		} else {
			sql.append(" AND Reason='"+escapeQuotes(flowMap.getMapName())+"';");
		}
		
		boolean result = jdbc.executeUpdate(sql.toString());
		
		// Needs the job's JCSTask already cached; refreshFlowTasks puts it into tasks just before
		// calling here.
		JCSTask task = (JCSTask) tasks.get(jobTaskUid);
		task.setTarget("W");
		task.setLevel(rerunStep);
		task.setStatus(xmlData);
		tasks.put(jobTaskUid, task);	
		
		return result;		
		
	}	
	
	/**
	 * @param jobUid
	 * @return the cached TaskUID of the job
	 */
	public String getTaskUid(String jobUid){
		// Returns null for a job that neither an insert nor a loader has cached.
		return (String) taskUids.get(jobUid);
	}
	
	/**
	 * Returns the cached JCSTask object itself, so changes made to it show up in later updates, or
	 * null when the job is not cached.
	 */
	public JCSTask getTask(String jobUid){
		return (JCSTask) tasks.get(jobUid);
	}
	
	/**
	 * Returns the TaskBaseObject built by the latest loader call for this job, or null.
	 */
	public TaskBaseObject getTaskObject(String jobUid) {
		return (TaskBaseObject) taskObjects.get(jobUid);
	}
	
	/**
	 * insert tasks of related jobs into table Task
	 * @param jobUids
	 * @param levels
	 */
	private boolean insertFlowJobTasks(List jobUids, List levels, String flowTaskUid, String flowTxDate, boolean restart, int runningCount) {
		
		// Inserts one Task row per job with a new random TaskUID, JCSStatus 'Q', TaskStatus 'W',
		// FrequencyUID '*JCSFlow*' and DownStream '1'. Only the TaskUID is cached, not a JCSTask,
		// so the status updaters need a loader to run before they can be used on these jobs.
		// levels is read in step with jobUids and must be at least as long. With restart, each
		// job's active JobDependencyRule rows are copied to TaskDependencyRule under the new
		// TaskUID.
		if ( (jobUids==null) || (jobUids.size()==0) ) return true;
		
		String tempString = "";
		for (Iterator it = jobUids.iterator(); it.hasNext();) {
			String currentJobUid = "'" + escapeQuotes((String) it.next()) + "',";
			tempString += currentJobUid;
		}

		String jobUidString = tempString.substring(0, tempString.length() - 1);
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}

		try {

		int count = 0;

		// One Calendar is taken before the loop, so every row of the batch gets the same TaskDate
		// and TaskTime.
		Calendar cal = Calendar.getInstance();
		
		int i=0;
		for (Iterator it = jobUids.iterator(); it.hasNext();) {
			String jobUid = (String) it.next();
			
			// Each call makes a new UUID, so inserting one job twice creates two rows, and
			// taskUids keeps the second UID.
			String taskUid = UUID.randomUUID().toString();
			
			//obtain level
			int level = ((Integer)levels.get(i++)).intValue();
			
			StringBuffer sql = new StringBuffer();
			if (SystemContext.dataStoreReady) {
				sql.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, " +
						"TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, " +
						"FlowTaskUID, FlowUID, FlowLevel, Reason) "+
						"values ('"+taskUid+"', "+runningCount+",'X', '"+escapeQuotes(jobUid)+
						"', '*JCSFlow*', "+
						SystemDataGenerator.getDate(cal)+", "+SystemDataGenerator.getTime(cal)+", '"+
						"Q', '"+
						"W', '"+
						escapeQuotes(flowTxDate)+"', '"+
						escapeQuotes(jobFlow.getFlowKey())+"', '1', '"+
						escapeQuotes(flowTaskUid)+"', "+ 
						"'"+escapeQuotes(this.flowMap.getMapName())+"', "+level+", '')");
			} else {
				sql.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, " +
						"TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, Reason) "+
						"values ('"+taskUid+"', "+runningCount+",'X', '"+escapeQuotes(jobUid)+
						"', '*JCSFlow*', "+
						SystemDataGenerator.getDate(cal)+", "+SystemDataGenerator.getTime(cal)+", '"+
						"Q', '"+
						"W', '"+
						escapeQuotes(flowTxDate)+"', '"+
						escapeQuotes(jobFlow.getFlowKey())+"', '1', '"+
						escapeQuotes(this.flowMap.getMapName())+"')");
			}
			
			// The method returns true once the loop finishes, whatever each executeUpdate
			// reported; the logged count is the number of rows sent.
			jdbc.executeUpdate(sql.toString());
			
			//cache it to hit memory
			taskUids.put(jobUid, taskUid);
			
			//copy dependency rule from JobDependencyRule to TaskDependencyRule
			if (restart) {
				jdbc.executeUpdate("INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) " +
						"SELECT '"+taskUid+"', DepJobUID, Activate, Rule, Synchronized, Major " +
								"FROM JobDependencyRule WHERE JobUID='"+escapeQuotes(jobUid)+"' AND Activate='1';");
			}
			
			count++;
		}
		JCSLog.log(3, this.getClass(), "Flow dependency tool inserted "+count+" job(s) into table:Task.");
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);		
		}			
		return true;
	}
	
	/**
	 * 
	 * @param jobUid
	 * @param flowLevel
	 * @param flowTaskUid
	 * @param flowTxDate
	 * @param restart
	 * @param runningCount
	 * @return
	 */
	private boolean insertFlowTask(String jobUid, int flowLevel, String flowTaskUid, String flowTxDate, boolean restart, int runningCount) {
		
		// Inserts one Task row for a job at the given flow level and caches both its TaskUID and a
		// matching JCSTask, so the updaters can be used on it at once. A null jobUid or a level of
		// 0 inserts nothing; every path returns true.
		if ( (jobUid==null) || (flowLevel==0) ) return true;
				
		JDBCAccess jdbc = null;
		while ( true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}

		try {

		Calendar cal = Calendar.getInstance();
		
		String taskUid = UUID.randomUUID().toString();
		
		StringBuffer sql = new StringBuffer();
		int txDate = SystemDataGenerator.getDate(cal);
		int txTime = SystemDataGenerator.getTime(cal);
		
		//cache to hit memory
		JCSTask task = new JCSTask();
		// The JCSTask fields hold the columns being inserted: taskName=TaskUID,
		// retryCount=RunningCount, jobUid=TaskType, stepUid=JobAndFlowUID, flowUid=FrequencyUID,
		// priority/sequence=TaskDate/TaskTime, owner=JCSStatus, target=TaskStatus,
		// description=TXDate, taskType=ByPassError, host=DownStream, message=Reason; the loaders
		// use the same mapping.
		task.setTaskName(taskUid);
		task.setRetryCount(runningCount);
		task.setJobUid("X");
		task.setStepUid(jobUid);
		task.setFlowUid("*JCSFlow*");
		task.setPriority(txDate);
		task.setSequence(txTime);
		task.setOwner("Q");
		task.setTarget("W");
		task.setDescription(flowTxDate);
		task.setTaskType(jobFlow.getFlowKey());
		task.setHost("1"); //DownStream
		task.setMessage("");
		
		// FlowTaskUID, FlowUID and FlowLevel are written only when the data store is ready, and
		// only then are they copied into detail, comment and errorCount, which the loaders always
		// fill.
		if (SystemContext.dataStoreReady) {
			sql.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, " +
			"TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, " +
			"FlowTaskUID, FlowUID, FlowLevel, Reason) "+
			"values ('"+taskUid+"', "+runningCount+",'X', '"+escapeQuotes(jobUid)+
			"', '*JCSFlow*', "+
			txDate+", "+ txTime+", '"+
			"Q', '"+
			"W', '"+
			escapeQuotes(flowTxDate)+"', '"+
			escapeQuotes(jobFlow.getFlowKey())+"', '1', '"+
			escapeQuotes(flowTaskUid)+"', "+
			"'"+escapeQuotes(this.flowMap.getMapName())+"', "+flowLevel+", '')");
			
			//memory matching data
			task.setDetail(flowTaskUid);
			task.setComment(this.flowMap.getMapName());
			task.setErrorCount(flowLevel);
					
		} else {
			sql.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, " +
			"TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, Reason) "+
			"values ('"+taskUid+"', "+runningCount+",'X', '"+escapeQuotes(jobUid)+
			"', '*JCSFlow*', "+
			SystemDataGenerator.getDate(cal)+", "+SystemDataGenerator.getTime(cal)+", '"+
			"Q', '"+
			"W', '"+
			escapeQuotes(flowTxDate)+"', '"+
			escapeQuotes(jobFlow.getFlowKey())+"', '1', '"+
			escapeQuotes(this.flowMap.getMapName())+"')");		
		}
		
		jdbc.executeUpdate(sql.toString());
		
		//cache it to hit memory
		taskUids.put(jobUid, taskUid);
		tasks.put(jobUid, task);
		
		//copy dependency rule from JobDependencyRule to TaskDependencyRule
		if (restart) {
			// Copies only the rules with Activate='1' from the job definition to the new TaskUID;
			// without restart this method adds no TaskDependencyRule rows.
			jdbc.executeUpdate("INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) " +
					"SELECT '"+taskUid+"', DepJobUID, Activate, Rule, Synchronized, Major " +
							"FROM JobDependencyRule WHERE JobUID='"+escapeQuotes(jobUid)+"' AND Activate='1';");
		}
		
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);		
		}
		
		return true;
	}
	
	/**
	 * Reads TXDate from the first JobFlowTxDate row whose JobFlowUID matches and converts it with
	 * SystemDataGenerator.toCalendar. When no row matches or the query fails, the error is logged
	 * and an empty string is converted instead.
	 */
	@SuppressWarnings("unused")
	private Calendar getTxDate(String flowTaskUid) {
		
		String flowTxDate = "";
		
		JDBCAccess jdbc = null;
		while ( true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}		
	
		try {
			
			//retrieve TX date from table JobFlowTxDate
			ResultSet rs = jdbc.executeQuery("SELECT * FROM JobFlowTxDate WHERE JobFlowUID='"+escapeQuotes(flowTaskUid)+"'");
			if ( rs.next() ) {
				flowTxDate = rs.getString("TXDate");
			}
		} catch (SQLException e) {
			JCSLog.logException(this.getClass(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
		
		Calendar cal = SystemDataGenerator.toCalendar(flowTxDate);			
		
		return cal;
		
	}
	
	/**
	 * restore all the status of jobs which have been registered for the specific running instance of job flow
	 * 
	 * @param jobFlowTaskUid
	 * @param flowUid
	 * @param warmLevel
	 * @param justRedeploy
	 */
	public void restoreFlowTasks(String jobFlowTaskUid, String flowUid, int warmLevel, boolean justRedeploy) {
		
		// Indexes the map's non-null cells by job name so each Task row can find its cell; if a
		// job name appears twice, the later cell wins.
		FlowCell[][] sortedCells = flowMap.getCells();
		
		Map flowCells = new HashMap();
		for (int i=0; i<sortedCells.length; i++) {
			for (int j=0; j<sortedCells[i].length; j++) {
				FlowCell cell = sortedCells[i][j];
				if (cell != null) {
					flowCells.put(cell.getJobName(), cell);
				}
			}
		}		
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}		
		
		StringBuffer restoreSQL = new StringBuffer();
		ResultSet rs = null;
		
		try {
			// Reads every TaskType 'X' row of this flow instance; unlike the other loaders it also
			// reads the start stamp, RetryCount and, when present, the end stamp.
			restoreSQL.append("SELECT * FROM Task WHERE TaskType = 'X'");
			restoreSQL.append(" AND FlowTaskUID = '"+escapeQuotes(jobFlowTaskUid)+"' AND FlowUID = '"+ escapeQuotes(flowUid) +"'");
			rs = jdbc.executeQuery(restoreSQL.toString());
			// The query sets no order, and the caches are keyed by JobAndFlowUID, so if two rows
			// share a job, the last one read stays.
			while (rs.next()) {
				//create new task, save it to hash
				String taskUid = rs.getString("TaskUID");
				int rc = rs.getInt("RunningCount");
				String xTaskType = rs.getString("TaskType"); //X
				String jobOrFlowUid = rs.getString("JobAndFlowUID"); //instance step uid
				String xFreqUid = rs.getString("FrequencyUID");
				int scheduledDate = rs.getInt("TaskDate");
				int scheduledTime = rs.getInt("TaskTime");
				int startIndex = rs.getInt("TimeWindowBegin");
				int endIndex = rs.getInt("TimeWindowEnd");
				int rank = rs.getInt("Priority");
				String ownerFlag = rs.getString("JCSStatus");
				String targetFlag = rs.getString("TaskStatus");
				String txDate = rs.getString("TXDATE");
				String byPassError = rs.getString("ByPassError");
				String downStream = rs.getString("DownStream");
				String msgText = rs.getString("Reason");
				String xmlData = rs.getString("XMLData");
				int sequenceNo = rs.getInt("Woid");

				int attempts = rs.getInt("StartDate");
				int maxAttempts = rs.getInt("StartTime");
				int taskRc = rs.getInt("RetryCount");
				
				JCSTask task = new JCSTask();
				task.setTaskName(taskUid);
				task.setRetryCount(rc);
				task.setJobUid(xTaskType);
				task.setStepUid(jobOrFlowUid);
				task.setFlowUid(xFreqUid);
				task.setPriority(scheduledDate);
				task.setSequence(scheduledTime);
				task.setOwner(ownerFlag);
				task.setTarget(targetFlag);
				task.setDescription(txDate);
				task.setTaskType(byPassError);
				task.setHost(downStream);
				task.setMessage(msgText);
				task.setStatus(xmlData);
				task.setStartIndex(startIndex);
				task.setEndIndex(endIndex);
				task.setRank(rank);
				task.setPageSize(sequenceNo);
				task.setAttempts(attempts);
				task.setMaxAttempts(maxAttempts);
				task.setRunCount(taskRc);
				
				// An EndDate of 0 leaves weight and slot as the new JCSTask has them, so no end
				// stamp is set on the object.
				int weight = rs.getInt("EndDate");
				if (weight != 0) {
					task.setWeight(weight);
					task.setSlot(rs.getInt("EndTime"));
				}
									
				//memory matching data
				String flowTaskUid = rs.getString("FlowTaskUID");
				int flowLevel = rs.getInt("FlowLevel");
				task.setDetail(flowTaskUid);
				task.setComment(flowUid);
				task.setErrorCount(flowLevel);
						
				//cache to hit memory
				taskUids.put(jobOrFlowUid, taskUid);
				tasks.put(jobOrFlowUid, task);
				
				//create TaskBaseObject
				TaskBaseObject taskObject = new TaskBaseObject(taskUid);

				taskObject.setJobType("X");
				
				taskObject.setJcsStatus(ownerFlag);
				taskObject.setTaskStatus(targetFlag);
				// justRedeploy marks every restored object suspended and is also the flag given to
				// TaskQueueManager for tasks in status 'R'.
				taskObject.setSuspended(justRedeploy);
				
				FlowCell cell = (FlowCell) flowCells.get(jobOrFlowUid);
				if (targetFlag.equals("R")) {
					if (cell != null) {
						cell.setStatus("R");
					}
					TaskQueueManager.getInstance().setTaskFlag(taskUid, Boolean.valueOf(justRedeploy));
				}
				
				copyTaskToObject(taskObject, task);
				
				taskObjects.put(jobOrFlowUid, taskObject);
				
				// Queueing depends on whether the row's RunningCount equals warmLevel. For another
				// run count only Q/W rows are queued and the rest get empty statuses; for the
				// current one only 'P' rows are queued. With warmLevel 3: rc 2 Q/W is queued, rc 2
				// N/E is blanked, rc 3 P is queued, rc 3 N/W is not queued.
				if (warmLevel != rc) {
					if ("Q".equals(ownerFlag) && "W".equals(targetFlag)) {
						//just put it into the memory queue
						TaskQueueManager.getInstance().addTask(taskObject);
					} else {
						taskObject.setJcsStatus("");
						taskObject.setTaskStatus("");
					}						
				} else {
					if ("P".equals(targetFlag)) {
						TaskQueueManager.getInstance().addTask(taskObject);
					}
				}
				
				// A row in 'X' is queued whatever its run count, with its statuses first put back
				// in case the branch above blanked them; no branch above queues an 'X' row, so
				// each is added once.
				if (targetFlag.equals("X")) {
					//task marked re-run, put it back to queue
					taskObject.setJcsStatus(ownerFlag);
					taskObject.setTaskStatus(targetFlag);
					TaskQueueManager.getInstance().addTask(taskObject);
				}

				// Rows in 'S' or 'E' are neither registered here nor queued by the branches above,
				// so this method gives them to TaskQueueManager in no way.
				if ( !targetFlag.equals("S") && !targetFlag.equals("E")) {
					TaskQueueManager.getInstance().registerTask(taskObject);
				}
				
				//show cell data
				if (cell != null) {
					// The cell stores the TaskUID in its job type field and takes the row's status
					// unless it is 'W'; each cell not in 'S' goes into the caller's dirtyCells.
					cell.setJobType(taskObject.getTaskUid());
					if ( !"W".equals(targetFlag)) {
						cell.setStatus(targetFlag);
					}
					if ( !"S".equals(targetFlag) ) {
						dirtyCells.add(cell);						
					}
				}				
			}
		} catch (SQLException sqle) {
			// Rows handled before the failure stay cached and registered; the SQLException is
			// wrapped in an unchecked IllegalStateException, and the finally block still closes
			// the result set and returns the connection.
			sqle.printStackTrace();
			throw new IllegalStateException("Failed to load the flow tasks.", sqle);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
		
	}
	
	/**
	 * refresh all the status of jobs which have been registered for the specific running instance of job flow
	 * 
	 * @param jobFlowTaskUid
	 * @param flowUid
	 * @param warmLevel
	 */
	public void refreshFlowTasks(String jobFlowTaskUid, String flowUid, int warmLevel) {
		
		// Rebuilds the caches for a flow instance as restoreFlowTasks does, but registers every
		// row, queues none and leaves cell status and dirtyCells alone; the start and end stamps
		// and RetryCount are not read.
		FlowCell[][] sortedCells = flowMap.getCells();
		
		Map flowCells = new HashMap();
		for (int i=0; i<sortedCells.length; i++) {
			for (int j=0; j<sortedCells[i].length; j++) {
				FlowCell cell = sortedCells[i][j];
				if (cell != null) {
					flowCells.put(cell.getJobName(), cell);
				}
			}
		}		
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}		
		
		StringBuffer restoreSQL = new StringBuffer();
		ResultSet rs = null;
		
		try {
			// The left join adds the job's ReturnCode from taskjoblog, matched on flow task UID
			// and job UID; with no log row, getInt returns 0. Several matching log rows return one
			// Task row several times, and the last one stays in the maps.
			restoreSQL.append("SELECT t.*, tj.returncode FROM Task t ");
			restoreSQL.append("LEFT JOIN taskjoblog tj ON t.flowtaskuid = tj.taskuid AND t.jobandflowuid = tj.jobuid ");
			restoreSQL.append("WHERE t.TaskType = 'X'");
			restoreSQL.append(" AND t.FlowTaskUID = '"+escapeQuotes(jobFlowTaskUid)+"' AND t.FlowUID = '"+ escapeQuotes(flowUid) +"'");
			rs = jdbc.executeQuery(restoreSQL.toString());
			while (rs.next()) {
				//create new task, save it to hash
				String taskUid = rs.getString("TaskUID");
				int rc = rs.getInt("RunningCount");
				String xTaskType = rs.getString("TaskType"); //X
				String jobOrFlowUid = rs.getString("JobAndFlowUID"); //instance step uid
				String xFreqUid = rs.getString("FrequencyUID");
				int scheduledDate = rs.getInt("TaskDate");
				int scheduledTime = rs.getInt("TaskTime");
				int startIndex = rs.getInt("TimeWindowBegin");
				int endIndex = rs.getInt("TimeWindowEnd");
				int rank = rs.getInt("Priority");
				String ownerFlag = rs.getString("JCSStatus");
				String targetFlag = rs.getString("TaskStatus");
				String txDate = rs.getString("TXDATE");
				String byPassError = rs.getString("ByPassError");
				String downStream = rs.getString("DownStream");
				String msgText = rs.getString("Reason");
				String xmlData = rs.getString("XMLData");
				int sequenceNo = rs.getInt("Woid");
				int returnCode = rs.getInt("ReturnCode");

				JCSTask task = new JCSTask();
				task.setTaskName(taskUid);
				task.setRetryCount(rc);
				task.setJobUid(xTaskType);
				task.setStepUid(jobOrFlowUid);
				task.setFlowUid(xFreqUid);
				task.setPriority(scheduledDate);
				task.setSequence(scheduledTime);
				task.setOwner(ownerFlag);
				task.setTarget(targetFlag);
				task.setDescription(txDate);
				task.setTaskType(byPassError);
				task.setHost(downStream);
				task.setMessage(msgText);
				task.setStatus(xmlData);
				task.setStartIndex(startIndex);
				task.setEndIndex(endIndex);
				task.setRank(rank);
				task.setPageSize(sequenceNo);
				// The return code is kept in waitTime, which copyTaskToObject copies to the
				// object's stepCount.
				task.setWaitTime(returnCode);
				
				//memory matching data
				String flowTaskUid = rs.getString("FlowTaskUID");
				int flowLevel = rs.getInt("FlowLevel");
				task.setDetail(flowTaskUid);
				task.setComment(flowUid);
				task.setErrorCount(flowLevel);
						
				//cache to hit memory
				taskUids.put(jobOrFlowUid, taskUid);
				tasks.put(jobOrFlowUid, task);
				
				//create TaskBaseObject
				TaskBaseObject taskObject = new TaskBaseObject(taskUid);

				taskObject.setJobType("X");
				
				taskObject.setJcsStatus(ownerFlag);
				taskObject.setTaskStatus(targetFlag);
				
				//reset a failed or deferred task of the current run back to waiting
				if ((targetFlag.equals("E") || targetFlag.equals("T")) && (warmLevel == rc)) {
					markTaskWaiting(jdbc, jobOrFlowUid, -1, "");
					taskObject.setJcsStatus("N");
					taskObject.setTaskStatus("W");
					
					task.setLevel(-1);
					taskObject.setExecutionCount(-1);
				}
				
				copyTaskToObject(taskObject, task);
				
				taskObjects.put(jobOrFlowUid, taskObject);
				
				TaskQueueManager.getInstance().registerTask(taskObject);
				
				//show cell data
				FlowCell cell = (FlowCell) flowCells.get(jobOrFlowUid);
				if (cell != null) {
					cell.setJobType(taskObject.getTaskUid());
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new IllegalStateException("Failed to load the flow tasks.", sqle);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
		
	}	
	
	
	/**
	 * @param jobFlowTaskUid
	 * @param flowUid
	 */
	public void loadFlowTasks(String jobFlowTaskUid, String flowUid) {
		
		// Rebuilds the caches and registers every row of the instance without queueing any; there
		// is no return code and no reset, and the start, end and RetryCount columns are not read.
		FlowCell[][] sortedCells = flowMap.getCells();
		
		Map flowCells = new HashMap();
		for (int i=0; i<sortedCells.length; i++) {
			for (int j=0; j<sortedCells[i].length; j++) {
				FlowCell cell = sortedCells[i][j];
				if (cell != null) {
					flowCells.put(cell.getJobName(), cell);
				}
			}
		}		
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}				
		
		StringBuffer restoreSQL = new StringBuffer();
		ResultSet rs = null;
		
		try {
			restoreSQL.append("SELECT * FROM Task WHERE TaskType = 'X'");
			restoreSQL.append(" AND FlowTaskUID = '"+escapeQuotes(jobFlowTaskUid)+"' AND FlowUID = '"+ escapeQuotes(flowUid) +"'");
			rs = jdbc.executeQuery(restoreSQL.toString());
			while (rs.next()) {
				//create new task, save it to hash
				String taskUid = rs.getString("TaskUID");
				int rc = rs.getInt("RunningCount");
				String xTaskType = rs.getString("TaskType"); //X
				String jobOrFlowUid = rs.getString("JobAndFlowUID"); //instance step uid
				String xFreqUid = rs.getString("FrequencyUID");
				int scheduledDate = rs.getInt("TaskDate");
				int scheduledTime = rs.getInt("TaskTime");
				int startIndex = rs.getInt("TimeWindowBegin");
				int endIndex = rs.getInt("TimeWindowEnd");
				int rank = rs.getInt("Priority");
				String ownerFlag = rs.getString("JCSStatus");
				String targetFlag = rs.getString("TaskStatus");
				String txDate = rs.getString("TXDATE");
				String byPassError = rs.getString("ByPassError");
				String downStream = rs.getString("DownStream");
				String msgText = rs.getString("Reason");
				String xmlData = rs.getString("XMLData");
				int sequenceNo = rs.getInt("Woid");

				JCSTask task = new JCSTask();
				task.setTaskName(taskUid);
				task.setRetryCount(rc);
				task.setJobUid(xTaskType);
				task.setStepUid(jobOrFlowUid);
				task.setFlowUid(xFreqUid);
				task.setPriority(scheduledDate);
				task.setSequence(scheduledTime);
				task.setTarget(targetFlag);
				task.setDescription(txDate);
				task.setTaskType(byPassError);
				task.setHost(downStream);
				task.setMessage(msgText);
				task.setStatus(xmlData);
				task.setStartIndex(startIndex);
				task.setEndIndex(endIndex);
				task.setRank(rank);
				task.setPageSize(sequenceNo);
				
				//memory matching data
				if (targetFlag.equals("R")) {
					task.setOwner("X");
				} else {
					task.setOwner(ownerFlag);
				}				
				String flowTaskUid = rs.getString("FlowTaskUID");
				int flowLevel = rs.getInt("FlowLevel");
				task.setDetail(flowTaskUid);
				task.setComment(flowUid);
				task.setErrorCount(flowLevel);
						
				//cache to hit memory
				taskUids.put(jobOrFlowUid, taskUid);
				tasks.put(jobOrFlowUid, task);
				
				//create TaskBaseObject
				TaskBaseObject taskObject = new TaskBaseObject(taskUid);

				taskObject.setJobType("X");

				taskObject.setTaskStatus(targetFlag);
				if (targetFlag.equals("R")) {
					taskObject.setJcsStatus("X");
					taskObject.setRejected(true);
				} else {
					taskObject.setJcsStatus(ownerFlag);
				}				
				copyTaskToObject(taskObject, task);
				
				taskObjects.put(jobOrFlowUid, taskObject);
				
				// Every row is registered whatever its status; none is added to the run queue
				// here.
				TaskQueueManager.getInstance().registerTask(taskObject);
				
				//show cell data
				FlowCell cell = (FlowCell) flowCells.get(jobOrFlowUid);
				if (cell != null) {
					cell.setJobType(taskObject.getTaskUid());
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new IllegalStateException("Failed to load the flow tasks.", sqle);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
		
	}
	
	/**
	 * re-queue the jobs of the flow with an empty status
	 * @param jobFlowTaskUid
	 * @param flowUid
	 */
	public void requeueFlowTasks(String jobFlowTaskUid, String flowUid) {
		
		// Reads, caches and registers every row of the instance as loadFlowTasks does, but each
		// object is registered with empty JCS and task statuses; 'R' rows keep their stored owner
		// and are only marked rejected.
		FlowCell[][] sortedCells = flowMap.getCells();
		
		Map flowCells = new HashMap();
		for (int i=0; i<sortedCells.length; i++) {
			for (int j=0; j<sortedCells[i].length; j++) {
				FlowCell cell = sortedCells[i][j];
				if (cell != null) {
					flowCells.put(cell.getJobName(), cell);
				}
			}
		}		
		
		JDBCAccess jdbc = null;
		while (true) {
			jdbc = ConnectionPool.getInstance().getConnection(this.getClass());
			if ( jdbc.isConnected() ) break;
			//waiting for a jdbc connection
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				JCSLog.log(2, this.getClass(), "Interrupted.");
			}		
		}				
		
		StringBuffer restoreSQL = new StringBuffer();
		ResultSet rs = null;
		
		try {
			restoreSQL.append("SELECT * FROM Task WHERE TaskType = 'X'");
			restoreSQL.append(" AND FlowTaskUID = '"+escapeQuotes(jobFlowTaskUid)+"' AND FlowUID = '"+ escapeQuotes(flowUid) +"'");
			rs = jdbc.executeQuery(restoreSQL.toString());
			while (rs.next()) {
				//create new task, save it to hash
				String taskUid = rs.getString("TaskUID");
				int rc = rs.getInt("RunningCount");
				String xTaskType = rs.getString("TaskType"); //X
				String jobOrFlowUid = rs.getString("JobAndFlowUID"); //instance step uid
				String xFreqUid = rs.getString("FrequencyUID");
				int scheduledDate = rs.getInt("TaskDate");
				int scheduledTime = rs.getInt("TaskTime");
				int startIndex = rs.getInt("TimeWindowBegin");
				int endIndex = rs.getInt("TimeWindowEnd");
				int rank = rs.getInt("Priority");
				String ownerFlag = rs.getString("JCSStatus");
				String targetFlag = rs.getString("TaskStatus");
				String txDate = rs.getString("TXDATE");
				String byPassError = rs.getString("ByPassError");
				String downStream = rs.getString("DownStream");
				String msgText = rs.getString("Reason");
				String xmlData = rs.getString("XMLData");
				int sequenceNo = rs.getInt("Woid");

				JCSTask task = new JCSTask();
				task.setTaskName(taskUid);
				task.setRetryCount(rc);
				task.setJobUid(xTaskType);
				task.setStepUid(jobOrFlowUid);
				task.setFlowUid(xFreqUid);
				task.setPriority(scheduledDate);
				task.setSequence(scheduledTime);
				task.setOwner(ownerFlag);
				task.setTarget(targetFlag);
				task.setDescription(txDate);
				task.setTaskType(byPassError);
				task.setHost(downStream);
				task.setMessage(msgText);
				task.setStatus(xmlData);
				task.setStartIndex(startIndex);
				task.setEndIndex(endIndex);
				task.setRank(rank);
				task.setPageSize(sequenceNo);
				
				//memory matching data
				String flowTaskUid = rs.getString("FlowTaskUID");
				int flowLevel = rs.getInt("FlowLevel");
				task.setDetail(flowTaskUid);
				task.setComment(flowUid);
				task.setErrorCount(flowLevel);
						
				//cache to hit memory
				taskUids.put(jobOrFlowUid, taskUid);
				tasks.put(jobOrFlowUid, task);
				
				//create TaskBaseObject
				TaskBaseObject taskObject = new TaskBaseObject(taskUid);

				taskObject.setJobType("X");

				taskObject.setTaskStatus(targetFlag);
				taskObject.setJcsStatus(ownerFlag);	
				
				if (targetFlag.equals("R")) {
					taskObject.setRejected(true);
				}
				
				// The statuses are blanked after copyTaskToObject, which does not touch them, so
				// the cached JCSTask keeps the stored flags while the registered object carries
				// none.
				copyTaskToObject(taskObject, task);
				
				//requeue it
				taskObject.setJcsStatus("");
				taskObject.setTaskStatus(""); //empty status
				
				taskObjects.put(jobOrFlowUid, taskObject);
								
				TaskQueueManager.getInstance().registerTask(taskObject);
				
				//show cell data
				FlowCell cell = (FlowCell) flowCells.get(jobOrFlowUid);
				if (cell != null) {
					cell.setJobType(taskObject.getTaskUid());
				}
			}
		} catch (Exception e) {
			// This catch takes every Exception, not only SQLException, so a NullPointerException
			// from a null TaskStatus also comes out as IllegalStateException.
			e.printStackTrace();
			throw new IllegalStateException("Failed to load the flow tasks.", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			ConnectionPool.getInstance().releaseConnection(this.getClass(), jdbc);
		}
		
	}	
	
	/**
	 * job exclusion feature
	 * @param jobUid
	 */
	public void excludeJob(String jobUid) {
		// Adding a job twice has no effect; the set is read only through isJobExcluded, and no
		// loader clears it.
		excludedJobs.add(jobUid);
	}
	
	/**
	 * 
	 * @param jobUid
	 * @return
	 */
	public boolean isJobExcluded(String jobUid) {
		return excludedJobs.contains(jobUid);
	}
	
	/**
	 * clear all the excluded job IDs
	 */
	public void clearExcludedJobs() {
		excludedJobs.clear();
	}
	
	/**
	 * Doubles single quotes so a value can sit inside an SQL string literal: o'k becomes o''k. A
	 * null comes back as null and, placed between quotes, is written as the text 'null'.
	 */
	private static String escapeQuotes(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}
	
	/**
	 * Copies the generic JCSTask fields to the TaskBaseObject by their Task-column meaning:
	 * retryCount (RunningCount) to pendingCount, priority/sequence to scheduled date and time,
	 * description (TXDate) to hostName, attempts/maxAttempts and weight/slot to start and end date
	 * and time, host (DownStream) to activeFlag, pageSize (Woid) to sequenceNo, and
	 * detail/comment/errorCount to errorText, summary and queueIndex. JCS status and task status
	 * are not copied, so callers set them on the object themselves.
	 */
	private void copyTaskToObject(TaskBaseObject taskObject, JCSTask task) {
		taskObject.setPendingCount(task.getRetryCount());
		taskObject.setMaxAttempts(task.getRunCount());
		taskObject.setExecutionCount(task.getLevel());
		taskObject.setScheduledDate(task.getPriority());
		taskObject.setScheduledTime(task.getSequence());
		taskObject.setHostName(task.getDescription());
		taskObject.setUserComment(task.getFlowUid()); //contain System Defined ID
		taskObject.setStartDate(task.getAttempts());
		taskObject.setStartTime(task.getMaxAttempts());
		taskObject.setEndDate(task.getWeight());
		taskObject.setEndTime(task.getSlot());
		taskObject.setSlotStart(task.getStartIndex());
		taskObject.setSlotEnd(task.getEndIndex());
		taskObject.setActiveFlag(task.getHost());
		taskObject.setMessageText(task.getLabel());
		taskObject.setStatusCode(task.getState());
		taskObject.setPriority(task.getRank());
		taskObject.setJobAndFlowUid(task.getStepUid());
		taskObject.setTaskMessage(task.getMessage());
		taskObject.setSequenceNo(task.getPageSize());
		taskObject.setUserComment(task.getFlowUid());
		taskObject.setErrorText(task.getDetail());
		taskObject.setSummary(task.getComment());
		taskObject.setQueueIndex(task.getErrorCount());
		taskObject.setEnabledState(task.isEnabled() ? "1" : "0");
		taskObject.setOutputPath(task.getServerName());
		taskObject.setMaxAttempts(task.getRunCount());
		// waitTime holds a ReturnCode only when refreshFlowTasks filled it; on other paths it is
		// whatever a new JCSTask holds.
		taskObject.stepCount = task.getWaitTime();
	}
	

	// The names the flow worker calls the operations above by.
	public void createLoopTasks(String flowTaskUid, String flowUid, boolean manualStart, int runningCount, TaskBaseObject taskObject) {
		// Only archives and deletes earlier tasks through archiveFlowLevels; no Task rows are
		// inserted here.
		archiveFlowLevels(flowTaskUid, flowUid, manualStart, runningCount, taskObject);
	}

	/**
	 * Forwards to refreshFlowTasks, which also resets 'E' and 'T' rows of run count warmLevel to
	 * waiting.
	 */
	public void assignPendingCount(String jobFlowTaskUid, String flowUid, int warmLevel) {
		refreshFlowTasks(jobFlowTaskUid, flowUid, warmLevel);
	}

	/**
	 * Forwards to restoreFlowTasks, the only loader that queues tasks and adds cells to
	 * dirtyCells.
	 */
	public void loadRunningTasks(String jobFlowTaskUid, String flowUid, int warmLevel, boolean justRedeploy) {
		restoreFlowTasks(jobFlowTaskUid, flowUid, warmLevel, justRedeploy);
	}

	/**
	 * Forwards to requeueFlowTasks, so every task of the instance is registered with empty
	 * statuses.
	 */
	public void propagatePendingCount(String jobFlowTaskUid, String flowUid) {
		requeueFlowTasks(jobFlowTaskUid, flowUid);
	}

	/**
	 * Forwards to loadFlowTasks, so 'R' rows come back rejected with JCS status 'X'.
	 */
	public void loadStoppingTasks(String jobFlowTaskUid, String flowUid) {
		loadFlowTasks(jobFlowTaskUid, flowUid);
	}

	/**
	 * Same rules as updateTaskStatus, including a non-null dateTimeFlag and a task already cached
	 * for the job.
	 */
	public boolean updateTaskState(String jobUid, String jcsStatus, String taskStatus, String dateTimeFlag, String hostname) {
		return updateTaskStatus(jobUid, jcsStatus, taskStatus, dateTimeFlag, hostname);
	}

	/**
	 * Always true, because canRunJob ignores the job.
	 */
	public boolean isFirstTask(String jobUid) {
		return canRunJob(jobUid);
	}

	public TaskBaseObject findRegisteredTask(String jobUid) {
		return getTaskObject(jobUid);
	}

	/**
	 * Records the job in excludedJobs, so isJobExcluded returns true for it until
	 * clearExcludedJobs runs.
	 */
	public void markDispatched(String jobUid) {
		excludeJob(jobUid);
	}
}
