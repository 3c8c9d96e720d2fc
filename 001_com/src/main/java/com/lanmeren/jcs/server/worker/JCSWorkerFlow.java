/*
 * Drives one flow task, whose child jobs sit on a grid of FlowCell objects, through its life on
 * each process call. The status pair picks a handler: waiting tasks pass previous-run and
 * time-window checks, load their flow map and mask, are marked running and dispatch their first
 * cells; running tasks are judged from child statuses in TaskQueueManager, which also starts newly
 * ready children; stopping tasks push their children to an end; X tasks are reset for retry. Child
 * tasks are inserted into the Task table, queued and tied to their cell by task UID. Flow state
 * lives on the TaskBaseObject given to setTask, which must precede process.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobFlowMap;
import com.lanmeren.jcs.server.repository.VOJobFlowMask;
import com.lanmeren.jcs.server.stream.JobStream;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.worker.flow.FlowCell;
import com.lanmeren.jcs.server.worker.flow.FlowMap;
import com.lanmeren.jcs.server.worker.flow.FlowMask;
import com.lanmeren.jcs.server.worker.flow.FlowMaskElement;
import com.lanmeren.jcs.server.worker.flow.JCSFlowElement2;
import com.lanmeren.jcs.server.worker.flow.JCSFlowParser2;
import com.lanmeren.jcs.server.worker.flow.JCSWorkerFlowDependencyTool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class JCSWorkerFlow 
{
	/**
	 * Flow task read by every method here; grid, masks, seen cells and the dependency tool are
	 * stored on it rather than on this object, so they survive between process calls.
	 */
	private TaskBaseObject task = null;
	
	private JCSWorkerDBUtil dbUtil = null;

	private Map registeredNames = null;

	/**
	 * Reused buffer that dbUtil.findPreviousTask fills with one map per previous task, read by
	 * checkPreviousTasks through the keys TaskUID, JCSStatus, TaskStatus and BypassError.
	 */
	private Vector previousTasks = null;
	
	/**
	 * Pattern shared by the online/offline window check, where its fixed-width output lets plain
	 * string comparison order times, and by buildTaskDate, which parses the task's scheduled text
	 * with it.
	 */
	private SimpleDateFormat dateTimeFormat = null;
	
	public JCSWorkerFlow()
	{
		registeredNames = new HashMap();

	        previousTasks = new Vector();
		
		dbUtil = new JCSWorkerDBUtil();
		
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}
	
	public void setTask(TaskBaseObject task)
	{
		this.task = task;
	}

	/**
	 * Picks a handler from the status pair and returns false only for JCS status S, JCS status C
	 * (after marking the task checked) and an unrecognized status pair; every handled case returns
	 * true, even when the handler itself closes the task. A JCSDataFormatException from parsing or
	 * child creation passes straight to the caller.
	 */
	public boolean process() throws JCSDataFormatException 
	{
		boolean continued = true;

		if (task.isJcsStatusS())
		{
			continued = false;
		}
		else
		{
			if (task.isJcsStatusC())
			{
				// It's already be checked, do nothing.
				task.setChecked(true);
				continued = false;
			}
			else
			{
				// Waiting Task
				if (task.isTaskStatusW())
				{
					handleWaitingTask();
				}
				else
					// Stopping flow task, poll its children
					if (task.isJcsStatusX() && task.isTaskStatusR())
					{
						// The X-and-R test has to come before the plain R test below, which would
						// otherwise treat a stopping flow as a running one.
						handleFlowTaskPolling();
					}
					else
						// Task Status is Running, check the state of the flow
						if (task.isTaskStatusR())
						{
							handleFlowTaskRunning();
						} 
						else
							// Task Status is "X"
							if (task.isTaskStatusX())
							{
								// An X task status is reset to waiting, so the next pass goes
								// through handleWaitingTask again.
								retryTask();
							}
							else
							{
								JCSLog.logSystem(1, getClass(), "Unknown task, remove it: " + task.toString());
								JCSLog.debug("Unknown task, remove it: " + task.toString());
								continued = false;
							}
			}
		}
		
		return continued;
	}
	
	/**
	 * Moves a waiting flow task toward running. Each gate that fails records a reason and parks
	 * the task: a blocked previous run uses sleepTask, while a closed time window or the
	 * message/status test below uses the waiting sleep list. Once every gate passes it loads the
	 * map and mask on the first pass, prepares the dependency tool, writes the start with the
	 * pending count raised by one and status N/R, clears the reason and dispatches the first ready
	 * cells. A missing flow map closes the task as E instead.
	 */
	private void handleWaitingTask() throws JCSDataFormatException
	{
		String reason;
		
		// Only an empty message text or status code "1" lets the task go on; any other combination
		// is handled as an unfinished upstream task in the else branch.
		if ("".equals(task.getMessageText()) || "1".equals(task.getStatusCode()))
		{
			if (!checkPreviousTasks())
			{
				// The reason is written only while the stored message is empty, so repeated passes
				// do not rewrite it; checkPreviousTasks may already have set a more specific one.
				if (task.getTaskMessage().isEmpty()) 
				{
					reason = "Previous task is not finished.";
					dbUtil.updateTaskReason(task.getTaskUid(), reason);
					task.setTaskMessage(reason);
				}

				TaskQueueManager.getInstance().sleepTask(task, true);
			}
			else
			{

				if (!isWithinTimeWindow())
				{
					reason = "Online/Offline date time is not meet.";
					// startsWith keeps the database write to the first pass that meets this
					// reason; later passes with the same message skip it.
					if (!task.getTaskMessage().startsWith(reason))
					{
						dbUtil.updateTaskReason(task.getTaskUid(), reason);
						task.setTaskMessage(reason);
						
					}

					TaskQueueManager.getInstance().addToWaitingSleepList(task);
				}
				else
				{	
					JCSLog.logTask(3, task.getTaskUid(), getClass(), "Related flowmap is [" + task.dagPath + "]");
					
					// Fill Task Scheduling information
					if (!task.isArchived())
					{
						// Read Related DAG
						task.dagPath  = findFlowMapByJob(task.getJobAndFlowUid());
						
						// Without a flow map path nothing can be parsed, so the task is closed as
						// E in both the database and memory and marked checked.
						if (task.dagPath == null || "".equals(task.dagPath))
						{
							JCSLog.error(getClass(),"Flow Task [" + task.getTaskDescription() + "] failed to find its flowmap in JobFlowMap table.");
							dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related flowmap in JobFlowMap table.");
							dbUtil.changeTaskStatus(task.getTaskUid(), "E");
							task.setTaskStatus("E");
							task.setChecked(true);
							
							return;
						}
						
						// The parser keeps the map path and also parses the mask after
						// setMaskPath; a flow with no mask entry gets an empty FlowMask so later
						// code always has a mask to read.
						JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);

						task.flowMap = parser.parseFlowMap();
						task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
						
						if (task.flowPath != null)
						{
							parser.setMaskPath(task.flowPath);
							task.flowMask = parser.parseFlowMask();
						}
						else
						{
							task.flowMask = new FlowMask();
						}
						// The parsed map takes its UID, description and group from the flow task;
						// createChildTask later reads the UID back through the dependency tool's
						// getFlowMap.
						task.flowMap.setFlowUid(task.getJobAndFlowUid());
						task.flowMap.setDescription(task.jobFlow.getDescription());
						task.flowMap.setFlowGroup(task.jobFlow.getFlowGroup());

						task.flowDependencyTool = new JCSWorkerFlowDependencyTool(task.flowMap, task.jobFlow, task.seen);

						// The counters choose how child task records are set up: with both at zero
						// createLoopTasks builds them, an execution count of -1 assigns the
						// pending count, and a paused task, as retryTask leaves it, propagates the
						// pending count instead. Any other combination leaves the tool as built.
						if (task.getMaxAttempts() == 0 && task.getExecutionCount() == 0)
						{
							task.flowDependencyTool.createLoopTasks(task.getTaskUid(), task.getHostName(), task.readyToRun, task.getPendingCount(), task);
						}
						else
						{
							if (task.getExecutionCount() == -1)
							{
								task.flowDependencyTool.assignPendingCount(task.getTaskUid(), task.flowMap.getFlowUid(), task.getPendingCount());
							}
							else
							{
								if (task.isPaused() && task.getExecutionCount() != -1)
								{
									task.flowDependencyTool.propagatePendingCount(task.getTaskUid(), task.flowMap.getFlowUid());
								}
							}

						}
						
						// Marking the task archived keeps later passes from reparsing the map and
						// rebuilding the dependency tool.
						task.setArchived(true);
					}
	
					// An archived task can still lack a mask, so it is parsed here from the stored
					// map path before dispatch.
					if (task.flowMask == null)
					{
						JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);
						task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
						
						if (task.flowPath != null)
						{
							parser.setMaskPath(task.flowPath);
							task.flowMask = parser.parseFlowMask();
						}
						else
						{
							task.flowMask = new FlowMask();
						}
					}
					
					// The start time and the raised pending count are written together with JCS
					// status N and task status R; children created during dispatch take this count
					// minus one.
					task.setStartToNow();
					task.increasePendingCount(1);
	
					// change related information, increase pending count by 1
					dbUtil.changeTaskStart(task.getTaskUid(), task.getPendingCount(), "N", "R", task.getStartDate(), task.getStartTime());
					task.setTaskStatus("R");
					task.setChecked(false);
					
					if (!task.getTaskMessage().isEmpty())
					{
						dbUtil.updateTaskReason(task.getTaskUid(), "");
						task.setTaskMessage("");
					}				
					// The start notice goes out only when the raised count is 1; a task coming
					// back through here after retryTask keeps its count, gets a higher one and so
					// sends no second notice.
					if (task.getPendingCount() == 1)
					{
						NoticeManager.getManager(task.taskCode, task.groupCode, task.jobFlow.getFlowName()).notifyStart(task.jobFlow, task.getTaskUid(), task.paramMap);
						JCSLog.logTask(2, task.getTaskUid(), getClass(), "Changed task JCSStatus to N and TaskStatus to R.");
	
					}
					
					// Dispatch the ready steps
					dispatchFlow(task.flowMap, task.flowMask);
				}
			}
		}
		else
		{
			// Reached when the message text is not empty and the status code is not "1"; the task
			// is parked with the upstream reason, written only on the first such pass.
			reason = "Upstream task is not finished yet.";
			if (!task.getTaskMessage().startsWith(reason))
			{
				dbUtil.updateTaskReason(task.getTaskUid(), reason);
				task.setTaskMessage(reason);
			}
			
			TaskQueueManager.getInstance().addToWaitingSleepList(task);
		}
	}
	
	
	
	/**
	 * Re-evaluates a running flow. On a pass where the task is not archived it loads the map,
	 * keeps any mask already present, rebuilds the dependency tool from running child tasks and
	 * loads grid state; on archived passes it only rereads the mask. evaluateFlowStatus then
	 * starts newly ready children and returns running, failure or success, and only the last two
	 * close the task.
	 */
	private void handleFlowTaskRunning() throws JCSDataFormatException
	{
		if (!task.isArchived())
		{
			// Read Related DAG
			task.dagPath  = findFlowMapByJob(task.getJobAndFlowUid());
			
			if (task.dagPath == null || "".equals(task.dagPath))
			{
				JCSLog.error(getClass(),"Flow Task [" + task.getTaskDescription() + "] failed to find its flowmap in JobFlowMap table.");
				dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related flowmap in JobFlowMap table.");
				dbUtil.changeTaskStatus(task.getTaskUid(), "E");
				task.setTaskStatus("E");
				task.setChecked(true);
				
				return;
			}
			
			JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);
			task.flowMap = parser.parseFlowMap();
			
			if (task.flowMask == null)
			{
				task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
				
				if (task.flowPath != null)
				{
					parser.setMaskPath(task.flowPath);
					task.flowMask = parser.parseFlowMask();
				}
				else
				{
					task.flowMask = new FlowMask();
				}
			}
			task.flowMap.setFlowUid(task.getJobAndFlowUid());
			task.flowMap.setDescription(task.jobFlow.getDescription());
			task.flowMap.setFlowGroup(task.jobFlow.getFlowGroup());


			task.flowDependencyTool = new JCSWorkerFlowDependencyTool(task.flowMap, task.jobFlow, task.seen);

			// Child task records held by the dependency tool are what createChildTask looks up
			// when deciding between reusing a task and inserting a new one.
			task.flowDependencyTool.loadRunningTasks(task.getTaskUid(), task.flowMap.getFlowUid(), task.getPendingCount(), task.isSuspended());
			
			loadFlowState(task.flowMap, task.flowMask);
			
			task.setArchived(true);
		}
		else
		{
			// Archived tasks reread the mask from its current path on each pass, while grid, step
			// sets and the seen set stay as an earlier pass left them; in this class archived is
			// only set on paths that also run loadFlowState.
			JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);

			task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
			
			if (task.flowPath != null)
			{
				parser.setMaskPath(task.flowPath);
				task.flowMask = parser.parseFlowMask();
			}
			else
			{
				task.flowMask = new FlowMask();
			}
		}
			
		String reason = "";
		// The result is matched ignoring case: success closes the flow as S and failure as E, both
		// with JCS status N, and running leaves everything for the next pass.
		String returnCode = evaluateFlowStatus(task.flowMap, task.flowMask);
		JCSLog.debug("queryJobFlow() return " + returnCode);
		
    	 if ("success".equalsIgnoreCase(returnCode))
    	 {
    		task.setEndToNow();
    		task.setJcsStatus("N");
    		task.setTaskStatus("S");
    		dbUtil.updateTaskDone (task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
    		task.setChecked(true);
    		
    		NoticeManager.getManager(task.taskCode, task.groupCode, task.jobFlow.getFlowName()).notifyEnd(task.jobFlow, "S", task.getTaskUid(), task.getPendingCount(), task.paramMap);
    		dbUtil.updateFlowTXDate (task.getJobAndFlowUid(), task.getHostName(), task.getScheduledDate(), task.getScheduledTime());
    		
        	dbUtil.updateMetaTable("flow", task.getJobAndFlowUid(), task.getHostName());
        	
        	// Only active tasks write task, job and flow streams, each keyed by this task UID.
        	if (task.isActive())
        	{
	        	JobStream jobDir = new JobStream(task.getJobAndFlowUid(), task.getHostName(), task.getScheduledDate(), task.getScheduledTime(), task.getJobName(), task.getOutputPath());
	        	jobDir.writeTaskStream(task.getTaskUid());
	        	jobDir.writeJobStream(task.getTaskUid());
	        	jobDir.writeFlowStream(task.getTaskUid());
        	} 
        	
    	// With throttling on, dbUtil signals that this upstream is ready; the next waiting sleeper
    	// tied to this task is woken on every success.
    	if (SystemContext.throttleEnabled)
        	dbUtil.signalUpstreamReady(task.getTaskUid());
    	        	
    	TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
    	 }
    	 else
    	 {
	    	 if ("inactive".equalsIgnoreCase(returnCode))
	    	 {
    			dbUtil.updateTaskStatusReason(task.getTaskUid(), "Q", "W", "Inactive Agent.");
    			
	    	 }
	    	 else
	    	 {
	    		if ("failure".equalsIgnoreCase(returnCode))
	    		{
	    			task.setEndToNow();
		    		task.setJcsStatus("N");
		    		task.setTaskStatus("E");
		    		dbUtil.updateTaskDone (task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
		    		task.setChecked(true);
		    		
		    		NoticeManager.getManager(task.taskCode, task.groupCode, task.jobFlow.getFlowName()).notifyEnd(task.jobFlow, "E", task.getTaskUid(), task.getPendingCount(), task.paramMap);

	    		}
	    		else
	    		{
	    			if (!"running".equalsIgnoreCase(returnCode))
	    			{
	    				task.setEndToNow();
		    			dbUtil.updateTaskDone (task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
		    			task.setChecked(true);
		    			
		    			NoticeManager.getManager(task.taskCode, task.groupCode, task.jobFlow.getFlowName()).notifyEnd(task.jobFlow, "E", task.getTaskUid(), task.getPendingCount(), task.paramMap);

	    			}
	    		}	    		
	    	 }
    	 }
    	
    	JCSLog.logTask(2, task.getTaskUid(), getClass(), "Flow Thread completed handling Task (Flow).");
	}


	/**
	 * Handles a flow whose JCS status is X while its task status is R. A non-archived pass loads
	 * map and mask, rebuilds the dependency tool from stopping tasks and runs dispatchFlow;
	 * evaluateStopFlow then forces waiting or stopping children to E and marks running ones X.
	 * Success closes the task as S with JCS status N, inactive changes nothing, and every other
	 * result, running included, closes it as E with its current JCS status.
	 */
	private void handleFlowTaskPolling() throws JCSDataFormatException
	{
		if (!task.isArchived())
		{
			// Read Related DAG
			task.dagPath  = findFlowMapByJob(task.getJobAndFlowUid());
			
			if (task.dagPath == null || "".equals(task.dagPath))
			{
				JCSLog.error(getClass(),"Flow Task [" + task.getTaskDescription() + "] failed to find its flowmap in JobFlowMap table.");
				dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related flowmap in JobFlowMap table.");
				dbUtil.changeTaskStatus(task.getTaskUid(), "E");
				task.setTaskStatus("E");
				task.setChecked(true);
				
				return;
			}

			JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);
			task.flowMap = parser.parseFlowMap();
			
			if (task.flowMask == null)
			{
				task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
				
				if (task.flowPath != null)
				{
					parser.setMaskPath(task.flowPath);
					task.flowMask = parser.parseFlowMask();
				}
				else
				{
					task.flowMask = new FlowMask();
				}
			}
			task.flowMap.setFlowUid(task.getJobAndFlowUid());
			task.flowMap.setDescription(task.jobFlow.getDescription());
			task.flowMap.setFlowGroup(task.jobFlow.getFlowGroup());


			task.flowDependencyTool = new JCSWorkerFlowDependencyTool(task.flowMap, task.jobFlow, task.seen);

			task.flowDependencyTool.loadStoppingTasks(task.getTaskUid(), task.flowMap.getFlowUid());
			
			// dispatchFlow runs loadFlowState, which sets the cellGrid and flowIndex that
			// evaluateStopFlow walks; it may also dispatch cells exactly as it does for a new
			// flow.
			dispatchFlow(task.flowMap, task.flowMask);
			
			task.setArchived(true);
		}
		else
		{
			if (task.flowMask == null)
			{
				JCSFlowParser2 parser = new JCSFlowParser2(task.dagPath);
				task.flowPath = findFlowMaskByJob(task.jobFlow.getFlowName());
				
				if (task.flowPath != null)
				{
					parser.setMaskPath(task.flowPath);
					task.flowMask = parser.parseFlowMask();
				}
				else
				{
					task.flowMask = new FlowMask();
				}
			}
				
		}
		
		String reason = "";
		String returnCode = evaluateStopFlow();
		JCSLog.debug("queryJobFlow() return " + returnCode);
		
    	 if ("success".equalsIgnoreCase(returnCode))
    	 {
    		
    		task.setEndToNow();
    		task.setJcsStatus("N");
    		task.setTaskStatus("S");
    		// This overload of updateTaskDone also takes the JCS status, so the N set above
    		// reaches the database.
    		dbUtil.updateTaskDone (task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
    		task.setChecked(true);
    	 }
    	 else
    	 {
	    	 if ("inactive".equalsIgnoreCase(returnCode))
	    	 {
	    	 }
	    	 else
	    	 {
	    		if ("failure".equalsIgnoreCase(returnCode))
	    		{
	    			task.setEndToNow();
		    		task.setTaskStatus("E");
		    		dbUtil.updateTaskDone (task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
		    		task.setChecked(true);
	    		}
	    		else
	    		{
	    				task.setEndToNow();
		    			task.setTaskStatus("E");
		    			dbUtil.updateTaskDone (task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), reason);
		    			task.setChecked(true);
	    		}	    		
	    	 }
    	 }
    	 
    	JCSLog.logTask(2, task.getTaskUid(), getClass(), "Flow Thread completed handling Task (Flow).");
	}


	
	/**
	 * Puts an X task back to JCS status N and task status W so process sends it to
	 * handleWaitingTask next time. maxAttempts is raised by one to leave room for another attempt;
	 * with maxAttempts now at least 1, the paused flag steers a not yet archived handleWaitingTask
	 * to propagatePendingCount unless the execution count is -1. The database receives W with the
	 * unchanged pending and execution counts and an empty reason.
	 */
	private void retryTask()
	{
 		task.setJcsStatus("N");
		task.setTaskStatus("W");

		// We add 1 more chance for the task to be auto-retried or maunally-retried
		task.setMaxAttempts(task.getMaxAttempts() + 1); 	// In case we retry many times and reach max attempts
		
		task.setPaused(true);
		task.setHold(true);
		
		String reason = "";
		dbUtil.updateTaskRetry (task.getTaskUid(), "W", task.getPendingCount(), task.getExecutionCount(), task.getMaxAttempts(), reason);
		task.setApproved(true);
	}
	
	

	/**
	 * Loads grid state from the mask, then dispatches in one of three modes: every ready step when
	 * the mask has any, otherwise every pending step, otherwise the first non-empty row at or
	 * after the mask's start level. Each dispatched cell is added to task.seen. Every path returns
	 * "success".
	 */
	private String dispatchFlow(FlowMap map, FlowMask mask) throws JCSDataFormatException
	{
		// Iterate Map to dispatch graph
		loadFlowState(map, mask);
		
		if (task.readySteps.size() > 0) // step model
		{
			// Step keys are grid keys that parseCellIndex turns into zero-based row and column.
			Iterator i = task.readySteps.iterator();
			while (i.hasNext())
			{
				String ikey = (String)i.next();
				int[] icoords = parseCellIndex(ikey);
				FlowCell icell = task.cellGrid[icoords[0]][icoords[1]];
				
				task.seen.add(icell);
				createChildTask(icell);
			}
		}
		else if (task.pendingSteps.size() > 0) // link model
		{
			Iterator i = task.pendingSteps.iterator();
			while (i.hasNext())
			{
				String ikey = (String)i.next();
				int[] icoords = parseCellIndex(ikey);
				FlowCell icell = task.cellGrid[icoords[0]][icoords[1]];
				
				task.seen.add(icell);
				createChildTask(icell);
			}
			
		}
		else // Brand New
		{
			// Assign the first column to run.
			for (int i = 0; i < task.cellGrid[task.flowIndex].length; i++)
			{
				// An empty first cell moves the scan to the next row and restarts it at column 0,
				// as i-- cancels the loop's i++; an empty cell later in a row ends the scan.
				// Example: with flowIndex 0 and row 0 empty, flowIndex becomes 1 and row 1 is
				// dispatched, and evaluateFlowStatus later also starts from row 1.
				FlowCell newcell = task.cellGrid[task.flowIndex][i];
				
				if (newcell == null && i == 0)
				{
					task.flowIndex++;
					i--;
				}
				else if (newcell == null)
					return "success";
				else
				{
					String icell = newcell.getGridKey();
					
					// Check if current cell is inactive. If yes, do not set it as active
					if (!task.inactiveSet.contains(icell))
						task.activeSet.add(icell);
					JCSLog.logTask(2, task.getTaskUid(), getClass(), "Dispatched first level Job(s) [" + newcell.getJobName() + "]");
					
					task.seen.add(newcell);
					
					// A step-mask entry resolves the cell without a child task and sets the queue
					// entry under the cell's UID to JCS status N with the masked result; a
					// link-mask entry resolves it as success the same way; only unmasked cells get
					// a real child task.
					if (task.stepMap.containsKey(icell))
					{
						applyMaskElement ((FlowMaskElement)task.stepMap.get(icell), newcell);
						
						if (((FlowMaskElement)task.stepMap.get(icell)).getTmpReturn().equalsIgnoreCase("S"))
						{
							TaskQueueManager.getInstance().setTaskStatus(newcell.getTaskUid(), "N");
							TaskQueueManager.getInstance().setTaskAttribute(newcell.getTaskUid(), "S");
						
						}
						else
						{
							TaskQueueManager.getInstance().setTaskStatus(newcell.getTaskUid(), "N");
							TaskQueueManager.getInstance().setTaskAttribute(newcell.getTaskUid(), "E");

						}
						
					}
					else if (task.linkMap.containsKey(icell))
					{
						markCellSuccess (newcell);
						TaskQueueManager.getInstance().setTaskStatus(newcell.getTaskUid(), "N");
						TaskQueueManager.getInstance().setTaskAttribute(newcell.getTaskUid(), "S");

					}
					else
					{
						createChildTask(newcell);
					}
				}
			}
		}
		
		
		return "success";
	}
	

	
	/**
	 * Copies grid, active/inactive sets and every mask collection onto the task, where later
	 * passes read them. flowIndex is the mask's start level made zero-based: start level 1 scans
	 * from row 0, start level 3 from row 2.
	 */
	private void loadFlowState(FlowMap map, FlowMask mask)
	{
		task.cellGrid = map.getCells();
		task.activeSet = map.getActiveSet();
		task.inactiveSet = map.getInactiveSet();

		task.flowIndex = mask.getStartLevel() - 1;
		
		task.stepMap = mask.getStepMap();
		task.nodeMap = mask.getNodeMap();
		task.linkMap = mask.getLinkMap();
		
		task.pendingSteps = mask.getPendingSteps();
		task.readySteps = mask.getReadySteps();
		
		// flowDone is true whenever the mask carries any state, meaning a start level above 1 or
		// any step, node, link, pending or ready entry; it is passed to getLastJobStatus when
		// parent flags are resolved from the database.
		if (task.flowIndex > 0 || !task.stepMap.isEmpty() || !task.nodeMap.isEmpty() || !task.linkMap.isEmpty() || !task.pendingSteps.isEmpty() || !task.readySteps.isEmpty())
		{
			task.flowDone = true;
		}
		else
		{
			task.flowDone = false;
		}
		
		validateCells(task.cellGrid);
	}
	
	/**
	 * Walks every cell from row flowIndex down, maps each child's status to S, E or R, starts
	 * children of finished plain cells, and returns running if any cell is still R. Otherwise it
	 * returns failure when any cell in task.seen has a queue status with task status E or T, and
	 * success when none does; seen cells with no queue entry are not counted.
	 */
	private String evaluateFlowStatus(FlowMap map, FlowMask mask) throws JCSDataFormatException
	{
		Map checkedCells = new HashMap();
		
		for (int i = task.flowIndex; i < task.cellGrid.length; i++) // row
		{
			for (int j = 0; j < task.cellGrid[i].length; j++) // column
			{
				FlowCell acell = task.cellGrid[i][j];

				if (acell != null)
				{
					String acellkey = acell.getGridKey();
					String jobResult = "W";
					String jobState = "";
					 
					// If not in TaskQueueManager, use the state kept in FlowCell
					String taskStatus = TaskQueueManager.getInstance().getTaskStatus(acell.getTaskUid());
					char jchar = ' ';
					char schar = ' ';
					
					// Queue status is read as two characters, JCS status then task status;
					// anything else falls back to the cell itself.
					if (taskStatus != null && taskStatus.length() == 2)
					{
						jchar = taskStatus.charAt(0);
						schar = taskStatus.charAt(1);
					}
					else
					{
						// An unresolved cell without a queue entry keeps its own status, which
						// still counts as running when it is R, and nothing is dispatched from it.
						if (!acell.isResolved())
						{
							checkedCells.put (acellkey, acell.getStatus());
							
							continue;
						}
						else
						{
							// A resolved cell, such as one set by a mask or markCellSuccess, is
							// treated as JCS status N with its stored status letter, so that
							// status must not be empty.
							jchar = 'N';
							schar = acell.getStatus().charAt(0);
						}
					}
					
					 // Example: queue status NS marks the cell S and, when it is no node, link or
					 // ready step, starts its children; QW or NR marks it R and the flow stays
					 // running.
					 if (jchar == 'N' && schar == 'S')
					 {
						 acell.setStatus("S");
						 jobState = "S";
						 checkedCells.put (acellkey, jobState);
						 jobResult = "success";
						 JCSLog.logTask(3, task.getTaskUid(), getClass(), "Completed Job[" + acell.getJobName() + "] with result '" + jobResult + "'.");
						 
						 //	if Cell is single task, dispatch its children
						 if (!task.nodeMap.containsKey(acellkey) && !task.linkMap.containsKey(acellkey) && !task.readySteps.contains(acellkey))
						 {
							 // Children are dispatched only from plain cells; cells listed as
							 // nodes, links or ready steps are skipped here.
							 dispatchChildren(map, acell, task.stepMap, task.linkMap);
						 }
						
					 }
					 else
						 if (jchar == 'N' && (schar == 'E' || schar == 'T'))
						 {
							 acell.setStatus("E");
							 jobState = "E";
							 checkedCells.put (acellkey, jobState);
							 jobResult = "failure";
							 JCSLog.logTask(3, task.getTaskUid(), getClass(), "Completed Job[" + acell.getJobName() + "] with result '" + jobResult + "'.");
							 
						 	//	if Cell is single task, dispatch its children
							 if (!task.nodeMap.containsKey(acellkey) && !task.linkMap.containsKey(acellkey) && !task.readySteps.contains(acellkey))
							 {
								 dispatchChildren(map, acell, task.stepMap, task.linkMap);
							 }
						 }
						 else
						 	 if (jchar == 'N' && schar == 'P')
		            		 {
		            			 acell.setStatus("R");
		            			 jobState = "R";
		            			 checkedCells.put (acellkey, jobState);
		            		 }
		                	 else
			                	 if (schar == 'W')
			            		 {
			            			 // W, R and X count as still running whatever the JCS status;
			            			 // any pair not matched above, such as a JCS status other than
			            			 // N with task status S, counts as E.
			            			 acell.setStatus("R");
			            			 jobState = "R";
			            			 checkedCells.put (acellkey, jobState);
			            		 }
			                	 else
			                		 if (schar == 'R')
				            		 {
				            			 acell.setStatus("R");
				            			 jobState = "R";
				            			 checkedCells.put (acellkey, jobState);
				            		 }
			                		 else
						                 if (schar == 'X')
						            	 {
						            		 acell.setStatus("R");
						            		 jobState = "R";
						            		 checkedCells.put (acellkey, jobState);
						            	 }
						                 else
						            	 {
						            		 acell.setStatus("E");
						            		 jobState = "E";
						            		 checkedCells.put (acellkey, jobState);
						            	 }
				}
			}
		}
		
		// One R cell is enough to report running, before task.seen is consulted.
		if (checkedCells.containsValue("R"))
			return "running";

		// check failed in seen, if success flow is done.
		Iterator i = task.seen.iterator();
		// task.seen holds the current frontier, since dispatchChildren adds each started child and
		// removes its parents, so the verdict rests mostly on the last cells reached.
		List astatus = new ArrayList();
		
		while (i.hasNext())
		{
			FlowCell acell = (FlowCell)i.next();
			
			String taskStatus = TaskQueueManager.getInstance().getTaskStatus(acell.getTaskUid());
			
			if (taskStatus != null)
				astatus.add(taskStatus.substring(1, 2));
			
		}
		
		// Only the task status character at index 1 is compared; T counts as failure just like E.
		if (astatus.contains("E") || astatus.contains("T"))
		{
			return "failure";
		}
		else
		{
			return "success";
		}
		
		
	}


	/**
	 * Maps each cell as evaluateFlowStatus does but never dispatches children, and pushes
	 * unfinished children toward an end: waiting (W) and stopping (X) children become E in queue
	 * and database with reason "Stop the task.", and running (R) children get JCS status X in the
	 * queue. Returns running while any cell is R and failure otherwise, never success.
	 */
	private String evaluateStopFlow()
	{
		Map checkedCells = new HashMap();
		
		for (int i = task.flowIndex; i < task.cellGrid.length; i++) // row
		{
			for (int j = 0; j < task.cellGrid[i].length; j++) // column
			{
				FlowCell acell = task.cellGrid[i][j];

				if (acell != null)
				{
					
					 String acellkey = acell.getGridKey();
					 String jobResult = "W";
					 String jobState = "";
					 
					 // If not in TaskQueueManager, use the state kept in FlowCell
					 String taskStatus = TaskQueueManager.getInstance().getTaskStatus(acell.getTaskUid());
					 
					 char jchar = ' ';
					 char schar = ' ';
					
					if (taskStatus != null && taskStatus.length() == 2)
					{
						jchar = taskStatus.charAt(0);
						schar = taskStatus.charAt(1);
					}
					else
					{
						if (!acell.isResolved())
						{
							checkedCells.put(acellkey, acell.getStatus());
							continue;
						}
						else
						{
							jchar = 'N';
							schar = acell.getStatus().charAt(0);
						}
					}
					
					 if (jchar == 'N' && schar == 'S')
					 {

						 acell.setStatus("S");
						 jobState = "S";
						 checkedCells.put(acellkey, jobState);
						 jobResult = "success";
						 JCSLog.logTask(3, task.getTaskUid(), getClass(), "Completed Job[" + acell.getJobName() + "] with result '" + jobResult + "'.");

					 }
					 else
						 if (jchar == 'N' && (schar == 'E' || schar == 'T'))
		            	 {
								 acell.setStatus("E");
								 jobState = "E";
								 checkedCells.put(acellkey, jobState);
								 jobResult = "failure";
								 JCSLog.logTask(3, task.getTaskUid(), getClass(), "Completed Job[" + acell.getJobName() + "] with result '" + jobResult + "'.");
		            	 }
		                	 else
			                	 if (schar == 'W')
			            		 {
			                		 acell.setStatus("E");
			                		 jobState = "E";
			            			 checkedCells.put(acellkey, jobState);

			            			 TaskQueueManager.getInstance().setTaskAttribute(acell.getTaskUid(), "E");

									 dbUtil.updateTaskStatusReason(acell.getTaskUid(), "N", "E", "Stop the task.");

			            		 }
		                	 else
			                	 if (schar == 'R')
			                	 {
									 // The JCS status is only written when it is not already X;
									 // the cell stays R, so the result stays running until the
									 // child leaves R.
									 if (jchar != 'X')
									 {
									 		TaskQueueManager.getInstance().setTaskStatus(acell.getTaskUid(), "X");
									 }

									 acell.setStatus("R");
									 jobState = "R";
									 checkedCells.put(acellkey, jobState);
			            		 }
			                	 else
			                		 if (schar == 'X')
			                		 {
			                			 acell.setStatus("E");
			                			 jobState = "E";
			                			 checkedCells.put(acellkey, jobState);

			                			 TaskQueueManager.getInstance().setTaskAttribute(acell.getTaskUid(), "E");

			                			 dbUtil.updateTaskStatusReason(acell.getTaskUid(), "N", "E", "Stop the task.");
			                		 }
			                	 else
				            	 {
			                		 acell.setStatus("E");
				            		 jobState = "E";
				            		 checkedCells.put(acellkey, jobState);
				            	 }
				}
			}
		}
		
		if (checkedCells.containsValue("R"))
			return "running";

		
		return "failure";
	}

	private void validateCells(FlowCell[][] cells)
	{
		for (int i = 0; i < cells.length; i++) // row
		{
			for (int j = 0; j < cells[i].length; j++) // column
			{
				FlowCell acell = cells[i][j];

				if (acell == null)
				{
					if (i != 0)
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Decides which children of a finished cell start now. The parent's result comes from its
	 * queue entry, the task status letter with task level as return code, or else from the
	 * resolved cell; without either it stays empty with return code 99. Children are walked with
	 * ELSE links last; a child whose rule the parent meets has that parent's flag set, and it
	 * starts only when all its parent flags are true, counting only major parents when the link's
	 * active value is "false".
	 */
	private void dispatchChildren(FlowMap map, FlowCell cell, Map stepMap, Map linkMap) throws JCSDataFormatException
	{
		String igrid = cell.getGridKey();
		String acell = cell.getJobName();
		String taskUid = cell.getTaskUid();
		
		String taskStatus = TaskQueueManager.getInstance().getTaskStatus(taskUid);
		int parentTaskFlowIndex = task.getExecutionCount();
		int currentTaskPendingCount = task.getPendingCount();

		TaskBaseObject rtask = task.flowDependencyTool.getTaskObject(acell);
		int parentTaskUidLevel = 0;
		
		if (rtask != null)
			parentTaskUidLevel = rtask.getExecutionCount();
		
		// Check if it's the first iteration
		boolean isTheFirst = false;
		
		// The first iteration is when both the flow task and this cell's task record in the
		// dependency tool have execution count -1; only then are children that already left W
		// reconsidered.
		if (parentTaskFlowIndex == -1 && parentTaskUidLevel == -1)
			isTheFirst = true;
		
		String raj = "";
		int rrc = 99; // unknown
		
		if (taskStatus == null && cell.isResolved())
		{
			raj = cell.getStatus();
			rrc = cell.getReturnCode();
		}

		if (taskStatus != null)
		{
			raj = taskStatus.substring(1, 2);
			rrc = TaskQueueManager.getInstance().getTaskLevel(taskUid);
		}
		
		
		List childTasks = cell.getChildren();
		
		childTasks = orderElements(childTasks);
		
		for (int j = 0; j < childTasks.size(); j++)
		{
			JCSFlowElement2 node = (JCSFlowElement2)childTasks.get(j);
			String igridKey = node.getChildKey();
			int[] coords = parseCellIndex(igridKey);
			FlowCell iCell = map.getCells()[coords[0]][coords[1]];

			if (isTheFirst)
			{
				TaskBaseObject rrtask = task.flowDependencyTool.getTaskObject(iCell.getJobName());
				
				// A non-first task whose pending count differs from the current one is reset
				if (!task.flowDependencyTool.isFirstTask(iCell.getJobName()) && rrtask != null && rrtask.getPendingCount() != currentTaskPendingCount)
				{
					// On the first iteration a child that is no first task and whose pending count
					// differs from the flow's current one is cleared to blank statuses and
					// execution count -1, and its cell back to W, so it can run again in this
					// round.
					rrtask.setJcsStatus("");
					rrtask.setTaskStatus("");
					rrtask.setExecutionCount(-1);
					
					// Reset this status to W
					iCell.setStatus("W");
				}
			}
			
			String igridState = iCell.getStatus();
				
			// Outside the first iteration only children still in W are considered; the rest are
			// just logged as already called.
			if ("W".equals(igridState) || isTheFirst)
			{
				String ruleType = node.getRule();
				String active = node.getActive();

				// The link rule is tested against the parent's result; for example IF(SUCCESS)
				// passes only when the parent's status letter is S.
				if (isConditionMet(ruleType, raj, rrc, cell.forced))
				{
					JCSLog.logTask(2, task.getTaskUid(), getClass(), "Job [" + acell
							+ "] fulfilled child Job [" + iCell.getJobName()
							+ "] and enabled its flag.");

					if ("true".equals(active))
					{
						boolean ready = true;

						Iterator flags = iCell.getParents().iterator();

						while (flags.hasNext()) {
							JCSFlowElement2 inode = (JCSFlowElement2) flags
									.next();

							int[] ncoords = parseCellIndex(inode.getParentKey());
							FlowCell iiCell = map.getCells()[ncoords[0]][ncoords[1]];

							// The flag of the link from the finishing parent is set true here,
							// since its rule was already met above.
							if (acell.equals(iiCell.getJobName()))
								inode.setFlag(true);

							// A parent with no flag yet is checked against its last stored status
							// for this pending count; an empty result leaves the flag null and the
							// child not ready. ReturnCode must be numeric text, or parseInt
							// throws.
							if (inode.getFlag() == null) {
								Map stateMap = dbUtil.getLastJobStatus(task
										.getTaskUid(), iiCell.getJobName(),
										currentTaskPendingCount, task.flowDone);
								if (stateMap.size() > 0) {
									ruleType = inode.getRule();
									inode.setFlag(isConditionMet(ruleType,
											(String) stateMap.get("JobStatus"),
											Integer
													.parseInt((String) stateMap
															.get("ReturnCode")),
											iiCell.forced));
								}
							}

							if (inode.getFlag() == null || !inode.getFlag())
								ready = false;
						}

						// The child Task has be enabled with all flags true
						if (ready) {
							JCSLog.logTask(2, task.getTaskUid(), getClass(),
									"Job [" + iCell.getJobName()
											+ "] flag(s) is all enabled and ready to run.");

							// The W check keeps a child that was already started or resolved from
							// being dispatched twice.
							if ("W".equals(iCell.getStatus())) {
								JCSLog.logTask(2, task.getTaskUid(), getClass(),
										"Dispatched Job [" + iCell.getJobName() + "].");

								// A child covered by the step mask takes its forced result, one
								// covered by the link mask counts as success, and only an unmasked
								// child is set to R and gets a real task.
								if (stepMap.containsKey(igridKey)) 
								{
									applyMaskElement((FlowMaskElement) stepMap.get(igridKey), iCell);
								} 
								else if (linkMap.containsKey(igridKey)) 
								{
									markCellSuccess(iCell);
								} 
								else 
								{
									iCell.setStatus("R");
									createChildTask(iCell);
								}
								
								// task.seen stays the frontier: the child goes in, all its parents
								// and the current cell come out, which evaluateFlowStatus relies
								// on when judging success or failure.
								task.seen.add(iCell);
								
								flags = iCell.getParents().iterator();
								while (flags.hasNext()) {
									JCSFlowElement2 inode = (JCSFlowElement2) flags
											.next();

									int[] ncoords = parseCellIndex(inode.getParentKey());
									FlowCell iiCell = map.getCells()[ncoords[0]][ncoords[1]];
									
									task.seen.remove(iiCell);
								}
								
								task.seen.remove(cell);
								
								// Any non-ELSE link that starts a child sets the parent's forced
								// flag, so its ELSE links, walked last through orderElements, no
								// longer match.
								if (!node.getRule().startsWith("ELSE"))
									cell.forced = true;
							}
						}
					} else if ("false".equals(active)) {
						boolean ready = true;

						Iterator flags = iCell.getParents().iterator();
						while (flags.hasNext()) {
							JCSFlowElement2 inode = (JCSFlowElement2) flags
									.next();

							// With active "false" only major parent links count toward readiness;
							// minor ones are skipped entirely.
							if (!inode.isMajor())
								continue;

							int[] ncoords = parseCellIndex(inode.getParentKey());
							FlowCell iiCell = map.getCells()[ncoords[0]][ncoords[1]];

							if (acell.equals(iiCell.getJobName()))
								inode.setFlag(true);

							if (inode.getFlag() == null) {
								Map stateMap = dbUtil.getLastJobStatus(task
										.getTaskUid(), iiCell.getJobName(),
										currentTaskPendingCount, task.flowDone);
								if (stateMap.size() > 0) {
									ruleType = inode.getRule();
									inode.setFlag(isConditionMet(ruleType,
											(String) stateMap.get("JobStatus"),
											Integer
													.parseInt((String) stateMap
															.get("ReturnCode")),
											iiCell.forced));
								}
							}

							if (inode.getFlag() == null || !inode.getFlag())
								ready = false;
						}

						if (ready) {
							if ("W".equals(iCell.getStatus())) {
								if (stepMap.containsKey(igridKey)) {
									applyMaskElement((FlowMaskElement) stepMap.get(igridKey), iCell);
								} 
								else if (linkMap.containsKey(igridKey)) 
								{
									markCellSuccess(iCell);
								} 
								else 
								{
									iCell.setStatus("R");
									createChildTask(iCell);
								}

								task.seen.add(iCell);

								flags = iCell.getParents().iterator();
								while (flags.hasNext()) {
									JCSFlowElement2 inode = (JCSFlowElement2) flags
											.next();

									int[] ncoords = parseCellIndex(inode.getParentKey());
									FlowCell iiCell = map.getCells()[ncoords[0]][ncoords[1]];

									task.seen.remove(iiCell);
								}

								task.seen.remove(cell);

								if (!node.getRule().startsWith("ELSE"))
									cell.forced = true;
							}
						}
					} 
					else 
					{
							// group is neither true nor false
							JCSLog.logTask(3, task.getTaskUid(), getClass(),
							"Unknown group between parent " + igrid
									+ " & child " + igridKey + ".");
					}
				}

			} 
			else 
			{
				JCSLog.logTask(3, task.getTaskUid(), getClass(), "Child " + igridKey + " has been called.");
			}
		}
	}
	
	
	/**
	 * Tests one link rule against a parent's status letter raj and return code rrc. IF(RETURN n)
	 * matches S, E or T with return code n; IF(SUCCESS), IF(FAILURE) and IF(TIMEOUT) match S, E
	 * and T; IF(COMPLETED) matches any letter but R, an empty one included; ELSE matches while the
	 * parent is not forced. Any other rule returns false.
	 */
	private boolean isConditionMet(String ruleType, String raj, int rrc, boolean forced)
	{
		if (ruleType.startsWith("IF")) 
		{
			// Example: for IF(RETURN 3) start is 3 and end is 11, giving rule "RETURN 3"; an IF
			// rule without a closing parenthesis makes substring throw.
			int start = ruleType.indexOf("(") + 1;
			int end = ruleType.indexOf(")");

			String rule = ruleType.substring(start, end).trim();
			if (rule.startsWith("RETURN")) 
			{
				int returnCode = 0;
				try 
				{
					// The number is read from seven characters past RETURN, the word plus one
					// separator; a non-numeric value is logged and leaves the code at 0.
					returnCode = Integer.parseInt(rule.substring(rule
							.indexOf("RETURN") + 7, rule.length()).trim());
				} 
				catch (NumberFormatException ex) 
				{
					JCSLog.logException(getClass(), ex);
				}

				// W status is not considered currently
				if ("S".equals(raj) || "E".equals(raj) || "T".equals(raj)) 
				{
					if (returnCode == rrc) 
					{
						return true;
					}
				}

			} 
			else			
				if (rule.startsWith("SUCCESS")) 
				{
					if ("S".equals(raj)) 
					{
						return true;
					}
				} 
				else
					if (rule.startsWith("FAILURE")) 
					{
						if ("E".equals(raj)) 
						{
							return true;
						}
					} 
					else
						if (rule.startsWith("TIMEOUT")) 
						{
							if ("T".equals(raj)) 
							{
								return true;
							}
						} 
						else
							if (rule.startsWith("COMPLETED")) 
							{
								if (!"R".equals(raj)) 
								{
									return true;
								}
							}
		} 
		else if (ruleType.startsWith("ELSE")) 
		{
			if (!forced)
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Turns a grid key into zero-based row and column: the first character is skipped, the digits
	 * before the first J give the row and those after it the column. Example: a key whose text
	 * after its first character is 2J3 gives {1, 2}. The key needs a J after its first character
	 * and numeric parts, or substring or parseInt throws.
	 */
	private int[] parseCellIndex(String e)
	{
		int[] coords = new int[2];
		
		int index = e.indexOf("J");
		
		int i = Integer.parseInt(e.substring(1, index));
		int j = Integer.parseInt(e.substring(index + 1));
		
		coords[0] = i - 1;
		coords[1] = j - 1;
		
		return coords;
	}
	
	/**
	 * Returns true only when no earlier run of this flow blocks the start. Previous tasks for this
	 * schedule and sequence are checked in order, and the first blocking one returns false: JCS
	 * status L, a failed downstream-synchronization check, or E, T or X without bypass. Finished
	 * runs (S, or E/T with bypass) are archived and removed from the queue; any other status
	 * neither blocks nor is removed.
	 */
	private boolean checkPreviousTasks()
	{
		// A failed lookup blocks the start as well, with an error logged but no reason written to
		// the task.
		if (!dbUtil.findPreviousTask(previousTasks, task.getScheduledDate(), task.getScheduledTime(), task.getJobAndFlowUid(), task.getSequenceNo()))
		{
			JCSLog.error(getClass(), "Error occurred when finding previous task : " + task.getTaskDescription());
			return false;
		}
		
		JobStream dir = new JobStream();
		
		for (int i = 0; i < previousTasks.size(); i++)
		{
			Map m = (Map)previousTasks.get(i);
			String ptaskUID =  (String)m.get("TaskUID");
			String jcsStatus =  (String)m.get("JCSStatus");
			String taskStatus =  (String)m.get("TaskStatus");
			// A missing BypassError is read as "1", so a failed previous run without that value is
			// bypassed.
			String byPassError =  (m.get("BypassError") == null)? "1" : (String)m.get("BypassError");
			
			if ("L".equals(jcsStatus))
			{
				dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
				return false;
			}
			
			if (!dir.isDownstreamSynchronized(ptaskUID))
			{
				String reason = "Previous task downstream synchronized check failed.";
				if (!task.getTaskMessage().startsWith(reason))
				{
					dbUtil.updateTaskReason(task.getTaskUid(), reason);
					task.setTaskMessage(reason);
				}

				return false;
			}
			
			// Previous task is done (or failed with bypassed error): remove it from the queue
			if (("1".equals(byPassError) && ("E".equals(taskStatus) || "T".equals(taskStatus))) || "S".equals(taskStatus))
			{
				// Once this task has started, the previous run's history is cleaned; before that,
				// the run is moved to the task log.
				if (task.started)
				{
					dbUtil.cleanTaskHistory(ptaskUID);
				}
				else
				{
					dbUtil.moveTaskToTaskLog(ptaskUID);
				}
				
				TaskQueueManager.getInstance().removeTask(ptaskUID);
			}
			else
				if (!"1".equals(byPassError) && ("E".equals(taskStatus) || "T".equals(taskStatus) || "X".equals(taskStatus)))
				{
					
					// equals rather than startsWith is used for this reason, so it is rewritten
					// whenever the stored message differs in any way.
					String reason = "Previous task is Error and BypassError is not true.";
					if (!task.getTaskMessage().equals(reason))
					{
						dbUtil.updateTaskReason(task.getTaskUid(), reason);
						task.setTaskMessage(reason);
					}
					return false;
				}
			
		}
		
		return true;
	}
	
	/**
	 * Linear search of the cached flow-map list: the stored UID is trimmed and compared ignoring
	 * case, the argument is not trimmed, the first match wins and null means none.
	 */
	private String findFlowMapByJob(String agName)
	{
		List flowMapList = DataStoreSingleton.getInstance().getFlowMapList();

		for (int i = 0; i < flowMapList.size(); i++)
		{
			VOJobFlowMap afm = (VOJobFlowMap)flowMapList.get(i);
			
			if (afm.getJobAndFlowUid().trim().equalsIgnoreCase(agName))
			{
				return afm.getFlowMapPath();
			}
		}
		
		return null;
	}
	
	/**
	 * Same search over the cached flow-mask list by flow name; callers turn null into an empty
	 * FlowMask.
	 */
	private String findFlowMaskByJob(String jobName)
	{
		List flowMaskList = DataStoreSingleton.getInstance().getFlowMaskList();

		for (int i = 0; i < flowMaskList.size(); i++)
		{
			VOJobFlowMask afm = (VOJobFlowMask)flowMaskList.get(i);
			
			if (afm.getFlowName().trim().equalsIgnoreCase(jobName))
			{
				return afm.getFlowMaskPath(); // XML mask path
			}
		}
		
		return null;
	}
	
		

	/**
	 * Starts one cell's job as a child task. A job not yet registered in the dependency tool needs
	 * a Job row, or JCSDataFormatException is thrown; it gets a new UUID, a Task row, a worker id
	 * read back from that row and a queue entry. A registered job reuses its task object, reset to
	 * Q/W, when the flow and that task both have execution count -1 or the flow's count is 0.
	 * Either way the cell gets the task UID only when the database write succeeds.
	 */
	private void createChildTask(FlowCell cell) throws JCSDataFormatException
	{
		String obiName = cell.getJobName(); 
		// The flow level is the cell's one-based row, so a cell at row index 2 becomes level 3.
		int taskLevel = parseCellIndex(cell.getGridKey())[0] + 1;
		
		VOJob jobObj = findJob(obiName);
		
		if (task.flowDependencyTool.findRegisteredTask(obiName) == null)
		{
			if (jobObj == null)
			{
				throw new JCSDataFormatException("Task has no related Job [" + obiName + "] in Job Table.");
			}
			
			String taskuid = UUID.randomUUID().toString();

			TaskBaseObject newTask = new TaskBaseObject(taskuid);
			
			newTask.setTaskType("X");

			String taskDate = "";
			
			if (task.ready)
			{
				taskDate = buildTaskDate(jobObj);
			}
			else
			{
				taskDate = task.getHostName();
			}
			
			// Children carry the flow's pending count minus one; since handleWaitingTask raises
			// the count before dispatch, a first run at count 1 gives its children 0.
			newTask.setPendingCount(task.getPendingCount() - 1);
			
			newTask.setJobAndFlowUid(obiName);
			newTask.setFrequencyUid("*JCSFlow*");
			newTask.setScheduledDate(task.getScheduledDate());
			newTask.setScheduledTime(task.getScheduledTime());

			newTask.setJcsStatus("Q");
			newTask.setTaskStatus("W");
			newTask.setTxDate(taskDate);
			newTask.setTimeZone(task.jobFlow.getTimeZone());
			
			newTask.setActiveFlag(task.getActiveFlag());
			
			newTask.setByPassError(jobObj.getByPassError());
			newTask.setPriority(jobObj.getPriority());
			// The job's own active flag replaces the one copied from the flow task a few lines
			// above.
			newTask.setActiveFlag(jobObj.getActiveFlag());
				
			newTask.setTaskMessage("");
			
			newTask.setFlowTaskUid(task.getTaskUid());
			newTask.setFlowUid(task.flowDependencyTool.getFlowMap().getFlowUid());
			newTask.setFlowLevel(taskLevel);
			
			newTask.setOutputPath(task.getOutputPath());
			newTask.setStartToNow();
			newTask.setSuspended(task.isSuspended());
						
			// The flow task's upstream dependency decides whether dependency rules are copied, and
			// its retryable flag becomes the skipsync option in XMLData.
			if (insertTask(newTask, task.hasUpstreamDependency(), task.getRetryable().booleanValue()))
			{
				// The worker id is read back from the inserted row; 0 comes back for no row or a
				// failed query.
				newTask.setWorkerId(String.valueOf(queryWorkerId(taskuid).intValue()));
				
				task.flowDependencyTool.markDispatched(obiName);
				
				TaskQueueManager.getInstance().addTask(newTask);
				cell.setTaskUid(taskuid);
			}
		}
		else
		{
			
			TaskBaseObject ctask = task.flowDependencyTool.getTaskObject(obiName);
			
			// && binds before ||, so the test reads (flow -1 and child -1) or flow 0; otherwise
			// the registered task is left untouched and the cell keeps its previous UID.
			if (task.getExecutionCount() == -1 && ctask.getExecutionCount() == -1 || task.getExecutionCount() == 0)			
			{
				ctask.setJcsStatus("Q");
				ctask.setTaskStatus("W");
				ctask.setOutputPath(task.getOutputPath());
				ctask.setStartToNow();
				ctask.setSuspended(task.isSuspended());
				ctask.setActiveFlag(task.getActiveFlag());
				
				if (task.flowDependencyTool.updateTaskState(obiName, "Q", "W", "S", task.getActiveFlag()))
				{
					ctask.setWorkerId(String.valueOf(queryWorkerId(ctask.getTaskUid()).intValue()));
					
					task.flowDependencyTool.markDispatched(obiName);
					
					TaskQueueManager.getInstance().addTask(ctask);
					cell.setTaskUid(ctask.getTaskUid());
				}
			}
		}
	}
	
	/**
	 * Forces a cell's result from the mask: tmpReturn S in any case gives S, anything else E, with
	 * the masked return code or 0 when it is not numeric. Setting resolved lets evaluateFlowStatus
	 * and dispatchChildren use this result when the cell has no queue entry.
	 */
	private void applyMaskElement (FlowMaskElement e, FlowCell cell)
	{
		String rc = e.getTmpReturn();
		int returnCode = 0;
		
		try
		{
			returnCode = Integer.parseInt(e.getTmpReturnCode());
		}
		catch (NumberFormatException ex)
		{
			
		}
		
		if ("S".equalsIgnoreCase(rc))
		{
			cell.setStatus("S");
			cell.setReturnCode(returnCode);
		}
		else
		{
			cell.setStatus("E");
			cell.setReturnCode(returnCode);
		}
		
		cell.setResolved(true);
	}
	
	/**
	 * Resolves a link-masked cell as success with return code 0, so it is treated like a finished
	 * job that never had a task.
	 */
	private void markCellSuccess (FlowCell cell)
	{
		cell.setStatus("S");
		cell.setReturnCode(0);
		cell.setResolved(true);
	}
	
	private final VOJob findJob(String obiName)
	{
		return DataStoreSingleton.getInstance().getJob(obiName);
	}
	
	
	
	public boolean isRegistered(String gridName)
	{
		return registeredNames.containsKey(gridName);
	}

	// ELSE elements are moved to the end
	private List orderElements(List elements)
	{
		// Non-ELSE links are pushed to the front and links whose rule is exactly ELSE, in any
		// case, are appended, so ELSE comes last and the others end up reversed. Example: [A,
		// ELSE, B] becomes [B, A, ELSE].
		LinkedList nodes = new LinkedList();
		
		Iterator i = elements.iterator();
		while (i.hasNext())
		{
			JCSFlowElement2 node = (JCSFlowElement2)i.next();
			
			if ("ELSE".equalsIgnoreCase(node.getRule()))
				nodes.addLast(node);
			else
				nodes.addFirst(node);
		}
		
		return nodes;
	}
	
	
	/**
	 * Inserts the child's Task row with JCS status Q and task status W, retrying every two seconds
	 * until the pool hands out an available connection; an interrupt during the wait returns
	 * false. With upstreamSync the job's active dependency rules are copied to TaskDependencyRule
	 * under the new task UID, and true comes back only if every statement succeeded. The
	 * connection is released on every path.
	 */
	private boolean insertTask(TaskBaseObject task, boolean upstreamSync, boolean skipSync)
	{
		JDBCAccess db = null;

		while (true)
		{
			db = ConnectionPool.getInstance().getAccess(this.getClass());

			if (db.isAvailable())
			{
				try
				{
					StringBuilder sql = new StringBuilder();
					// Text values pass through escapeLiteral; numeric fields are appended as they
					// are.
					sql.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, TimeWindowBegin, TimeWindowEnd, Priority, ExternalID, FlowTaskUID, FlowUID, FlowLevel, Reason, XMLData) values ('");
					sql.append(escapeLiteral(task.getTaskUid())).append("', ").append(task.getPendingCount()).append(",'X', '").append(escapeLiteral(task.getJobAndFlowUid())).append("', '*JCSFlow*', ").append(task.getScheduledDate()).append(", ").append(task.getScheduledTime())
							.append(", 'Q', 'W'")
							.append(", '").append(escapeLiteral(task.getHostName())).append("'").append(", '").append(escapeLiteral(task.getByPassError())).append("'")
							.append(", '").append(escapeLiteral(task.getActiveFlag())).append("'").append(", ").append(task.getTimeWindowBegin()).append(", ").append(task.getTimeWindowEnd())
							.append(", ").append(task.getPriority())
							.append(", '").append(escapeLiteral(task.getOutputPath())).append("'")			
							.append(", '").append(escapeLiteral(task.getFlowTaskUid())).append("', '").append(escapeLiteral(task.getFlowUid())).append("'")
							.append(", ").append(task.getFlowLevel())
							.append(", ''")
							.append(", '<xmldata><options><prop name=\"skipsync\" value=\"").append((skipSync ? "1" : "0")).append("\"/></options></xmldata>')");

					boolean success = db.executeUpdate(sql.toString());
					
					// insert upstream info if exists
					if (success && upstreamSync)
					{
							success = db.executeUpdate("INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) SELECT '" + escapeLiteral(task.getTaskUid())
									+ "', DepJobUID, Activate, Rule, Synchronized, Major  FROM JobDependencyRule WHERE JobUID='"
									+ escapeLiteral(task.getJobAndFlowUid()) + "' AND Activate='1'");
					}

					if (success)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				finally
				{
					ConnectionPool.getInstance().releaseAccess(this.getClass(), db);
				}
			}
			else
			{
				ConnectionPool.getInstance().releaseAccess(this.getClass(), db);
				
				try
				{
					Thread.sleep(2000L);
				}
				catch (InterruptedException e)
				{
					JCSLog.logSystem(2, getClass(), "Interrupted.");
					return false;
				}
			}
		}
		
		
	}

	/**
	 * Reads WOID for the task with the same wait-and-retry loop as insertTask; no row, a
	 * SQLException or an interrupt all give 0.
	 */
	private Integer queryWorkerId(String taskUid)
	{
		JDBCAccess db = null;
		ResultSet rs = null;
		
		while (true)
		{
			db = ConnectionPool.getInstance().getAccess(this.getClass());

			if (db.isAvailable())
			{
				
				try
				{
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT WOID From Task Where TaskUID = '" + escapeLiteral(taskUid) + "'");

					rs = db.executeQuery(sql.toString());
					if (rs.next())
					{
						return rs.getInt(1);
					}
				}
				catch (SQLException ex)
				{
					JCSLog.logException(getClass(), ex);
				}
				finally
				{
					try 
					{
						if (rs != null)
							rs.close();
						
					} catch (SQLException e) {
						
						JCSLog.logException(getClass(), e);
						
					}
					
					ConnectionPool.getInstance().releaseAccess(this.getClass(), db);
				}
				
				return 0;
			}
			else
			{
				ConnectionPool.getInstance().releaseAccess(this.getClass(), db);

				try
				{
					Thread.sleep(2000L);
				}
				catch (InterruptedException e)
				{
					
					JCSLog.logSystem(2, getClass(), "Interrupted.");
					
					return 0;
				}
			}
		}
		
		
	}
	
	/**
	 * True when now lies inside the flow's online/offline window, an empty bound being open. Times
	 * compare as strings in yyyy-MM-dd HH:mm form, so the stored values must use exactly that
	 * form: an online time later than the formatted current time compares greater and keeps the
	 * task waiting, and an offline time earlier than it compares smaller and does the same.
	 */
	private boolean isWithinTimeWindow()
	{
		String onlineTime = task.jobFlow.getOnlineTime();
		String offlineTime = task.jobFlow.getOfflineTime();
		
		if (onlineTime.isEmpty() && offlineTime.isEmpty())
		{
			return true;
		}
		else
		{
			String currentTime = dateTimeFormat.format(new Date());
			
			if (!onlineTime.isEmpty())
			{
				if (onlineTime.compareTo(currentTime) > 0)
				{
					return false;
				}
			}
	
			if (!offlineTime.isEmpty())
			{
				if (offlineTime.compareTo(currentTime) < 0)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Computes the child job's TX date from the flow's scheduled time, the job's last stored TX
	 * date and its mode and offset, holding one pooled connection for both queries. Any exception,
	 * including scheduled text that does not parse, or an interrupt while waiting, gives today's
	 * date as yyyy-MM-dd.
	 */
	private String buildTaskDate(VOJob job)
	{
		JDBCAccess db = null;
		
		while (true)
		{
			db = ConnectionPool.getInstance().getAccess(this.getClass());

			if (db.isAvailable())
			{
				try
				{
					Calendar fCalendar = Calendar.getInstance();
					// The scheduled text is parsed with the same yyyy-MM-dd HH:mm pattern, so it
					// must be in that form.
					fCalendar.setTime(dateTimeFormat.parse(task.getScheduledText()));
	
					return SystemDataGenerator.generateTxDate(fCalendar, queryTxDate(job.getJobUid(), db), job.getTxDateMode(), job.getTxDateOffset(), job.getJobUid(), db);
				}
				catch (Exception ex)
				{
					JCSLog.logException(getClass(), ex);
				}
				finally
				{
					ConnectionPool.getInstance().releaseAccess(this.getClass(), db);
				}
					
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}
			else
			{
				ConnectionPool.getInstance().releaseAccess(this.getClass(), db);
		
				try
				{
					Thread.sleep(2000L);
				}
				catch (InterruptedException e)
				{
					JCSLog.logSystem(2, getClass(), "Interrupted.");
					return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				}
			}
		}
	}


	/**
	 * Reads the job's stored TX date on the caller's connection and leaves that connection open;
	 * with no row or a SQL error the empty string is passed to toCalendar.
	 */
	private Calendar queryTxDate(String jobUID, JDBCAccess db)
	{
		String sql = "SELECT * FROM JobTxDate WHERE JobUID = '" + escapeLiteral(jobUID) + "'";
		ResultSet rs = null;

		String txDate = "";
		rs = db.executeQuery(sql);
		
		try
		{
			if (rs.next())
			{
				txDate = rs.getString("TXDate");
			}
		}
		catch (SQLException e)
		{
			JCSLog.logException(getClass(), e);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (SQLException e)
			{
				JCSLog.logException(getClass(), e);
			}
		}
		
		return SystemDataGenerator.toCalendar(txDate);
	}

	/**
	 * Doubles each single quote so the value can sit between quotes in the SQL text, for example
	 * a'b becomes a''b; a null value becomes the text null.
	 */
	private static String escapeLiteral(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
}
