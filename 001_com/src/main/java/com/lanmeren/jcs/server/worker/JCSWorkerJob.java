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

public class  JCSWorkerJob {
	private final String serverTmpPath   = PropertyReader.getProperty("JCS_SERVER_TMP_PATH");
	/**
	 * A missing or non-numeric property makes construction fail with NumberFormatException.
	 */
	private final int checkStatusTime    = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
	private final String useClearCmd     = PropertyReader.getProperty("USE_CLEAR_CMD2");

	private String message = "";
	private TaskBaseObject task = null; 
	private boolean abortRequested = false;
	/**
	 * Filled by the previous-task lookup and shared by checkPreviousTasks and cleanPreviousTasks.
	 */
	private Vector pending = new Vector<>();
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
			// Cleanup runs only if this job's key is free; otherwise it is skipped this pass. The
			// task proceeds either way. The key is released in finally so a failing cleanup does
			// not keep it held.
			if(this.acquireTaskQueue()){
				try{
					this.cleanPreviousTasks();
				}
				finally{
					this.releaseTaskQueue();	
				}
			}
			
			return true;
		}
		// If the earlier tasks cannot be read, the task waits rather than risking an out-of-order
		// run.
		if (!this.dbUtil.findPreviousTask(pending, task.getTaskDate(), task.getTaskTime(), task.getJobUid(), task.getPreviousTaskKey())) {
			this.dbUtil.updateTaskReason(task.getTaskUid(), "Error occurred when finding previous task.");
			return false;
		}
		JobStream stream = new JobStream();
		for(int i = 0 ; i < pending.size() ; i++) {
			Map<String, String> map = (Map) pending.get(i);
	    	String preTaskId = map.get("TaskUID");
	    	String preTaskStatus = map.get("JCSStatus");
	    	String preRunStatus = map.get("TaskStatus");
	    	String preTaskKind = map.get("TaskType");
	    	// A missing FlowUid matches every flow, and a missing BypassError counts as "1", so
	    	// errors are bypassed by default.
	    	String preFlowUid = map.get("FlowUid")==null?"":map.get("FlowUid");
	    	String preByb = map.get("BypassError")==null?"1":map.get("BypassError");
	    	// check previous task based on task subgroup
	    	if ((task.isFlowTask() && "X".equals(preTaskKind)) || (task.isEventTask() && "Y".equals(preTaskKind)) 
	    		|| (!task.isFlowTask() && !task.isEventTask() && "J".equals(preTaskKind))) {
	    		// An earlier task from a different flow does not concern this task.
	    		if (!preFlowUid.isEmpty() && !preFlowUid.equals(task.getFlowUid()))
					continue;
	    		// check by status
		    	if ("L".equals(preTaskStatus)) {
		    		// can not proceed if previous job lost
		    		this.dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
		    		return false;
		    	}
				if (!stream.checkUpstreamTasks(preTaskId)){
					String msg = "Previous task downstream synchronized check failed.";
					// The reason is written only when it changes, so a task retried every pass
					// does not rewrite the same row.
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
		    		if (task.started) 
		    			dbUtil.cleanTaskHistory(preTaskId);
		    		else
		    			dbUtil.moveTaskToTaskLog(preTaskId);
					TaskQueueManager.getInstance().removeTask(preTaskId);
		    		continue;
		    	}
	    	}
	    	// Earlier tasks outside this task's subgroup, and matching ones not retired above,
	    	// still block on an unbypassed error or timeout or while waiting or running.
	    	if (!"X".equals(task.job.getJobType())){
	    		if (!"1".equals(preByb) && "E".equals(preRunStatus)){
		    		String msg = "Previous task is Error and BypassError is not true.";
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
		// Without a job there is no key, so the X type cleanup is skipped.
		if(task.job == null) return false;
		
		try{
			// The write lock covers only the key attempt; the key itself stays held until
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
		
		// Always returns true, even when the lookup fails; only the reason records the failure.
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
	    	String preTaskKind = (String) map.get("TaskType");
	    	// check previous task based on task subgroup
	    	if ((task.isFlowTask() && "X".equals(preTaskKind)) || (task.isEventTask() && "Y".equals(preTaskKind)) 
	    		|| (!task.isFlowTask() && !task.isEventTask() && "J".equals(preTaskKind))) {
	    		if (!preFlowUid.isEmpty() && !preFlowUid.equals(task.getFlowUid()))
					continue;
	    		String preByb = (String) map.get("BypassError")==null?"1":((String) map.get("BypassError"));
		    	// check by status
		    	if ("L".equals(preTaskStatus)) {
		    		// lost task
		    		dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
		    	}	else if (("1".equals(preByb) && ("E".equals(preRunStatus) || "T".equals(preRunStatus))) 
		    			|| "S".equals(preRunStatus) || "O".equals(preRunStatus)){
		    		if(task.started)
		    			dbUtil.cleanTaskHistory(preTaskId);
		    		else
		    			dbUtil.moveTaskToTaskLog(preTaskId);	    	
					TaskQueueManager.getInstance().removeTask(preTaskId);
		    	}
	    	}
		}
		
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
		String taskId = task.getTaskUid();
		String taskName = "";
		String taskCommand = "";
		if (task.job != null) {
			taskName = task.job.getJobName();
			taskCommand = task.job.getTimeoutSetting();
		}
		// Without a timeout setting, or without a waitingtime entry, no notice is ever sent; a
		// non-numeric value is logged and ignored.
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
			limitTime = Integer.parseInt(waitingTime);
		} catch (NumberFormatException e) {
    	    JCSLog.logException(this.getClass(), e);
    	    return;
		}
    	Calendar c = SystemDataGenerator.parseDateTime(String.valueOf(task.getTaskDate()), String.valueOf(task.getTaskTime()));
    	long passTime = System.currentTimeMillis() - c.getTimeInMillis();
    	// The waiting time is in minutes, counted from the task date and time; e.g. 30 gives
    	// 1,800,000 ms. flowCompleted is set afterwards so the notice goes out once.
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
	    	if (task.isRemoved()) {
	    		//Remove this kind of task from queue
	    		return false;
	    	} 
	    	// A check request is only acknowledged here; the task is not processed on this pass.
	    	if(task.isCheckRequested()){
	    		task.setChecked(true);
	    		return false;
	    	}
	    	else if (task.isWaiting() && !task.isHold() ) {
	    		this.processWaitingTask();
	    		if (task.hasWaitingTimeout() && task.isWaiting()) {
	    			notifyWaitingTimeout(task);
	    		}
	    		return true;
	    	}
	    	else if (task.isWaiting() && task.isHold()) {
	    		this.processWaitingHoldTask();
	    		return true;
	    	}
	    	else if (task.isPending() && task.isHold()) {
	    		this.processPendingHoldTask();
	    		return true;
	    	}
	    	else if (task.isStopping() && task.isRunning()) {
	    		this.processStopRunningTask();
	    		if (task.isStopping()) {	    			
	    			JCSLog.log(1, getClass(), "Stop task, " + task.getTaskDescription());
	    		}
	    		if (task.isFinished()) {
		    		try {
	                    this.moveFilesByStatus();		    				
					} catch (Exception e) {
						JCSLog.logException(getClass(), e);
					}
		    		if (task.isFlowTask() || task.isEventTask()) {
		    			TaskQueueManager.getInstance().touchRunningTask(task.getErrorText(), null);
		    		}
				}
	    		return true;
	    	}
	    	else if (task.isLost() && task.isRunning()) {
	    		processLostRunningTask();
	    		return true;
	    	}
	    	else if (task.isLost() && task.isError()) {
	    		processLostErrorTask();
	    		return true;
	    	}
	    	else if (task.isRunning()) {
	    		this.runTask();
	    		if (task.isFinished()) {
	    			// send command to clear output
                    if (useClearCmd != null && "true".equalsIgnoreCase(useClearCmd))
                    	sendClearOutputCommand();
		    		if (task.isFlowTask() || task.isEventTask()){
		    			TaskQueueManager.getInstance().touchRunningTask(task.getErrorText(), null);
		    		}				
	    		}
	    		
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
	    		JCSLog.log(3, getClass(), "Unknown task, remove it: " + task.toString());
	    		JCSLog.print("Unknown task, remove it: " + task.toString());
	    		return false;
	    	}
	    }
	    catch (Exception e)
	    {
	    	//if the task is canceled, then force to clean the resource related to this task.
	    	if(task.canceled){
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
		// The task proceeds only when it has no upstream task or the upstream status is "1".
		if ("".equals(task.getUpstreamTaskUid()) || "1".equals(task.getUpstreamStatus())) {
			// waiting for confirm
			if (task.needsConfirm()) {	
				// not pass previous task check, wait
				if (!checkPreviousTasks()) {
					if(task.getReason().isEmpty()){
						String msg = "Previous task is not finished.";
						dbUtil.updateTaskReason(task.getTaskUid(), msg);
						task.setReason(msg);
					}
					return;
				}
				String aStatus = task.getConfirmStatus();
				// The second character of the confirm status decides: '0' is the first pass and is
				// moved to "21", '1' keeps waiting, and any other value lets the task run. The
				// status must hold at least two characters.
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
				throw new JCSDataFormatException("Task has no related JobStep in JobStep Table.");
			}
			else {
				if (task.getLastStep() == null) {
					// The start step depends on pending and execution counts: a resumed run
					// (execution count above 0) resumes, -1 resumes from the last step log unless
					// at index 0, 0 restarts at the first step, and otherwise the current step
					// index decides. Each choice refreshes the task identity.
					if (task.getPendingCount() > 0 && task.getExecutionCount() > 0) {
						task.setExecutionCount(task.getExecutionCount());
						task.setLastStep(task.getResumeStep());
						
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
				
				if (task.getLastStep() == null) {
					JCSLog.error(getClass(), "Can not find step to run. " + task.getTaskDescription());
					throw new JCSDataFormatException("Can not find step to run.");	
				}
			}
			// time window
			if (!isInTimeWindow()) {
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
				String msg = "MetaTable exclusive check failed, skip this task for now.";
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				return;
			}
			
			StringBuilder triggerid = new StringBuilder();
			if (!JobDependencyCheck.checkDepExclude(task.getTaskUid(), task.job.getJobUid(), triggerid)) {
				String msg = "Exclude dependency job is running.";
				task.setDependencyCheckTime(System.currentTimeMillis());
				task.setTriggerId(triggerid.toString());
				
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				// Queued for dependency tracking only when the returned trigger id has 36
				// characters.
				if(triggerid.length() == 36)
					TaskQueueManager.getInstance().addDependencyTask(task);
				
				return;
			}
			// jobStream dependency
			try {
				waitForJobDependencies();
			}	catch (JCSException e) {
				// From here on every deferral releases this job's reservation so it is not held
				// while the task sleeps.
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
				// Null means the virtual agent is unknown, false means it is inactive.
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
				String msg = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";
				if(!task.getReason().startsWith(msg)){	
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);
				}
				
				// A virtual agent task goes back to sleep so a later pass may pick another child
				// agent; a plain task is queued on its own agent instead.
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
			if(!task.getReason().isEmpty()){
				dbUtil.updateTaskReason(task.getTaskUid(), "");
				task.setReason("");
			}
			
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
			task.paramMap.put("TASKAGENTIP", task.getAgent().getAgentIp());
			// check previous finished once more
			if (!checkPreviousTasks()) {
				if(task.getReason().isEmpty()){
					String msg = "Previous task is not finished.";
					dbUtil.updateTaskReason(task.getTaskUid(), msg);
					task.setReason(msg);		
				}
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				task.setTaskStatus("W");
				
				// The second argument is false only when the downstream synchronization check was
				// the reason for failing.
				boolean b = !"Previous task downstream synchronized check failed.".equals(task.getReason());
				TaskQueueManager.getInstance().sleepTask(task, b);
				
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				return;
			}
			JCSLog.log(1, getClass(), describeJob() + " Ready to run task : " + task.getTaskDescription());			
			
			// A pending count of 0 marks the first run: variables are filled, the count becomes 1,
			// and the job event notice is sent only then. An empty task kind inserts the job log
			// row, otherwise the row is updated.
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
				// A rerun keeps the pending count unchanged.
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
			task.remark = "";
			JCSLog.log(2, getClass(), describeJob() + " Start to run task : " + task.getTaskDescription());
			try {
	        	if (!task.isRerun()) {
		        	task.markStarted();
	        	}

	        	if (!"".equals(task.getReason())) {
					dbUtil.updateTaskReason(task.getTaskUid(), "");
				}
	        	
	        	// On a first, non-rerun run, a configured receive path starts file receiving. On
	        	// later runs or reruns, receiving starts only when checkReceivedFiles allows it.
	        	if (task.getPendingCount() <= 1 && !task.isRerun()) {
	        		if (task.job.getFileReceivePath() != null && task.job.getFileReceivePath().trim().length() > 0) {
						// get files from arrived directory
	        			JCSLog.logTask(2, task.getTaskUid(), getClass(), "Run file receive step");
	        			this.startFileReceiving();
					}	else {
						// run the step
						runStep(task.getLastStep(), true);
					}
	        	}	else {
	        		if (task.job.getFileReceivePath() != null && task.job.getFileReceivePath().trim().length() > 0) {
	        			
	        			JCSLog.logTask(2, task.getTaskUid(), getClass(), "Check file receive step");
	        			
	        			if (!task.isRerun() && checkReceivedFiles()) {
	    					// get files from arrived directory
	        				this.startFileReceiving();
	    				}	else {
	    					// run the step
							runStep(task.getLastStep(), true);
						}
					}	else {
						// run the step
						runStep(task.getLastStep(), true);
					}
	        	}
	        	// A task put on hold by the step gives back the agent slot, the job start and the
	        	// reservation, and waits again.
	        	if (task.isHold()) {
	        		// release used resources
	        		JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
	        		ResourceManager.getInstance().releaseJob(task.getJobUid());
	        		ResourceManager.getInstance().releaseReservation(task.getJobUid());
	        		task.setTaskStatus("W");        		
	        		TaskQueueManager.getInstance().addToWaitingSleepList(task);
	        		
	        		return;
				}
	        	
				// On success the job and reservation are released, but the agent slot stays in use
				// while the task runs.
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
				ResourceManager.getInstance().releaseJob(task.getJobUid());	
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				task.setTaskStatus("W");
				
				TaskQueueManager.getInstance().addToWaitingSleepList(task);
				JCSLog.logException(getClass(), e);
			} 	catch (AgentCommException e) {
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				
				task.setErrorFlag(1);
				dbUtil.updateTaskReason(task.getTaskUid(), e.getMessage());
				task.setReason(e.getMessage());
				task.setTaskStatus("W");
				
				JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(), task.getLabel(), task.getJobUid());
				throw e;				
			} catch (JCSDataFormatException e) {
				ResourceManager.getInstance().releaseJob(task.getJobUid());
				ResourceManager.getInstance().releaseReservation(task.getJobUid());
				task.setErrorFlag(1);					
				// A data error on a task still waiting only defers it; otherwise the task is
				// stopped as failed.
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
}
