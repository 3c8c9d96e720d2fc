/*
 * Runs one scheduled task through its life cycle on the server side. dispatchTask reads the task's
 * state flags and hands it to a handler for waiting, held, pending, stopping, lost, running, retry
 * or plain pending work. A waiting task must pass a chain of gates before an agent slot is
 * reserved and its first step is sent: previous tasks, confirmation, time window, meta-table use,
 * exclusion and stream dependencies, agent licence, liveness and capacity, and the job mutex. A
 * running task is polled: executeJobStep asks the agent for the step's status, collects output and
 * counters, writes step logs and sets task.remark, and runTask reads remark to advance, finish,
 * retry or fail the task. Every method works on the one TaskBaseObject given to setTask, together
 * with the pending vector and the shared helpers, so setTask must be called before dispatchTask.
 */
package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.server.dependency.JobDependencyCheck;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.stream.JobStream;
import com.lanmeren.jcs.server.utility.JCSException;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.license.licensing.LicenseManager;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.dependency.JCSDependencyException;
import com.lanmeren.jcs.server.dispatcher.FileItem;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOJobSourceMetaTable;
import com.lanmeren.jcs.server.repository.VOJobTargetMetaTable;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.lanmeren.jcs.resource.monitor.StepStatisticModel;
import com.lanmeren.jcs.server.dispatcher.DomainResourceManager;
import com.lanmeren.jcs.server.dispatcher.JobDispatcherServiceMessage;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLHandler;
import com.lanmeren.jcs.server.repository.VODomainResource;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.File;
import com.lanmeren.jcs.server.agent.AgentTimeHolder;
import com.lanmeren.jcs.server.cryptogram.Crypto;
import com.lanmeren.jcs.server.dispatcher.JCSJobStepPostcondition;
import com.lanmeren.jcs.server.xml.record.TrinityRecord;
import com.lanmeren.jcs.server.xml.record.TrinityRecordParser;
import com.lanmeren.jcs.cryptogram.Base64Handler;
import com.lanmeren.jcs.server.utility.GZIPHandler;
import java.io.ByteArrayInputStream;
import com.lanmeren.jcs.server.dispatcher.ConnectionType;
import java.util.Iterator;
import com.lanmeren.jcs.server.xml.dm.DMAttributeUtility;
import com.lanmeren.jcs.server.xml.dm.DMParser;
import com.lanmeren.jcs.server.xml.dm.DMXMLGenerator;
import com.lanmeren.jcs.server.xml.dm.VODataManagement;
import com.lanmeren.jcs.server.xml.dm.bigdata.BDParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import com.lanmeren.jcs.resource.monitor.MonitorDBOperation;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class  JCSWorkerJob {
	// Temporary directory read from the server properties once, when the instance is created.
	private final String serverTmpPath   = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");
	// Polling interval in seconds that the public runStep sleeps between reads of the job's
	// activate flag. Integer.valueOf throws NumberFormatException while the object is being built
	// if the property is missing or not numeric, so no worker can be created without it.
	private final int checkStatusTime    = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
	// When this property equals "true" in any case, dispatchTask sends a clear2 command for the
	// task's output file after a running task finishes. Any other value, or a missing property,
	// skips that command.
	private final String useClearCmd     = PropertyReader.getProperty("USE_CLEAR_CMD2");

	// Label text that describeJob puts into every log prefix. It does not affect scheduling.
	private String message = "";
	// The task this worker acts on. It is null until setTask is called, and most methods
	// dereference it and task.job without a null check, so the order of calls matters.
	private TaskBaseObject task = null; 
	// When true, collectExecutionOutput asks the agent for zipped output and decodes the Base64
	// GZIP reply. runStep also passes it to buildStepParams, which then compresses generated
	// data-management XML into a dmzip element.
	private boolean abortRequested = false;
	// Receives one map per earlier task of the same job from dbUtil.findPreviousTask.
	// checkPreviousTasks and cleanPreviousTasks read the TaskUID, JCSStatus, TaskStatus, TaskType,
	// FlowUid and BypassError keys from each entry.
	private Vector pending = new Vector<>();
	// Helper objects owned by this worker. xmlUtil parses step and connection XML, dbUtil does
	// every repository read and write, and communication sends raw command strings to agents and
	// returns their replies.
	private XMLDataUtility xmlUtil = new XMLDataUtility();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	private JCSWorkerCommunication communication = new JCSWorkerCommunication();


	/**
	 * JCSWorkerJob
	 * 
	 * Constructs a new instance of JCSWorkerJob
	 */
	public JCSWorkerJob() {
		
	}
	
	/**
	 * JCSWorkerJob
	 * 
	 * Constructs a new instance of JCSWorkerJob using a constructor which takes a parameter.
	 * 
	 * @param messageText String - message to be stored as field of current instance
	 */
	public JCSWorkerJob(String messageText) {
		message = messageText;		 		
	}
	
	/**
	 * setJobText
	 * 
	 * Set text of this instance 
	 * 
	 * @param messageText String - text of current instance
	 * 
	 * @return none
	 */
	public void setJobText(String messageText) {
		message = messageText; 	 
	}	
	
	/**
	 * setTask
	 * 
	 * Set task of this instance 
	 * 
	 * @param task TaskBaseObject - task of current instance
	 * 
	 * @return none
	 */
	public void setTask(TaskBaseObject task) {
		// Must be called before dispatchTask or notifyWaitingTimeout's callers use this worker.
		// The field is also read by the private helpers, which assume it holds a task with a
		// loaded job.
		this.task = task;
	}

	
	/**
	 * checkPreviousTasks
	 * 
	 * Check that the previous tasks of this task are finished.
	 * 
	 * @return boolean - true if the task may proceed
	 */
	private boolean checkPreviousTasks() {
		// X type job: clean up the previous tasks and proceed
		if ("X".equals(task.job.getJobType())) {
			// An X type job tries once to claim the queue key for its job and runs the cleanup
			// only if the claim succeeds. A claim held by another worker skips the cleanup, but
			// the method still returns true, so X jobs are not held back by earlier tasks here.
			if(this.acquireTaskQueue()){
				// The key is released in finally, so an exception from the cleanup cannot leave
				// the job's queue key claimed and block later X tasks of the same job.
				try{
					this.cleanPreviousTasks();
				}
				finally{
					this.releaseTaskQueue();	
				}
			}
			
			// Shown for X jobs whether or not the cleanup ran; the status checks below apply to
			// the other job types.
			return true;
		}
		// Loads the earlier tasks for this job into pending, using the task date, time and
		// previous-task key. If the lookup fails, the task is blocked and the reason is written to
		// the repository so operators can see why it waits.
		if (!this.dbUtil.findPreviousTask(pending, task.getTaskDate(), task.getTaskTime(), task.getJobUid(), task.getPreviousTaskKey())) {
			this.dbUtil.updateTaskReason(task.getTaskUid(), "Error occurred when finding previous task.");
			return false;
		}
		// A single JobStream instance is reused for the upstream check of every earlier task in
		// the loop below.
		JobStream stream = new JobStream();
		for(int i = 0 ; i < pending.size() ; i++) {
			// Each pending entry is a string map. The status keys come from separate columns:
			// JCSStatus carries states such as L, TaskStatus carries run states such as E, T, S,
			// O, W and R, and TaskType carries the kind letter.
			Map<String, String> map = (Map) pending.get(i);
	    	String preTaskId = map.get("TaskUID");
	    	String preTaskStatus = map.get("JCSStatus");
	    	String preRunStatus = map.get("TaskStatus");
	    	String preTaskKind = map.get("TaskType");
	    	// A missing FlowUid becomes an empty string, so the flow filter below does not skip
	    	// that task. A missing BypassError defaults to "1", which lets an earlier error or
	    	// timeout be cleaned up instead of blocking.
	    	String preFlowUid = map.get("FlowUid")==null?"":map.get("FlowUid");
	    	String preByb = map.get("BypassError")==null?"1":map.get("BypassError");
	    	// check previous task based on task subgroup
	    	if ((task.isFlowTask() && "X".equals(preTaskKind)) || (task.isEventTask() && "Y".equals(preTaskKind)) 
	    		|| (!task.isFlowTask() && !task.isEventTask() && "J".equals(preTaskKind))) {
	    		// The enclosing test keeps only earlier tasks of this task's own kind: X for flow
	    		// tasks, Y for event tasks and J for plain tasks. Inside it, an earlier task bound
	    		// to a different flow is skipped. For example, a flow task of flow F1 ignores an
	    		// entry with FlowUid F2 but inspects entries with FlowUid F1 or an empty FlowUid.
	    		if (!preFlowUid.isEmpty() && !preFlowUid.equals(task.getFlowUid()))
					continue;
	    		// check by status
		    	if ("L".equals(preTaskStatus)) {
		    		// can not proceed if previous job lost
		    		this.dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
		    		// A Lost earlier task of the same kind blocks this one outright. The reason is
		    		// written to the repository, and task.reason in memory is left as it was.
		    		return false;
		    	}
				// The earlier task must also pass JobStream's upstream check. If it fails, the
				// reason is stored once, guarded by startsWith so repeated polls do not rewrite
				// the same text, and the task stays blocked.
				if (!stream.checkUpstreamTasks(preTaskId)){
					String msg = "Previous task downstream synchronized check failed.";
					if(!task.getReason().startsWith(msg))
					{	
						this.dbUtil.updateTaskReason(task.getTaskUid(), msg);
		    			task.setReason(msg);
					}
					return false;
				}
		    	// clean up task.
		    	if (("1".equals(preByb) && ("E".equals(preRunStatus) || "T".equals(preRunStatus))) 
		    			|| "S".equals(preRunStatus) || "O".equals(preRunStatus)){
		    		// Earlier tasks that ended S or O, or that ended E or T with bypass on, are
		    		// retired. Their history is cleaned if this task has already started,
		    		// otherwise they are moved to the task log. In both cases they are removed
		    		// from the in-memory queue and the loop moves on.
		    		if (task.started) 
		    			dbUtil.cleanTaskHistory(preTaskId);
		    		else
		    			dbUtil.moveTaskToTaskLog(preTaskId);
					// Removing the task from the queue manager keeps the retired entry from being
					// dispatched again after its rows have been moved or cleaned.
					TaskQueueManager.getInstance().removeTask(preTaskId);
		    		continue;
		    	}
	    	}
	    	// Reached for earlier tasks of any kind that were not retired or skipped above. An
	    	// error or timeout without bypass blocks, and so does any earlier task still waiting
	    	// or running. For example, a plain task is held while an earlier X kind task of the
	    	// same job has TaskStatus R.
	    	if (!"X".equals(task.job.getJobType())){
	    		if (!"1".equals(preByb) && "E".equals(preRunStatus)){
		    		String msg = "Previous task is Error and BypassError is not true.";
		    		// Here the reason is compared with equals rather than startsWith, so the
		    		// repository write happens only when the text actually changes between polls.
		    		if(!task.getReason().equals(msg)){
		    			this.dbUtil.updateTaskReason(task.getTaskUid(), msg);
		    			task.setReason(msg);
		    		} 
		    		return false;
		    	}	else if (!"1".equals(preByb) && "T".equals(preRunStatus)){
		    		String msg = "Previous task is Timeout and BypassError is not true.";
		    		if(!task.getReason().equals(msg)) { 
		    			this.dbUtil.updateTaskReason(task.getTaskUid(), msg);
		    			task.setReason(msg);
		    		}
		    		return false;
		    	}	else if ("W".equals(preRunStatus) || "R".equals(preRunStatus)){
		    		String msg = "Found earlier task is not completed yet.";
		    		if(!task.getReason().startsWith(msg)){
		    			this.dbUtil.updateTaskReason(task.getTaskUid(), msg);
		    			task.setReason(msg);
		    		}
		    		return false;
		    	}
	    	}
		}
		// No earlier task blocked this one. This includes the case where pending is empty.
		return true;
	}
	
	
	/**
	 *   acquireTaskQueue
	 *   
	 *   If attempt acquire task queue failed, then this job should be deferred
	 *   
	 *   @return true if job queue is acquired, otherwise return false
	 */
	private boolean acquireTaskQueue(){
		// Without a job there is no key to claim, so false is returned and the caller skips the
		// cleanup.
		if(task.job == null) return false;
		
		try{
			// tryAcquireKey runs under the queue manager's write lock so that testing and claiming
			// the job key cannot interleave with another writer. The write lock is dropped in
			// finally whether or not the key was won, but the key itself stays claimed until
			// releaseTaskQueue.
			TaskQueueManager.getInstance().lockWrite();
			if(!TaskQueueManager.getInstance().tryAcquireKey(task.job.getJobUid())){
				return false;
			}
			return true;	
		}
		finally{
			TaskQueueManager.getInstance().unlockWrite();
		}			
	}
	
	/**
	 *  releaseTaskQueue
	 *  
	 *  If previous task clean is finished, then need release the related batch lock
	 *  
	 */
	private void releaseTaskQueue(){
		if(task.job == null) return;
		// Gives back the per-job key taken by acquireTaskQueue. Call it only after a successful
		// acquire, as checkPreviousTasks does in its finally block.
		TaskQueueManager.getInstance().releaseKey(task.job.getJobUid());
	}
	
	
	/***
	 * cleanPreviousTasks
	 * 
	 * Clean previous tasks related to an X type job
	 * 
	 * @return always true
	 * 
	 */
	private boolean cleanPreviousTasks() {
		
		// Uses the same lookup as checkPreviousTasks. If the lookup fails, the reason is recorded
		// but true is returned, since the caller ignores the result and lets X jobs proceed
		// anyway.
		if (!dbUtil.findPreviousTask(pending, task.getTaskDate(), task.getTaskTime(), task.getJobUid(), task.getPreviousTaskKey())) {
			dbUtil.updateTaskReason(task.getTaskUid(), "Error occurred when finding previous task.");
			return true;
		}
		for(int i = 0 ; i < pending.size() ; i++) {
			Map<String, String> map = (Map) pending.get(i);
	    	String preTaskId = map.get("TaskUID");
	    	String preTaskStatus = map.get("JCSStatus");
	    	String preRunStatus = map.get("TaskStatus");
	    	String preFlowUid = map.get("FlowUid")==null?"":map.get("FlowUid");
	    	String preTaskKind = map.get("TaskType");
	    	// check previous task based on task subgroup
	    	if ((task.isFlowTask() && "X".equals(preTaskKind)) || (task.isEventTask() && "Y".equals(preTaskKind)) 
	    		|| (!task.isFlowTask() && !task.isEventTask() && "J".equals(preTaskKind))) {
	    		if (!preFlowUid.isEmpty() && !preFlowUid.equals(task.getFlowUid()))
					continue;
	    		// BypassError is read inside the kind filter here, with the same default of "1" as
	    		// in checkPreviousTasks.
	    		String preByb = map.get("BypassError")==null?"1":map.get("BypassError");
		    	// check by status
		    	if ("L".equals(preTaskStatus)) {
		    		// lost task
		    		dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
		    	}	else if (("1".equals(preByb) && ("E".equals(preRunStatus) || "T".equals(preRunStatus))) 
		    			|| "S".equals(preRunStatus) || "O".equals(preRunStatus)){
		    		// Retires finished, or bypassed failed or timed-out, earlier tasks the same
		    		// way checkPreviousTasks does. A Lost earlier task only records a reason and
		    		// does not stop the cleanup loop.
		    		if(task.started)
		    			dbUtil.cleanTaskHistory(preTaskId);
		    		else
		    			dbUtil.moveTaskToTaskLog(preTaskId);	    	
					TaskQueueManager.getInstance().removeTask(preTaskId);
		    	}
	    	}
		}
		
		// The return value does not depend on what was cleaned; it is true on every path.
		return true;
	}
	
	
	/**
	 * notifyWaitingTimeout
	 * 
	 * Check waiting timeout and send event trigger if over time
	 * 
	 * @return void
	 */
	public void notifyWaitingTimeout(TaskBaseObject task) {
		// The task to check is passed in rather than read from the field, though the notice below
		// still sends this.task.paramMap as its variables.
		String taskId = task.getTaskUid();
		String taskName = "";
		String taskCommand = "";
		if (task.job != null) {
			taskName = task.job.getJobName();
			// The job's timeout setting is XML that is parsed into a map. A job without a setting,
			// or whose setting lacks a waitingtime key, gets no waiting notice.
			taskCommand = task.job.getTimeoutSetting();
		}
		if (taskCommand == null || taskCommand.length() == 0) {
			return;
		}
		XMLDataUtility util = new XMLDataUtility();
		Map dataMap = util.parseToMap(taskCommand);
		String waitingTime = (String) dataMap.get("waitingtime");
		if (waitingTime == null)
			return;
		int limitTime = 0;
		try {
			// waitingtime is a whole number of minutes. A non-numeric value is logged and the
			// check is abandoned for this call.
			limitTime = Integer.parseInt(waitingTime);
		} catch (NumberFormatException e) {
    	    JCSLog.logException(this.getClass(), e);
    	    return;
		}
    	// The age is measured from the task's own date and time, not from when the task entered
    	// the queue, so a task created late starts with part of its allowance already used.
    	Calendar c = SystemDataGenerator.parseDateTime(String.valueOf(task.getTaskDate()), String.valueOf(task.getTaskTime()));
    	long passTime = System.currentTimeMillis() - c.getTimeInMillis();
    	// Example: waitingtime 30 gives a limit of 30 * 60 * 1000 = 1,800,000 ms. A task 31
    	// minutes old with flowCompleted still false sends one notice and sets flowCompleted,
    	// which stops further notices from this check.
    	if (passTime > (limitTime * 60 * 1000) && !task.flowCompleted) {
			String jobUID = task.getJobUid();
			NoticeManager fm = NoticeManager.createAndLoad(task.taskCode, task.groupCode, jobUID);
			fm.notifyTarget(taskName, taskId, this.task.paramMap);
			task.flowCompleted = true;
    	}
	}	
	
	/**
	 * dispatchTask
	 * 
	 * Process the task according to its current status
	 * 
	 * @return boolean - false if the task was not processed
	 */
	public boolean dispatchTask() throws JCSDataFormatException, AgentCommException {
		try
	    {        
	    	// The order of the tests matters. Removed and check-requested tasks leave first.
	    	// Combinations of waiting, pending, stopping and lost with the hold, running or error
	    	// flags are tested before the plain running, retry and pending states. A false return
	    	// tells the caller the task was not processed this round.
	    	if (task.isRemoved()) {
	    		//Remove this kind of task from queue
	    		return false;
	    	} 
	    	// A check request is acknowledged by marking the task checked. Nothing else is done
	    	// with it in this call.
	    	if(task.isCheckRequested()){
	    		task.setChecked(true);
	    		return false;
	    	}
	    	else if (task.isWaiting() && !task.isHold() ) {
	    		// After the waiting gates run, a task that is still waiting and has a waiting
	    		// timeout configured is tested for the waiting-time notice.
	    		this.processWaitingTask();
	    		if (task.hasWaitingTimeout() && task.isWaiting()) {
	    			notifyWaitingTimeout(task);
	    		}
	    		return true;
	    	}
	    	else if (task.isWaiting() && task.isHold()) {
	    		// A waiting task on hold is retried against its domain resources and agent slot
	    		// instead of going through the full waiting gates.
	    		this.processWaitingHoldTask();
	    		return true;
	    	}
	    	else if (task.isPending() && task.isHold()) {
	    		// A pending task on hold takes the same resource and slot path as a waiting held
	    		// task, but ends in P rather than W when it is held again.
	    		this.processPendingHoldTask();
	    		return true;
	    	}
	    	else if (task.isStopping() && task.isRunning()) {
	    		// Stopping a running task sends the stop command and then queries the step once.
	    		// The log line below is written only if the task is still marked stopping
	    		// afterwards.
	    		this.processStopRunningTask();
	    		if (task.isStopping()) {	    			
	    			JCSLog.log(1, getClass(), "Stop task, " + task.getTaskDescription());
	    		}
	    		// A stop that finished the task moves its received files to the complete or error
	    		// directory. A failure during the move is only logged, so the stop still counts as
	    		// handled.
	    		if (task.isFinished()) {
		    		try {
	                    this.moveFilesByStatus();		    				
					} catch (Exception e) {
						JCSLog.logException(getClass(), e);
					}
		    		// Flow and event tasks touch the running-task entry identified by
		    		// getErrorText() once they finish, in both the stop and the run paths.
		    		if (task.isFlowTask() || task.isEventTask()) {
		    			TaskQueueManager.getInstance().touchRunningTask(task.getErrorText(), null);
		    		}
				}
	    		return true;
	    	}
	    	else if (task.isLost() && task.isRunning()) {
	    		// A running task whose status is lost is either resumed, failed or retried,
	    		// depending on whether its agent is alive or dead.
	    		processLostRunningTask();
	    		return true;
	    	}
	    	else if (task.isLost() && task.isError()) {
	    		// A lost task already in error is reopened when its agent is alive again,
	    		// otherwise released.
	    		processLostErrorTask();
	    		return true;
	    	}
	    	else if (task.isRunning()) {
	    		// runTask advances a running task by one poll. Once the task has finished, an
	    		// optional clear2 command removes the agent's output file, and flow or event tasks
	    		// touch the running-task entry.
	    		this.runTask();
	    		if (task.isFinished()) {
	    			// send command to clear output
                    if (useClearCmd != null && "true".equalsIgnoreCase(useClearCmd))
                    	sendClearOutputCommand();
		    		if (task.isFlowTask() || task.isEventTask()){
		    			TaskQueueManager.getInstance().touchRunningTask(task.getErrorText(), null);
		    		}				
	    		}
	    		
	    		// Received files are moved on every poll of a running task, not only at the end.
	    		// moveFilesByStatus returns early unless the status is S, E or X. An
	    		// AgentCommException from the move reaches the caller unchanged.
	    		try {
		    		this.moveFilesByStatus();
				} catch	(AgentCommException e) {
					throw e;
				}
	    		
	    		return true;
	    	}
	    	else if (task.isRetry()) {
	    		processRetryTask();
	    		return true;
	       	} 
	    	else if (task.isPending()) {
	    		processPendingTask();
	    		return true;
	       	} 
	    	else {
	    		// A task matching none of the states is logged and reported as unprocessed so the
	    		// caller can drop it.
	    		JCSLog.log(3, getClass(), "Unknown task, remove it: " + task.toString());
	    		JCSLog.print("Unknown task, remove it: " + task.toString());
	    		return false;
	    	}
	    }
	    catch (Exception e)
	    {
	    	//if the task is canceled, then force to clean the resource related to this task.
	    	if(task.canceled){
	    		// Any exception is rethrown, but first the domain resources bound for the current
	    		// step are returned. task.canceled is set when checkResources succeeds and means
	    		// those resources are held, so clearing it here prevents a second release.
	    		this.releaseDomainResources();
	    		task.canceled = false;
	    	}
	    	throw e;
	    }	
	}
	
	/**
	 * processWaitingTask
	 * 
	 * Process waiting task including initialization of task variables, validation of various task attributes and initiation of task 
	 * 
	 * @return void
	 */
	private void processWaitingTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.log(1, getClass(), describeJob() + " process waiting task: " + task.getTaskDescription());
		// Waiting work starts only when the task has no upstream task or its upstream status is
		// "1". Otherwise the final else records that the upstream task is not finished and puts
		// the task to sleep.
		if ("".equals(task.getUpstreamTaskUid()) || "1".equals(task.getUpstreamStatus())) {
			// waiting for confirm
			if (task.needsConfirm()) {	
				// not pass previous task check, wait
				if (!checkPreviousTasks()) {
					// A blocked previous-task check normally leaves its own reason. The generic
					// message is stored only when none was set, so the more precise reason is
					// kept.
					if(task.getReason().isEmpty()){
						String msg = "Previous task is not finished.";
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					return;
				}
				// The confirm status is a two-character code, and its second character drives this
				// gate. '0' is changed to "21" in the repository and in memory, and the task
				// sleeps. '1' means confirmation is still awaited. Any other character lets the
				// task continue. Example: "10" becomes "21" and waits; on the next poll "21" waits
				// again until its second character changes.
				String aStatus = task.getConfirmStatus();
				if (aStatus.charAt(1) == '0') {
					// change to "21"
					dbUtil.updateTaskConfirmJob(task.getTaskUid(), "21");
					task.setConfirmStatus("21");
					
					String msg = "Waiting for confirmation.";
					if(!task.getReason().startsWith(msg)){
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
					return;
				} 	else if (aStatus.charAt(1) == '1') {
					String msg = "Waiting for confirmation.";
					if(!task.getReason().startsWith(msg)) {
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
					return;
				}
			}
			// prepare for run
			if (task.stepList == null || task.stepList.size() == 0 ) {		
				// no step attached, do check then fail
				checkPreviousTasks();
				// A task with no steps still runs the previous-task check first, so that finished
				// earlier tasks are retired, and then fails with a data-format error that
				// dispatchTask rethrows.
				throw new JCSDataFormatException("Task has no related JobStep in JobStep Table.");
			}
			else {
				// A start step is chosen only when none is set yet. If the pending and execution
				// counts are both positive, the resume step is used. If the execution count is -1,
				// the first step is used at index 0, otherwise the last step log is read to find
				// the resume step. A count of 0 uses the first step. Any other case, including -2
				// and fresh tasks, resumes if the current index is past 0, else starts at the
				// first step.
				if (task.getLastStep() == null) {
					if (task.getPendingCount() > 0 && task.getExecutionCount() > 0) {
						task.setExecutionCount(task.getExecutionCount());
						task.setLastStep(task.getResumeStep());
						
						// refreshTaskIdentity copies the chosen step's dag and step keys into the
						// task and clears the cached step statistics, so later statistic lookups
						// use the new step.
						this.refreshTaskIdentity();						
					} 	else if (task.getPendingCount() > 0 && task.getExecutionCount() == -1) {
						if (task.getCurrentStepIndex() == 0) {
							task.setLastStep(task.getFirstStep());
						}	else {		
							dbUtil.findTaskLastStepLog(task);
							task.setLastStep(task.getResumeStep());
						}
						this.refreshTaskIdentity();
					} else if (task.getPendingCount() > 0 && task.getExecutionCount() == 0) {
						task.setExecutionCount(0);
						task.setLastStep(task.getFirstStep());
						this.refreshTaskIdentity();
					} else {
						if (task.getCurrentStepIndex() > 0) {
							task.setLastStep(task.getResumeStep());
							
							this.refreshTaskIdentity();
						}
						else {
							task.setLastStep(task.getFirstStep());
							
							this.refreshTaskIdentity();
						}
					}
				}
				
				// If selection still produced no step, the step list had no match for the resume
				// point, and the task fails with a data-format error.
				if (task.getLastStep() == null) {
					JCSLog.error(getClass(), "Can not find step to run. " + task.getTaskDescription());
					throw new JCSDataFormatException("Can not find step to run.");	
				}
			}
			// time window
			if (!isInTimeWindow()) {
				// Outside the daily time window the task sleeps with this reason. The startsWith
				// test, used throughout this method, writes the reason only when it changes, so
				// the repository is not updated on every poll.
				String msg = "TimeWindow is not meet.";
				
				if(!task.getReason().startsWith(msg)){
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				return;
			}
			// table not in use
			if (!checkTableNotInUse()) {
				// Another job using a meta table this job also touches, as a source against a
				// target or the reverse, keeps this task waiting.
				String msg = "MetaTable exclusive check failed, skip this task for now.";
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				return;
			}
			
			// checkDepExclude writes the blocking trigger into triggerid. The time of the check
			// and the trigger are stored on the task.
			StringBuilder triggerid = new StringBuilder();
			if (!JobDependencyCheck.checkDepExclude(task.getTaskUid(), task.job.getJobUid(), triggerid)) {
				String msg = "Exclude dependency job is running.";
				task.setDependencyCheckTime(System.currentTimeMillis());
				task.setTriggerId(triggerid.toString());
				
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				// Only a trigger id exactly 36 characters long puts the task on the dependency
				// list. Otherwise the method just returns and the task is not queued anywhere by
				// this branch.
				if(triggerid.length() == 36)
					TaskQueueManager.getInstance().addDependencyTask(task);
				
				return;
			}
			// jobStream dependency
			try {
				// waitForJobDependencies throws when a stream dependency or synchronization check
				// blocks. The catch releases the job reservation, stores the exception text as the
				// reason and moves the task to the dependency list.
				waitForJobDependencies();
			}	catch (JCSException e) {
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				String msg = e.getMessage();
				dbUtil.updateTaskReason(task.getTaskUid(), msg);
				task.setReason(msg);
				
				JCSLog.log(5, getClass(), msg);		
				TaskQueueManager.getInstance().addDependencyTask(task);
				return;
			}
			// event should check virtual agent
			if (task.isVirtualAgentTask()){	
				// For virtual-agent tasks the label selects a virtual agent. A null state means
				// none was found, false means it is inactive, and true means a child agent is
				// assigned. Each failure sleeps the task and releases the job reservation.
				Boolean doVA = JCSAgentManager.getInstance().getVirtualAgentState(task.label);
				if (doVA == null) {	
					// not find virtual agent instance
					String msg = "Can not find Virtual Agent.";
					if(!task.getReason().startsWith(msg)){	
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
					ResourceManager.getInstance().releaseReservation(task.getJobUid());
					return;
				}	
				else if (!doVA.booleanValue()) {	
					// not meet virtual agent status
					String msg = "Virtual Agent is not activate. [" + JCSAgentManager.getInstance().getVirtualAgentName(task.label) + "]";
					if(!task.getReason().startsWith(msg)){	
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
					ResourceManager.getInstance().releaseReservation(task.getJobUid());
					return;
				}
				else {	
					// assign available agent attached to virtual agent 
					task.setAgent(JCSAgentManager.getInstance().getVirtualAgentInfo(task.label));
					if (task.getAgent() == null) {	
						// not find available agent
						String msg = "Unable to get a child agent resource.";
						if(!task.getReason().startsWith(msg)){
							dbUtil.updateTaskReason(task.getTaskUid(), msg);
							task.setReason(msg);
						}
						TaskQueueManager.getInstance().addToWaitingSleepList(task);
						ResourceManager.getInstance().releaseReservation(task.getJobUid());
						return;
					}
				}
			}
			// check if agent valid for the job
			if (!JCSAgentManager.getInstance().isAgentLicensed(task.getAgent().getAgentUid())) {
				String aType = "",msg = "";
				
				// An unlicensed agent that is still running means the licence count has been
				// reached. One that is not running is simply reported as not active. Both cases
				// sleep the task and give up the reservation.
				if (JCSAgentManager.getInstance().isAgentRunning(task.getAgent().getAgentUid())) {
					msg = "The agent number of licenses is capped. [" + LicenseManager.licensedAgentCount + "], mandatory change to deactivate";
				}
				else {
					msg = "Agent is not activate. [" + task.getAgent().getAgentName() + "]";
				}
				
				if(!task.getReason().startsWith(msg)){
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			else if (!JCSAgentManager.getInstance().isAgentAvailable(task.getAgent().getAgentUid())) {
				// A licensed but unreachable agent keeps the task asleep with the agent's name in
				// the reason.
				String msg = "Agent is not alive. [" + task.getAgent().getAgentName() + "]";
				if(!task.getReason().startsWith(msg)){
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			else if (JCSAgentManager.getInstance().containsAgentTask(task.getAgent().getAgentUid(), task)) {
				// The agent already holds this task or has no free job slot. Virtual-agent tasks
				// go back to the general sleep list, while plain tasks are flagged as queued on
				// their agent and added to that agent's task list.
				String msg = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				if (task.isVirtualAgentTask()) {
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
				}	
				else {
					task.setQueuedOnAgent(true);			
					JCSAgentManager.getInstance().addTaskToAgent(task, task.getAgent().getAgentUid());					
				}
				
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			// check job status
			if (!"X".equals(task.job.getJobType()) && !ResourceManager.getInstance().tryStartJob(task.job.getJobUid())) {
				// Non-X jobs must win the job mutex through tryStartJob; X jobs skip this gate.
				// Every failure path after this point must call releaseJob as well as
				// releaseReservation so the mutex is not left held.
				String msg = "Mutex job is running.";
				
				if(!task.getReason().startsWith(msg)){
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			// reserve agent
			task.setTaskStatus("R");
			// The status was just set to R ahead of the agent reservation. If the reservation
			// fails below it is put back to W, so a failed attempt leaves the task waiting. Any
			// stale reason is cleared at the same time.
			if(!task.getReason().isEmpty()){
				dbUtil.updateTaskReason(task.getTaskUid(), "");
				task.setReason("");
			}
			
			// The agent refused the reservation because it is at capacity. Virtual-agent tasks
			// sleep; plain tasks are queued on their agent. In both cases the job mutex taken
			// above and the reservation are released before returning.
			if (!JCSAgentManager.getInstance().reserveTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid())) {
				task.setTaskStatus("W");
				String msg = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";	
				if(!task.getReason().startsWith(msg)){
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				if (task.isVirtualAgentTask()) {
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
				}	
				else {			
					task.setQueuedOnAgent(true);						
					JCSAgentManager.getInstance().addTaskToAgent(task, task.getAgent().getAgentUid());					
				}
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			// agent received task, run it
			JCSLog.log(2, getClass(), describeJob() + " Allocate agent resource to run : " + task.getTaskDescription());
			// The agent's IP becomes the TASKAGENTIP task variable, which step parameters and
			// notices can use.
			task.paramMap.put("TASKAGENTIP", task.getAgent().getAgentIp());
			// check previous finished once more
			if (!checkPreviousTasks()) {
				// The previous-task check is repeated here with the agent already reserved. A
				// block now has to undo the agent reservation, the job mutex and the job
				// reservation, and it sets the status back to W.
				if(task.getReason().isEmpty()){
					String msg = "Previous task is not finished.";
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);		
				}
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				task.setTaskStatus("W");
				
				// sleepTask receives false only when the reason is the downstream-synchronization
				// message, and true for every other blocking reason.
				boolean b = !"Previous task downstream synchronized check failed.".equals(task.getReason());
				TaskQueueManager.getInstance().sleepTask(task, b);
				
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			JCSLog.log(1, getClass(), describeJob() + " Ready to run task : " + task.getTaskDescription());			
			
			// A pending count of 0 marks the first run. Task variables are loaded, the count
			// becomes 1, a job log start row is inserted for tasks with an empty kind or updated
			// for others, and the job-start notice is sent. On later runs the count is raised by
			// one unless this is a rerun.
			if (task.getPendingCount() == 0 ) {	
				// init
				populateTaskVariables();
				
				task.setPendingCount(1);		
				if ("".equals(task.getTaskKind())) {
					if (!dbUtil.insertTaskJobLogStart(task, "W", task.getAgent().getAgentUid())) {
					}
				}
				else {				
					if (!dbUtil.updateTaskJobLogStart(task, "W", task.getAgent().getAgentUid())) {
					}
				}
				
				NoticeManager fm = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
				fm.notifyJobEvent(task.job, task.getTaskUid(), this.task.paramMap);
			}	
			else {
				if (!task.isRerun()) {
					task.addPendingCount(1);
				}
				if ("".equals(task.getTaskKind())) {
						
					if (!dbUtil.insertTaskJobLogStart(task, "W", task.getAgent().getAgentUid())) {						
					}
				}
				else {	
				
					if (!dbUtil.updateTaskJobLogStart(task, "W", task.getAgent().getAgentUid())) {
					}
				}
			}
			// remark drives runTask on later polls: "" starts the previous step, R polls the
			// running step, S, E and T are step outcomes, and H marks a task held for resources.
			// It is cleared here before the step starts.
			task.remark = "";
			JCSLog.log(2, getClass(), describeJob() + " Start to run task : " + task.getTaskDescription());
			try {
	        	// Only a non-rerun task records its start. A rerun keeps the start it already has.
	        	if (!task.isRerun()) {
		        	task.markStarted();
	        	}

	        	if (!"".equals(task.getReason())) {
					dbUtil.updateTaskReason(task.getTaskUid(), "");
				}
	        	
	        	// First run of a non-rerun task: a job with a file receive path starts with the
	        	// file receive request instead of its first step. Any other task runs its last
	        	// selected step with the domain resource check.
	        	if (task.getPendingCount() <= 1 && !task.isRerun()) {
	        		if (task.job.getFileReceivePath() != null && task.job.getFileReceivePath().trim().length() > 0) {
						// get files from arrived directory
	        			JCSLog.logTask(2, task.getTaskUid(), getClass(), "Run file receive step");
	        			this.processReceiveFile();
					}	else {
						// run the step
						runStep(task.getLastStep(), true);
					}
	        	}	else {
	        		if (task.job.getFileReceivePath() != null && task.job.getFileReceivePath().trim().length() > 0) {
	        			
	        			JCSLog.logTask(2, task.getTaskUid(), getClass(), "Check file receive step");
	        			
	        			// On later runs, a non-rerun task calls checkReceivedFiles. True means
	        			// nothing usable is logged, so files are received again. False means files
	        			// are already in place or were just moved, so the step runs with them.
	        			if (!task.isRerun() && checkReceivedFiles()) {
	    					// get files from arrived directory
	        				this.processReceiveFile();
	    				}	else {
	    					// run the step
							runStep(task.getLastStep(), true);
						}
					}	else {
						// run the step
						runStep(task.getLastStep(), true);
					}
	        	}
	        	// If the task was put on hold while starting, it gives back the agent slot, the
	        	// job mutex and the reservation, returns to W and sleeps until it is picked up
	        	// again.
	        	if (task.isHold()) {
	        		// release used resources
	        		JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
	        		ResourceManager.getInstance().releaseJob(task.getJobUid());
	        		ResourceManager.getInstance().releaseReservation(task.getJobUid());
	        		task.setTaskStatus("W");        		
	        		TaskQueueManager.getInstance().addToWaitingSleepList(task);
	        		
	        		return;
				}
	        	
				// A successful start records the task as running in the repository, sets the run
				// flag N and remark R so later polls query the step, and releases the job mutex
				// and reservation now that the agent holds the task.
				if (task.isRunning()) {
					// run success
					dbUtil.changeTaskStart(task.getTaskUid(), task.getPendingCount(), "N", "R", task.getStartDate(), task.getStartTime());
					dbUtil.updateTaskJobLogStart(task, "R", task.getAgent().getAgentUid());
					
					task.setRunFlag("N");
					task.remark = "R";
					ResourceManager.getInstance().releaseJob(task.getJobUid());
					ResourceManager.getInstance().releaseReservation(task.getJobUid());
					task.setWaitingFlag(false);
				}
			} catch (InterruptedException e) {
				// An interrupted start releases everything taken, puts the task back to W and
				// sleeps it. The interruption is only logged.
				ResourceManager.getInstance().releaseJob(task.getJobUid());	
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				task.setTaskStatus("W");
				
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				JCSLog.logException(getClass(), e);
			} 	catch (AgentCommException e) {
				// An agent communication failure releases the mutex and reservation, sets the
				// error flag, stores the message as the reason, puts the task back to W, frees the
				// agent slot and then rethrows to dispatchTask.
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				task.setErrorFlag(1);
				dbUtil.updateTaskReason(task.getTaskUid(), e.getMessage());
				task.setReason(e.getMessage());
				task.setTaskStatus("W");
				
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				throw e;				
			} catch (JCSDataFormatException e) {
				// A data-format failure leaves a still-waiting task asleep with the message as its
				// reason. A task that has moved past waiting is closed as an error through
				// stopTaskOnError. The agent slot is freed in both cases.
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				task.setErrorFlag(1);					
				if (task.isWaiting()) {
					dbUtil.updateTaskReason(task.getTaskUid(), e.getMessage());
					TaskQueueManager.getInstance().addToWaitingSleepList(task);
				} else {
					this.stopTaskOnError(e);
				}
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
			}
		}
		else {
			// upstream task not finished, wait
			String msg = "Upstream task is not finished yet.";
			if(!task.getReason().startsWith(msg)){
				dbUtil.updateTaskReason(task.getTaskUid(), msg);
				task.setReason(msg);
			}
			TaskQueueManager.getInstance().addToWaitingSleepList(task);
		}
		
		return;
	}


	// Retries a waiting task that is on hold for domain resources. It re-binds resources for the
	// last step, picks a child agent when isCancelRequested is set, takes a job slot, and restarts
	// the step with runStep's own resource check turned off, since resources were already bound
	// here.
	private void processWaitingHoldTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process waiting/hold task: " + task.getTaskDescription());

		// A held task must already know its step. Without one it cannot be resumed, and it fails
		// with a data-format error.
		if (task.getLastStep() == null) {
			JCSLog.error(getClass(), describeJob() + " waiting/hold task can not find current step");
			throw new JCSDataFormatException("waiting/hold task can not find current step.");
		}

		// checkResources returns 0 when the resources are bound or none are needed, 1 when a
		// requested count could not be bound (hold), and -1 when a named resource does not exist
		// in the job's domain.
		int checkResult = checkResources(task.getLastStep());
		
		String errorMsg;
		if (checkResult == 0) {
			// A task that was marked reloaded while held clears its hold reason once the resources
			// bind. task.canceled then records that domain resources are held and must be returned
			// if a later step fails.
			if (task.isReloaded()) {
				task.setReloaded(false);
				dbUtil.updateTaskReason(task.getTaskUid(), "");			
				task.setTaskMessage("");
			}
			task.canceled = true;
		} else if (checkResult == 1) { // Holding
			// The first time a hold is seen, reloaded is set and an H row is written to the step
			// log, so later polls do not write it again. X and Y job types key their step logs by
			// getErrorText() rather than the task UID, here and throughout the class.
			if (!task.isReloaded()) {
				task.setReloaded(true);
				int curDate = SystemDataGenerator.getCurrentDate();
				int curTime = SystemDataGenerator.getCurrentTime();
				if (task.isJobTypeX() || task.isJobTypeY()) dbUtil.upsertTaskStepLog(task.getErrorText(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
				else dbUtil.upsertTaskStepLog(task.getTaskUid(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
			}
			errorMsg = "Holding due to resource limit";
			if (!task.getTaskMessage().startsWith(errorMsg)) {
				dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);
				task.setTaskMessage(errorMsg);
			}
			// A held task is handed back to the queue manager and stays on hold.
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		} else if (checkResult == -1) {
			// A message already starting with "Missing resource" is kept. Otherwise the dagStatus
			// text built by checkResources, which lists the missing names, becomes the reason.
			if (task.getTaskMessage().startsWith("Missing resource")) {
				//already set msg
			} else {
				dbUtil.updateTaskReason(task.getTaskUid(), task.dagStatus);			
				task.setTaskMessage(task.dagStatus);
			}
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		}

		// When isCancelRequested is set, a child agent is acquired again from the virtual agent
		// named by the label. A null state, an inactive virtual agent or no free child each
		// release the task for this round.
		if (task.isCancelRequested()) {
			Boolean isActive = JCSAgentManager.getInstance().isVirtualAgentActive(task.label);
			if (isActive == null) {
				errorMsg = "Can not find Virtual Agent.";
				if (!task.getTaskMessage().startsWith(errorMsg)) {
					dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);			
					task.setTaskMessage(errorMsg);
				}
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			} else if (!isActive.booleanValue()) {
				errorMsg = "Virtual Agent is not activate. [" + JCSAgentManager.getInstance().getVirtualAgentName(task.label) + "]";
				if (!task.getTaskMessage().startsWith(errorMsg)) {
					dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);
					task.setTaskMessage(errorMsg);
				}
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}

			task.setAgent(JCSAgentManager.getInstance().acquireChildAgent(task.label));
			if (task.getAgent() == null) {
				errorMsg = "Unable to get a child agent resource.";
				if (!task.getTaskMessage().startsWith(errorMsg)) {
					dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);			
					task.setTaskMessage(errorMsg);
				}
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}
		}

		// If the agent has no free slot, the domain resources bound above are returned at once so
		// other tasks can use them. Unless isCancelRequested is set, the task is then marked
		// reserved and parked in that agent's waiting list.
		if (!JCSAgentManager.getInstance().acquireJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid())) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			//update reason msg if changed
			errorMsg = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";
			if (!task.getTaskMessage().startsWith(errorMsg)) {
				dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);			
				task.setTaskMessage(errorMsg);
			}
			if (task.isCancelRequested()) {
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}
			task.setReserved(true);
			JCSAgentManager.getInstance().addWaitingTask(task, task.getAgent().getAgentId());
			return;
		}
		task.paramMap.put("TASKAGENTIP", task.getAgent().getAgentIp());
		task.remark = "";

		try {
			// The start time is reset to now before the step is rerun, and runStep is called with
			// isDomain false because the resources were checked above.
			task.setStartToNow();
			runStep(task.getLastStep(), false);
			// A task still marked reloaded after the start frees its job slot and is released, not
			// marked running.
			if (task.isReloaded()) {
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				TaskQueueManager.getInstance().releaseTask(task);
				return;
			}
			// Once the run has started, the task is recorded as R in memory, in the task row and
			// in the job log. JCS status becomes N and remark R for polling, and closed is
			// cleared.
			if (task.isRunStarted()) {
				task.setTaskStatus("R");
				dbUtil.changeTaskStart(task.getTaskUid(), task.getPendingCount(), "N", "R", task.getStartDate(), task.getStartTime());
				dbUtil.updateTaskJobLogStart(task, "R", task.getAgent().getAgentId());
				task.setJcsStatus("N");
				task.remark = "R";
				task.setClosed(false);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (JCSDataFormatException dataFmtException) {
			// A data-format failure during the restart lowers the pending count by one. A task
			// whose status is W is released with the message as its reason; any other task is
			// stopped as an error. The job slot is freed in both cases.
			task.decreasePendingCount(1);
			if (task.isTaskStatusW()) {
				dbUtil.updateTaskReason(task.getTaskUid(), dataFmtException.getMessage());			
				TaskQueueManager.getInstance().releaseTask(task);			
			} else {
				stopTaskOnError(dataFmtException);
			}
			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
			return;
		}
	}

	// Handles a pending task that is on hold. It follows the same resource check and job-slot
	// steps as processWaitingHoldTask, without the virtual-agent selection. When no slot is free
	// the task is written back to W and closed, and if the restart puts it on hold again it
	// returns to P.
	private void processPendingHoldTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process pending/hold task: " + task.getTaskDescription());

		if (task.getLastStep() == null) {
			JCSLog.error(getClass(), describeJob() + " pending/hold task can not find current step");
			throw new JCSDataFormatException("pending/hold task can not find current step.");
		}

		int checkResult = checkResources(task.getLastStep());
		
		String errorMsg;
		if (checkResult == 0) {
			if (task.isReloaded()) {
				task.setReloaded(false);
				dbUtil.updateTaskReason(task.getTaskUid(), "");			
				task.setTaskMessage("");
			}
			task.canceled = true;
		} else if (checkResult == 1) { // Holding
			if (!task.isReloaded()) {
				task.setReloaded(true);
				int curDate = SystemDataGenerator.getCurrentDate();
				int curTime = SystemDataGenerator.getCurrentTime();
				if (task.isJobTypeX() || task.isJobTypeY()) dbUtil.upsertTaskStepLog(task.getErrorText(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
				else dbUtil.upsertTaskStepLog(task.getTaskUid(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
			}
			errorMsg = "Holding due to resource limit";
			if (!task.getTaskMessage().startsWith(errorMsg)) {
				dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);
				task.setTaskMessage(errorMsg);
			}
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		} else if (checkResult == -1) {
			if (task.getTaskMessage().startsWith("Missing resource")) {
				//already set msg
			} else {
				dbUtil.updateTaskReason(task.getTaskUid(), task.dagStatus);			
				task.setTaskMessage(task.dagStatus);
			}
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		}

		// No free job slot: the bound domain resources are returned, the reason is updated, and
		// the task is closed and written back as W in memory and in the repository before it is
		// parked on the agent or released.
		if (!JCSAgentManager.getInstance().acquireJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid())) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			//update reason msg if changed
			errorMsg = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";
			if (!task.getTaskMessage().startsWith(errorMsg)) {
				dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);
				task.setTaskMessage(errorMsg);
			}
			task.setClosed(true);
			task.setTaskStatus("W");
			dbUtil.changeTaskStatus(task.getTaskUid(), "W");
			if (task.isCancelRequested()) {
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}
			task.setReserved(true);
			JCSAgentManager.getInstance().addWaitingTask(task, task.getAgent().getAgentId());
			return;
		}
		task.paramMap.put("TASKAGENTIP", task.getAgent().getAgentIp());
		task.remark = "";

		try {
			task.setStartToNow();
			runStep(task.getLastStep(), false);
			if (task.isReloaded()) {
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				// A pending task that is held again goes back to P rather than W, so it keeps its
				// pending state in memory when the queue manager takes it back.
				task.setTaskStatus("P");
				TaskQueueManager.getInstance().releaseTask(task);
				return;
			}
			if (task.isRunStarted()) {
				task.setTaskStatus("R");
				dbUtil.changeTaskStart(task.getTaskUid(), task.getPendingCount(), "N", "R", task.getStartDate(), task.getStartTime());
				dbUtil.updateTaskJobLogStart(task, "R", task.getAgent().getAgentId());
				task.setJcsStatus("N");
				task.remark = "R";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (JCSDataFormatException dataFmtException) {
			task.decreasePendingCount(1);
			if (task.isTaskStatusW()) {
				dbUtil.updateTaskReason(task.getTaskUid(), dataFmtException.getMessage());			
				TaskQueueManager.getInstance().releaseTask(task);			
			} else {
				stopTaskOnError(dataFmtException);
			}
			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
			return;
		}
	}

	// Stops a running task. It sends a stop command to the agent, waits three seconds, then
	// queries the stopped step once. If the agent no longer reports the step as running, the task
	// is closed as an error with a fixed reason.
	private void processStopRunningTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process stop/running task: " + task.getTaskDescription());

			try {
				// The stop command is "stop[" followed by the task id and the job UID. X and Y
				// types use getErrorText() as the task id so the agent receives the same id it was
				// given when the step started.
				if (task.isJobTypeX() || task.isJobTypeY()) {
					sendToAgent("stop[" + task.getErrorText() + task.job.getJobUid() + "]");
				} else {
					sendToAgent("stop[" + task.getTaskUid() + task.job.getJobUid() + "]");
				}
				try {
					// The fixed three-second pause gives the agent time to act on the stop before
					// the status query. An interrupt only shortens the pause.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
				}
			} catch (JCSDataFormatException dataFmtException) {
				// An unreachable agent ends the stop attempt by releasing the task. Any other
				// data-format error is rethrown as an AgentCommException that names this handler.
				if (dataFmtException.getMessage().startsWith("Agent is not alive.")) {
					TaskQueueManager.getInstance().releaseTask(task);			
					return;
				}
				throw new AgentCommException(task.getAgent().getAgentIp(),	task.getAgent().getAgentPort(), "workerProcessTaskStopRunning()", dataFmtException.getMessage());
			}

		JCSJobStep stopStep = null;
		boolean isPassed = false;
		// With a pre-step code set and no step run yet (index 0), the stop is checked through a
		// synthetic order-0 step that uses the file receive query. Otherwise the task's previous
		// step is queried again with executeJobStep.
		if (task.job.getPreStepCode() != null && task.job.getPreStepCode().trim().length() > 0 && task.getCurrentStepIndex() == 0) {
	 		stopStep = new JCSJobStep();
	 		stopStep.setOwner(task.job.getJobUid());
	 		stopStep.setOrder(0);
	 		stopStep.setCode(task.job.getPreStepCode());
			task.dagKey = task.job.getPreStepCode();
			task.stepKey = "";
			task.statistics = null;
			try {
				isPassed = processQueryFileReceiveStep(stopStep);
			} catch (InterruptedException e) {
				return;
			} catch (JCSDataFormatException dataFmtException) {
				JCSLog.logException(getClass(), dataFmtException);
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				releaseResources();
				throw dataFmtException;
			}
		} else {
			// A missing previous step means there is nothing to query. The job slot is freed,
			// waiting tasks are woken and the task fails with a data-format error.
			stopStep = task.getPreviousStep();
	 		if (stopStep == null) {
	 			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
	 			releaseResources();
				throw new JCSDataFormatException("Unable to find running step to process.");
	 		}
	 		task.setLastStep(stopStep);
			task.dagKey = stopStep.getCode();
			task.stepKey = stopStep.getName();
			task.statistics = null;
			try {
				isPassed = executeJobStep(task.getCurrentStepIndex(), stopStep);
			} catch (InterruptedException e) {
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				return;
			} catch (JCSDataFormatException dataFmtException) {
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				throw dataFmtException;
			}
		}

		// A remark of R after the query means the step is still running, so the task is left
		// unchanged for now. Any other completed query closes the task as E with the force-stop
		// reason, frees the job slot and wakes waiting tasks.
		if (isPassed) {
			if (task.remark.equals("R")) return;
			// Domain resources held for the step are returned before the task is written as ended,
			// and the flag is cleared so they are not released twice.
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}

			task.setChecked(true);
			task.setTaskStatus("E");
			task.setEndToNow();
			String errorMsg = "Force stop the task.";
			dbUtil.updateTaskJobLogEnd(task, "E", task.stepCount, task.getElapsedSeconds());
			dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), errorMsg);
			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
			releaseResources();
		} 
	}

	// Handles a running task marked lost. If the agent is alive again, JCS status goes back to N
	// and the task is polled as running. If the agent is dead, the task fails, is retried, or
	// gives up at the retry limit. In any other agent state nothing changes this round.
	private void processLostRunningTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process lost/running task: " + task.getTaskDescription());
		 
		if (JCSAgentManager.getInstance().isAgentAlive(task.getAgent().getAgentId())) {
			task.setJcsStatus("N");
			dbUtil.changeJCSStatus(task.getTaskUid(), "N");
			runTask();
		} else if (JCSAgentManager.getInstance().isAgentDead(task.getAgent().getAgentId())) {
			String errorMsg = "Agent is dead.";

			// retry only when the job is flagged for it
			boolean retry = false;
			// X and Y types retry only when suspended and the job's retry-on-agent-lost flag is
			// "1". Other executable tasks need only that flag.
			if (((task.isJobTypeX() ||	task.isJobTypeY()) && task.isSuspended() && "1".equals(task.job.getRetryOnAgentLost()))
					|| task.isExecutable() && !task.isJobTypeX() && !task.isJobTypeY() && "1".equals(task.job.getRetryOnAgentLost())) 
				retry = true;
			// Without a retry the task ends as E with JCS status L and the "Agent is dead."
			// reason. Its job slot is freed, waiting tasks are woken and the task is released from
			// the queue.
			if (!retry) {
				task.setTaskStatus("E");
				task.setEndToNow();
				task.setTaskMessage(errorMsg);
				dbUtil.updateTaskStatusReason(task.getTaskUid(), "L", "E", errorMsg);
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				releaseResources();
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}
			// getMaxAttempts counts the retries already made. For example, with a retry limit of
			// 3, a task that has made 3 attempts ends as E here instead of being retried again.
			if (task.getMaxAttempts() >= task.job.getRetryLimit()) {
				task.setChecked(true);
				task.setTaskStatus("E");
				task.setEndToNow();
				dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), errorMsg);
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				releaseResources();
				return;
			}
			// Otherwise the task is written with JCS status N and task status X, its end time set
			// to now, the job slot freed and the task released from the queue.
			task.setJcsStatus("N");
			task.setTaskStatus("X");
			task.setEndToNow();
			dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), errorMsg);
			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
			releaseResources();
			TaskQueueManager.getInstance().releaseTask(task);			
		}
	}

	// A lost task already in error is reopened as R and flagged rejected when its agent answers
	// again. Otherwise it is simply released to the queue manager.
	private void processLostErrorTask() {
		JCSLog.trace(1, getClass(), describeJob() + " process lost/error task: " + task.getTaskDescription());
		 
		if (JCSAgentManager.getInstance().isAgentAlive(task.getAgent().getAgentId())) {
			task.setTaskStatus("R");
			task.setRejected(true);
			dbUtil.changeTaskStatus(task.getTaskUid(), "R");
		} else 
			TaskQueueManager.getInstance().releaseTask(task);
	}

	// Advances a running task by one poll, steered by task.remark. S means the last step
	// succeeded, so the task finishes or starts its next pending step. E and T go to failure or
	// termination handling. R queries the agent for the current step or the file receive status
	// and acts on the result. An empty remark starts the previous step, and H leaves the task
	// alone.
	private void runTask() throws JCSDataFormatException, AgentCommException {

		JCSJobStep step = null;

		JCSLog.log(1, this.getClass(), describeJob() + " process running task: " + this.task.getTaskDescription());
		if (this.task.remark.equals("S")) {
			// When every step is done, the task finishes. The job log end row is written, the job
			// is flagged in the data store, the transaction date and meta-table use are updated,
			// the agent slot is freed and waiting tasks are woken.
			if (this.task.allStepsDone()) {
				this.task.setEndToNow();
				this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
				// flagJob returning null only logs an error. The rest of the completion still
				// runs.
				if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
					final String errStr = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
							+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
					JCSLog.error(this.getClass(), errStr);
				}
				// The manual transaction-date flag applies only to executable tasks whose job
				// transaction-date type is X; every other task passes false.
				final boolean isManuleTx = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
				this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(), this.task.getScheduledTime(),
						isManuleTx);
				this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
				JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
				releaseResources();
				// Jobs with phase start 1 need a second confirmation. The task goes to P with
				// phase code 11 and sleeps instead of ending as S, and processPendingTask
				// completes it once the phase matches.
				if (this.task.isPhaseStart1()) {
					this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
							this.task.getEndTime(), "11", "Waiting for confirmation.");
					this.task.setTaskStatus("P");
					this.task.setPhaseCode("11");
					TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
				} else {
					this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
							this.task.getEndTime(), "");
					this.task.setTaskStatus("S");
					this.task.setChecked(true);
					if (this.task.needsDependencyCheck()) {
						TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
					}
					// An active task creates its downstream job, flow and DAG tasks keyed by its
					// own UID, then signals that it is ready as an upstream task.
					if (this.task.isActive()) {
						final JobStream newStream = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
								this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
						newStream.createJobTasks(this.task.getTaskUid());
						newStream.createFlowTasks(this.task.getTaskUid());
						newStream.createDagTasks(this.task.getTaskUid());
					}
					this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
					// Notices are sent only on the first attempt of a non-forced task: a success
					// notice, plus an R notice when the task also reports pending.
					if (!this.task.forced && this.task.getMaxAttempts() == 0) {
						final NoticeManager notice = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
						notice.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
						if (this.task.isPending()) {
							notice.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
						}
					}
					TaskQueueManager.getInstance().touchNextWaitingSleepTask(this.task);
				}
			} else {
				// Steps remain, so the next pending step becomes the last step and is started with
				// the domain resource check. Remark becomes R for polling, or H if the start put
				// the task on hold. A held task gives back its agent slot, mutex and reservation
				// and sleeps as P.
				step = this.task.nextPendingStep();
				if (step != null) {
					this.task.dagKey = step.getCode();
					this.task.stepKey = step.getName();
					this.task.setLastStep(step);
					this.task.remark = "";
					this.task.statistics = null;
				}
				this.task.paramMap.put("TASKAGENTIP", this.task.getAgent().getAgentIp());
				try {
					runStep(step, true);
					if (this.task.isReloaded()) {
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
						ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
						ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
						this.task.setTaskStatus("P");
						TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
						this.task.remark = "H";
						this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
					} else {
						this.task.remark = "R";
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (JCSDataFormatException e) {
					JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
							this.task.getJobAndFlowUid());
					releaseResources();
					throw e;
				}
			}
		} else if (!this.task.remark.equals("H")) {
			// A step that ended in error goes through the failure and retry handling.
			if (this.task.remark.equals("E")) {
				dispatchFailedTask();
			} else if (this.task.remark.equals("T")) {
				// A step that timed out goes through the termination and retry handling.
				dispatchTerminatedTask();
			} else if (this.task.remark.equals("R")) {
				// The overtime check runs only while task.loaded is false. runStep clears loaded
				// whenever a step is started.
				if (!this.task.loaded) {
					checkTimeout();
				}
				// Polling needs a reachable agent. If the agent is not available, the code after
				// this block marks the task lost instead.
				if (JCSAgentManager.getInstance().isAgentAvailable(this.task.getAgent().getAgentUid())) {
					if (!"".equals(this.task.getTaskMessage())) {
						this.dbUtil.updateTaskReason(this.task.getTaskUid(), "");
						this.task.setTaskMessage("");
					}
					boolean result = false;
					// reused means an earlier attempt to start a step failed with an agent error
					// and the step was stored in currentStep. In that case the status query is
					// skipped, result stays false, and the stored step is started again further
					// below.
					if (!this.task.reused) {
						// A job with a file receive code at step index 0 queries the file receive
						// status. Every other case queries the previous step through
						// executeJobStep.
						if (this.task.job.getFileReceiveCode() == null || this.task.job.getFileReceiveCode().trim().length() <= 0 || this.task.getCurrentStepIndex() != 0) {
							step = this.task.previousStep();
							if (step != null) {
								this.task.setLastStep(step);
								this.task.dagKey = step.getCode();
								this.task.stepKey = step.getName();
								this.task.statistics = null;
								this.task.exitFlag = false;
								try {
									if (false) {
										throw (InterruptedException) null;
									}
									// executeJobStep returns false only when the agent gave no
									// usable reply, and true otherwise, with remark updated. A
									// step that succeeded also updates the step's duration
									// statistics.
									result = executeJobStep(this.task.getCurrentStepIndex(), step);
									if (result && this.task.remark.equals("S")) {
										updateStepStatistics();
									}
								} catch (InterruptedException e) {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									return;
								} catch (JCSDataFormatException e) {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									throw e;
								}
							} else {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw new JCSDataFormatException("Unable to find running step to process.");
							}
						} else {

							// The file receive query uses a synthetic order-0 step whose code is
							// the job's file receive code. It is not part of the step list.
							final JCSJobStep queryStep = new JCSJobStep();
							queryStep.setOwner(this.task.job.getJobUid());
							queryStep.setOrder(0);
							queryStep.setCode(this.task.job.getFileReceiveCode());
							this.task.dagKey = this.task.job.getFileReceiveCode();
							this.task.stepKey = "File Receiving";
							try {
								if (false) {
									throw (InterruptedException) null;
								}
								if (false) {
									throw (JCSDataFormatException) null;
								}
								result = processQueryFileReceiveStep(queryStep);
							} catch (InterruptedException e) {
								return;
							} catch (JCSDataFormatException e) {
								JCSLog.logException(this.getClass(), e);
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw e;
							} catch (AgentCommException e) {
								// An agent failure on the file query clears the stale and
								// recovered flags and keeps remark R, so the next poll queries the
								// file status again.
								this.task.stale = false;
								this.task.recovered = false;
								this.task.remark = "R";
								throw e;
							}
							this.task.exitFlag = false;
						}
					}
					try {
						if (result) {
							// A successful file receive query that received no files (sequence 0)
							// while alive ends the task as success straight away, without the
							// postcondition or next-step handling.
							if (this.task.remark == "S" && this.task.alive && this.task.sequence == 0) {
								this.task.setEndToNow();
								this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
								if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
									final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
											+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
									JCSLog.error(this.getClass(), errStr2);
								}
								final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
								this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
										this.task.getScheduledTime(), isManuleTx2);
								this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(), this.task.getJobAndFlowUid());
								releaseResources();
								this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
										this.task.getEndTime(), "");
								this.task.setTaskStatus("S");
								this.task.setChecked(true);
								return;
							}
							// exitFlag is set by executeJobStep after a postcondition has run, and
							// task.tag carries its verdict. S ends the task successfully with the
							// postcondition reason, E fails it, and R jumps to the step index the
							// postcondition chose.
							if (this.task.exitFlag) {
								if (this.task.canceled) {
									releaseDomainResources();
									this.task.canceled = false;
								}
								if (this.task.tag.equals("S")) {
									final String msg = "Post-Condition return SUCCESS";
									this.task.setEndToNow();
									this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
									if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
										final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
												+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
										JCSLog.error(this.getClass(), errStr2);
									}
									final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
									this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
											this.task.getScheduledTime(), isManuleTx2);
									this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									if (this.task.isPhaseStart1()) {
										this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(),
												this.task.getEndDate(), this.task.getEndTime(), "11", "Waiting for confirmation.");
										this.task.setTaskStatus("P");
										this.task.setPhaseCode("11");
										TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
										return;
									}
									this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(),
											this.task.getEndDate(), this.task.getEndTime(), msg);
									this.task.setTaskStatus("S");
									this.task.setChecked(true);
									if (this.task.needsDependencyCheck()) {
										TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
									}
									if (this.task.isActive()) {
										final JobStream newStream2 = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(),
												this.task.getScheduledDate(), this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
										newStream2.createJobTasks(this.task.getTaskUid());
										newStream2.createFlowTasks(this.task.getTaskUid());
										newStream2.createDagTasks(this.task.getTaskUid());
									}
									this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
									final NoticeManager notice2 = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
									notice2.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									if (this.task.isPending()) {
										notice2.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									}
									TaskQueueManager.getInstance().touchNextWaitingSleepTask(this.task);
									return;
								}
								if (this.task.tag.equals("E")) {
									// After the normal failure handling has run, the reason is set
									// to the postcondition message.
									dispatchFailedTask();
									final String msg = "Post-Condition return ERROR";
									// The reason is written after dispatchFailedTask has run.
									this.dbUtil.updateTaskReason(this.task.getTaskUid(), msg);
									return;
								}
								if (this.task.tag.equals("R")) {
									// attemptCount holds the target step index returned by
									// checkPostcondition. The current index is moved to it before
									// previousStep is read, so the step started is the one the
									// postcondition chose.
									this.task.setCurrentStepIndex(this.task.attemptCount);
									step = this.task.previousStep();
									if (step != null) {
										JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
												+ this.task.getCurrentStepIndex() + ", StepName=" + step.getName());
										this.task.setLastStep(step);
										this.task.dagKey = step.getCode();
										this.task.stepKey = step.getName();
										this.task.remark = "";
										this.task.statistics = null;
										try {
											runStep(step, true);
											if (this.task.isReloaded()) {
												JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
														this.task.getJobAndFlowUid());
												ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
												ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
												this.task.setTaskStatus("P");
												TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
												this.task.remark = "H";
												this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
											} else {
												this.task.remark = "R";
												this.task.reused = false;
												this.task.currentStep = null;
											}
											return;
										} catch (InterruptedException e) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											releaseResources();
											e.printStackTrace();
											return;
										} catch (JCSDataFormatException e) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											releaseResources();
											throw e;
										} catch (AgentCommException e) {
											this.task.remark = "R";
											this.task.reused = true;
											this.task.currentStep = step;
											throw e;
										}
									}
									// The postcondition pointed to a step that could not be found.
									// The agent slot is freed, waiting tasks are woken and the
									// task fails with a data-format error.
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									final String msg = "Postcondition, Unable to find next running step to process.";
									throw new JCSDataFormatException(msg);
								}
							}
							// Without a postcondition verdict, remark decides. R keeps polling, E
							// fails the task and returns its domain resources, and T hands the
							// task to the termination handling.
							if (this.task.remark.equals("R")) {
								return;
							}
							if (this.task.remark.equals("E")) {
								dispatchFailedTask();
								if (this.task.canceled) {
									releaseDomainResources();
									this.task.canceled = false;
								}
								return;
							}
							if (this.task.remark.equals("T")) {
								dispatchTerminatedTask();
								return;
							}
							// The step has completed, so its domain resources are returned before
							// the task moves on.
							if (this.task.canceled) {
								releaseDomainResources();
								this.task.canceled = false;
							}
							// Forced tasks, which run a single step, finish after one step with
							// the reason "Run single step.". They skip creating downstream tasks,
							// signaling upstream readiness and sending notices, but the
							// phase-start confirmation still applies.
							if (this.task.forced || this.task.allStepsDone()) {
								String msg = "";
								if (this.task.forced) {
									msg = "Run single step.";
								}
								this.task.setEndToNow();
								this.dbUtil.updateTaskJobLogEnd(this.task, "S", this.task.stepCount, this.task.getElapsedSeconds());
								if (DataStoreSingleton.getInstance().flagJob(this.task.getJobAndFlowUid()) == null) {
									final String errStr2 = "Can not find the jobuid:" + this.task.getJobAndFlowUid()
											+ " in mapJob of DataStoreSingleton, bIntervalTxDate cannot been set.";
									JCSLog.error(this.getClass(), errStr2);
								}
								final boolean isManuleTx2 = this.task.isExecutable() ? "X".equals(this.task.job.getTxDateType()) : false;
								this.dbUtil.updateJobTXDate(this.task.getJobAndFlowUid(), this.task.getHostName(), this.task.getScheduledDate(),
										this.task.getScheduledTime(), isManuleTx2);
								this.dbUtil.updateMetaTable("job", this.task.getJobAndFlowUid(), this.task.getHostName());
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								if (this.task.isPhaseStart1()) {
									this.dbUtil.updateTaskConfirm(this.task.getTaskUid(), "N", "P", this.task.getStartDate(), this.task.getStartTime(),
											this.task.getEndDate(), this.task.getEndTime(), "11", "Waiting for confirmation.");
									this.task.setTaskStatus("P");
									this.task.setPhaseCode("11");
									TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
									return;
								}
								this.dbUtil.updateTask(this.task.getTaskUid(), "N", "S", this.task.getStartDate(), this.task.getStartTime(), this.task.getEndDate(),
										this.task.getEndTime(), msg);
								this.task.setTaskStatus("S");
								this.task.setChecked(true);
								if (this.task.needsDependencyCheck()) {
									TaskQueueManager.getInstance().removeCriticalTask(this.task.getTaskUid(), this.task);
								}
								if (!this.task.forced) {
									if (this.task.isActive()) {
										final JobStream newStream2 = new JobStream(this.task.getJobAndFlowUid(), this.task.getHostName(),
												this.task.getScheduledDate(), this.task.getScheduledTime(), this.task.getJobName(), this.task.getOutputPath());
										newStream2.createJobTasks(this.task.getTaskUid());
										newStream2.createFlowTasks(this.task.getTaskUid());
										newStream2.createDagTasks(this.task.getTaskUid());
									}
									this.dbUtil.signalUpstreamReady(this.task.getTaskUid());
								}
								if (!this.task.forced) {
									final NoticeManager notice2 = NoticeManager.createAndLoad(this.task.taskCode, this.task.groupCode, this.task.job.getJobUid());
									notice2.notifyJobWithCount(this.task.job, "S", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									if (this.task.isPending()) {
										notice2.notifyJobWithCount(this.task.job, "R", this.task.getTaskUid(), this.task.getPendingCount(), this.task.paramMap);
									}
								}
							} else {
								// More steps remain: the next pending step is started. A start
								// that fails with an agent error keeps remark R, sets reused and
								// stores the step in currentStep, so the next poll starts the same
								// step again instead of querying.
								step = this.task.nextPendingStep();
								if (step != null) {
									this.task.dagKey = step.getCode();
									this.task.stepKey = step.getName();
									this.task.setLastStep(step);
									this.task.remark = "";
									this.task.statistics = null;
									JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
											+ this.task.getCurrentStepIndex() + ", StepName=" + step.getName());
									try {
										runStep(step, true);
										if (this.task.isReloaded()) {
											JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
													this.task.getJobAndFlowUid());
											ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
											ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
											this.task.setTaskStatus("P");
											TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
											this.task.remark = "H";
											this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
										} else {
											this.task.remark = "R";
											this.task.reused = false;
											this.task.currentStep = null;
										}
									} catch (InterruptedException e) {
									} catch (JCSDataFormatException e) {
										JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
												this.task.getJobAndFlowUid());
										releaseResources();
										throw e;
									} catch (AgentCommException e) {
										this.task.remark = "R";
										this.task.reused = true;
										this.task.currentStep = step;
										throw e;
									}
								} else {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									releaseResources();
									final String msg = describeJob() + " Can not find next step to run, task : " + this.task.getTaskDescription();
									JCSLog.error(this.getClass(), msg);
									throw new JCSDataFormatException("Can not find next step to run.");
								}
							}
						} else {
							// No usable reply: an unreachable agent gets its reason written once.
							// If no step start is outstanding (reused is false), the method
							// returns and the task is polled again later.
							if (!JCSAgentManager.getInstance().isAgentAvailable(this.task.getAgent().getAgentUid()) && !this.task.getTaskMessage().startsWith("Agent not alive")) {
								this.dbUtil.updateTaskReason(this.task.getTaskUid(), "Agent not alive. ");
								this.task.setTaskMessage("Agent not alive.");
							}
							if (!this.task.reused) {
								return;
							}
							// An agent error interrupted the last step start, so the stored step
							// is started again. Only if none is stored does the task fail.
							final JCSJobStep currentStep = this.task.currentStep;
							if (currentStep == null) {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								final String msg = describeJob() + " Can not find next step to run, task : " + this.task.getTaskDescription();
								JCSLog.error(this.getClass(), msg);
								throw new JCSDataFormatException("Can not find next step to run.");
							}
							this.task.dagKey = currentStep.getCode();
							this.task.stepKey = currentStep.getName();
							this.task.setLastStep(currentStep);
							this.task.remark = "";
							this.task.statistics = null;
							JCSLog.debug("RunningCount=" + this.task.getPendingCount() + ", RetryCount=" + this.task.getMaxAttempts() + ", RunningStepSeq="
									+ this.task.getCurrentStepIndex() + ", StepName=" + currentStep.getName());
							try {
								runStep(currentStep, true);
								if (this.task.isReloaded()) {
									JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
											this.task.getJobAndFlowUid());
									ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
									ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
									this.task.setTaskStatus("P");
									TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
									this.task.remark = "H";
									this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
								} else {
									this.task.remark = "R";
									this.task.reused = false;
									this.task.currentStep = null;
								}
							} catch (InterruptedException ex) {
							} catch (JCSDataFormatException e) {
								JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
										this.task.getJobAndFlowUid());
								releaseResources();
								throw e;
							} catch (AgentCommException e) {
								this.task.reused = true;
								this.task.currentStep = currentStep;
								throw e;
							}
						}
					} catch (JCSDataFormatException e) {
						// Any data-format failure while finishing or advancing frees the agent
						// slot and wakes waiting tasks before it is rethrown.
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
						throw e;
					}
					return;
				}
				// The agent is not available: JCS status L is written once in memory and in the
				// repository, with the agent-not-alive reason.
				if (!this.task.getJcsStatus().equals("L")) {
					this.task.setJcsStatus("L");
					this.dbUtil.changeJCSStatus(this.task.getTaskUid(), "L");
					if (!this.task.getTaskMessage().startsWith("Agent not alive")) {
						this.dbUtil.updateTaskReason(this.task.getTaskUid(), "Agent not alive.");
						this.task.setTaskMessage("Agent not alive.");
					}
				}
			} else if ("".equals(this.task.remark)) {
				// Empty remark: the previous step is started with the domain check. An interrupt
				// during the start frees the slot and wakes waiting tasks without rethrowing.
				step = this.task.previousStep();
				if (step != null) {
					this.task.setLastStep(step);
					this.task.dagKey = step.getCode();
					this.task.stepKey = step.getName();
					this.task.statistics = null;
					try {
						runStep(step, true);
						if (this.task.isReloaded()) {
							JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
									this.task.getJobAndFlowUid());
							ResourceManager.getInstance().releaseJob(this.task.getJobAndFlowUid());
							ResourceManager.getInstance().releaseReservation(this.task.getJobAndFlowUid());
							this.task.setTaskStatus("P");
							TaskQueueManager.getInstance().addToWaitingSleepList(this.task);
							this.task.remark = "H";
							this.dbUtil.changeTaskStatus(this.task.getTaskUid(), "P");
						} else {
							this.task.remark = "R";
						}
					} catch (InterruptedException e) {
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
					} catch (JCSDataFormatException e) {
						JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
								this.task.getJobAndFlowUid());
						releaseResources();
						throw e;
					}
				} else {
					JCSAgentManager.getInstance().releaseTask(this.task.getTaskUid(), this.task.getAgent().getAgentUid(), this.task.getLabel(),
							this.task.getJobAndFlowUid());
					releaseResources();
					final String msg = "Can not find step to run.";
					throw new JCSDataFormatException(msg);
				}
			}
		}
	}

    /**
     * Finalises a task that ended with an error: closes it, or schedules a retry.
     */
    private void dispatchFailedTask() {

        //Remove the task from agent and update its status.
        JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getCode(), task.getLabel(), task.getJobAndFlowUid());
        // Waiting tasks are woken once the agent slot has been given back, so they can compete for
        // it.
        this.releaseResources();
        // Auto retry applies to suspended X or Y types, or to other executable tasks, when the
        // job's auto-retry flag is "1".
        boolean retry = (task.isJobTypeX() || task.isJobTypeY()) && task.isSuspended() && "1".equals(task.job.getAutoRetry());

        boolean retry2 = true;
        if (task.isExecutable() && !(task.isJobTypeX()) && !(task.isJobTypeY()) && "1".equals(task.job.getAutoRetry())) {
            retry2 = true;
        } else {
            retry2 = false;
        }

        boolean canRetry = false;
        // When the execution count is -2 or the retry mode is "2", a retry is allowed only if the
        // failure happened at step index 0. In every other case the auto-retry flags alone decide.
        if (task.getExecutionCount() != -2 && !"2".equals(task.job.getRetryMode())) {
            canRetry = retry || retry2;
        } else if (task.getCurrentStepIndex() == 0) {
            canRetry = retry || retry2;
        }

        //If can't retry, set the job as 'E'.
        if (!canRetry) {
            // No retry: the task ends as E with JCS status N. The job log and task row are closed
            // with the current message, the error notice goes out only on the first attempt, and
            // the task leaves the critical list.
            task.setChecked(true);
            task.setJcsStatus("N");
            task.setTaskStatus("E");
            task.setEndToNow();
            dbUtil.updateTaskJobLogEnd(task, "E", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), task.getTaskMessage());

            if (task.getMaxAttempts() == 0) {
                //Send notification to configured recipients.
                NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
                noticeMgr.notifyJobWithCount(task.job, "E", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            }

            if (task.needsDependencyCheck()) {
                TaskQueueManager.getInstance().removeCriticalTask(task.getTaskUid(), task);
            }
            return;
        }

        // Example: with a max retry of 2 and 2 attempts made, the task ends as E and the error
        // notice is sent. With 1 attempt made, it goes to X instead.
        if (task.getMaxAttempts() >= task.job.getMaxRetry()) {
            //It has reached the max attempt count, set it to 'E'
            task.setChecked(true);
            // At the limit, the task row is closed as E with an empty reason, and the error notice
            // is sent on every attempt, not only the first.
            task.setTaskStatus("E");
            task.setEndToNow();
            String error = "";
            dbUtil.updateTaskJobLogEnd(task, "E", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), error);

            NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
            noticeMgr.notifyJobWithCount(task.job, "E", task.getTaskUid(), task.getPendingCount(), task.paramMap);

        } else {
            //Set retry
            task.setJcsStatus("N");
            // The retry path sets status X and marks the task dirty. An X notice is sent on the
            // first attempt only, a V notice is sent every time, and the task then sleeps.
            task.setTaskStatus("X");
            task.setEndToNow();
            task.setDirty(true);
            dbUtil.updateTaskJobLogEnd(task, "E", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), "");

            if (task.getMaxAttempts() == 0) {
                //Send notification to configured recipients.
                NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
                noticeMgr.notifyJobWithCount(task.job, "X", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            }
            //Notify the retry
            NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
            noticeMgr.notifyJobWithCount(task.job, "V", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            //Let the task (type X) go back to the waiting list.
            TaskQueueManager.getInstance().addToWaitingSleepList(task);
        }
    }

    // Mirror of dispatchFailedTask for steps that timed out. It writes T instead of E and uses the
    // same auto-retry flags, but it has no retry-mode or step-index restriction.
    private void dispatchTerminatedTask() {
        //Remove the task from agent and update its status.
        JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getCode(), task.getLabel(), task.getJobAndFlowUid());
        this.releaseResources();

        boolean retry = false;
        if ((task.isJobTypeX() || task.isJobTypeY()) && (task.isSuspended()) && "1".equals(task.job.getAutoRetry())) {
            retry = true;
        }
        if (task.isExecutable() && !(task.isJobTypeX()) && !(task.isJobTypeY()) && "1".equals(task.job.getAutoRetry())) {
            retry = true;
        }

        // No retry: the task ends as T with an empty reason. The T notice goes out only on the
        // first attempt, and the task leaves the critical list.
        if (!retry) {
            task.setChecked(true);
            task.setJcsStatus("N");
            task.setTaskStatus("T");
            task.setEndToNow();
            dbUtil.updateTaskJobLogEnd(task, "T", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), "");

            if (task.getMaxAttempts() == 0) {
                //Send notification to configured recipients.
                NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
                noticeMgr.notifyJobWithCount(task.job, "T", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            }

            if (task.needsDependencyCheck()) {
                TaskQueueManager.getInstance().removeCriticalTask(task.getTaskUid(), task);
            }
            return;
        }

        // At the retry limit the task also ends as T, and the T notice is sent regardless of the
        // attempt number.
        if (task.getMaxAttempts() >= task.job.getMaxRetry()) {
            //It has reached the max attempt count, set it to 'T'
            task.setChecked(true);
            task.setTaskStatus("T");
            task.setEndToNow();
            String error = "";
            dbUtil.updateTaskJobLogEnd(task, "T", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), error);

            NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
            noticeMgr.notifyJobWithCount(task.job, "T", task.getTaskUid(), task.getPendingCount(), task.paramMap);
        } else {
            //Set retry
            task.setJcsStatus("N");
            // Otherwise status X is written with an empty reason, the X notice is sent on the
            // first attempt, a V notice every time, and the task sleeps.
            task.setTaskStatus("X");
            task.setEndToNow();
            dbUtil.updateTaskJobLogEnd(task, "T", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), "");

            if (task.getMaxAttempts() == 0) {
                //Send notification to configured recipients.
                NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
                noticeMgr.notifyJobWithCount(task.job, "X", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            }
            //Notify the retry
            NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
            noticeMgr.notifyJobWithCount(task.job, "V", task.getTaskUid(), task.getPendingCount(), task.paramMap);

            //Let the task (type X) go back to the waiting list.
            TaskQueueManager.getInstance().addToWaitingSleepList(task);
        }
    }

    // Handles a pending task. It either waits for the second confirmation phase to complete, or is
    // returned to waiting on its agent after its last step has been restored.
    private void processPendingTask() {
        JCSLog.log(1, this.getClass(), this.describeJob() + " process pending task: " + this.task.getTaskDescription());

        // Phase-start-1 tasks become S once the phase matches. They then create downstream tasks
        // and signal upstream readiness; until the phase matches they sleep.
        if (task.isPhaseStart1()) {
            if (task.isPhaseMatched()) {
                dbUtil.updateTaskStatusReason(task.getTaskUid(), task.getJcsStatus(), "S", "");
                task.setTaskStatus("S");
                task.setChecked(true);
                if (task.isActive()) {
                    JobStream jobStream = new JobStream(task.getJobAndFlowUid(), task.getHostName(),
                            task.getScheduledDate(), task.getScheduledTime(), task.getJobName(), task.getOutputPath());
                    jobStream.createJobTasks(task.getTaskUid());
                    jobStream.createFlowTasks(task.getTaskUid());
                    jobStream.createDagTasks(task.getTaskUid());
                }
                dbUtil.signalUpstreamReady(task.getTaskUid());
            } else {
                // Waiting 2nd
                TaskQueueManager.getInstance().addToWaitingSleepList(task);
            }
        } else {
            // A task without a current step reads its last step log and resumes from the previous
            // step it recorded.
            if (task.getLastStep() == null) {
                dbUtil.findTaskLastStepLog(task);
                task.setLastStep(task.getPreviousStep());
            }

            // The task is closed and written back as W. Unless isCancelRequested is set, it is
            // marked reserved and queued on its agent; otherwise it sleeps on the general list.
            task.setClosed(true);
            task.setTaskStatus("W");
            dbUtil.changeTaskStatus(task.getTaskUid(), "W");
            if (task.isCancelRequested()) {
                TaskQueueManager.getInstance().addToWaitingSleepList(task);
            } else {
                task.setReserved(true);
                JCSAgentManager.getInstance().addTaskToAgent(task, task.getAgent().getCode());
            }
        }
    }

    private void processRetryTask() {
        JCSLog.log(1, this.getClass(), this.describeJob() + " process retry task: " + this.task.getTaskDescription());
        // The pattern parses the joined end date and time below; it has no influence on the reason
        // text.
        SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar today = Calendar.getInstance();
        Date todayDate = today.getTime();
        // Task reach the maximum attempts !!
        if (task.getMaxAttempts() >= task.job.getMaxRetry()) {
            // A task at or above the job's max retry ends as E with a "Reach max retry count."
            // reason and an error notice.
            task.setChecked(true);
            task.setTaskStatus("E");
            dbUtil.updateTaskStatusReason(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), "Reach max retry count.");
            NoticeManager noticeMgr = NoticeManager.createAndLoad(task.taskCode, task.groupCode, task.job.getJobUid());
            noticeMgr.notifyJobWithCount(task.job, "E", task.getTaskUid(), task.getPendingCount(), task.paramMap);
            return;
        }
        // Get task end time
        long endTimeLong = task.getEndDate() * 1000000L + task.getEndTime();
        String endTimeStr = endTimeLong + "";
        Date endDate = null;
        try {
            endDate = fd.parse(endTimeStr);
        } catch (ParseException pe) {
            TaskQueueManager.getInstance().addToWaitingSleepList(task);
            return;
        }
        // Seconds since the task ended. The retry starts only after more than retryInterval
        // minutes have passed; for example, an interval of 5 needs over 300 seconds.
        long minInterval = (todayDate.getTime() - endDate.getTime()) / 1000;
        // Whether task could be retry
        if (minInterval > task.job.getRetryInterval() * 60) {
            // The task reach retry interval, retry task !!
            task.setJcsStatus("N");
            // The retry starts as W with JCS status N, and the attempt counter is raised by one.
            task.setTaskStatus("W");
            task.setMaxAttempts(task.getMaxAttempts() + 1);
            // Retry mode 0 restarts from the first step with execution count 0. Mode 1 sets -1,
            // which makes processWaitingTask resume from the logged step. Mode 2 sets -2, which
            // dispatchFailedTask reads to allow a further retry only from step 0.
            if ("0".equals(task.job.getRetryMode())) {
                task.setCurrentStepIndex(0);
                task.setExecutionCount(0);
            } else if ("1".equals(task.job.getRetryMode())) {
                task.setExecutionCount(-1);
            } else if ("2".equals(task.job.getRetryMode())) {
                task.setExecutionCount(-2);
            }
            // Clearing the last step makes processWaitingTask choose the start step again by the
            // rules above. The retry values are then stored in the repository with an empty
            // reason.
            task.setLastStep(null);
            dbUtil.updateTaskRetry(task.getTaskUid(),
                    "W", task.getPendingCount(),
                    task.getExecutionCount(), task.getMaxAttempts(), "");
            //Set approved in order to let task continue to next process.
            task.setApproved(true);
        } else {
            // The retry interval has not elapsed yet, so the task sleeps and is checked again
            // later.
            TaskQueueManager.getInstance().addToWaitingSleepList(task);
        }

    }

    // Wakes every sleeping waiting task so they can retry gates that the freed resources may now
    // let them pass. When mutex checking is on, the mutex manager wakes its own sleepers as well.
    public void releaseResources() {
        TaskQueueManager.getInstance().touchAllWaitingSleepTasks();
        //Release other coordinators
        if (MutexManager.getInstance().checkMutex) {
            MutexManager.getInstance().touchAllWaitingSleepTasks();
        }
    }

    private boolean checkTableNotInUse() {
        boolean ret = true;
        /*
         * If another job uses the same meta table, this task should be waiting.
         */

        // Get current job's table name
        HashMap metatableMap = findMetaTableUsage(task.getJobAndFlowUid());
        // The result is false only when findMetaTableUsage reports a conflict. The conflict is
        // logged here, and the caller writes the task reason.
        if (metatableMap.get("hasMeta") != null) {
            if ("true".equalsIgnoreCase((String) metatableMap.get("hasMeta"))) {
                String reason = "";
                String type = (String)metatableMap.get("type");
                String samejobname = (String)metatableMap.get("jobname");
                String sametablename = (String)metatableMap.get("tablename");
                // The type records which list produced the match: a source-table entry, or a
                // target-table entry.
                if ("VOJobSourceMetaTable".equals(type)) {
                    reason = " Source Table [" + sametablename + "] is used by Job [" + samejobname + "]";
                } else {
                    reason = " Target Table [" + sametablename + "] is used by Job [" + samejobname + "]";
                }

                JCSLog.log(3, this.getClass(), this.describeJob() + reason);
                ret = false;
            }
        }
        return ret;
    }

    private HashMap findMetaTableUsage(String jobuid) {
        // Looks for a meta-table conflict between this job and the rows returned for this task. It
        // finds either a listed source table that this job writes as a target, or a listed target
        // table that this job reads as a source.
        HashMap metatableMap = new HashMap();
        // Synchronized so that two jobs do not claim the same table at the same time
		synchronized (SystemContext.metaTableLock) {
            // Get all job with source table or target table
            List<VOJobSourceMetaTable> sourceTableList = dbUtil.getJobSourceMetaTableRelatedRows(task.getTaskUid());
            List<VOJobTargetMetaTable> targetTableList = dbUtil.getJobTargetMetaTableRelatedRows(task.getTaskUid());

            // Get current job's table name
            Set sourceTableSet = dbUtil.getJobSourceMetaTableSet(jobuid);
            Set targetTableSet = dbUtil.getJobTargetMetaTableSet(jobuid);

            /**
             * Compare the sourceTableList with the current job's target tables
             */
            metatableMap.put("hasMeta", "false");
            for (VOJobSourceMetaTable sourceTable : sourceTableList) {
                if (targetTableSet.contains(sourceTable.getTableName())) {
                    metatableMap.put("hasMeta", "true");
                    metatableMap.put("type", "VOJobSourceMetaTable");
                    metatableMap.put("metatableuid", sourceTable.getTableName());
                    metatableMap.put("jobuid", sourceTable.getSchemaName());
                    String tableName = dbUtil.getMetaTableName(sourceTable.getTableName(), sourceTable.getRemarks());
                    if (tableName == null || tableName.trim().isEmpty()) {
                        continue;
                    }
                    metatableMap.put("jobname", lookupRepositoryValue(sourceTable.getSchemaName()));
                    metatableMap.put("tablename", tableName);
                    return metatableMap;
                }
            }

            /**
             * Compare the targetTableList with the current job's source tables
             */
            for (VOJobTargetMetaTable targetTable : targetTableList) {
                if (sourceTableSet.contains(targetTable.getTableName())) {
                    metatableMap.put("hasMeta", "true");
                    metatableMap.put("type", "VOJobTargetMetaTable");
                    metatableMap.put("metatableuid", targetTable.getTableName());
                    metatableMap.put("jobuid", targetTable.getSchemaName());
                    String tableName = dbUtil.getMetaTableName(targetTable.getTableName(), targetTable.getRemarks());
                    if (tableName == null || tableName.trim().isEmpty()) {
                        continue;
                    }
                    metatableMap.put("jobname", lookupRepositoryValue(targetTable.getSchemaName()));
                    metatableMap.put("tablename", tableName);
                    return metatableMap;
                }
            }
		}
        return metatableMap;
    }

    private void stopTaskOnError(Throwable throwable) {
        // Closes the task as an error with a timestamped stack trace as the stored reason, then
        // opens the mutex channel for the task so coordinated tasks can proceed.
        JCSLog.logTask(1, task.getTaskUid(), this.getClass(), "Stop Task[" + task.getTaskUid() + "] because " + throwable.getMessage());
        //Need to take care when task was not started before
        if (task.getStartDate() == 0) {
            // A task that never started gets today's date and the current time as its start, so
            // the row has a start as well as an end.
            task.setStartDate(SystemDataGenerator.todayDate());
            task.setStartTime(SystemDataGenerator.currentTime());
        }
        task.setEndToNow();
        String exceptionStackTrace = JCSLog.stackTraceOf(throwable);
        SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar today = Calendar.getInstance();
        // The reason is "[yyyy-MM-dd HH:mm]" followed directly by the stack trace text.
        String stamp = "[" + fd.format(today.getTime()) + "]";
        String message = stamp + exceptionStackTrace;

        task.setJcsStatus("N");
        task.setTaskStatus("E");
        dbUtil.updateTask(
                task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(),
                task.getStartDate(), task.getStartTime(),
                task.getEndDate(), task.getEndTime(), message);
        //Coordinator part.
        MutexManager mM = MutexManager.getInstance();
        mM.openMutexChannel(task);
    }

    /**
     * True means pass,False means block
     *
     * @return
     * @throws JCSDependencyException
     */
    private boolean waitForJobDependencies() throws JCSDependencyException {
        // Either passes and returns true, or throws JCSDependencyException with the blocking
        // message. No path returns false.
        String jobuid = task.getJobAndFlowUid();
        String unusedEntityName = "";
        String unusedCategoryName = "";
        
        
        String jobName = task.job.getJobName();

        // When the job's category is known, the job is named entity::category.job for the
        // dependency check and its messages. Otherwise the plain job name is used.
        Map entityCategoryResult = ResourceManager.getInstance().getCategoryInfo(task.job.getCategoryUid());
        if (entityCategoryResult != null) {
            unusedEntityName = (String) entityCategoryResult.get("entityname");
            unusedCategoryName = (String) entityCategoryResult.get("categoryname");
            jobName = unusedEntityName+"::"+unusedCategoryName+"."+jobName;
        }
        
        JCSLog.log(3, this.getClass(), this.describeJob() + " Start job check:job dependency.");
        task.expired = false;

        StringBuffer message = new StringBuffer();
        StringBuilder owner = new StringBuilder();
        // First check: job stream dependencies. A block stores the queue time and the owner tag,
        // sets expired and throws the message.
        if (!JobDependencyCheck.checkJobDependency(task.getTaskUid(), jobuid, jobName,
                task.getHostName(),
                task.getScheduledDate(), task.getScheduledTime(),
                message, owner)) {
            task.setQueueTime(System.currentTimeMillis());
            task.setOwnerTag(owner.toString());
            task.expired = true;
            throw new JCSDependencyException(message.toString());
        }

        JCSLog.log(3, this.getClass(), this.describeJob() + " Complete job check:job dependency.");

        JDBCAccess db = null;
        // Loops until the pool hands out a connected access. Each unconnected one is returned and
        // the loop waits two seconds; an interrupt is logged and the loop keeps going, so this can
        // wait indefinitely.
        while (true) {
            db = ConnectionPool.getInstance().getConnection(this.getClass());
            if (db.isConnected()) {
                break;
            } else {
                ConnectionPool.getInstance().releaseConnection(this.getClass(), db);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    JCSLog.log(2, this.getClass(), "Interrupted.");
                }
            }
        }

        try {

            StringBuilder errors = new StringBuilder();
            StringBuilder owners = new StringBuilder();

            //=================================================
            // Job Synchronization
            //=================================================
            // Declare a set
            Set noJobDependencyIds = new HashSet();
            // Add the job uid to the set
            noJobDependencyIds.add(jobuid);
            // Second check: dependency synchronization. The set starts with this job's own UID,
            // and the check runs on the connection obtained above.
            JobDependencyCheck checkDep = new JobDependencyCheck();

            // Retryable tasks skip the synchronization check. A block stores the queue time and
            // owners, closes the sync statement and throws.
            if (!task.getRetryable() && !(checkDep.checkDependencySynchronized(jobuid, task.getScheduledDate(), task.getScheduledTime(), task.getHostName(), errors, db, noJobDependencyIds, owners))) {
                task.setQueueTime(System.currentTimeMillis());
                task.setOwnerTag(owners.toString());
                task.expired = true;
                checkDep.closeSyncQueuryStatement();
                throw new JCSDependencyException(errors.toString());
            }
            checkDep.closeSyncQueuryStatement();
            JCSLog.log(3, this.getClass(), this.describeJob() + " Complete job check:job dependent synchronized.");
        } finally {
            // The connection is returned in finally, so it is released on both the pass and the
            // throw paths.
            ConnectionPool.getInstance().releaseConnection(JobDependencyCheck.class, db);
        }
        return true;
    }

    /**
     * Checks whether the current time lies in the task's time window.
     *
     * @return
     */
    private boolean isInTimeWindow() {
        // Slot start and end are minutes since midnight.
        int slotStart = task.getSlotStart();
        int slotEnd = task.getSlotEnd();
        StringBuffer sStart = new StringBuffer();
        StringBuffer Send = new StringBuffer();
        int sh = slotStart / 60;
        int sm = slotStart % 60;
        if (sh < 10) {
            sStart.append("0");
        }
        sStart.append(sh).append(":");
        if (sm < 10) {
            sStart.append("0");
        }
        sStart.append(sm);
        //End
        int eh = slotEnd / 60;
        int em = slotEnd % 60;
        if (eh < 10) {
            Send.append("0");
        }
        Send.append(eh).append(":");
        if (em < 10) {
            Send.append("0");
        }
        Send.append(em);

        Calendar today = Calendar.getInstance();
        int hour = today.get(Calendar.HOUR_OF_DAY);
        int minute = today.get(Calendar.MINUTE);
        // The current time is also converted to minutes since midnight, for example 14:05 gives
        // 845.
        int currentTime = hour * 60 + minute;

		/*
         * if end time < begin time, the window runs over midnight
         */
        if (slotEnd < slotStart) {
            // When the end is earlier than the start, the window wraps past midnight. Example:
            // 1320 to 120 (22:00 to 02:00) admits 23:00 (1380) and 01:00 (60), while 12:00 (720)
            // is outside because it is below 1320 and above 120.
            if (currentTime < slotStart && currentTime > slotEnd) {
                JCSLog.logTask(4, task.getTaskUid(), this.getClass(), "Time window range is " + slotStart + "~" + slotEnd + " by give now is " + currentTime + ". ");
                return false;
            }
        } else {
            // A normal window has inclusive bounds. For example, 480 to 1020 admits 08:00 through
            // 17:00, and equal bounds admit just that one minute.
            if (currentTime < slotStart || currentTime > slotEnd) {
                JCSLog.logTask(4, task.getTaskUid(), this.getClass(), "Time window range is " + slotStart + "~" + slotEnd + " by give now is " + currentTime + ". ");
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the scheduled date lies between the job's Start Date and End Date.
     *
     * @return
     */
    private boolean isWithinDateRange() {
        // Both bounds empty means no date range applies.
        String startDate = task.job.getStartDate();
        String endDate = task.job.getEndDate();
        if (startDate.isEmpty() && endDate.isEmpty()) {
            return true;
        }
        String scheduleDate = task.getScheduledText();
        //Do not match
        if (!startDate.isEmpty() && startDate.compareTo(scheduleDate) > 0) {
            return false;
        }
        if (!endDate.isEmpty() && endDate.compareTo(scheduleDate) < 0) {
            return false;
        }
        return true;
    }

    public VOJobCategory getJobCategory(String spaceid) {
        return DataStoreSingleton.getInstance().getJobCategory(spaceid);
    }

    private boolean checkReceivedFiles() throws AgentCommException, JCSDataFormatException {
        //Task starts from the beginning: clean the receive file log
        if (task.dependencyMet == true && task.getExecutionCount() == 0) {
            // A task starting from scratch (execution count 0) whose dependency is met drops its
            // receive-file log and reports true, so files are received again.
            dbUtil.cleanReceiveFileLog(task.getTaskUid(), task.job.getJobUid(), task.job.getFileSourceUid());
            return true;
        }
        
        // Without a log entry for this file source, true is returned and the receive runs. With
        // one, the logged files are compared with the source definition.
        if (dbUtil.checkIfFileSourceExistInReceiveFileLog(task.getTaskUid(), task.job.getJobUid(), task.job.getFileSourceUid())) {
            
            List<FileItem> samefiles = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());

            List<FileItem> items = new ArrayList<FileItem>();
            TrinityJCSXML jcsxml = buildFileSourceXml();

            // A logged file whose path does not end with the defined file source, after trailing
            // separators are trimmed from both, counts as stray and is collected for moving.
            for (FileItem fileitem : samefiles) {
                // get current file source
                String fileSource = fileitem.getFileName();
                // get xml definition file source
                String defineFileSource1 = jcsxml.getFileSource();
                // remove separator from path if path was end with separator
                if (fileSource.endsWith(System.getProperty("file.separator"))) {
                    fileSource = fileSource.substring(0, fileSource.length() - 1);
                }
                if (defineFileSource1.endsWith(System.getProperty("file.separator"))) {
                    defineFileSource1 = defineFileSource1.substring(0, defineFileSource1.length() - 1);
                }

                if (!fileSource.endsWith(defineFileSource1)) {
                    items.add(fileitem);
                }
            }

            //Really files received
            if (items.size() > 0) {
                //Ask agent to move files
                jcsxml.setFilePath(jcsxml.getFileSource());
                // Stray files are moved by the agent with the dorerun command, and task.items is
                // reloaded from the log. The method then returns false, so the caller runs the
                // step instead of receiving again.
                jcsxml.setFileItems(items);
                jcsxml.setAction("move");
                jcsxml.setAgentHost(task.agentHost);
                jcsxml.setParameters(task.paramMap);
                jcsxml.setCommand("dorerun");
                moveFiles(jcsxml);
                task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());

                return false;//return false means file source is not ready at this time
            } else {
                // With no stray files, the logged files become task.items. The result is true only
                // when the log holds no files, which makes the caller receive again; otherwise
                // false.
                task.items = samefiles;
                if (samefiles.size() == 0) {
                    return true;//return true means file source is already received.
                } else {
                    return false;//return false means file source is not ready at this time
                }
            }

        } else {
            return true;

        }

    }

    private boolean processReceiveFile() throws AgentCommException {
        // Sends the file receive command for the job's file source. A receive flag of "true" in
        // the source is copied onto the task first.
        TrinityJCSXML jcsxml = buildFileSourceXml();
        if ("true".equals(jcsxml.getReceiveFlag())) {
            task.receiveFlag = true;
        }
        JCSLog.logTask(2, task.getTaskUid(), this.getClass(), "Started handling File Receiving.");
        Calendar calendar = SystemDataGenerator.now();
        // fromDate and fromTime mark when receiving began. processQueryFileReceiveStep later
        // computes the receive's elapsed time from them.
        task.fromDate = SystemDataGenerator.toDateNumber(calendar);
        task.fromTime = SystemDataGenerator.toTimeNumber(calendar);
        String xmlString = new TrinityJCSXMLGenerator(jcsxml).buildXml();
        JCSJobStep step = new JCSJobStep();
        step.setJobUid(task.job.getJobUid());
        step.setStepIndex(0);
        step.setStepUid(task.job.getFileSourceUid());
        task.stepUid = task.job.getFileSourceUid();
        task.stepName = "File Receiving";
        String stepLogUid;
        // An R row for a synthetic step at index 0 is written before sending. X and Y types key it
        // by the origin task UID, all other tasks by their own UID.
        if (!task.isJobTypeX() && !task.isJobTypeY()) {
            stepLogUid = dbUtil.upsertTaskStepLog(task.getTaskUid(), step, task.getPendingCount(), task.fromDate, task.fromTime, "R");
        } else {
            stepLogUid = dbUtil.upsertTaskStepLog(task.getOriginTaskUid(), step, task.getPendingCount(), task.fromDate, task.fromTime, "R");
        }
        task.stepLogUid = stepLogUid;
        task.setCurrentStepIndex(0);
        try {
            // The agent must reply "+OK" after trimming. Any other reply, or a send failure,
            // becomes an AgentCommException, and the task becomes R only on success.
            if (!"+OK".equals(sendToAgent(xmlString).trim())) {
                throw new AgentCommException(task.getAgent().getIp(), task.getAgent().getPort(), "processReceiveFile()",
                        "Agent did not receive run command.");
            }
            task.setTaskStatus("R");
            return true;
        } catch (JCSDataFormatException jx) {
            throw new AgentCommException(task.getAgent().getIp(), task.getAgent().getPort(), "processReceiveFile()", jx.getMessage());
        }
    }

    /**
     * Builds the connection parameters for the given agent.
     *
     * @param ainfo
     * @return
     */
    public HashMap buildAgentParams(JCSAgentInfo ainfo) {

        // The identity and XML settings are read from the server properties on every call, so a
        // property change applies to the next request.
        String identity = PropertyReader.getProperty("JCS_AGENT_IDENTITY");
        String jcs_Agent_XmlLength = PropertyReader.getProperty("JCS_AGENT_XMLLENGTH");
        String jcs_agent_XmlDigest = PropertyReader.getProperty("JCS_AGENT_XMLDIGEST");

        HashMap paraMap = new HashMap();
        paraMap.put("JCS_AGENT_IP", ainfo.getIp());
        paraMap.put("JCS_AGENT_PORT", "" + ainfo.getPort());
        paraMap.put("JCS_AGENT_IDENTITY", identity);
        paraMap.put("JCS_AGENT_XMLLENGTH", jcs_Agent_XmlLength);
        paraMap.put("JCS_AGENT_XMLDIGEST", jcs_agent_XmlDigest);
        paraMap.put("JCS_AGENT_ISSSL", (ainfo.isSsl() ? "true" : "false"));

        // Info XML longer than one character may add an ENCODING entry, taken from its "encoding"
        // key, or failing that its "ENCODING" key, whichever holds more than one character. A
        // NullPointerException while parsing is only logged.
        if (ainfo.getInfoXml() != null && ainfo.getInfoXml().length() > 1) {
            try {
                XMLDataUtility xmlUtility = new XMLDataUtility();
                HashMap agentTempInfoMap = xmlUtility.parseToMap(ainfo.getInfoXml());
                if (agentTempInfoMap.get("encoding") != null && ((String) agentTempInfoMap.get("encoding")).length() > 1) {
                    paraMap.put("ENCODING", (String) agentTempInfoMap.get("encoding"));
                } else if (agentTempInfoMap.get("ENCODING") != null && ((String) agentTempInfoMap.get("ENCODING")).length() > 1) {
                    paraMap.put("ENCODING", (String) agentTempInfoMap.get("ENCODING"));
                }
            } catch (java.lang.NullPointerException nex) {
                JCSLog.logError(this.getClass(), nex);
            }
        }
        return paraMap;
    }

    private void markAgentNotAlive() {
        String agentCode = task.getAgent().getCode();
        String agentName = task.getAgent().getName();
        JCSLog.logMessage("Mark agent is not alive. [" + agentName + "]");
        // Marks the agent inactive in the agent manager. The callers invoke this after a connect
        // failure or a socket timeout.
        JCSAgentManager.getInstance().setAgentActive(agentCode, false);
    }

	
	// Sends one request string to the task's agent. It returns the reply, or "" when the reply is
	// null or at most one character after trimming. Connect and timeout failures mark the agent
	// inactive. Version and licence errors keep their text with the agent's name; every other
	// failure becomes "Agent is not alive." as a JCSDataFormatException.
	private String sendToAgent(String requestXml)
			throws JCSDataFormatException {
		HashMap agentParams = buildAgentParams(task.getAgentInfo());
		String replyXml = null;
		try {
			replyXml = communication.sendJob(agentParams, requestXml);
		} catch (Exception e) {
			if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException)) {
				markAgentNotAlive();
				agentParams.put("JCS_AGENT_IP", task.getAgentInfo().getIp());
				agentParams.put("JCS_AGENT_PORT", task.getAgentInfo().getPort() + "");
			}
			String msg = e.getMessage();
			if ("Unsupported jcsserver version.".equals(msg)) {
				throw new JCSDataFormatException(msg + " [" + task.getAgentInfo().getName() + "]");
			}
			if ("Agent license check error.".equals(msg)) {
				throw new JCSDataFormatException(msg + " [" + task.getAgentInfo().getName() + "]");
			}
			// A connection-reset message gets a retry hint before it is logged, so the log shows
			// that the next round tries again.
			if (msg != null && msg.startsWith("Connection reset")) {
				msg += " ; Retry in next round";
			}
			JCSLog.logMessage(JCSWorkerJob.class, msg);
			throw new JCSDataFormatException("Agent is not alive. [" + task.getAgentInfo().getName() + "]");
		}
		return (replyXml != null && replyXml.trim().length() > 1) ? replyXml : "";
	}

	// Builds the file receive request from the job's FileSource row and its XML settings, adds the
	// referenced Connection row when FTP get is on, and fills in server and task details. It
	// returns null only if it is interrupted while waiting for a connected database access.
	private TrinityJCSXML buildFileSourceXml() {
		TrinityJCSXML jcsXML = new TrinityJCSXML();
		ResultSet rs = null;
		String ftpRemoteDir = "";
		String tempTargetDir = "";
		HashMap obj = new HashMap();
		// wait until the pool hands out a connected access
		JDBCAccess localDB = null;
		// Waits for a connected access from the pool, returning each unconnected one and sleeping
		// two seconds between tries.
		do
		{
			localDB = ConnectionPool.getInstance().getAccess(getClass());
			
			if(localDB.isConnected())
				break;
			else
			{
				ConnectionPool.getInstance().releaseAccess(getClass(), localDB);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					JCSLog.log(2, getClass(), "Interrupted.");
					return null;
				}
			}
		}while(true);		
		
		try {					
			// Single quotes in the UID are doubled before it is placed in the SQL string literal,
			// so a quote in the value cannot end the literal early.
			rs = localDB.executeQuery("SELECT * FROM FileSource WHERE FileSourceUID = '"
					+ String.valueOf(this.task.job.getFileSourceUid()).replace("'", "''") + "'");
			if(rs.next()){	
				jcsXML.setFileSourceUid(rs.getString("FileSourceUID"));
				jcsXML.setFileSourceName(rs.getString("FileSourceName"));			
				// Flag columns holding "0" become "false". Any other value, including null,
				// becomes "true".
				jcsXML.setFileTrigger("0".equals(rs.getString("FileTrigger")) ? "false" : "true");
				jcsXML.setReceiveDir(rs.getString("ReceiveDir"));
				jcsXML.setTargetDir(rs.getString("TargetDir"));
				jcsXML.setCompleteDir(rs.getString("CompleteDir"));	
				jcsXML.setCorruptDir(rs.getString("CorruptDir"));	
				jcsXML.setDuplicateDir(rs.getString("DuplicateDir"));
				jcsXML.setErrorDir(rs.getString("ErrorDir"));
				jcsXML.setFileName(rs.getString("FileName"));
				jcsXML.setPattern(rs.getString("Pattern"));	
				jcsXML.setStartPosition(rs.getInt("StartPosition")+"");
				jcsXML.setEndPosition(rs.getInt("EndPosition")+"");	
				jcsXML.setFileType(rs.getString("FileType"));	
				jcsXML.setMinFile(rs.getInt("MinFile"));	
				jcsXML.setMaxFile(rs.getInt("MaxFile"));	
				jcsXML.setTimeOut(rs.getInt("TimeOut"));
				jcsXML.setCheckDuplicate(rs.getString("CheckDuplicate"));	
				jcsXML.setFilterDuplicate(rs.getString("FilterDuplicate"));
				jcsXML.setBypassZero("0".equals(rs.getString("BypassZero")) ? "false" : "true");
				jcsXML.setFtpGet("0".equals(rs.getString("FTPGet")) ? "false" : "true");
				
				// The source's XMLData is parsed with the task code and job UID as context, and
				// its keys supply the FTP, checksum and naming settings below.
				obj = new XMLDataUtility(task.taskCode,task.job.getJobUid()).parseXmlData(rs.getString("XMLData"));
				String ftpconnectionuid = (String) obj.get("ftpconnectionuid");
				// The FTP server, credentials and target directory are read from the Connection
				// row only when a connection UID is set and FTP get is on.
				if(ftpconnectionuid != null && "true".equalsIgnoreCase(jcsXML.getFtpGet()) ){
					ResultSet connRs = localDB.executeQuery("SELECT * FROM Connection WHERE ConnectionUID = '"
							+ ftpconnectionuid.replace("'", "''") + "'");
					if(connRs.next()){
						HashMap connData = this.xmlUtil.parseXmlData(connRs.getString("XMLData"));
						jcsXML.setFtpPassword((String)connData.get("password"));
						jcsXML.setFtpUserId((String)connData.get("userid"));
						jcsXML.setFtpServer((String)connData.get("server"));
						tempTargetDir = (String)connData.get("targetdir");
					}
					connRs.close();
				}
				jcsXML.setFtpBinary((String) obj.get("ftpbinary"));
				jcsXML.setPassive((String) obj.get("passive"));
				jcsXML.setSftp((String) obj.get("sftp"));
				// Missing XML keys fall back to defaults: checksum "0", checksum extension "",
				// checksum algorithm "M", append UID "0", the built-in control-file handler class
				// and data-file count mode "R".
				jcsXML.setChecksum(obj.get("checksum") == null ? "0" : (String) obj.get("checksum"));
				jcsXML.setChecksumFe(obj.get("checksumfe") == null ? "" : (String) obj.get("checksumfe"));
				jcsXML.setChecksumAlg(obj.get("checksumalg") == null ? "M" : (String) obj.get("checksumalg"));

	            jcsXML.setAppendUid(obj.get("appendUid") == null ? "0" : (String)obj.get("appendUid"));
	            jcsXML.setCfImpClass(obj.get("cfImpClass") == null ? "com.lanmeren.filesource.ctrl.MatchFileSizeCtrlFileHandler" : (String)obj.get("cfImpClass"));
	            jcsXML.setDataFileCountMode(obj.get("datafilecountmode") == null ? "R" : (String)obj.get("datafilecountmode"));
	            // txDateFormat is reduced to a flag: "1" when a non-blank format is configured,
	            // otherwise "0".
	            jcsXML.setTxDateFormat(obj.get("txdateformat") == null ? "0" : ((String)obj.get("txdateformat")).trim().isEmpty() ? "0" :"1");
			}
		} catch (SQLException se) {
			// A SQLException about an empty result set is not logged. Any other one is logged, and
			// the request is built from whatever was set before it.
			if(se.getMessage().indexOf("empty result set") <0)
				JCSLog.logException(JCSWorkerJob.class, se);			
		}	
		finally{
			if(rs!=null)
			{
				try {
					rs.close();
				} catch (SQLException e) {
					JCSLog.logException(this.getClass(), e);
				}
			}
			// The access is returned in finally, so the pool gets it back even after a query
			// failure.
			ConnectionPool.getInstance().releaseAccess(getClass(),localDB);
		}
		jcsXML.setServerIp(PropertyReader.getProperty("{SERVER.IP}"));
		jcsXML.setServerTcpPort(PropertyReader.getProperty("{SERVER.TCP}"));
		// The server role is sent as "primary", "standby" or "standalone", following
		// SystemContext.serverMode.
		if (SystemContext.serverMode == SystemContext.MODE_PRIMARY) {
			jcsXML.setServerMode("primary");
		} else if (SystemContext.serverMode == SystemContext.MODE_STANDBY) {
			jcsXML.setServerMode("standby");
		} else {
			jcsXML.setServerMode("standalone");
		}
		jcsXML.setServerUdpIp(PropertyReader.getProperty("{SERVER.IP}"));
		jcsXML.setServerUdpPort(PropertyReader.getProperty("{SERVER.UDP}"));
		jcsXML.setAgentHost(this.task.agentHost);		
		jcsXML.setParamMap(this.task.paramMap);
		jcsXML.setFtpMoveDir((String)obj.get("ftpmovedir"));
		jcsXML.setFtpPostAction((String)obj.get("ftppostaction"));
		ftpRemoteDir = obj.get("ftpremotedir") == null ? "" : (String)obj.get("ftpremotedir");
		// join the connection's target directory and the remote directory with a single separator
		if(tempTargetDir != null && tempTargetDir.trim().length()>0){
			// Joins the connection's target directory and the remote directory with exactly one
			// separator. Examples: "/data/" and "/in" give "/data/in"; "/data" and "in" give
			// "/data/in"; "/data/" and "in" give "/data/in" through the second branch. Without a
			// target directory, "in" becomes "/in".
			if((tempTargetDir.endsWith("\\") || tempTargetDir.endsWith("/")) && (ftpRemoteDir.startsWith("\\")  || ftpRemoteDir.startsWith("/"))){
				jcsXML.setFtpRemoteDir(tempTargetDir.substring(0,tempTargetDir.length()-1)+ftpRemoteDir);
			}else if(tempTargetDir.endsWith("/") || ftpRemoteDir.startsWith("/")){
				jcsXML.setFtpRemoteDir(tempTargetDir + ftpRemoteDir);
			}else{
				jcsXML.setFtpRemoteDir(tempTargetDir + "/" + ftpRemoteDir);
			}
		}else if (ftpRemoteDir != null && ftpRemoteDir.trim().length()>0){
			if(!ftpRemoteDir.startsWith("/")){
				jcsXML.setFtpRemoteDir("/" + ftpRemoteDir);
			}else{
				jcsXML.setFtpRemoteDir(ftpRemoteDir);
			}
		}
		jcsXML.setTaskUid(this.task.getTaskUid());
		jcsXML.setScheduledDate(this.task.getScheduledDate() +"");
		jcsXML.setScheduledTime(this.task.getScheduledTime() +"");
		jcsXML.setHostName(this.task.getHostName());
		jcsXML.setJobId(this.task.jobId);
		// The category name comes from task.jobCategory, which must be loaded before the request
		// is built.
		jcsXML.setJobCategory(this.task.jobCategory.getCategoryName());
		jcsXML.setJobUid(this.task.job.getJobUid());
		jcsXML.setJobName(this.task.job.getJobName());
		jcsXML.setJobDescription(this.task.job.getJobDescription());		
		jcsXML.setCommand("file");
		return jcsXML ;
	}
	
	/**
	 * Sends a query command to the Agent and returns its reply.
	 * 
	 * @param command - the command sent to Agent, e.g. queryfile.
	 * @param jcsXML - TrinityJCSXML instance.
	 * @return the reply sent back from Agent, or null if there is no usable reply.
	 * @throws JCSDataFormatException if the Agent cannot be reached
	 */
	private TrinityJCSXML queryReceiveStatus(String command, TrinityJCSXML jcsXML) throws JCSDataFormatException {
		HashMap agentParams = buildAgentParams(task.getAgentInfo());
		TrinityJCSXML replyXML = null;
		jcsXML.setCommand(command);
		TrinityJCSXMLGenerator jcsXMLGenerator = new TrinityJCSXMLGenerator(jcsXML);
		String requestXml = jcsXMLGenerator.buildXml();
		String replyXml = "";
		// over-time notification
		NoticeManager nm = NoticeManager.createAndLoad(this.task.job.getNoticeUid(), this.task.job.getNoticeType(), this.task.job.getJobUid());
		StepStatisticModel statisticModel = null;
		// Step statistics from SystemContext.attributeMap can trigger an overtime notice before
		// the query runs. Statistic type 1 uses the average time, type 2 the most recent time, and
		// any other type skips the check.
		if(SystemContext.attributeMap.get(jcsXML.getStepUid()) != null)
			statisticModel = (StepStatisticModel)SystemContext.attributeMap.get(jcsXML.getStepUid());
		if(statisticModel != null)
		{
			long averageTime = -1;
			if("1".equals(statisticModel.getStatisticType()))
				averageTime = statisticModel.getAverageTime();
			else if("2".equals(statisticModel.getStatisticType()))
				averageTime = statisticModel.getRecentTime();
			if(averageTime != -1)
			{
				// Overtime type T adds a fixed number of seconds; any other type treats the value
				// as a percentage. Example: a base of 200 s with value 30 gives 230 s for T and
				// 260 s as a percentage.
				if("T".equals(statisticModel.getOverTimeType()))
				{
					// logBuffer records the step UIDs already notified, followed by "///", so each
					// step triggers at most one overtime notice per task.
					if(this.task.logBuffer.indexOf(jcsXML.getStepUid())==-1)
					{
						// Start times in attrMap are epoch seconds, compared with the current time
						// divided by 1000.
						Long start = (Long)this.task.attrMap.get(jcsXML.getStepUid());			
						if(start != null && (System.currentTimeMillis()/1000 - start) > (averageTime+statisticModel.getOverTimeValue()))
						{
							nm.notifyTaskOverTime(this.task.job.getJobName(),jcsXML.getHostName(), this.task.paramMap, jcsXML.getStepUid(), jcsXML.getStepName());
							this.task.logBuffer.append(jcsXML.getStepUid()+"///");
						}					
					}
				}
				else
				{
					float threshold = 0;
					if (0 != statisticModel.getOverTimeValue())
					{
						threshold = averageTime * (statisticModel.getOverTimeValue()/100.0F);
					}
					if(this.task.logBuffer.indexOf(jcsXML.getStepUid())==-1)
					{
						Long start = (Long)this.task.attrMap.get(jcsXML.getStepUid());
						if(start != null && (System.currentTimeMillis()/1000 - start) > (averageTime+threshold))
						{
							nm.notifyTaskOverTime(this.task.job.getJobName(),jcsXML.getHostName(), this.task.paramMap, jcsXML.getStepUid(), jcsXML.getStepName());
							this.task.logBuffer.append(jcsXML.getStepUid()+"///");
						}
					}
				}
			}
		}
		try {
			// A connect or timeout failure marks the agent inactive. Every failure ends as "Agent
			// is not alive." with the agent's name.
			replyXml = communication.sendJob(agentParams, requestXml);
		} catch (Exception e) {
			if ((e instanceof ConnectException) || (e instanceof SocketTimeoutException)) {
				markAgentNotAlive();
				agentParams.put("JCS_AGENT_IP", task.getAgentInfo().getIp());
				agentParams.put("JCS_AGENT_PORT", task.getAgentInfo().getPort()+"");
			}
			String msg = e.getMessage();
			if (msg != null && msg.startsWith("Connection reset")) {
				msg += " ; Retry in next round";
			}
			JCSLog.logMessage(JCSWorkerJob.class, msg);				
			throw new JCSDataFormatException("Agent is not alive. [" + task.getAgentInfo().getName() + "]");
		}
		// A reply of one character or less leaves the result null.
		if (replyXml != null && replyXml.length() > 1) {				
			JCSLog.log(3, getClass(),"Query file receive status reply [" + replyXml + "]");
			TrinityJCSXMLHandler replyXMLHandler = new TrinityJCSXMLHandler(replyXml);
			replyXML = replyXMLHandler.parse();				
			// replystatus with a status other than success, error, timeout, running or interrupted
			// yields null. A replyfile that is still running returns at once. Any other replyfile
			// clears its pending message entry keyed by host, request id and either the file key
			// (queryfile) or the step UID, and any other command yields null.
			if ("replystatus".equalsIgnoreCase(replyXML.getCommand())){
				if( !(("success".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("error".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("timeout".equalsIgnoreCase(replyXML.getStatus())) 
						|| ("running".equalsIgnoreCase(replyXML.getStatus()))
						|| ("interrupted".equalsIgnoreCase(replyXML.getStatus())))){
					return null;
				}
						
			}else if ("replyfile".equalsIgnoreCase(replyXML.getCommand())){
				if(replyXML.getRunState() !=null && "Running".equalsIgnoreCase(replyXML.getRunState())){
					return replyXML;
				}
				
				// clear the pending reply entry
				String fileName = "queryfile".equalsIgnoreCase(command)?jcsXML.getFileKey():jcsXML.getStepUid();
				JobDispatcherServiceMessage.takeTaskMap(jcsXML.getHostName()+jcsXML.getRequestId()+fileName);
			}else {
				return null;				
			}
		}
		return replyXML;
	}

	private boolean moveFilesByStatus() throws AgentCommException, JCSDataFormatException{
		// Only tasks that ended as S, E or X move their received files.
		if (!(task.getTaskStatus().equals("S")) && !(task.getTaskStatus().equals("E")) && !(task.getTaskStatus().equals("X"))) {
			return false;
		}		
		String directory = "";
		TrinityJCSXML jcsXML = buildFileSourceXml();
		// S goes to the complete directory, and E or X to the error directory. No directory
		// configured means nothing to move, and false is returned.
		if (task.getTaskStatus().equals("S")) {
			directory = jcsXML.getCompleteDir();
		} else if (task.getTaskStatus().equals("E") || task.getTaskStatus().equals("X")) {
			directory = jcsXML.getErrorDir();
		}
		if (directory == null || directory.length() == 0) {
			return false;
		}
		jcsXML.setCommand("move");
		jcsXML.setDirectory(directory);
		jcsXML.setAction("dofinish");
		// When the task holds no file items, they are reloaded from the receive-file log.
		if(task.items == null || task.items.size() == 0)
			task.items = dbUtil.getReceiveFileLog(task.getTaskUid(),task.job.getJobUid());
		jcsXML.setFileItems(task.items);
		jcsXML.setAgentHost(this.task.agentHost);
		jcsXML.setParamMap(this.task.paramMap);			
		return moveFiles(jcsXML);
	}
	
	private boolean moveFiles(TrinityJCSXML jcsXML) throws AgentCommException, JCSDataFormatException
	{
		JCSLog.logTaskMessage(2, task.getTaskUid(), getClass(),"Started files moving process. Directory is '" + jcsXML.getDirectory() + "'.");
		String replyXml = "";
		// A move request is sent only when there are file items. A send failure becomes an
		// AgentCommException that names the move.
		if (jcsXML.getFileItems() != null && jcsXML.getFileItems().size() > 0) {
			String requestXml = new TrinityJCSXMLGenerator(jcsXML).buildXml();
			try {
				replyXml = sendToAgent(requestXml);
			} catch (JCSDataFormatException e) {
				throw new AgentCommException(task.getAgentInfo().getIp(), task.getAgentInfo().getPort(), "processMoveFile()", e.getMessage());	
			}			
		}
		if (replyXml.trim().length() > 0) {
			TrinityJCSXMLHandler replyXmlHandler = new TrinityJCSXMLHandler(replyXml);
			TrinityJCSXML replyXML = replyXmlHandler.parse();
			// Each file item in the agent's reply updates the current path stored in the
			// receive-file log.
			for (FileItem item : replyXML.getFileItems()) {
				dbUtil.updateReceiveFileLogCurrentPath(task.getTaskUid(),task.job.getJobUid(),item);
			}
		}
		JCSLog.logTaskMessage(2, task.getTaskUid(), getClass(),"Completed files moving process. File list size is '" + jcsXML.getFileItems().size() + "'.");
		return true;
	}

	// Reads up to four resource names and counts from the step's XML and binds them in the job's
	// domain through DomainResourceManager, all or nothing. It returns 0 when bound or nothing is
	// needed, 1 for a hold, and -1 for a missing resource with dagStatus set.
	private int checkResources(JCSJobStep step) {
		HashMap obj = this.xmlUtil.parseXmlData(step.getXmlData());
		task.dagName = (String) obj.get("resourcename");		
		task.flowName = (String) obj.get("resourcename1");
		task.nodeKey = (String) obj.get("resourcename2");
		task.resourceName3 = (String) obj.get("resourcename3");
		// The counts are parsed in order. The first missing or non-numeric count stops parsing, so
		// it and the later counts keep whatever values the task held before.
		try {
			task.stepIndex = Integer.parseInt((String) obj.get("resourcecount"));
			task.dependencyCount = Integer.parseInt((String) obj.get("resourcecount1"));
			task.waitCount = Integer.parseInt((String) obj.get("resourcecount2"));			
			task.completedCount = Integer.parseInt((String) obj.get("resourcecount3"));
		} catch (NumberFormatException ignore) {
		}		
		boolean resourceExist1 = false;
		boolean resourceExist2 = false;
		boolean resourceExist3 = false;
		boolean resourceExist4 = false;		
		// A named resource exists when some domain resource whose trimmed name equals the job's
		// domain name has that path.
		if (task.dagName != null || task.flowName != null || task.nodeKey != null || task.resourceName3 != null) {
			for (VODomainResource resource : (List<VODomainResource>) DataStoreSingleton.getInstance().getDomainResources()) {
				if (task.job.getDomainName().equals(resource.getName().trim())) {
					if (task.dagName != null && task.dagName.equals(resource.getPath())) {
						resourceExist1 = true;
					}
					if (task.flowName != null && task.flowName.equals(resource.getPath())) {
						resourceExist2 = true;
					}
					if (task.nodeKey != null && task.nodeKey.equals(resource.getPath())) {
						resourceExist3 = true;
					}
					if(task.resourceName3 != null && task.resourceName3.equals(resource.getPath())) {
						resourceExist4 = true;
					}
				}
			}
		}
		StringBuffer missingResources = new StringBuffer();
		if (task.dagName != null && !resourceExist1) {
			missingResources.append("[").append(task.dagName).append("]");
		}
		if (task.flowName != null && !resourceExist2) {
			missingResources.append("[").append(task.flowName).append("]");
		}
		if (task.nodeKey != null && !resourceExist3) {
			missingResources.append("[").append(task.nodeKey).append("]");
		}
		if (task.resourceName3 != null && !resourceExist4) {
			missingResources.append("[").append(task.resourceName3).append("]");
		}
		// Example: resourcename "A" with no matching path gives dagStatus "Missing resource: [A]"
		// and the result -1.
		if (missingResources.length() > 0) {
			task.dagStatus = "Missing resource: " + missingResources.toString();
			return -1;
		}
		
		// Only resources that exist and have a positive count are bound. If none qualify there is
		// nothing to hold, and 0 is returned.
		boolean allocated1 = resourceExist1 && (task.stepIndex > 0);
		boolean allocated2 = resourceExist2 && (task.dependencyCount > 0);
		boolean allocated3 = resourceExist3 && (task.waitCount > 0);		
		boolean allocated4 = resourceExist4 && (task.completedCount > 0);
		if (!allocated1 && !allocated2 && !allocated3 && !allocated4) {
			return 0;
		}
		int res1Binded = 0;
		int res2Binded = 0;
		int res3Binded = 0;
		int res4Binded = 0;
		if (allocated1) {
			res1Binded = DomainResourceManager.bindResource(task.job.getDomainName(), task.dagName,	task.stepIndex);
		}
		if (allocated2) {
			res2Binded = DomainResourceManager.bindResource(task.job.getDomainName(), task.flowName, task.dependencyCount);
		}
		if (allocated3) {
			res3Binded = DomainResourceManager.bindResource(task.job.getDomainName(), task.nodeKey, task.waitCount);
		}
		if (allocated4) {
			res4Binded = DomainResourceManager.bindResource(task.job.getDomainName(), task.resourceName3, task.completedCount);
		}
		// if any resource could not be bound, give back the ones already bound
		if ((allocated1 && res1Binded < 0) || (allocated2	&& res2Binded < 0)|| (allocated3 && res3Binded < 0) || (allocated4 && res4Binded < 0)) {
			if (allocated1 && res1Binded > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.dagName, task.stepIndex);
			}
			if (allocated2 && res2Binded > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.flowName, task.dependencyCount);
			}
			if (allocated3 && res3Binded > 0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(),	task.nodeKey, task.waitCount);
			}
			if(allocated4 && res4Binded >0) {
				DomainResourceManager.releaseResource(task.job.getDomainName(), task.resourceName3, task.completedCount);
			}
			return 1;
		}
		return 0;
	}

	// Starts a step. It publishes step variables, optionally gates on domain resources, then calls
	// executeJobStep. The result is false when the task is held for resources, otherwise
	// executeJobStep's result.
	private boolean runStep(JCSJobStep step, boolean isDomain) throws JCSDataFormatException, AgentCommException, InterruptedException {
		int cycle = task.getPendingCount();
		// STEPNAME, TASKCOUNT (the pending count) and WOID (the sequence number) become task
		// variables for the step and for output variable resolution.
		task.paramMap.put("STEPNAME", step.getStepName());
		task.paramMap.put("TASKCOUNT", task.getPendingCount() + "");
		task.paramMap.put("WOID", task.getSequenceNo()+"");

		if (isDomain) {
			// With isDomain set, resources gate the start. 0 proceeds, and task.canceled then
			// marks resources as held. 1 records the hold once in the step log and reason and
			// returns false. -1 stores the missing-resource reason and throws.
			int domainStatus = checkResources(step);
			if (domainStatus == 0) {
				if (task.isReloaded()) {
					task.setReloaded(false);
					dbUtil.updateTaskReason(task.getTaskUid(), "");
					task.setTaskMessage("");
				}
				task.canceled = true;
			} else if (domainStatus == 1) {
				if (!task.isReloaded()) {
					task.setReloaded(true);
					int today = SystemDataGenerator.todayDate();
					int now = SystemDataGenerator.currentTime();
					if(task.isJobTypeX() || task.isJobTypeY())					
						dbUtil.upsertTaskStepLog(task.getErrorText(), step, cycle, today, now, "H");
					else					
						dbUtil.upsertTaskStepLog(task.getTaskUid(), step, cycle, today, now, "H");
					String str = "Holding due to resource limit";
					if (!(task.getTaskMessage().startsWith(str))) {
						dbUtil.updateTaskReason(task.getTaskUid(), str);
						task.setTaskMessage(str);
					}
				}
				return false;
			} else if (domainStatus == -1) {
				if (!(task.getTaskMessage().startsWith("Missing resource"))) {
					dbUtil.updateTaskReason(task.getTaskUid(), task.dagStatus);
					task.setTaskMessage(task.dagStatus);
				}
				throw new JCSDataFormatException(task.getTaskMessage());
			}
		}

		try {
			// loaded is cleared so runTask's overtime check runs for the new step, and the start
			// time is set just before the call.
			task.loaded = false;
			task.setFromNow();
			boolean isHeld = executeJobStep(cycle, step);
			// Status becomes "R" only when executeJobStep returns normally. The return value reports
			// whether the step was held.
			task.setTaskStatus("R");
			return isHeld;
		} catch (AgentCommException ace) {
			// A failure of any of the three kinds returns the domain resources bound above before
			// rethrowing, so a failed start leaves nothing held.
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw ace;
		} catch (JCSDataFormatException jde) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw jde;
		} catch (InterruptedException ie) {
			if (task.canceled) {
				releaseDomainResources();
				task.canceled = false;
			}
			throw ie;
		}
	}

    // Returns the counts that checkResources bound. It recomputes which named resources exist in
    // the job's domain and releases only those with a positive count. Callers reset task.canceled
    // afterwards so nothing is released twice.
    private void releaseDomainResources()
    {
        boolean hasDagResource = false;
        boolean hasFlowResource = false;
        boolean hasNodeResource = false;
        boolean hasTaskResource = false;

        if (task.dagName != null || task.flowName != null || task.nodeKey != null || task.resourceName3 != null)
        {
            List resourceList = DataStoreSingleton.getInstance().getDomainResources();
            VODomainResource resObject = null;

            for (int i = 0; i < resourceList.size(); i += 1)
            {
                resObject = (VODomainResource) resourceList.get(i);

                if (task.job.getDomain().equals(resObject.getName().trim()))
                {
                    if (task.dagName != null && task.dagName.equals(resObject.getPath())) hasDagResource = true;
                    if (task.flowName != null && task.flowName.equals(resObject.getPath())) hasFlowResource = true;
                    if (task.nodeKey != null && task.nodeKey.equals(resObject.getPath())) hasNodeResource = true;
                    if (task.resourceName3 != null && task.resourceName3.equals(resObject.getPath())) hasTaskResource = true;
                }
            }
        }

        boolean dagPermission = (hasDagResource && task.stepIndex > 0);
        boolean flowPermission = (hasFlowResource && task.dependencyCount > 0);
        boolean nodePermission = (hasNodeResource && task.waitCount > 0);
        boolean taskPermission = (hasTaskResource && task.completedCount > 0);

        // release the resources held in this domain
        if (dagPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.dagName, task.stepIndex);
        if (flowPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.flowName, task.dependencyCount);
        if (nodePermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.nodeKey, task.waitCount);
        if (taskPermission) DomainResourceManager.releaseResource(task.job.getDomain(), task.resourceName3, task.completedCount);
    }

    // Polls the file receive request. A null reply returns false, and a running status returns
    // true without changing remark. A final status records timing, the file list and the logs,
    // sets remark to T, E or S, and returns true.
    private boolean processQueryFileReceiveStep(JCSJobStep step) throws AgentCommException, JCSDataFormatException, InterruptedException
    {
        boolean queryRunning = false;
        boolean retryJob = false;
        StringBuffer stdOutContent = new StringBuffer();
        long executedTime = 0;

        TrinityJCSXML sourceJcsXMLObject = buildFileSourceXml();
        TrinityJCSXML trinityJcsXMLObject = null;

        JCSLog.writeLog(3, this.getClass(), "Query file receive status [" + sourceJcsXMLObject + "]");

        try
        {
            trinityJcsXMLObject = queryReceiveStatus("queryfile", sourceJcsXMLObject);
        }
        catch (JCSDataFormatException ex)
        {
            // A query failure is wrapped as an AgentCommException so callers treat it as agent
            // trouble, not bad data.
            throw new AgentCommException(task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), "workerQueryFileReceiveStep()", ex);
        }

        if (trinityJcsXMLObject == null) return queryRunning;

        if (trinityJcsXMLObject != null && trinityJcsXMLObject.getStatus() != null && "running".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            queryRunning = true;
            return queryRunning;
        }

        Calendar currentCal = SystemDataGenerator.currentCalendar();
        task.toDate = SystemDataGenerator.calendarToDateNumber(currentCal);
        task.toTime = SystemDataGenerator.calendarToTimeNumber(currentCal);

        Calendar sourceCal = SystemDataGenerator.dateTimeToCalendar(task.fromDate, task.fromTime);
        Calendar targetCal = SystemDataGenerator.dateTimeToCalendar(task.toDate, task.toTime);

        // get elapsed time of this command
        if (sourceCal != null && targetCal != null)
        {
            // Elapsed whole seconds between the start of receiving and now; it stays 0 if either
            // time cannot be parsed.
            executedTime = (targetCal.getTimeInMillis() / 1000) - (sourceCal.getTimeInMillis() / 1000);
        }

        task.recovered = false;

        // A timeout also sets recovered, which keeps the file list from being written to the
        // database below.
        if (trinityJcsXMLObject.getStatus() != null && "timeout".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            trinityJcsXMLObject.setStatusCode("T");
            task.stale = false;
            task.recovered = true;
            task.remark = "T";
            retryJob = true;
        }
        else if (trinityJcsXMLObject.getStatus() != null && "error".equalsIgnoreCase(trinityJcsXMLObject.getStatus()))
        {
            trinityJcsXMLObject.setStatusCode("E");
            task.remark = "E";
            retryJob = true;
        }
        else
        {
            trinityJcsXMLObject.setStatusCode("S");
            task.remark = "S";
            retryJob = true;
        }

        // FSMAXFILE, FSMINFILE and, when a list came back, FSRECEIVEFILE become task variables for
        // later steps and notices.
        task.paramMap.put("FSMAXFILE", sourceJcsXMLObject.getMaxFileCount() + "");
        task.paramMap.put("FSMINFILE", sourceJcsXMLObject.getMinFileCount() + "");

        if (trinityJcsXMLObject.getFileList() != null)
        {
            task.paramMap.put("FSRECEIVEFILE", trinityJcsXMLObject.getFileList().size() + "");
        }

        trinityJcsXMLObject.setJobUid(task.job.getJobUid());
        trinityJcsXMLObject.setResultCode("0");
        trinityJcsXMLObject.setStartDate(task.fromDate + "");
        trinityJcsXMLObject.setStartTime(task.fromTime + "");
        trinityJcsXMLObject.setEndDate(task.toDate + "");
        trinityJcsXMLObject.setEndTime(task.toTime + "");
        trinityJcsXMLObject.setElapsedTime(executedTime + "");
        trinityJcsXMLObject.setStepUid(task.job.getStepUid());
        trinityJcsXMLObject.setTaskUid(task.getTaskUid());

        List receivedFileList = trinityJcsXMLObject.getFileList();
        // sequence holds the number of files received. runTask ends a successful receive at once
        // when it is 0.
        task.sequence = receivedFileList == null ? 0 : receivedFileList.size();
        task.items = receivedFileList;

        if (!task.recovered && receivedFileList != null && receivedFileList.size() > 0)
        {
            // A failed write of the file items is only logged, and the poll continues.
            if (!dbUtil.writeFileItemToDB(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), receivedFileList))
            {
                JCSLog.writeLog(3, this.getClass(), "Query file receive status write to DB has error.");
            }
        }
        else
        {
            JCSLog.writeLog(3, this.getClass(), "Query file receive status file item is emtpy.");
        }

        String clientResponse = "";

        try
        {
            // The output is grabbed using the task UID, job UID and step UID. A
            // NumberFormatException is logged with the return code and agent before it is
            // rethrown.
            clientResponse = collectExecutionOutput(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), task.getExecutionNo(),
                    stdOutContent, trinityJcsXMLObject.getReturnCode(), task.getAgentInfo().isVersion3());
        }
        catch (NumberFormatException ex)
        {
            JCSLog.error(this.getClass(), "Get execution output log error." + " return code : ["
                    + trinityJcsXMLObject.getReturnCode() + "] task : " + task.getTaskName() + " agent : < AgentName="
                    + task.getAgentInfo().getAgentName() + ", AgentUID=" + task.getAgentInfo().getAgentUid() + ">");
            throw ex;
        }
        catch (AgentCommException ex)
        {
            throw ex;
        }

        JCSLog.writeLog(3, this.getClass(), "Query file receive, get execution output reply [" + clientResponse + "]");

        // Sub and child tasks log the step under their parent task's UID.
        if (task.isSubTask() || task.isChildTask())
        {
            dbUtil.writeToTaskStepLog(trinityJcsXMLObject, step, task.getParentTaskUid(), task.getExecutionNo());
        }
        else
        {
            // log the current step to job step log table
            dbUtil.writeToTaskStepLog(trinityJcsXMLObject, step, task.getTaskUid(), task.getExecutionNo());
        }

        // The agent's invalid-log reply is replaced by a readable failure line before the output
        // is stored.
        if ("-ERROR (INVALID LOG FILE)".equals(clientResponse.trim()))
        {
            clientResponse = "Initial filesource step process fail\n";
        }

        // write task status and client output to database
        dbUtil.upsertTaskStepOutputLog(trinityJcsXMLObject, clientResponse);

        // The local output file and the agent's stored output are cleared after the logs have been
        // written.
        deleteOutputFile(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid());

        sendClearCommand(task.getTaskUid(), task.job.getJobUid(), task.job.getStepUid(), task.getAgentInfo().isVersion3());

        if (receivedFileList != null)
        {
            JCSLog.writeTaskLog(2, task.getTaskUid(), this.getClass(), "Completed handling File Receiving. File list size is " + receivedFileList.size() + ".");
        }

        return retryJob;
    }

    private void deleteOutputFile(String taskUid, String jobUid, String stepUid)
    {
        String tmpPath = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");

        // The file name is the task, job and step ids joined directly, with ".out" appended,
        // inside the temporary directory.
        File clearOutput = new File(tmpPath + System.getProperty("file.separator") + taskUid + jobUid + stepUid + ".out");

        if (clearOutput.exists())
        {
            clearOutput.delete();
        }
    }

    // ask the agent to remove the output of this step
    private void sendClearCommand(String taskUid, String jobUid, String stepUid, boolean b3version)
    {
        // Agents without the version flag receive clear[task+step]. With b3version the job id is
        // included as clear[task+job+step]. A failure is only logged, with a retry hint for
        // connection resets.
        String clearUid = "clear[" + taskUid + stepUid + "]";

        if (b3version)
        {
            clearUid = "clear[" + taskUid + jobUid + stepUid + "]";
        }

        HashMap map = buildAgentParams(task.getAgentInfo());

        try
        {
            communication.sendJob(map, clearUid);
        }
        catch (Exception ex)
        {
            String errMessage = ex.getMessage();

            if (errMessage != null && errMessage.startsWith("Connection reset"))
            {
                errMessage = errMessage + " ; Retry in next round";
            }

            JCSLog.error(JCSWorkerJob.class, errMessage);
        }
    }

    // ask the agent to remove the output file kept under the task's output folder
    private void sendClearOutputCommand()
    {
        // The output path is root/folder/subfolder/name.HHMM.uid, where HHMM is getBeginTime()/100
        // padded to four digits. For example, a begin time of 93015 gives 930, written as 0930.
        String outputPrefix = task.outputRoot + "/" + task.outputFolder + "/" + task.outputSubFolder + "/" + task.getOutputName() + "."
                + String.format("%04d", Integer.valueOf(task.getBeginTime() / 100)) + ".";
        String outputPath;

        // Sub and child tasks name the file after the parent task's UID instead of their own.
        if (!task.isSubTask() && !task.isChildTask())
        {
            outputPath = outputPrefix + task.getTaskUid();
        }
        else
        {
            outputPath = outputPrefix + task.getParentTaskUid();
        }

        String clearUid = "clear2[" + outputPath + "]";

        HashMap map = buildAgentParams(task.getAgentInfo());

        try
        {
            communication.sendJob(map, clearUid);
        }
        catch (Exception ex)
        {
            String errMessage = ex.getMessage();

            if (errMessage != null && errMessage.startsWith("Connection reset"))
            {
                errMessage = errMessage + " ; Retry in next round";
            }

            JCSLog.error(JCSWorkerJob.class, errMessage);
        }
    }
	
	// Queries the agent for one step's status. Once the step has ended, it collects output and
	// record counters, writes step logs, and decides S or E into task.remark by the step's
	// return-code condition; it then clears the output and runs the postcondition when the task is
	// finished. It returns false only when no usable reply came, and true otherwise.
	private boolean executeJobStep( int currentStepIndex, JCSJobStep step ) throws JCSDataFormatException, AgentCommException, InterruptedException {

		TrinityJCSXML xml = new TrinityJCSXML();
		if( SystemContext.serverMode == SystemContext.MODE_PRIMARY ){
			xml.setServerMode( "primary" );
		}else if( SystemContext.serverMode == SystemContext.MODE_STANDBY ){
			xml.setServerMode( "standby" );
		}else{
			xml.setServerMode( "standalone" );
		}
		xml.setServerIp( PropertyReader.getProperty("{SERVER.IP}") );
		xml.setUdpPort(PropertyReader.getProperty("{SERVER.UDP}") );
		xml.setTcpPort(PropertyReader.getProperty("{SERVER.TCP}") );
		xml.setJobUid( this.task.jobId );
		xml.setJobCategory( this.task.jobCategory.getCategoryName() );
		xml.setAgentHost( this.task.agentHost );
		xml.setStepOwner( step.getOwner() );
		xml.setJobName( this.task.job.getJobName() );
		xml.setFlowName( this.task.job.getFlowName() );
		xml.setStepCode( step.getCode() );
		xml.setStepName( step.getName() );
		xml.setStepAction( step.getAction() );
		xml.setStepOrder( step.getOrder() + "" );
		
		// X and Y types query the agent with getErrorText() as the task UID, the same id used when
		// the step was started.
		if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
			xml.setTaskUid( this.task.getErrorText() );
		} else {
			xml.setTaskUid( this.task.getTaskUid() );
		}

 		TrinityJCSXML xmlData = null;
		try {
			// A querystatus failure becomes an AgentCommException, so callers treat it as agent
			// trouble.
			xmlData = queryReceiveStatus( "querystatus", xml );
		} catch ( JCSDataFormatException e ) {
			throw new AgentCommException( this.task.getAgent().getAgentIp(), this.task.getAgent().getAgentPort(), "workerQueryRunningJobStep()", e );
		}
		
		if( xmlData == null ) return false;
		
		// A step still running sets remark R and returns true without touching the logs.
		if( "running".equalsIgnoreCase( xmlData.getStatus() ) ){
			task.remark = "R";
			return true;
		}
		
		this.task.setToNow();
		xmlData.setFlowKey( this.task.flowKey );

		StringBuffer buffer = new StringBuffer();
		String output = null;
		try {
			// The reply's host, output directory and remote path fill the task, job and step parts
			// of the grab command, with the pending count as the step number.
			output = collectExecutionOutput( xmlData.getHost(), xmlData.getOutputDir(), xmlData.getRemotePath(), this.task.getPendingCount(), buffer, xmlData.getReturnCode(), task.getAgent().getFlag() );
		} catch ( NumberFormatException e ){
			JCSLog.logError( this.getClass(), "Get execution output log error. return code : [" + xmlData.getReturnCode() + "] task : " + this.task.getTaskDescription() + " agent : < AgentName=" + task.getAgent().getAgentName() + ", AgentUID=" + task.getAgent().getAgentUid() + ">" );
			throw e;
		} catch ( AgentCommException e ){
			throw e;
		}
		
		if( output != null ){
			// An "Error output file" line contributes the text from 20 characters after the
			// label's start up to the next line feed. Backslashes become slashes, and the path is
			// appended to any earlier ERROR_OUTPUT_FILE value with ", ".
			int i = output.indexOf("Error output file");
			if( i != -1 ){
				String err = output.substring( i+20, output.indexOf((char)10,i) ).replaceAll("\\\\", "/");
				String err2 = (String) task.paramMap.get("ERROR_OUTPUT_FILE");
				if( err2 != null && !err2.isEmpty())
					err = err2 + ", " + err;
				task.paramMap.put("ERROR_OUTPUT_FILE", err);
			}
		}

		long intRead = 0L;
		long intInsert = 0L;
		long intUpdate = 0L;
		long intDelete = 0L;
		long intError1 = 0L;
		long intError2 = 0L;
		long intError3 = 0L;
		String logOutput = buffer.toString();
		// Record counters are parsed from the record XML that collectExecutionOutput put into
		// buffer. Each counter that fails to parse stays 0, and any other parser error is only
		// logged.
		if ( ( logOutput != null ) && ( logOutput.length() > 0 ) )
			try {
				TrinityRecordParser recordParser = new TrinityRecordParser( logOutput );
				if ( recordParser.parse() ) {
					
					TrinityRecord record = recordParser.getRecord();
					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Statistic read[" + record.getRead() + "] insert[" + record.getInsert() + "] update[" + record.getUpdate() + "] delete[" + record.getDelete() + "]." );

					try {
						intRead = Long.parseLong( record.getRead() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intInsert = Long.parseLong( record.getInsert() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intUpdate = Long.parseLong( record.getUpdate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intDelete = Long.parseLong( record.getDelete() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError1 = Long.parseLong( record.getError1() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError2 = Long.parseLong( record.getError2() );
					} catch ( NumberFormatException e ) {
					}
					try {
						intError3 = Long.parseLong( record.getError3() );
					} catch ( NumberFormatException e ) {
					}
				
				}
			} catch ( Exception e ) {
				JCSLog.logException( this.getClass(), e);
			}

		// The seven counters are stored in the task fields queuedAt through timeoutAt, which
		// checkPostcondition passes on as the read, insert, update, delete and three error counts.
		this.task.queuedAt	= intRead;
		this.task.createdAt	= intInsert;
		this.task.dispatchedAt	= intUpdate;
		this.task.finishedAt	= intDelete;
		this.task.updatedAt	= intError1;
		this.task.heartbeatAt	= intError2;
		this.task.timeoutAt	= intError3;
		
		// Any non-zero error counter sets the task's pending flag.
		if( intError1 != 0L || intError2 != 0L || intError3 != 0L ) this.task.setPending( true );

		boolean errorHandled = false;
		// An enabled step with a non-zero error 1 or error 2 count fails even when the agent
		// reported success.
		if( step.isEnabled() && (intError1 != 0L || intError2 != 0L) ) errorHandled = true;

		int stepCount = 0;
		
		// Agent clock times are corrected for that agent by AgentTimeHolder before they are parsed
		// and logged.
		xmlData.setStartDate( AgentTimeHolder.adjustDate( this.task.getAgent().getAgentUid(), xmlData.getStartDate(), xmlData.getStartTime() ) );
		xmlData.setStartTime( AgentTimeHolder.adjustTime( this.task.getAgent().getAgentUid(), xmlData.getStartDate(), xmlData.getStartTime() ) );

		xmlData.setEndDate( AgentTimeHolder.adjustDate( this.task.getAgent().getAgentUid(), xmlData.getEndDate(), xmlData.getEndTime() ) );
		xmlData.setEndTime( AgentTimeHolder.adjustTime( this.task.getAgent().getAgentUid(), xmlData.getEndDate(), xmlData.getEndTime() ) );

		Calendar start = SystemDataGenerator.parseDateTime( xmlData.getStartDate(), xmlData.getStartTime() );
		Calendar end = SystemDataGenerator.parseDateTime( xmlData.getEndDate(), xmlData.getEndTime() ); 

		// Only take over the times that could be parsed.
		if( start != null ) {
			this.task.fromDate = SystemDataGenerator.calendarToDateNumberAlt( start );
			this.task.fromTime = SystemDataGenerator.calendarToTimeNumberAlt( start );
		}
		if( end != null ) { 
			this.task.toDate = SystemDataGenerator.calendarToDateNumberAlt( end );
			this.task.toTime = SystemDataGenerator.calendarToTimeNumberAlt( end );
		}
		
		long elapsedTime = 0;
		try {
			// The reported elapsed seconds become task.skipCount, which feeds the step statistics
			// and the postcondition. A value that does not parse leaves it at 0.
			elapsedTime = Integer.valueOf( xmlData.getElapsedTime() );
		} catch (NumberFormatException e) { }
		task.skipCount = (int) elapsedTime;
		
		// An interrupted step is logged as E with return code -1 and a zero end time, and the
		// interruption becomes the task reason.
		if( "interrupted".equalsIgnoreCase( xmlData.getStatus() ) ){
			xmlData.setExecStatus( "E" );
			stepCount = -1;
			task.stepCount = stepCount;
			xmlData.setReturnCode( stepCount + "" );
			xmlData.setStartDate( AgentTimeHolder.adjustDate( task.getAgent().getAgentUid(), task.fromDate + "", task.fromTime + "" ) );
			xmlData.setStartTime( AgentTimeHolder.adjustTime( task.getAgent().getAgentUid(), task.fromDate + "", task.fromTime + "" ) );
			xmlData.setEndDate( AgentTimeHolder.adjustDate( task.getAgent().getAgentUid(), "0", "0" ) );
			xmlData.setEndTime( AgentTimeHolder.adjustTime( task.getAgent().getAgentUid(), "0", "0" ) );
			xmlData.setLogRows( "0" );

			String taskSn = "";
			String remark = "E";

			if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
				taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
				try {
					this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
				} catch ( Exception e ) {
					JCSLog.logException( this.getClass(), e );
				}
			} else {
				taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
				try {
					this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
				} catch ( Exception e ) {
					JCSLog.logException( this.getClass(), e );
				}
			}

			try {
				this.task.setTaskMessage( "Task was interrupted at JCSAgent." );
				this.dbUtil.updateTaskReason(task.getTaskUid(), "Task was interrupted at JCSAgent." );
			} catch ( Exception e ) {
				JCSLog.logException( this.getClass(), e );
			}

			if( !this.task.finished && isRetryAllowed() ) {
				remark = "E";
			}

			task.remark = remark;
		} else {
			// Condition 1: success needs status success, a return code equal to the step's
			// getMaxRetry value, and no handled errors. Example: expected 0 with code 0 gives S;
			// code 4 gives E.
			if( "1".equalsIgnoreCase( step.getCondition() ) ) {
				stepCount = Integer.parseInt( xmlData.getReturnCode() );
				this.task.stepCount = stepCount;
				int min = step.getMaxRetry();
				if( ("success".equalsIgnoreCase( xmlData.getStatus() ) ) && ( min == stepCount ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";
					String remark = "S";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					// For report type R with a non-blank key, the SQL report key is stored after
					// Crypto.transform so a later H step in mode S can reuse it.
					if ( "R".equals( xmlData.getSqlReportType() ) && xmlData.getSqlReportKey() != null && !xmlData.getSqlReportKey().trim().isEmpty() ) {
						this.dbUtil.upsertSQLReportKey( this.task.getTaskUid(), step.getCode(), Crypto.transform( xmlData.getSqlReportKey() ), xmlData.getSqlReportValue() );
					}

					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Step[" + step.getCode() + "] succeeded with return code " + stepCount + ", which fits in between " + min + " and " + min + "." );

					task.remark = remark;
					try {
						// The step end date and time are copied into the task for the
						// postcondition. Values that do not parse keep the previous ones.
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}

				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";
					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead, intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, task.getTaskUid(), this.getClass(), "Step[" + step.getCode() + "] failed with return code " + stepCount + ", which does not fit in between " + min + " and " + min + "." );

					String remark = "E";

					if( !this.task.finished && isRetryAllowed() ) {
						remark = "E";
					}

					task.remark = remark;
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}
				}
			} else if ( "2".equalsIgnoreCase( step.getCondition() ) ){
				// Condition 2: the return code must lie in the inclusive range from getMaxRetry to
				// getTimeout. Example: a range of 0 to 4 accepts 3 and rejects 8.
				stepCount = Integer.parseInt( xmlData.getReturnCode() );
				this.task.stepCount = stepCount;
				int min = step.getMaxRetry();
				int max = step.getTimeout();
				if( ("success".equalsIgnoreCase( xmlData.getStatus() ) ) && ( min <= stepCount ) && ( stepCount <= max ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					if ( "R".equals( xmlData.getSqlReportType() ) && xmlData.getSqlReportKey() != null && !xmlData.getSqlReportKey().trim().isEmpty() ) {
						this.dbUtil.upsertSQLReportKey( this.task.getTaskUid(), step.getCode(), Crypto.transform( xmlData.getSqlReportKey() ), xmlData.getSqlReportValue() );
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step["
							+ step.getCode() + "] succeeded with return code " + stepCount + ", which equals " + min + ". " );

					task.remark = "S";
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}

				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";
					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step["
							+ step.getCode() + "] failed with return code " + stepCount + ", which does not equal " + min + "." );

					String remark = "E";
					if( !this.task.finished && isRetryAllowed() ) {
						remark = "E";
					}

					task.remark = remark;
					try {
						task.toDate = Integer.parseInt( xmlData.getEndDate() );
					} catch ( NumberFormatException e ) {
					}
					try {
						task.toTime = Integer.parseInt( xmlData.getEndTime() );
					} catch ( NumberFormatException e ) {
					}
				}
			} else {
				// Any other condition relies on the agent's success status and on the absence of
				// handled errors.
				if( "success".equalsIgnoreCase( xmlData.getStatus() ) && !errorHandled ) {
					xmlData.setExecStatus( "S" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step[" + step.getCode()
							+ "] succeeded with return code " + stepCount + "." );
					task.remark = "S";
				} else {
					xmlData.setExecStatus( "E" );

					String taskSn = "";

					if( this.task.isJobTypeX() || this.task.isJobTypeY() ) {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getErrorText(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					} else {
						taskSn = this.dbUtil.writeToTaskStepLog( xmlData, step, task.getTaskUid(), this.task.getPendingCount() );
						try {
							this.dbUtil.writeToTaskStepFullLog( xmlData, step, this.task.getTaskUid(), this.task.getPendingCount(), taskSn, intRead,
									intInsert, intUpdate, intDelete, intError1, intError2, intError3 );
						} catch ( Exception e ) {
							JCSLog.logException( this.getClass(), e );
						}
					}

					JCSLog.log( 2, this.task.getTaskUid(), this.getClass(), "Step[" + step.getCode()
							+ "] failed with return code " + stepCount + "." );

					if( !this.task.finished ) {
						isRetryAllowed();
					}
					task.remark = "E";
				}

			}

		}

		// X and Y types clear their output under getErrorText(), matching the id they ran under.
		String uid = "";
		if( this.task.isJobTypeX() || this.task.isJobTypeY() ){
			uid = this.task.getErrorText();
		}else{
			uid = this.task.getTaskUid();
		}
		
		// The output is cleared using the job code and dagKey as the job and step parts of the
		// name.
		deleteOutputFile( uid, this.task.job.getJobCode(), this.task.dagKey );
		sendClearCommand( uid, this.task.job.getJobCode(), this.task.dagKey, this.task.getAgent().getFlag() );

		// Forced single-step runs store the output and skip the postcondition.
		if( this.task.forced ) {
			dbUtil.upsertTaskStepOutputLog( xmlData, output );
			return true;
		}

		// A task marked finished runs its postcondition with "success" or "fail", saves its
		// variables, and sets exitFlag so that runTask reads task.tag. Otherwise only the output
		// is stored.
		if ( this.task.finished ) {
			String status = "";
			if ( this.task.remark.equals("S") ) {
				status = "success";
			} else {
				status = "fail";
			}
			checkPostcondition( xmlData, output, this.task.getCurrentStepIndex(), step, status );
			dbUtil.updateTaskXMLDataVars( this.task.getTaskUid(), this.task.paramMap );
			this.task.exitFlag = true;
		} else {
			dbUtil.upsertTaskStepOutputLog( xmlData, output );
		}

		return true;
	}

	// Runs the step's postcondition script when applystepcondi is "true" and stepcondi is not
	// empty, turning the result into task.tag. -1 gives S and returns 0, -2 gives E and returns
	// -1, -3 leaves the tag empty and returns 2. Any other value is the index of the next step,
	// which sets tag R and returns 1.
	private int checkPostcondition( TrinityJCSXML xml, String logOutput, int currentStepIndex, JCSJobStep step, String status ) throws JCSDataFormatException {
		JCSJobStepPostcondition jc = new JCSJobStepPostcondition();
		HashMap<String,String> parms = xmlUtil.parseAttributes( step.getExpression() );

		int postcondiEnabled = "true".equals( parms.get("applystepcondi") ) ? 1 : 0;
		String postcondi = parms.get("stepcondi");
		this.task.tag = "";

		StringBuffer postcondiLog = new StringBuffer();
		try {
			if( postcondiEnabled == 0 ) return 0;

			// The script receives the step list, the task, the step status, the step's start and
			// end times, its elapsed seconds and the seven record counters.
			if( (postcondi != null ) && ( postcondi.length() > 0 ) ) {
				jc.setIdx( currentStepIndex );
				jc.setScript( postcondi );
				jc.setStepList( this.task.stepList );
				jc.initVariable( this.task, status );
				jc.setStepStartDate( this.task.fromDate + "" );
				jc.setStepStartTime( this.task.fromTime + "" );
				jc.setStepEndDate( this.task.toDate + "" );
				jc.setStepEndTime( this.task.toTime + "" );
				jc.setStepElapsedTime( this.task.skipCount + "" );
				jc.setReadRecord( task.queuedAt );
				jc.setInsertRecord( task.createdAt );
				jc.setUpdateRecord( task.dispatchedAt );
				jc.setDeleteRecord( task.finishedAt );
				jc.setError1Record( task.updatedAt );
				jc.setError2Record( task.heartbeatAt );
				jc.setError3Record( task.timeoutAt );

				int nextStep = (Integer) jc.run( postcondiLog );
				if( nextStep == -1 ) {
					this.task.tag = "S";
					return 0;
				}
				if( nextStep == -2 ) {
					this.task.tag = "E";
					return -1;
				}
				if( nextStep == -3 ) {
					this.task.tag = "";
					return 2;
				}

				// Jumping back to or before the current step starts a new round: the pending count
				// is raised and stored. Example: at index 3 with a result of 1, a count of 5
				// becomes 6, attemptCount becomes 1 and the tag is R. Past 32767 rounds the tag
				// becomes E.
				if( nextStep <= currentStepIndex ) {
					this.task.increasePendingCount( 1 );
					if( this.task.getPendingCount() > 32767 ) {
						this.task.tag = "E";
						return -1;
					}
					
					dbUtil.updateTaskRunningCount( this.task.getTaskUid(), this.task.getPendingCount() );
					dbUtil.updateTaskJobLogStart( this.task, "R", this.task.getAgent().getAgentUid() );
				}

				this.task.attemptCount = nextStep;
				this.task.tag = "R";
				
				return 1;
			}
			return 0;
		} catch ( Exception e ) {
			// A script failure sets tag E, stores a reason and is rethrown as a
			// JCSDataFormatException that names the job and step.
			this.task.tag = "E";
			dbUtil.updateTaskReason( this.task.getTaskUid(), "Postcondition error on step[" + step.getName() + "]." );
			JCSLog.logError( this.getClass(), "Postcondition error on step[" + this.task.jobId + "::" + this.task.flowId + "." + this.task.job.getJobName() + "." + step.getName() + "]." );
			JCSLog.logException( this.getClass(), e );
			throw new JCSDataFormatException( "Postcondition error on step[" + this.task.jobId + "::" + this.task.flowId + "." + this.task.job.getJobName() + "." + step.getName() + "]." );
	
		} finally {
			// finally also runs on the early return: variables written in the script log are
			// resolved into paramMap, and the step output with the script log appended is stored.
			resolveScriptVariables( postcondiLog.toString(), task.job.getJobUid(), task.taskCode, task.paramMap );
			dbUtil.upsertTaskStepOutputLog( xml, logOutput + postcondiLog.toString() );
		}

	}

	// Fetches a step's output from the agent with a grab command, optionally compressed. It strips
	// the reply header and the record block, stores the record XML in the step log, resolves
	// script variables and returns the text.
	private String collectExecutionOutput(String taskCode, String jobCode, String stepCode, int stepNo, StringBuffer recordDetails, String stepRc, boolean sendJobCode) throws AgentCommException {
		// Get output from the agent
		JCSLog.log(2, this.getClass(), this.describeJob() + " Started collecting execution output. task : " +  task.getTaskName());
		// The grab key is task+step, or task+job+step when sendJobCode is set. With
		// abortRequested, "zip" is appended to request compressed output.
		String agentCommand = "grab[" + taskCode + stepCode + "]";
		if (sendJobCode)
			agentCommand = "grab[" + taskCode + jobCode + stepCode + "]";
		String output = "";
		if (abortRequested) {
			// Ask the agent for compressed output
			agentCommand = agentCommand + "zip";
		} 
		String agentResponse = "";
		try {
			// Get output from agent 
			agentResponse = sendToAgent(agentCommand);
		} catch (JCSDataFormatException e) {
			String extra = "getExecutionOutput(): " + agentCommand;
			throw new AgentCommException (task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), extra, e.getMessage());		
		}
		// Parse the agent response
		JCSLog.logTask (4, task.getTaskCtrlId(), this.getClass(), "Job[" + jobCode + "] Step[" + stepCode + "] execution output to be inserted into table is [" + agentResponse + "].");
		String exeStatus = "";
		// A reply of one character or less is treated as an agent failure and becomes an
		// AgentCommException.
		if(agentResponse.length() > 1){
			if (abortRequested) {
				// Compressed output arrives as Base64-encoded GZIP data
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64Handler.decode(agentResponse));
				GZIPHandler gzh = new GZIPHandler();
                agentResponse = gzh.readGzipString(bais);     
			}

			String agVer = null;

			// The reply starts with a bracketed header of comma-separated key:value pairs. Agents
			// that report VER 1 also get a grab_clear command so they drop the output, and a
			// failure of that command is ignored.
			agVer = (String) parseParamMap(agentResponse.substring(1, agentResponse.indexOf("]"))).get("VER");

			if (agVer != null && "1".equals(agVer)) {
				agentCommand = "grab_clear[" + taskCode + stepCode + "]";
				if (sendJobCode)
					agentCommand = "grab_clear[" + taskCode + jobCode + stepCode + "]";	
				try {
					sendToAgent(agentCommand);
				} catch (JCSDataFormatException e) {
					// Failure to clear the output on the agent is ignored
				}
			}	
			// Everything up to and including the first "]" is removed, leaving only the output
			// text.
			agentResponse = agentResponse.substring(agentResponse.indexOf("]") + 1, agentResponse.length());
			String processLogString = "*****<record information>*****";
	        int processLogLength = processLogString.length();

	        //get record log
	        int lastSoh = agentResponse.lastIndexOf(processLogString);
	        // The last record marker is located. The text from after the marker through
	        // "</record>" (9 characters) is cut out of the output, appended to recordDetails for
	        // counter parsing, and stored in the step log under the parent task for child and
	        // linked tasks.
	        if(lastSoh < 0){
	        	//do nothing
	        }else{
	            int rtn = agentResponse.indexOf("</record>", lastSoh);
	            
	            if(rtn!=-1){
		            String returnLog = "";
		            returnLog = agentResponse.substring(lastSoh+processLogLength, rtn+9);
		            JCSLog.logTask(4, task.getTaskCtrlId(), this.getClass(), "Step[" + stepCode + "] record information [" + returnLog + "].");
	                String sbBuffer = agentResponse.substring(rtn + 9);
	                agentResponse = agentResponse.substring(0, lastSoh) + sbBuffer;
	                if (recordDetails == null)
	    				recordDetails = new StringBuffer();
	                recordDetails.append(returnLog);
		            if (task.isChildTask() || task.isLinkedTask()) {
		                dbUtil.updateTaskStepLogXMLData(task.getParentTaskCtrlId(), stepNo, jobCode, stepCode, returnLog);
		            } else {
		                dbUtil.updateTaskStepLogXMLData(task.getTaskCtrlId(), stepNo, jobCode, stepCode, returnLog);
		            }
	            }else{
	            	// A marker without a closing tag drops everything from the marker on.
	            	agentResponse = agentResponse.substring(0, lastSoh);
	            }
	        }
			output = resolveScriptVariables(agentResponse, task.job.getJobId(), task.taskCode, task.paramMap);
			// Update the task variables
			dbUtil.updateTaskXMLDataVars(task.getTaskCtrlId(), task.paramMap);
			// A return code of -1 prefixes the output with an initial-step failure line.
			if ("-1".equals(stepRc)) {
				output = "Initial step process fail :\n" + output;
			}
		} else {
			String extra = "getExecutionOutput(): " + agentCommand;
			throw new AgentCommException (task.getAgentInfo().getHost(), task.getAgentInfo().getPort(), extra, "");
		}
		return output;
	}


	// Sends a run request for one step. It waits while the job's activate flag is "2", builds the
	// step parameters and throws if they report problems, fills a request for the step's action
	// type, sends it, and writes an R step log row.
	public boolean runStep(int taskIndex, JCSJobStep step) throws JCSDataFormatException, AgentCommException, InterruptedException {
		JCSLog.log(2, this.getClass(), describeJob() + " Started processing step ["+step.getCode()+"] task=" + task.getTaskDescription());

		// Wait while the job's activate flag is "2".
		String activate = dbUtil.queryJobActivate(task.job.getJobUid());
		// Example: with checkStatusTime 10 the flag is read again every 10 seconds. The reason is
		// written once on entry and cleared when the flag changes.
		boolean isJobActivate = (activate != null && "2".equalsIgnoreCase(activate)) ? true : false;
		boolean hasSetJobActivate = false;
		while (isJobActivate) {
			if (!hasSetJobActivate) {
				dbUtil.updateTaskReason(task.getTaskUid(), "Job[" + task.job.getJobUid() + "] activate is " + activate + ".");
				hasSetJobActivate = true;
			}

			Thread.sleep(checkStatusTime * 1000L);

			activate = dbUtil.queryJobActivate(task.job.getJobUid());
			isJobActivate = (activate != null && "2".equalsIgnoreCase(activate)) ? true : false;

			if (!isJobActivate) {
				dbUtil.updateTaskReason(task.getTaskUid(), "");
			}
		}

		TrinityJCSXML tagObj = new TrinityJCSXML();
		tagObj.setRequestType("run");
		int runCmdDate = 0;
		int runCmdTime = 0;

		// Actions B, R and E load their data-management definition before the parameters are
		// built.
		if (step.getAction().equalsIgnoreCase("B") || step.getAction().equalsIgnoreCase("R") || step.getAction().equalsIgnoreCase("E")) {
			step.setJobStepDM(dbUtil.getJobStepDM(step.getCode()));
		}
		
		// buildStepParams collects problems as text under "description". Text longer than one
		// character aborts the run with that text.
		HashMap stepParams = buildStepParams(task, step, task.taskCode, abortRequested);
		
		String errorText = (String)stepParams.get("description");
		if ( errorText != null && errorText.length()>1 ) {
			throw new JCSDataFormatException(errorText);
		}

		if ( SystemContext.serverMode == SystemContext.MODE_PRIMARY ) {
			tagObj.setServerRole("primary");
		} else if ( SystemContext.serverMode == SystemContext.MODE_STANDBY ) {
			tagObj.setServerRole("standby");
		} else {
			tagObj.setServerRole("standalone");
		}

		tagObj.setServerIp(PropertyReader.getProperty("{SERVER.IP}"));
		tagObj.setServerUdpPort(PropertyReader.getProperty("{SERVER.UDP}"));
		tagObj.setServerTcpPort(PropertyReader.getProperty("{SERVER.TCP}"));
		tagObj.setJobId(task.jobId);
		tagObj.setJobCategoryUid(task.jobCategory.getUid());
		tagObj.setAgentHost(task.agentHost);
		tagObj.setStepOwner(step.getOwner());
		tagObj.setJobName(task.job.getJobName());
		tagObj.setJobDescription(task.job.getDescription());
		tagObj.setStepCode(step.getCode());
		tagObj.setStepName(step.getName());
		tagObj.setStepAction(step.getAction());
		tagObj.setStepOrder(step.getOrder()+"");
		if (task.isJobTypeX() || task.isJobTypeY()) {
			tagObj.setTaskUid(task.getErrorText());
		} else {
			tagObj.setTaskUid(task.getTaskUid());
		}	
		tagObj.setScheduledDate(task.getScheduledDate()+"");			
		tagObj.setScheduledTime(task.getScheduledTime()+"");
		tagObj.setHostName(task.getHostName());
		// The previous transaction date for the job is sent along with the step's condition,
		// expected return code and timeout.
		tagObj.setPreviousTxDate(dbUtil.getPreviousJobTxDate(task.getJobAndFlowUid()));
		tagObj.setStepCondition(step.getCondition());
		tagObj.setMaxRetry(step.getMaxRetry()+"");
		tagObj.setStepTimeout(step.getTimeout()+"");
		tagObj.setParameters(task.paramMap);

		if (stepParams.get("runas_user")!=null) {
			tagObj.setRunAsUser((String)stepParams.get("runas_user"));
			tagObj.setRunAsPassword((String)stepParams.get("runas_pwd"));
			tagObj.setRunAsPort((String)stepParams.get("runas_port"));
		}
		
		// Action A runs a command. The command, arguments, encoding, SQL settings, load profile
		// and received files are sent with it.
		if (step.getAction().equalsIgnoreCase("A")) { //Action = command
			String command = (String) stepParams.get("command");
			String input = (String) stepParams.get("args");
			String outputEncoding = (String) stepParams.get("encoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			String sqlCommand = (String) stepParams.get("scriptsql");
			String sqlFileExt = (String) stepParams.get("fileext");
			String doNotApplyFileArg = (String) stepParams.get("donotapplyfilearg");
			
			tagObj.setCommand(command);
			tagObj.setArguments(input);
			tagObj.setEncoding(outputEncoding);
			tagObj.setFileItems(task.items);
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			tagObj.setFileExt(sqlFileExt==null?"":sqlFileExt);
			tagObj.setDoNotApplyFileArg(doNotApplyFileArg);
			String loadProfile = (String) stepParams.get("loadprofile");
			tagObj.setLoadProfile(loadProfile);

			// Source and target connections are copied by type: JDBC (jobType) sends a user,
			// password, URL and driver; database type sends a user, password and server; file type
			// also sends the FTP directory. A missing or unknown type adds nothing.
			if (stepParams.get("source_connectiontype")!=null) {
				if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setSourceConnectionType(ConnectionType.jobType);
					tagObj.setSourceUserId((String)stepParams.get("source_jdbc_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_jdbc_password"));
					tagObj.setSourceJdbcUrl((String)stepParams.get("source_jdbc_url"));
					tagObj.setSourceJdbcDriver((String)stepParams.get("source_jdbc_driver"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setSourceConnectionType(ConnectionType.databaseType);
					tagObj.setSourceUserId((String)stepParams.get("source_db_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_db_password"));
					tagObj.setSourceServer((String)stepParams.get("source_db_server"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setSourceConnectionType(ConnectionType.fileType);
					tagObj.setSourceUserId((String)stepParams.get("source_ftp_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_ftp_password"));
					tagObj.setSourceServer((String)stepParams.get("source_ftp_server"));
					tagObj.setSourceFtpDir((String)stepParams.get("source_ftp_targetdir"));
				}
			}
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

		} else if (step.getAction().equalsIgnoreCase("B") || step.getAction().equalsIgnoreCase("R")) {
			// Actions B and R send their data-management definition with the received files, which
			// are reloaded from the log when the task holds none.
			tagObj.setSchedulerStepDM(step.getJobStepDM());
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("C")) { //Action = checker
			if (stepParams.get("source_connectiontype")!=null) {
				if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setSourceConnectionType(ConnectionType.jobType);
					tagObj.setSourceUserId((String)stepParams.get("source_jdbc_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_jdbc_password"));
					tagObj.setSourceJdbcUrl((String)stepParams.get("source_jdbc_url"));
					tagObj.setSourceJdbcDriver((String)stepParams.get("source_jdbc_driver"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setSourceConnectionType(ConnectionType.databaseType);
					tagObj.setSourceUserId((String)stepParams.get("source_db_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_db_password"));
					tagObj.setSourceServer((String)stepParams.get("source_db_server"));
				} else if (((String)stepParams.get("source_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setSourceConnectionType(ConnectionType.fileType);
					tagObj.setSourceUserId((String)stepParams.get("source_ftp_userid"));
					tagObj.setSourcePassword((String)stepParams.get("source_ftp_password"));
					tagObj.setSourceServer((String)stepParams.get("source_ftp_server"));
					tagObj.setSourceFtpDir((String)stepParams.get("source_ftp_targetdir"));
				}
			}
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

			String scriptType = (String) stepParams.get("scripttype");
			String scriptPath = (String) stepParams.get("scriptpath");
			String scriptArgs = (String) stepParams.get("scriptargs");
			String scriptName = (String) stepParams.get("scriptname");
			String checkerTable = (String) stepParams.get("checkertable");
			String outputEncoding =(String) stepParams.get("scriptencoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			String sqlCommand = (String) stepParams.get("scriptsql");
			tagObj.setScriptType(scriptType);
			tagObj.setScriptName(scriptName);
			tagObj.setScriptPath(scriptPath);
			tagObj.setScriptArgs(scriptArgs);
			tagObj.setEncoding(outputEncoding);
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			tagObj.setCheckerTable(checkerTable);
			// The checker-table setting is also stored on the step as a boolean; any value other
			// than "true" in any case gives false.
			step.setCheckerTable(Boolean.valueOf(checkerTable).booleanValue());

			// A copy of paramMap receives TXDATE1, the task's getHostName() value with dashes
			// removed, so yyyy-MM-dd becomes yyyyMMdd without changing the task's own map.
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("D")) {
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.jobType)) {
					tagObj.setTargetConnectionType(ConnectionType.jobType);
					tagObj.setTargetUserId((String)stepParams.get("target_jdbc_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_jdbc_password"));
					tagObj.setTargetJdbcUrl((String)stepParams.get("target_jdbc_url"));
					tagObj.setTargetJdbcDriver((String)stepParams.get("target_jdbc_driver"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.databaseType)) {
					tagObj.setTargetConnectionType(ConnectionType.databaseType);
					tagObj.setTargetUserId((String)stepParams.get("target_db_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_db_password"));
					tagObj.setTargetServer((String)stepParams.get("target_db_server"));
				} else if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}

			String scriptType = (String) stepParams.get("scripttype");
			String scriptPath = (String) stepParams.get("scriptpath");
			String scriptArgs = (String) stepParams.get("scriptargs");
			String scriptName = (String) stepParams.get("scriptname");
			String sqlCommand = (String) stepParams.get("scriptsql");
			String outputEncoding = (String) stepParams.get("scriptencoding");
			String embbedSQL = (String) stepParams.get("embeddedsql");
			tagObj.setScriptType(scriptType);
			tagObj.setScriptName(scriptName);
			tagObj.setScriptPath(scriptPath);
			tagObj.setScriptArgs(scriptArgs);
			tagObj.setEncoding(outputEncoding);
			tagObj.setEmbeddedSql(embbedSQL==null?"false":embbedSQL);
			tagObj.setScriptSql(sqlCommand==null?"":sqlCommand);
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("E")) {
			tagObj.setCheckerStepDM(step.getJobStepDM());				
		} else if (step.getAction().equalsIgnoreCase("G")) { //Action = mail
			// The mail server connection's XML supplies host, port, credentials and the signature,
			// SSL and TLS flags. A missing keystore type defaults to PKCS12.
			String mailServer = (String)stepParams.get("mailServer");
			Map mailMap = dbUtil.getConnectionXMLData(mailServer);
			
			String mailXml = null;
			if ( mailMap != null ) {
				mailXml = (String)mailMap.get("xml");
			}
			Map serverMap = xmlUtil.parseConnectionXml(mailXml);
			
			tagObj.setMailHost((String)serverMap.get("host"));
			tagObj.setMailPort(serverMap.get("port")==null?"":(String)serverMap.get("port"));
			tagObj.setMailUser((String)serverMap.get("user"));
			tagObj.setMailPassword((String)serverMap.get("password"));
			tagObj.setMailSignature("1".equals(serverMap.get("signature"))?"true":"false");
			tagObj.setKeystoreFile(serverMap.get("keystoreFile")==null?"":(String)serverMap.get("keystoreFile"));
			tagObj.setKeystorePassword(serverMap.get("keystorePassword")==null?"":(String)serverMap.get("keystorePassword"));
			tagObj.setKeystoreType(serverMap.get("keystoreType")==null?"PKCS12":(String)serverMap.get("keystoreType"));
			tagObj.setMailSsl("1".equals((String)serverMap.get("mailssl"))?"true":"false");
			tagObj.setMailTls("1".equals((String)serverMap.get("mailtls"))?"true":"false");
			
			String mailToAsInParam = "";
			// Recipient mode S builds the lists from the step expression: explicit addresses (O)
			// plus the emails of users (U) and groups (G), merged into To (N), Cc (C) and Bcc (B)
			// and each joined with a trailing comma. Other modes send empty lists and pass the
			// recipient file path instead.
			if ("S".equals(stepParams.get("mailrecipient"))) {
				String step_mail_to = step.getExpression();
				StringBuilder to_builder = new StringBuilder();
				StringBuilder cc_builder = new StringBuilder();
				StringBuilder bcc_builder = new StringBuilder();
				
				Map<String, Map<String, List<String>>> recipients = xmlUtil.parseMailRecipients(step_mail_to);
				
				Map<String, List<String>> usersMap = recipients.get("U");
				Map<String, List<String>> groupsMap = recipients.get("G");
				Map<String, List<String>> othersMap = recipients.get("O");

				List<String> mainTo = othersMap.get("N");
				List<String> mainCc = othersMap.get("C");
				List<String> mainBcc = othersMap.get("B");
				
				List<String> usersTo = usersMap.get("N");
				List<String> usersCc = usersMap.get("C");
				List<String> usersBcc = usersMap.get("B");
				List<String> usersToEmail = dbUtil.getTrinityUserEmail(usersTo);
				List<String> usersCcEmail = dbUtil.getTrinityUserEmail(usersCc);
				List<String> usersBccEmail = dbUtil.getTrinityUserEmail(usersBcc);
				
				List<String> groupsTo = groupsMap.get("N");
				List<String> groupsCc = groupsMap.get("C");
				List<String> groupsBcc = groupsMap.get("B");
				List<String> groupsToEmail = dbUtil.getTrinityUserEmailByGroup(groupsTo);
				List<String> groupsCcEmail = dbUtil.getTrinityUserEmailByGroup(groupsCc);
				List<String> groupsBccEmail = dbUtil.getTrinityUserEmailByGroup(groupsBcc);
				
				mainTo.addAll(usersToEmail);
				mainCc.addAll(usersCcEmail);
				mainBcc.addAll(usersBccEmail);
				mainTo.addAll(groupsToEmail);
				mainCc.addAll(groupsCcEmail);
				mainBcc.addAll(groupsBccEmail);

				for (String to : mainTo) {
					to_builder.append(to).append(",");
				}
				for (String cc : mainCc) {
					cc_builder.append(cc).append(",");
				}
				for (String bcc : mainBcc) {
					bcc_builder.append(bcc).append(",");
				}
				
				tagObj.setMailTo(to_builder.toString());
				tagObj.setMailCc(cc_builder.toString());
				tagObj.setMailBcc(bcc_builder.toString());
			} else {
				tagObj.setMailTo("");
				tagObj.setMailCc("");
				tagObj.setMailBcc("");
				mailToAsInParam = (String)stepParams.get("mail_to_path");
			}
			
			tagObj.setMailFrom((String)stepParams.get("mailFrom"));
			tagObj.setMailAttachPath((String)stepParams.get("mail_attach_path"));
			tagObj.setMailSubject((String)stepParams.get("subject"));
			tagObj.setMailContent((String)stepParams.get("content"));
			tagObj.setMailAttachSend((String)stepParams.get("mail_attach_send"));
			tagObj.setMailMoveAction((String)stepParams.get("move_act"));
			tagObj.setMailMovePath((String)stepParams.get("move_path"));
			tagObj.setMailToPath(mailToAsInParam);
			
			// NTLM authentication is requested when the server's ntlm flag is "1", together with
			// its domain.
			if ("1".equals((String)serverMap.get("ntlm"))) {
				tagObj.setMailAuthMechanism("NTLM");
				tagObj.setNtlmDomain((String)serverMap.get("ntlmdomain"));
			}
		} else if (step.getAction().equalsIgnoreCase("F")) { //Action = SendFile
			// SendFile accepts only a file-type target connection. The file pairs come from the
			// step expression.
			if (stepParams.get("target_connectiontype")!=null) {
				if (((String)stepParams.get("target_connectiontype")).equalsIgnoreCase(ConnectionType.fileType)) {
					tagObj.setTargetConnectionType(ConnectionType.fileType);
					tagObj.setTargetUserId((String)stepParams.get("target_ftp_userid"));
					tagObj.setTargetPassword((String)stepParams.get("target_ftp_password"));
					tagObj.setTargetServer((String)stepParams.get("target_ftp_server"));
					tagObj.setTargetFtpDir((String)stepParams.get("target_ftp_targetdir"));
				}
			}
			List pairs = xmlUtil.parseFilePairs(step.getExpression());
			tagObj.setFilePairs(pairs);
			tagObj.setTransferMode((String)stepParams.get("mode"));
			tagObj.setFtpBinary((String)stepParams.get("binary"));
			tagObj.setFtpCheckSize((String)stepParams.get("checksize"));
			tagObj.setFtpPassive((String)stepParams.get("passive"));
			tagObj.setSftp((String)stepParams.get("sftp"));
			tagObj.setFileCheck((String)stepParams.get("file_check"));
			tagObj.setMoveAction((String)stepParams.get("move_act"));
			tagObj.setMovePath((String)stepParams.get("move_path"));
			tagObj.setFileType((String)stepParams.get("file_type"));
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);

			if (task.items==null || task.items.size()<1) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("H")) { //Action = SendSQLReport
			// The output mode for this step comes from the job's sqlreport section, keyed by the
			// step code, and defaults to R.
			Map sqlRMap = xmlUtil.getSectionMap(task.getJobName(),"sqlreport");
			String outputMode = (String)sqlRMap.get(step.getCode());
			if ( outputMode==null ) {
				outputMode = "R"; // Default option.
			}

			String mailToAsInParam = "";
			if ("S".equals(stepParams.get("mailrecipient"))) {
				String step_mail_to = step.getExpression();
				StringBuilder to_builder = new StringBuilder();
				StringBuilder cc_builder = new StringBuilder();
				StringBuilder bcc_builder = new StringBuilder();
				
				Map<String, Map<String, List<String>>> recipients = xmlUtil.parseMailRecipients(step_mail_to);
				
				Map<String, List<String>> usersMap = recipients.get("U");
				Map<String, List<String>> groupsMap = recipients.get("G");
				Map<String, List<String>> othersMap = recipients.get("O");

				List<String> mainTo = othersMap.get("N");
				List<String> mainCc = othersMap.get("C");
				List<String> mainBcc = othersMap.get("B");
				
				List<String> usersTo = usersMap.get("N");
				List<String> usersCc = usersMap.get("C");
				List<String> usersBcc = usersMap.get("B");
				List<String> usersToEmail = dbUtil.getTrinityUserEmail(usersTo);
				List<String> usersCcEmail = dbUtil.getTrinityUserEmail(usersCc);
				List<String> usersBccEmail = dbUtil.getTrinityUserEmail(usersBcc);
				
				List<String> groupsTo = groupsMap.get("N");
				List<String> groupsCc = groupsMap.get("C");
				List<String> groupsBcc = groupsMap.get("B");
				List<String> groupsToEmail = dbUtil.getTrinityUserEmailByGroup(groupsTo);
				List<String> groupsCcEmail = dbUtil.getTrinityUserEmailByGroup(groupsCc);
				List<String> groupsBccEmail = dbUtil.getTrinityUserEmailByGroup(groupsBcc);
				
				mainTo.addAll(usersToEmail);
				mainCc.addAll(usersCcEmail);
				mainBcc.addAll(usersBccEmail);
				mainTo.addAll(groupsToEmail);
				mainCc.addAll(groupsCcEmail);
				mainBcc.addAll(groupsBccEmail);

				for (String to : mainTo) {
					to_builder.append(to).append(",");
				}
				for (String cc : mainCc) {
					cc_builder.append(cc).append(",");
				}
				for (String bcc : mainBcc) {
					bcc_builder.append(bcc).append(",");
				}
				
				tagObj.setMailTo(to_builder.toString());
				tagObj.setMailCc(cc_builder.toString());
				tagObj.setMailBcc(bcc_builder.toString());
			} else {
				tagObj.setMailTo("");
				tagObj.setMailCc("");
				tagObj.setMailBcc("");
				mailToAsInParam = (String)stepParams.get("mailtofromfile");
			}

			// In mode S, a report key stored earlier for this task and step is reused when it is
			// not blank.
			if ("S".equals(outputMode)) {
				String reportKey = dbUtil.getSQLReportKey(task.getTaskUid(),step.getCode());
				if ( reportKey!=null && !reportKey.trim().isEmpty() ) {
					tagObj.setSqlReportKey(reportKey);
				}
			}
			
			tagObj.setMailSsl((String)stepParams.get("mail_ssl"));
			tagObj.setMailHost((String)stepParams.get("mail_host"));
			tagObj.setMailUser((String)stepParams.get("mail_user"));
			tagObj.setMailPassword((String)stepParams.get("mail_password"));
			tagObj.setMailFrom((String)stepParams.get("mailfrom"));
			tagObj.setMailSubject((String)stepParams.get("mailsubject"));
			tagObj.setMailToPath(mailToAsInParam);
			tagObj.setMailFooter((String)stepParams.get("mailfooter"));
			tagObj.setMailSignature("1".equals(stepParams.get("signature"))?"true":"false");
			tagObj.setKeystoreFile(stepParams.get("keystoreFile")==null?"":(String)stepParams.get("keystoreFile"));
			tagObj.setKeystorePassword(stepParams.get("keystorePassword")==null?"":(String)stepParams.get("keystorePassword"));
			tagObj.setKeystoreType(stepParams.get("keystoreType")==null?"PKCS12":(String)stepParams.get("keystoreType"));
			tagObj.setScriptSql((String)stepParams.get("scriptsql"));
			tagObj.setOutputMode(outputMode);
			tagObj.setAutoGenerate("0".equals(stepParams.get("isautogenerate"))?"false":"true");
			tagObj.setOutputFile((String)stepParams.get("outputfile"));
			tagObj.setOriginalOutputFile((String)stepParams.get("outputfile"));
			tagObj.setVariableFormat("V".equals(stepParams.get("outputformat"))?"true":"false");
			tagObj.setDelimiterChar((String)stepParams.get("delimiterchar"));
			tagObj.setOutputTitle("1".equals(stepParams.get("outputtitle"))?"true":"false");
			tagObj.setOutputSeparatorLine("1".equals(stepParams.get("outputseparatorline"))?"true":"false");
			tagObj.setOutputSeparatorChar((String)stepParams.get("outputseparatorchar"));
			tagObj.setOutputFileEncoding((String)stepParams.get("outputfileencoding"));
			tagObj.setSensitive("1".equals(stepParams.get("sensitive"))?"true":"false");
			tagObj.setSensitiveDelimiter(stepParams.get("sensitivedelimiter")==null?"":(String)stepParams.get("sensitivedelimiter"));
			tagObj.setSensitiveFilePath(stepParams.get("sensitivefilepath")==null?"":(String)stepParams.get("sensitivefilepath"));
			tagObj.setSensitiveFields(stepParams.get("sensitivefields")==null?"":(String)stepParams.get("sensitivefields"));
			tagObj.setZipFile("1".equals(stepParams.get("iszipfile"))?"true":"false");
			tagObj.setEncryptFile("1".equals(stepParams.get("isencryptfile"))?"true":"false");
			tagObj.setBundleKey("1".equals(stepParams.get("isbundlekey"))?"true":"false");
			tagObj.setNotSendEmpty("1".equals(stepParams.get("isnotsendempty"))?"true":"false");
			tagObj.setZipFileName((String)stepParams.get("zipfilename"));
			tagObj.setFileTo((String)stepParams.get("fileto"));
			tagObj.setSourceConnectionType((String)stepParams.get("jdbc_connectiondbtype"));
			tagObj.setSourceJdbcDriver((String)stepParams.get("jdbc_driver"));
			tagObj.setSourceJdbcUrl((String)stepParams.get("jdbc_url"));
			tagObj.setSourceUserId((String)stepParams.get("jdbc_userid"));
			tagObj.setSourcePassword((String)stepParams.get("jdbc_password"));

			String ftpPath = (String)stepParams.get("target_ftp_targetdir");
			String ftpBinary = (String)stepParams.get("ftpbinary");
			String ftpChecksize = (String)stepParams.get("ftpchecksize");
			String ftpPassive = (String)stepParams.get("ftppassive");
			String ftpSftp = (String)stepParams.get("ftpsftp");
			String ftpUserId = (String)stepParams.get("target_ftp_userid");
			String ftpPassword = (String)stepParams.get("target_ftp_password");
			String ftpServer = (String)stepParams.get("target_ftp_server");
			String ftpRemote = (String)stepParams.get("ftpremotepath");
			String ftpLocalPath = (String)stepParams.get("localpath");

			// The FTP target is sent as dir::remote, with "/" for a blank dir and "" for a missing
			// remote. For example, "/out" and "day" give "/out::day".
			if(ftpPath==null || ftpPath.trim().isEmpty()){
				ftpPath = "/";
			}
			if(ftpRemote==null){
				ftpRemote = "";
			}
			tagObj.setTargetFtpDir(ftpPath+"::"+ftpRemote);

			// Missing FTP flags default to binary "1", check size "0", passive "0" and SFTP "0".
			tagObj.setFtpBinary(ftpBinary==null?"1":ftpBinary);
			tagObj.setFtpCheckSize(ftpChecksize==null?"0":ftpChecksize);
			tagObj.setFtpPassive(ftpPassive==null?"0":ftpPassive);
			tagObj.setSftp(ftpSftp==null?"0":ftpSftp);
			tagObj.setTargetUserId(ftpUserId==null?"":ftpUserId);
			tagObj.setTargetPassword(ftpPassword==null?"":ftpPassword);
			tagObj.setTargetServer(ftpServer==null?"":ftpServer);
			tagObj.setLocalPath(ftpLocalPath==null?"":ftpLocalPath);
			
			HashMap<String, String> params = new HashMap<String, String>(task.paramMap);
			String txDate1 = task.getHostName().replaceAll("-", "");
			params.put("TXDATE1", txDate1);
			tagObj.setParameters(params);
			if ( task.items==null || task.items.size()<1 ) {
				task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());
			}
			tagObj.setFileItems(task.items);
		} else if (step.getAction().equalsIgnoreCase("I")) { //Action = HTTP
			// HTTP steps copy their settings and split the prefixed parameters into separate maps.
			populateHttpRequest(tagObj, stepParams);
		}


		// The command time is taken before sending, so the R step log row records when the run was
		// requested.
		runCmdDate = SystemDataGenerator.todayDate();
		runCmdTime = SystemDataGenerator.currentTime();

		TrinityJCSXMLGenerator generator = new TrinityJCSXMLGenerator(tagObj);
		String exeCmd = generator.buildXml();
		try {
			String ret = sendToAgent(exeCmd);

			// Any reply other than "+OK" after trimming means the agent did not accept the run.
			if ( ret != null && !"+OK".equals(ret.trim()) ) {
				throw new AgentCommException(task.getAgent().getHost(), task.getAgent().getPort(), "sendStepToAgentRunning()", "Agent did not receive run command.");
			}
		} catch (JCSDataFormatException e) {
			String eMsg = e.getMessage();
			// Version and licence errors stay data-format errors so the task fails. Every other
			// send failure becomes an AgentCommException.
			if ( eMsg.startsWith("Unsupported jcsserver version.") ) {
				throw new JCSDataFormatException(eMsg);
			} else if ( eMsg.startsWith("Agent license check error.") ) {
				throw new JCSDataFormatException(eMsg);
			} else {
				throw new AgentCommException(task.getAgent().getHost(), task.getAgent().getPort(), "sendStepToAgentRunning()", e.getMessage());
			}
		}

		// The R row is written with taskIndex as the run number. X and Y types key it by
		// getErrorText().
		if (task.isJobTypeX() || task.isJobTypeY()) {
			dbUtil.upsertTaskStepLog(task.getErrorText(), step, taskIndex, runCmdDate, runCmdTime, "R");
		} else {
			dbUtil.upsertTaskStepLog(task.getTaskUid(), step, taskIndex, runCmdDate, runCmdTime, "R");
		}

		return true;
	}

	// Copies the HTTP settings into the request and splits the prefixed keys into query, header
	// and body parameter maps.
	private void populateHttpRequest(TrinityJCSXML tagObj, HashMap stepParams) {
		tagObj.setHttpTimeout((String)stepParams.get("timeout"));
		tagObj.setHttpEncoding((String)stepParams.get("encoding"));
		tagObj.setHttpAction((String)stepParams.get("action"));

		tagObj.setHttpUrl((String)stepParams.get("url"));

		tagObj.setHttpUserAgent((String)stepParams.get("header_User-Agent"));
		tagObj.setHttpAccept((String)stepParams.get("header_Accept"));
		tagObj.setHttpAcceptEncoding((String)stepParams.get("header_Accept-Encoding"));

		tagObj.setHttpBodyType((String)stepParams.get("body_type"));
		tagObj.setHttpBodyRawType((String)stepParams.get("body_rawtype"));
		tagObj.setHttpBodyRawContent((String)stepParams.get("body_rawcontent"));

		tagObj.setHttpResponseType((String)stepParams.get("response_type"));
		tagObj.setHttpResponsePrintout((String)stepParams.get("response_printout"));
		tagObj.setHttpResponseSave((String)stepParams.get("response_save"));
		tagObj.setHttpResponseSaveFilePath((String)stepParams.get("response_savefilepath"));

		HashMap reqParams = new HashMap();
		HashMap headers = new HashMap();
		HashMap bodies = new HashMap();

		// Each prefix is followed by one separator character before the parameter name.
		Set<String> keys = stepParams.keySet();
		Iterator<String> i = keys.iterator();
		while (i.hasNext()) {
			String key = i.next();
			String value = (String)stepParams.get(key);
			// Each substring offset is the prefix length plus one separator character. For
			// example, a key made of "query_param", one separator and "id" yields the parameter
			// name "id".
			if (key.startsWith("query_param")) {
				reqParams.put(key.substring(12), value);
			}
			if (key.startsWith("header_param")) {
				headers.put(key.substring(13), value);
			}
			if (key.startsWith("body_param")) {
				bodies.put(key.substring(11), value);
			}
		}
		tagObj.setHttpQueryParams(reqParams);
		tagObj.setHttpHeaderParams(headers);
		tagObj.setHttpBodyParams(bodies);
	}

	// Combines the type-specific retry flags with the job's retry flag "1", and then allows a
	// retry only while the pending count is at most the job's max pending count.
	private boolean isRetryAllowed() {
		boolean isRetryAllowed = false;

		if ( (task.isJobTypeX() || task.isJobTypeY()) && task.isRetryable() && "1".equals(task.job.getRetryFlag()) ) {
			isRetryAllowed = true;
		} else if ( task.isExecutable() && !task.isJobTypeX() && task.isJobTypeY() && "1".equals(task.job.getRetryFlag()) ) {
			isRetryAllowed = true;
		}

		int pendingCount = task.getPendingCount();
		int maxPendingCount = task.job.getMaxPendingCount();
		isRetryAllowed = isRetryAllowed && pendingCount<=maxPendingCount;

		return isRetryAllowed;
	}
	
	protected HashMap buildStepParams(TaskBaseObject taskObj, JCSJobStep step, String lang, boolean bIncluding)
    {
		HashMap params = new HashMap();
		String description = "";
		HashMap hmData = new HashMap();
		String strData = "";
		// B actions keep their definition in getMessage and skip the generic parse. All other
		// actions parse getExpression with the language and the job's context.
		if (step.getAction().equalsIgnoreCase("B"))
		{
			strData = step.getMessage();
		}
		else
		{
			strData = step.getExpression();
			try 
			{
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "JobStep XML data is [" + strData + "].");
				hmData = new XMLDataUtility(lang, taskObj.job.getContext()).parse(strData);
			} 
			catch (NullPointerException ne) 
			{
				params.put("description", description.concat(" Step[" + step.getCode() + "] has incorrect XMLData form. "));

				return params;
			}
		}
		JCSLog.log(4, taskObj.getTaskUid(), getClass(), "Step[" + step.getCode() + "] StepType '" + step.getAction() + "' xmldata is [" + strData + "].");
		// Empty step data returns at once with a no-data note.
		if ((strData == null) || (strData.trim().length() < 1)) {
			params.put("description", description.concat(" Step[" + step.getCode() + "] has no XMLData. "));

			return params;
		}
		if (step.getAction().equalsIgnoreCase("A"))
		{
			String command = (String)hmData.get("command");
			String args = (String)hmData.get("args");
			String embeddedsql = (String)hmData.get("embeddedsql");
			String scriptsql = (String)hmData.get("scriptsql");
			String fileext = (String)hmData.get("fileext");
			String encoding = (String)hmData.get("encoding");
			
			params.put("encoding", encoding);
			params.put("command", command);
			params.put("args", args);
			
			String donotapplyfilearg = (String) hmData.get("donotapplyfilearg");
			String loadProfile = (String) hmData.get("loadprofile");
			
			// Missing flags default to "false". The file extension is kept only when embedded SQL
			// is set.
			params.put("donotapplyfilearg", donotapplyfilearg == null ? "false" : donotapplyfilearg);
			params.put("loadprofile", loadProfile == null ? "false" : loadProfile);
			
			if (embeddedsql == null)
			{
				params.put("embeddedsql", "false");
			}
			else
			{
				params.put("embeddedsql", embeddedsql);
				
				if (fileext != null)
					params.put("fileext", fileext);
			}
			
			if ((command == null) || (command.length() < 1))
				description = description.concat(" No command available. ");
			
			String sourceUid = (String)hmData.get("sourceconnectionuid");
			String targetUid = (String)hmData.get("targetconnectionuid");
			
			// Connection UIDs of one character or less are ignored.
			if ((sourceUid != null) && (sourceUid.length() > 1))
			{
				HashMap map = this.dbUtil.getConnectionXMLData(sourceUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + sourceUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");
					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + sourceUid + "] has incorrect XMLData form. ");
						}
						if (connMap != null)
						{
							String sourceType = (String)map.get("connectiontype");

							// The connection row's type selects the keys. JDBC needs a user, URL,
							// driver and password, and each missing one adds a note. Database and
							// file types need only a server; their user and password are copied
							// even when empty.
							if (sourceType.equalsIgnoreCase(ConnectionType.jobType))
							{
								params.put("source_connectiontype", ConnectionType.jobType);
								String jdbcUserId = (String)connMap.get("jdbc_userid");
								String jdbcPSWD = (String)connMap.get("jdbc_password");
								String jdbcUrl = (String)connMap.get("jdbc_url");
								String jdbcDriver = (String)connMap.get("jdbc_driver");

								if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_userid. ");
								}
								else params.put("source_jdbc_userid", jdbcUserId);

								if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_url. ");
								}
								else params.put("source_jdbc_url", jdbcUrl);

								if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_driver. ");
								}
								else params.put("source_jdbc_driver", jdbcDriver);

								if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no jdbc_password. ");
								}
								else params.put("source_jdbc_password", jdbcPSWD);
							}
							else if (type.equalsIgnoreCase(ConnectionType.databaseType))
							{
								params.put("source_connectiontype", ConnectionType.databaseType);
								String server = (String)connMap.get("server");
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no server. ");
								}
								else params.put("source_db_server", server);

								params.put("source_db_userid", userid);
								params.put("source_db_password", password);
							} else if (type.equalsIgnoreCase(ConnectionType.fileType))
							{
								params.put("source_connectiontype", ConnectionType.fileType);
								String server = (String)connMap.get("server");
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String targetdir = (String)connMap.get("targetdir");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + sourceUid + "] has no server. ");
								}
								else params.put("source_ftp_server", server);

								params.put("source_ftp_userid", userid);
								params.put("source_ftp_password", password);
								params.put("source_ftp_targetdir", targetdir);
							}
						}
					}
					else {
						description = description.concat(" No connection[" + sourceUid + "] could be found. ");
					}
				}
			}
			if ((targetUid != null) && (targetUid.length() > 1))
			{
				
				HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");
					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
						}
						if (connMap != null)
						{
							String targetType = (String)map.get("connectiontype");
							
							if (targetType.equalsIgnoreCase(ConnectionType.jobType))
							{
								params.put("target_connectiontype", ConnectionType.jobType);
								String jdbcUserId = (String)connMap.get("jdbc_userid");
								String jdbcPSWD = (String)connMap.get("jdbc_password");
								String jdbcUrl = (String)connMap.get("jdbc_url");
								String jdbcDriver = (String)connMap.get("jdbc_driver");
								
								if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
								}
								else params.put("target_jdbc_url", jdbcUrl);
								
								if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
								}
								else params.put("target_jdbc_driver", jdbcDriver);
								
								if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
								}
								else params.put("target_jdbc_userid", jdbcUserId);
								
								if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
								}
								else params.put("target_jdbc_password", jdbcPSWD);
							}
							else if (type.equalsIgnoreCase(ConnectionType.databaseType))
							{
								params.put("target_connectiontype", ConnectionType.databaseType);
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String server = (String)connMap.get("server");
								
								params.put("target_db_userid", userid);
								params.put("target_db_password", password);
								
								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no server. ");
								}
								else params.put("target_db_server", server);
							} 
							else if (type.equalsIgnoreCase(ConnectionType.fileType))
							{
								params.put("target_connectiontype", ConnectionType.fileType);
								String userid = (String)connMap.get("userid");
								String password = (String)connMap.get("password");
								String server = (String)connMap.get("server");
								String targetdir = (String)connMap.get("targetdir");

								if ((server == null) || (server.length() < 1)) {
									description = description.concat(" Connection[" + targetUid + "] has no server. ");
								}
								else params.put("target_ftp_server", server);

								params.put("target_ftp_userid", userid);
								params.put("target_ftp_password", password);
								params.put("target_ftp_targetdir", targetdir);
							}
						}
					}
					else {
						description = description.concat(" No connection[" + targetUid + "] could be found. ");
					}
				}
			}

			String runasUid = (String)hmData.get("runasconnectionuid");

			if ((runasUid != null) && (runasUid.length() > 1))
			{
				HashMap map = this.dbUtil.getConnectionXMLData(runasUid);

				if (map == null)
				{
					description = description.concat(" Failed to load connection[" + runasUid + "] xml. ");
				}
				else
				{
					String connStr = 

						(String)map.get("xml");
					String type = (String)map.get("connectiontype");

					if ((connStr != null) && (connStr.length() >= 1))
					{
						HashMap connMap = null;
						try 
						{
							connMap = new XMLDataUtility().parse(connStr);
						} 
						catch (NullPointerException ne) 
						{
							description = description.concat(" Connection[" + runasUid + "] has incorrect XMLData form. ");
						}
						// Run-as credentials are taken only from an OS-type connection. Other
						// types add nothing and no note.
						if ((connMap != null) && 
							(type.equalsIgnoreCase(ConnectionType.osType))) {
							params.put("runas_user", connMap.get("userid"));
							params.put("runas_pwd", connMap.get("password"));
							params.put("runas_port", connMap.get("port"));
						}

					}
					else {
						description = description.concat(" No connection[" + runasUid + "] could be found. ");
					}
				}
			}
			
			if (scriptsql == null)
				params.put("scriptsql", "");
			else
				params.put("scriptsql", scriptsql);
		} else if ((step.getAction().equalsIgnoreCase("B")) || 
				(step.getAction().equalsIgnoreCase("R"))) {
				// The data-management XML is regenerated with plugin properties and the step code
				// as its UUID. With bIncluding it is gzipped and Base64-wrapped in dmzip before
				// being stored back into the step message. Any failure adds its message to the
				// description.
				try {
					String xml = step.getMessage();

					VODataManagement dm = null;
					DMParser parser = new DMParser(xml, lang, taskObj.job.getContext());
					dm = parser.toDataManagement();
					
					DMAttributeUtility du = new DMAttributeUtility(dm);
					du.loadPluginProperties();
					
					String stepCode=step.getCode();
					du.setUuid(stepCode);
					
					dm =du.getDataManagement();
					
					DMXMLGenerator generator = new DMXMLGenerator(dm);
					xml = generator.generate();
					
					// compress and base64-encode the generated XML
					if (bIncluding){
						GZIPHandler gzip = new GZIPHandler();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						gzip.writeGzipString(baos, xml);
						xml = "<dmzip>"+Base64Handler.encode(baos.toByteArray())+"</dmzip>";
					}

					step.setMessage(xml);
				} catch (Exception e) {
					JCSLog.logError(getClass(), e);
					description = description + e.getMessage();
				}	
			} else if (step.getAction().equalsIgnoreCase("C"))
			{
				// Checker steps need a script type. A script path and name are required only when
				// SQL is not embedded.
				String scriptType = (String)hmData.get("scripttype");
				String scriptPath = (String)hmData.get("scriptpath");
				String scriptName = (String)hmData.get("scriptname");
				String scriptArgs = (String)hmData.get("args");

				String sourceUid = (String)hmData.get("sourceconnectionuid");
				String targetUid = (String)hmData.get("targetconnectionuid");
				
				String checkerTable = (String)hmData.get("checkertable");
				
				String embeddedsql = (String)hmData.get("embeddedsql");
				
				String scriptsql = (String)hmData.get("scriptsql");
				
				String saveTime= (String)hmData.get("stepsavetime");
				
				String scriptencoding=(String)hmData.get("scriptencoding");

				params.put("scriptencoding", scriptencoding);
				
				if (embeddedsql == null)
					params.put("embeddedsql", "false");
				else {
					params.put("embeddedsql", embeddedsql);
				}
				
				if (scriptsql == null)
					params.put("scriptsql", "");
				else
					params.put("scriptsql", scriptsql);
				
				if(saveTime != null && saveTime.length() >= 1){
					params.put("stepsavetime", saveTime);
				}
				
				
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "SourceConnection is [" + String.valueOf(sourceUid).replaceAll("\\n", "") + "].");

				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + String.valueOf(targetUid).replaceAll("\\n", "") + "].");
				if ((scriptType == null) || (scriptType.length() < 1))
					description = description.concat(" No script type available. ");
				else {
					params.put("scripttype", scriptType);
				}
				if((embeddedsql==null) || !Boolean.valueOf(embeddedsql)){
					if ((scriptPath == null) || (scriptPath.length() < 1)){
						description = description.concat(" No script path available. ");
					}
					else {
						params.put("scriptpath", scriptPath);
					}
				
					if ((scriptName == null) || (scriptName.length() < 1)){
						description = description.concat(" No srcipt name available. ");
					}
					else {
						params.put("scriptname", scriptName);
					}
				}
				if ((scriptArgs != null) && (0 < scriptArgs.length()))
					params.put("scriptargs", scriptArgs);
				if ((sourceUid != null) && (sourceUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(sourceUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + sourceUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + sourceUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String sourceType = (String)map.get("connectiontype");
								if (sourceType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("source_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");

									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_userid. ");
									}
									else params.put("source_jdbc_userid", jdbcUserId);

									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_url. ");
									}
									else params.put("source_jdbc_url", jdbcUrl);

									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_driver. ");
									}
									else params.put("source_jdbc_driver", jdbcDriver);

									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no jdbc_password. ");
									}
									else params.put("source_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("source_connectiontype", ConnectionType.databaseType);
									String server = (String)connMap.get("server");
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no server. ");
									}
									else params.put("source_db_server", server);

									params.put("source_db_userid", userid);
									params.put("source_db_password", password);
								} else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("source_connectiontype", ConnectionType.fileType);
									String server = (String)connMap.get("server");
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String serverDir= (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + sourceUid + "] has no server. ");
									}
									else params.put("source_ftp_server", server);

									params.put("source_ftp_userid", userid);
									params.put("source_ftp_password", password);
									params.put("source_ftp_targetdir", serverDir);
									
								}
							}
						}
						else {
							description = description.concat(" No connection[" + sourceUid + "] could be found. ");
						}
					}
				}
				if ((targetUid != null) && (targetUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String targetType = (String)map.get("connectiontype");
								
								if (targetType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("target_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");
									
									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
									}
									else params.put("target_jdbc_url", jdbcUrl);
									
									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
									}
									else params.put("target_jdbc_driver", jdbcDriver);
									
									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
									}
									else params.put("target_jdbc_userid", jdbcUserId);
									
									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
									}
									else params.put("target_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("target_connectiontype", ConnectionType.databaseType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									
									params.put("target_db_userid", userid);
									params.put("target_db_password", password);
									
									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_db_server", server);
								} 
								else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
						}
						else {
							description = description.concat(" No connection[" + targetUid + "] could be found. ");
						}
					}
				}
				
				// fastload and multiload scripts also need a checker table.
				if (("fastload".equalsIgnoreCase(scriptType)) || ("multiload".equalsIgnoreCase(scriptType))){
					if ((checkerTable == null) || (checkerTable.length() < 1))
						description = description.concat(" No checkertable available. ");
					else {
						params.put("checkertable", checkerTable);
					}
				}
			}
			else if (step.getAction().equalsIgnoreCase("D"))
			{
				// Action D follows the checker rules for scripts but resolves only a target
				// connection.
				String scriptType = (String)hmData.get("scripttype");
				String scriptPath = (String)hmData.get("scriptpath");
				String scriptName = (String)hmData.get("scriptname");
				String scriptArgs = (String)hmData.get("args");

				String targetUid = (String)hmData.get("targetconnectionuid");
				
				String embeddedsql = (String)hmData.get("embeddedsql");
				
				String scriptsql = (String)hmData.get("scriptsql");
				
				String saveTime= (String)hmData.get("stepsavetime");
				
				if (embeddedsql == null)
					params.put("embeddedsql", "false");
				else
					params.put("embeddedsql", embeddedsql);
				
				if (scriptsql == null)
					params.put("scriptsql", "");
				else
					params.put("scriptsql", scriptsql);
				
				if(saveTime != null && saveTime.length() >= 1){
					params.put("stepsavetime", saveTime);
				}
				
				String scriptencoding=(String)hmData.get("scriptencoding");
				
				params.put("scriptencoding", scriptencoding);
				
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + targetUid.replaceAll("\\n", "") + "].");
				if ((scriptType == null) || (scriptType.length() < 1))
					description = description.concat(" No script type available. ");
				else {
					params.put("scripttype", scriptType);
				}
				if((embeddedsql==null) || !Boolean.valueOf(embeddedsql)){
					if ((scriptPath == null) || (scriptPath.length() < 1)){
						description = description.concat(" No script path available. ");
					}
					else {
						params.put("scriptpath", scriptPath);
					}
				
					if ((scriptName == null) || (scriptName.length() < 1)){
						description = description.concat(" No srcipt name available. ");
					}
					else {
						params.put("scriptname", scriptName);
					}
				}
				if ((scriptArgs != null) && (0 < scriptArgs.length()))
					params.put("scriptargs", scriptArgs);
				if ((targetUid != null) && (targetUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
							}
							if (connMap != null)
							{
								String targetType = (String)map.get("connectiontype");
								
								if (targetType.equalsIgnoreCase(ConnectionType.jobType))
								{
									params.put("target_connectiontype", ConnectionType.jobType);
									String jdbcUserId = (String)connMap.get("jdbc_userid");
									String jdbcPSWD = (String)connMap.get("jdbc_password");
									String jdbcUrl = (String)connMap.get("jdbc_url");
									String jdbcDriver = (String)connMap.get("jdbc_driver");
									
									if ((jdbcUrl == null) || (jdbcUrl.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_url. ");
									}
									else params.put("target_jdbc_url", jdbcUrl);
									
									if ((jdbcDriver == null) || (jdbcDriver.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_driver. ");
									}
									else params.put("target_jdbc_driver", jdbcDriver);
									
									if ((jdbcUserId == null) || (jdbcUserId.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_userid. ");
									}
									else params.put("target_jdbc_userid", jdbcUserId);
									
									if ((jdbcPSWD == null) || (jdbcPSWD.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no jdbc_password. ");
									}
									else params.put("target_jdbc_password", jdbcPSWD);
								}
								else if (type.equalsIgnoreCase(ConnectionType.databaseType))
								{
									params.put("target_connectiontype", ConnectionType.databaseType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									
									params.put("target_db_userid", userid);
									params.put("target_db_password", password);
									
									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_db_server", server);
								} 
								else if (type.equalsIgnoreCase(ConnectionType.fileType))
								{
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
						}
						else {
							description = description.concat(" No connection[" + targetUid + "] could be found. ");
						}
					}
				}
			}
			else if (step.getAction().equalsIgnoreCase("E")) {
				try
				{
					String xml = step.getMessage();
					
					// The big-data definition is parsed into a script whose lines are joined
					// without separators and stored back in the step message. Any failure adds its
					// message to the description.
					BDParser prs = new BDParser(xml, lang, taskObj.job.getContext());
					String hadoopscript = prs.parse();

					// join the generated script into a single line
					BufferedReader buffer = new BufferedReader(new StringReader(hadoopscript));
		            StringBuffer sf = new StringBuffer();
		            String line= "";
		            while ((line=buffer.readLine())!=null ){
		                sf.append(line);
		            }
					buffer.close();
					
					step.setMessage(sf.toString());
				}
				catch (Exception e) {
					JCSLog.logError(getClass(), e);
					description += e.getMessage();	
				}
			}
			else if (step.getAction().equalsIgnoreCase("G"))
			{
				// Mail steps return the parsed XML map as is. runStep reads the mail server and
				// content keys from it.
				params = hmData;
			} else if (step.getAction().equalsIgnoreCase("F"))
			{
					// SendFile returns the parsed map with file_type defaulting to "R", and adds
					// the target FTP keys when the connection is of file type.
					params = hmData;
					String file_type = (String)hmData.get("file_type");
					if (file_type == null)
						file_type = "R";
					params.put("file_type", file_type);
					
					String targetUid = (String)hmData.get("targetconnectionuid");
					JCSLog.log(4, taskObj.getTaskUid(), getClass(), "TargetConnection is [" + targetUid.replaceAll("\\n", "") + "].");
					if ((targetUid != null) && (targetUid.length() > 1))
					{
						HashMap map = this.dbUtil.getConnectionXMLData(targetUid);

						if (map == null)
						{
							description = description.concat(" Failed to load connection[" + targetUid + "] xml. ");
						}
						else
						{
							String connStr = 

								(String)map.get("xml");
							String type = (String)map.get("connectiontype");
							if ((connStr != null) && (connStr.length() >= 1))
							{
								HashMap connMap = null;
								try 
								{
									connMap = new XMLDataUtility().parse(connStr);
								} 
								catch (NullPointerException ne) 
								{
									description = description.concat(" Connection[" + targetUid + "] has incorrect XMLData form. ");
								}
								if ((connMap != null) && 
									(type.equalsIgnoreCase(ConnectionType.fileType))) {
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + targetUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}

							}
							else {
								description = description.concat(" No connection[" + targetUid + "] could be found. ");
							}
						}
					}
				
			} else if (step.getAction().equalsIgnoreCase("H"))
			{
				// SQL report steps return the parsed map with the JDBC, mail and, for fileto "F",
				// FTP connection keys added.
				params = hmData;
				String jdbcUid = (String)hmData.get("jdbcconnectionuid");
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "JDBCConnection is [" + jdbcUid.replaceAll("\\n", "") + "].");
				if ((jdbcUid != null) && (jdbcUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(jdbcUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + jdbcUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							} 
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + jdbcUid + "] has incorrect XMLData form. ");
							}
							if ((connMap != null) && 
								(type.equalsIgnoreCase(ConnectionType.jobType))) {
								params.put("jdbc_connectiontype", ConnectionType.jobType);
								String dbType = (String)connMap.get("jdbc_dbType");
								String userid = (String)connMap.get("jdbc_userid");
								String password = (String)connMap.get("jdbc_password");
								String url = (String)connMap.get("jdbc_url");
								String driver = (String)connMap.get("jdbc_driver");

								if ((userid == null) || (userid.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_userid. ");
								}

								if ((url == null) || (url.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_url. ");
								}

								if ((driver == null) || (driver.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_driver. ");
								}

								if ((password == null) || (password.length() < 1)) {
									description = description.concat(" Connection[" + jdbcUid + "] has no jdbc_password. ");
								}
								
								// Unlike actions A and C, a missing JDBC field is noted but every
								// value is still copied into the map.
								params.put("jdbc_connectiondbtype", dbType);
								params.put("jdbc_userid", userid);
								params.put("jdbc_password", password);
								params.put("jdbc_url", url);
								params.put("jdbc_driver", driver);
							}

						}
						else {
							description = description.concat(" No connection[" + jdbcUid + "] could be found. ");
						}
					}
				}
				
				String mailUid = (String)hmData.get("mailconnectionuid");
				JCSLog.log(4, taskObj.getTaskUid(), getClass(), "Mail Server is [" + String.valueOf(mailUid).replaceAll("\\n", "") + "].");
				if ((mailUid != null) && (mailUid.length() > 1))
				{
					HashMap map = this.dbUtil.getConnectionXMLData(mailUid);

					if (map == null)
					{
						description = description.concat(" Failed to load connection[" + mailUid + "] xml. ");
					}
					else
					{
						String connStr = 

							(String)map.get("xml");
						String type = (String)map.get("connectiontype");
						if ((connStr != null) && (connStr.length() >= 1))
						{
							HashMap connMap = null;
							try 
							{
								connMap = new XMLDataUtility().parse(connStr);
							}
							catch (NullPointerException ne) 
							{
								description = description.concat(" Connection[" + mailUid + "] has incorrect XMLData form. ");
							}
							if ((connMap != null) && 
								(type.equalsIgnoreCase(ConnectionType.mailType))) {
								params.put("connectiontype", ConnectionType.mailType);
								String mail_host = (String)connMap.get("host");
								String mail_user = (String)connMap.get("user");
								String mail_password = (String)connMap.get("password");
								String mail_ssl = (String)connMap.get("mailssl");
								
								if ((mail_host == null) || (mail_host.length() < 1)) {
									description = description.concat(" Connection[" + mailUid + "] has no mail_host. ");
								}
								
								// An empty mail user or password becomes "" without a note. Host
								// and SSL flag are required.
								if ((mail_user == null) || (mail_user.length() < 1)) {
									mail_user = "";
								}
								
								if ((mail_password == null) || (mail_password.length() < 1)) {
									mail_password = "";
								}
								
								if ((mail_ssl == null) || (mail_ssl.length() < 1)) {
									description = description.concat(" Connection[" + mailUid + "] has no mail_ssl. ");
								}
								
								params.put("mail_host", mail_host);
								params.put("mail_user", mail_user);
								params.put("mail_password", mail_password);
								params.put("mail_ssl", mail_ssl);

								
							}

						}
						else {
							description = description.concat(" No connection[" + mailUid + "] could be found. ");
						}
					}
				}
				
				String fileTo = (String)hmData.get("fileto");
				if ("F".equals(fileTo))
				{
					String ftpUid = (String)hmData.get("ftpconnectionuid");
					JCSLog.log(4, taskObj.getTaskUid(), getClass(), "FTP Connection is [" + ftpUid.replaceAll("\\n", "") + "].");
					if ((ftpUid != null) && (ftpUid.length() > 1))
					{
						HashMap map = this.dbUtil.getConnectionXMLData(ftpUid);

						if (map == null)
						{
							description = description.concat(" Failed to load connection[" + ftpUid + "] xml. ");
						}
						else
						{
							String connStr = 

								(String)map.get("xml");
							String type = (String)map.get("connectiontype");
							if ((connStr != null) && (connStr.length() >= 1))
							{
								HashMap connMap = null;
								try 
								{
									connMap = new XMLDataUtility().parse(connStr);
								} 
								catch (NullPointerException ne) 
								{
									description = description.concat(" Connection[" + ftpUid + "] has incorrect XMLData form. ");
								}
								if ((connMap != null) && 
										(type.equalsIgnoreCase(ConnectionType.fileType))) {
									params.put("target_connectiontype", ConnectionType.fileType);
									String userid = (String)connMap.get("userid");
									String password = (String)connMap.get("password");
									String server = (String)connMap.get("server");
									String targetdir = (String)connMap.get("targetdir");

									if ((server == null) || (server.length() < 1)) {
										description = description.concat(" Connection[" + ftpUid + "] has no server. ");
									}
									else params.put("target_ftp_server", server);

									params.put("target_ftp_userid", userid);
									params.put("target_ftp_password", password);
									params.put("target_ftp_targetdir", targetdir);
								}
							}
							else {
								description = description.concat(" No connection[" + ftpUid + "] could be found. ");
							}
						}
					}
				}
							
							
				
			} 
			else if (step.getAction().equalsIgnoreCase("I"))
			{
				// A missing url returns at once. Otherwise buildRequestParams rebuilds the map,
				// dropping keys it does not know.
				String url = (String)hmData.get("url");
				if ((url == null) || (url.length() < 1)) {
					params.put("description", description.concat(" No url available. "));

					return params;
				}

				params = buildRequestParams(hmData);
			}
		
		// a TXDate needs at least 10 characters
		if (taskObj.getHostName() == null || taskObj.getHostName().length() < 10) {
			// The task's getHostName() value is checked as its transaction date; fewer than 10
			// characters, the length of yyyy-MM-dd, is reported as missing.
			description = description.concat(" Missing TXDate in Task. ");
		}
		// The description is always stored, even when empty, so runStep can test it.
		if (params != null) {
			params.put("description", description);
		}

		return params;
    }

	// Normalizes the HTTP settings. The timeout defaults to 30 and is otherwise rewritten through
	// Integer.parseInt, so a non-numeric value throws NumberFormatException. The encoding defaults
	// to utf-8, the fixed keys are copied as they are, and query, header and body parameters keep
	// their full keys.
	@SuppressWarnings("all")
	private HashMap buildRequestParams(HashMap params) {
		HashMap result = new HashMap();

		String timeout = (String) params.get("timeout");
		String encoding = (String) params.get("encoding");
		String action = (String) params.get("action");
		String url = (String) params.get("url");
		String user_agent = (String) params.get("header_User-Agent");
		String accept = (String) params.get("header_Accept");
		String accept_encoding = (String) params.get("header_Accept-Encoding");
		String bodyType = (String) params.get("body_type");
		String bodyRawType = (String) params.get("body_rawtype");
		String bodyRawContent = (String) params.get("body_rawcontent");
		String responseType = (String) params.get("response_type");
		String responsePrintout = (String) params.get("response_printout");
		String responseSave = (String) params.get("response_save");
		String responseFile = (String) params.get("response_savefilepath");

		if (timeout == null || timeout.length() < 1)
			result.put("timeout", "30");
		else
			result.put("timeout", String.valueOf(Integer.parseInt(timeout)));

		if (encoding == null || encoding.length() < 1)
			result.put("encoding", "utf-8");
		else
			result.put("encoding", encoding);

		result.put("action", action);
		result.put("url", url);
		result.put("header_User-Agent", user_agent);
		result.put("header_Accept", accept);
		result.put("header_Accept-Encoding", accept_encoding);
		result.put("body_type", bodyType);
		result.put("body_rawtype", bodyRawType);
		result.put("body_rawcontent", bodyRawContent);
		result.put("response_type", responseType);
		result.put("response_printout", responsePrintout);
		result.put("response_save", responseSave);
		result.put("response_savefilepath", responseFile);

		Set set = params.entrySet();
		Iterator iter = set.iterator();

		Map.Entry aEntry;
		String key;

		while (iter.hasNext()) {
			aEntry = (Map.Entry) iter.next();
			key = (String) aEntry.getKey();

			if (key.startsWith("query_param"))
				result.put(key, (String) aEntry.getValue());

			if (key.startsWith("header_param"))
				result.put(key, (String) aEntry.getValue());

			if (key.startsWith("body_param"))
				result.put(key, (String) aEntry.getValue());
		}

		return result;
	}

	private void updateStepStatistics() {
		// Statistics are taken from SystemContext.attributeMap by dagKey the first time they are
		// needed and cached on the task. Without any, nothing is updated.
		if (task.statistics == null && SystemContext.attributeMap.get(task.dagKey) != null)
			task.statistics = (StepStatisticModel) SystemContext.attributeMap.get(task.dagKey);

		if (task.statistics == null)
			return;

		String enable = task.statistics.getEnabled();

		if (enable != null && "1".equals(enable)) {
			long elapsedTimeSec = task.skipCount;
			long minTime = task.statistics.getMinTime();
			long maxTime = task.statistics.getMaxTime();
			long avgTime = task.statistics.getAvgTime();
			long totalExecNum = task.statistics.getExecCount();

			// A stored minimum or maximum of 0 counts as unset and is replaced by the current
			// duration.
			if (elapsedTimeSec > maxTime || maxTime == 0) {
				maxTime = elapsedTimeSec;
				task.statistics.setMaxTime(maxTime);
			}

			if (elapsedTimeSec < minTime || minTime == 0) {
				minTime = elapsedTimeSec;
				task.statistics.setMinTime(minTime);
			}

			// The average is rebuilt from the running total with integer division. Example: an
			// average of 10 over 4 runs plus a 20 s run gives a total of 60, a count of 5 and a
			// new average of 12.
			long total = avgTime * totalExecNum;

			totalExecNum = totalExecNum + 1;
			task.statistics.setExecCount(totalExecNum);

			total += elapsedTimeSec;

			avgTime = total / totalExecNum;
			task.statistics.setAvgTime(avgTime);

			MonitorDBOperation dbOperator = new MonitorDBOperation();

			// The updated minimum, maximum, average and count are saved for the step keyed by
			// dagKey.
			dbOperator.updateStepStatistic(minTime, maxTime, avgTime, totalExecNum, task.dagKey);
		}
	}

	// Sends an overtime notice when a running step exceeds its base time. Base type 1 uses the
	// maximum time, type 2 the average, and any other type disables the check. The elapsed time
	// counts from the task's start date and time.
	private void checkTimeout() {
		if (task.statistics == null && SystemContext.attributeMap.get(task.dagKey) != null)
			task.statistics = (StepStatisticModel) SystemContext.attributeMap.get(task.dagKey);

		if (task.statistics != null) {
			long limitSec = -1;

			// base time: "1" = maximum, "2" = average
			if ("1".equals(task.statistics.getBaseType()))
				limitSec = task.statistics.getMaxTime();
			else if ("2".equals(task.statistics.getBaseType()))
				limitSec = task.statistics.getAvgTime();

			if (limitSec != -1) {
				long execTime = task.getStartTime();
				// Elapsed time is truncated to whole seconds.
				long elapsedSec = (System.currentTimeMillis() - SystemDataGenerator.parseDateTime(String.valueOf(task.getStartDate()), String.valueOf(execTime)).getTimeInMillis()) / 1000;

				// "T": tolerance in seconds, otherwise a percentage of the base time
				if ("T".equals(task.statistics.getToleranceType())) {
					// Nothing stops a repeat notice on a later call that is still over the limit.
					if (elapsedSec > limitSec + task.statistics.getTolerance()) {
						NoticeManager manager = NoticeManager.forJob(task.domainId, task.categoryId, task.job.getJobId());

						manager.sendOvertimeNotice(task.alertCode, task.getTaskId(), task.paramMap, task.dagKey, task.stepKey);

						task.timeoutNotified = true;
					}
				} else {
					// A percentage tolerance adds part of the base time. Example: a base of 200 s
					// with tolerance 30 gives a limit of 260 s, while type T with the same values
					// gives 230 s.
					float additional = 0;

					if (task.statistics.getTolerance() != 0)
						additional = limitSec * ((float) task.statistics.getTolerance() / 100);

					if (elapsedSec > limitSec + additional) {
						NoticeManager manager = NoticeManager.forJob(task.domainId, task.categoryId, task.job.getJobId());

						manager.sendOvertimeNotice(task.alertCode, task.getTaskId(), task.paramMap, task.dagKey, task.stepKey);

						task.timeoutNotified = true;
					}
				}
			}
		}
	}

	// Scans step output for @@JCS_STEP_VAR and @@JCS_GLOBAL_VAR lines. Step variables stay local,
	// global ones are written through the repository at each scope, all scopes are merged into
	// params, and a warning is appended to the returned script for each name still in globalVarMap
	// afterwards.
	@SuppressWarnings({ "all" })
	public String resolveScriptVariables(String script, String domainName, String busEntityName, Map params) {
		String scriptContent = script;
		HashMap localVarMap = new HashMap();
		HashMap globalVarMap = new HashMap();

		// The embedded script file between the begin and end markers is cut out first, so variable
		// lines inside it are not read. index2 + 37 skips the end marker and one character after
		// it.
		int index1 = scriptContent.indexOf("/*===== Begin of script file =====*/");

		if (index1 != -1) {
			int index2 = scriptContent.indexOf("/*=====  End of script file  =====*/", index1);

			if (index2 != -1)
				scriptContent = scriptContent.substring(0, index1) + scriptContent.substring(index2 + 37, script.length());
		}

		BufferedReader buffer = new BufferedReader(new StringReader(scriptContent));

		Map jobMap;
		Map categoryMap;
		Map busEntityMap;
		Map domainMap;
		Map globalMap;

		try {
			String line = null;

			while ((line = buffer.readLine()) != null) {
				// Example: "@@JCS_STEP_VAR count 42" stores COUNT=42. The key is upper-cased and
				// the value is everything after the first space. The offsets 15 and 17 skip the
				// tag plus one space.
				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_STEP_VAR")) {
					line = line.substring(15, line.length());

					String array[] = line.split(" ");
					String key;

					if (array.length >= 2) {
						key = array[0];
						localVarMap.put(key.toUpperCase(), line.substring(key.length() + 1));
					}
				}

				if (line.toUpperCase(Locale.getDefault()).startsWith("@@JCS_GLOBAL_VAR")) {
					line = line.substring(17, line.length());

					String array[] = line.split(" ");
					String key;

					if (array.length >= 2) {
						key = array[0];
						globalVarMap.put(key.toUpperCase(), line.substring(key.length() + 1));
					}
				}
			}
		} catch (IOException e) {
			JCSLog.error(getClass(), e);
		}

		// Global values are written at job, category, business-entity, domain and global scope.
		jobMap = dbUtil.updateJobValue(task.job.getJobId(), globalVarMap);
		categoryMap = dbUtil.updateCateValue(task.categoryId, globalVarMap);
		busEntityMap = dbUtil.updateBusEntityValue(busEntityName, globalVarMap);
		domainMap = dbUtil.updateDomainValue(domainName, globalVarMap);
		globalMap = dbUtil.updateDomainValue("global", globalVarMap);

		// The merge order gives job values precedence over category, entity, domain and global
		// values, and step variables override all of them.
		params.putAll(globalMap);//parameters for @ var
		params.putAll(domainMap);
		params.putAll(busEntityMap);
		params.putAll(categoryMap);
		params.putAll(jobMap);

		params.putAll(localVarMap);

		Iterator it = globalVarMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			script += "[WARNING] Global variable '" + pair.getKey() + "' is undefined.\n";
		}

		return script;
	}

	private String lookupRepositoryValue(String key) {
		return DataStoreSingleton.getInstance().getRepository(key).getValue();
	}

	/**
	* Describes this job.
	*/
	@SuppressWarnings({ "all" })
	public final String describeJob() {
		return "JCSWorkerJob[" + message + "]";
	}

	@SuppressWarnings({ "all" })
	private Map parseParamMap(String str) {
		// Example: "VER:1,ENC:x" gives {VER=1, ENC=x}. A pair without exactly one colon is
		// skipped, and a null or blank input gives an empty map.
		Map map = new HashMap();

		if (str == null || str.trim().isEmpty())
			return map;

		String[] data = str.split(",");

		for (int i = 0; i < data.length; i++) {
			String[] item = data[i].split(":");

			if (item.length == 2)
				map.put(item[0], item[1]);
		}

		return map;
	}

	private void refreshTaskIdentity() {
		// Copies the last step's dag and step keys into the task and drops cached statistics, so
		// statistic lookups use the new step.
		if (task.getLastStep() != null) {
			task.dagKey = task.getLastStep().getDagKey();
			task.stepKey = task.getLastStep().getStepKey();
			task.statistics = null;
		}
	}

	// Fills task.paramMap before the first run. It merges job, entity, category and domain
	// variables, using a flow's or DAG's joint when that joint flag is "1", and adds the previous
	// transaction-date values and the task's own date and time in several formats.
	@SuppressWarnings({ "all" })
	private void populateTaskVariables() {
		if (task.isJobTypeX()) {
			VOJobFlow vo = findJobFlow(task.getSummary());

			if (vo != null && "1".equals(vo.getJointFlag())) {
				String taskJoint = vo.getJoint();
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, taskJoint);

				task.paramMap.putAll(paramCacheMap);
			} else {
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

				task.paramMap.putAll(paramCacheMap);
			}
		} else if (task.isJobTypeY()) {
			VOJobDAG vo = findJobDag(task.getSummaryText());

			if (vo != null && "1".equals(vo.getJointFlag())) {
				String dagJoint = vo.getJoint();
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, dagJoint);

				task.paramMap.putAll(paramCacheMap);
			} else {
				Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

				task.paramMap.putAll(paramCacheMap);
			}
		} else if (task.isExecutable()) {
			Map paramCacheMap = ResourceManager.getInstance().mergeVars(task.job.getJobId(), task.job.getBusEntityId(), task.categoryId, task.domainId, task.job.getJoint());

			task.paramMap.putAll(paramCacheMap);
		}

		HashMap prevTxDateMap = dbUtil.getPreviousJobTXDate(task.job.getJobId());

		// LASTTXDATE is the previous transaction date and LASTTXDATE1 the same without dashes.
		// LASTNTXDATE is the next day, and stays 1900-01-01 when the date is not 10 characters
		// long.
		String txDate = (String) prevTxDateMap.get("txDate");
		task.paramMap.put("LASTTXDATE", txDate);
		task.paramMap.put("LASTTXDATE1", txDate.replaceAll("-", ""));

		String txDate2 = "1900-01-01";
		if (txDate.length() == 10) {
			Calendar cal = SystemDataGenerator.toCalendar(txDate);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			txDate2 = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
		}

		task.paramMap.put("LASTNTXDATE", txDate2);
		task.paramMap.put("LASTNTXDATE1", txDate2.replaceAll("-", ""));
		task.paramMap.put("LASTTASKDATE", (String) prevTxDateMap.get("lastTaskDate"));
		task.paramMap.put("LASTTASKTIME", (String) prevTxDateMap.get("lastTaskTime"));

		int taskTime = 0;

		try {
			// lastTaskTime is HHmmss as a number: 93000 gives hour 9 and minute 30, so
			// LASTTXDATETIME ends "09:30:00" and LASTTXDATETIME1 ends "093000". A value that does
			// not parse counts as midnight.
			taskTime = Integer.valueOf((String) prevTxDateMap.get("lastTaskTime"));
		} catch (Exception ignored) {
		}

		int h = taskTime / 10000;
		int m = (taskTime % 10000) / 100;

		String hStr = h < 10 ? "0" + h : h + "";
		String mStr = m < 10 ? "0" + m : m + "";

		task.paramMap.put("LASTTXDATETIME", txDate + " " + hStr + ":" + mStr + ":00");
		task.paramMap.put("LASTTXDATETIME1", txDate.replaceAll("-", "") + hStr + mStr + "00");

		Map prevTaskDateMap = dbUtil.getTaskDateTime(task.getTaskId());
		String date = (String) prevTaskDateMap.get("TaskDate");
		String time = (String) prevTaskDateMap.get("TaskTime");

		task.paramMap.put("TASKDATE1", date);

		// TASKTIME is formatted from the task's date and time, while TASKTIME1 is built below as
		// zero-padded HHmmss.
		taskTime = Integer.parseInt(time);

		Calendar taskCal = SystemDataGenerator.toDateTimeCalendar(date, time);
		String taskDate = new SimpleDateFormat("yyyy-MM-dd").format(taskCal.getTime());
		String taskTimeS = new SimpleDateFormat("HH:mm:ss").format(taskCal.getTime());

		task.paramMap.put("TASKDATE", taskDate);
		task.paramMap.put("TASKTIME", taskTimeS);

		h = taskTime / 10000;
		m = (taskTime % 10000) / 100;

		// Example: 70503 gives hour 7, minute 5 and second 3, written as "070503".
		int s = taskTime % 100;

		StringBuffer timeBuff = new StringBuffer();

		if (h < 10)
			timeBuff.append("0");

		timeBuff.append(h);

		if (m < 10)
			timeBuff.append("0");

		timeBuff.append(m);

		if (s < 10)
			timeBuff.append("0");

		timeBuff.append(s);

		task.paramMap.put("TASKTIME1", timeBuff.toString());

		// When caching is on, stored result values override the variables set above.
		if (SystemContext.cacheEnabled == true && task.resultMap != null && task.resultMap.size() != 0)
			task.paramMap.putAll(task.resultMap);
	}

	private final VOJobFlow findJobFlow(String key) {
		return DataStoreSingleton.getInstance().getJobFlow(key);
	}

	private final VOJobDAG findJobDag(String key) {
		return DataStoreSingleton.getInstance().getJobDAG(key);
	}
}
