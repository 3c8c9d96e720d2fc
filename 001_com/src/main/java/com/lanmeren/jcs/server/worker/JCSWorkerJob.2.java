package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;

/**
 * This class is used to process one task.
 */
public class JCSWorkerJob {

	/**
	 * Read once per instance; Integer.valueOf throws NumberFormatException when the property is
	 * absent or not a whole number, so construction fails rather than running with a default.
	 */
	private final int checkStatusTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
	private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");
	
	
	private String message = "";

	private TaskBaseObject task = null;

	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	private JCSWorkerCommunication communication = new JCSWorkerCommunication();

	private void processWaitingHoldTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process waiting/hold task: " + task.getTaskDescription());

		if (task.getLastStep() == null) {
			JCSLog.error(getClass(), describeJob() + " waiting/hold task can not find current step");
			throw new JCSDataFormatException("waiting/hold task can not find current step.");
		}

		// checkResources gives 0 when the step may go ahead, 1 to hold the task and -1 when a
		// resource is missing; any other value falls through as if 0 but leaves the canceled flag
		// unset.
		int checkResult = checkResources(task.getLastStep());
		
		String errorMsg;
		if (checkResult == 0) {
			// A task that was held earlier has its hold reason cleared in both the database and
			// memory once resources are available.
			if (task.isReloaded()) {
				task.setReloaded(false);
				dbUtil.updateTaskReason(task.getTaskUid(), "");			
				task.setTaskMessage("");
			}
			// The flag marks that domain resources are held for this pass, so that a failed
			// job-slot acquisition below calls releaseDomainResources and clears it again.
			task.canceled = true;
		} else if (checkResult == 1) { // Holding
			// The reloaded flag limits the "H" step-log row to the first hold; later re-checks of
			// a still-held task write nothing.
			if (!task.isReloaded()) {
				task.setReloaded(true);
				int curDate = SystemDataGenerator.getCurrentDate();
				int curTime = SystemDataGenerator.getCurrentTime();
				// For these two job types the step log is keyed by getErrorText instead of the
				// task uid, the same key the stop command uses.
				if (task.isJobTypeX() || task.isJobTypeY()) dbUtil.upsertTaskStepLog(task.getErrorText(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
				else dbUtil.upsertTaskStepLog(task.getTaskUid(), task.getLastStep(), task.getPendingCount(), curDate, curTime, "H");
			}
			errorMsg = "Holding due to resource limit";
			// The reason is written only when it changes, so repeated re-checks of a waiting task
			// do not rewrite the same row each pass.
			if (!task.getTaskMessage().startsWith(errorMsg)) {
				dbUtil.updateTaskReason(task.getTaskUid(), errorMsg);
				task.setTaskMessage(errorMsg);
			}
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		} else if (checkResult == -1) {
			// A reason already starting with "Missing resource" is kept; otherwise dagStatus
			// becomes the reason.
			if (task.getTaskMessage().startsWith("Missing resource")) {
				//already set msg
			} else {
				dbUtil.updateTaskReason(task.getTaskUid(), task.dagStatus);			
				task.setTaskMessage(task.dagStatus);
			}
			TaskQueueManager.getInstance().releaseTask(task);			
			return;
		}

		if (task.isCancelRequested()) {
			// Null means the virtual agent for the label is unknown, which is reported apart from
			// one that exists but is inactive.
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

			// With a cancel requested the task runs on a child agent taken from the virtual agent
			// named by its label.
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

		// Without a free slot, a cancel-requested task goes back to the queue; any other task is
		// reserved and parked in the agent's waiting list.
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
		// Overwrites any earlier value so the step sees the agent it is about to run on.
		task.paramMap.put("TASKAGENTIP", task.getAgent().getAgentIp());
		task.remark = "";

		try {
			task.setStartToNow();
			runStep(task.getLastStep(), false);
			// A task flagged reloaded after runStep gives back the slot it just took and is
			// requeued instead of being marked running.
			if (task.isReloaded()) {
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				TaskQueueManager.getInstance().releaseTask(task);
				return;
			}
			// Only a started run moves the task to "R" in memory, the task row and the job log,
			// with JCS status "N".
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
			// On a data format error the pending count drops by one; a waiting task keeps running
			// state and records the message, any other is stopped. The slot is released on both
			// paths.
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
			// Unlike the waiting/hold path, a pending task without a slot is closed and moved to
			// "W" in memory and the database before it is parked.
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
				// Puts the in-memory status back to "P" before the task is requeued.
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

	private void processStopRunningTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process stop/running task: " + task.getTaskDescription());

			try {
				if (task.isJobTypeX() || task.isJobTypeY()) {
					// The stop command names the step-log key followed by the job uid.
					sendToAgent("stop[" + task.getErrorText() + task.job.getJobUid() + "]");
				} else {
					sendToAgent("stop[" + task.getTaskUid() + task.job.getJobUid() + "]");
				}
				try {
					// Gives the agent three seconds to act on the stop; an interrupt only cuts the
					// wait short.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
				}
			} catch (JCSDataFormatException dataFmtException) {
				// An agent that is not alive cannot take the stop, so the task is requeued; other
				// failures become an AgentCommException carrying the agent address.
				if (dataFmtException.getMessage().startsWith("Agent is not alive.")) {
					TaskQueueManager.getInstance().releaseTask(task);			
					return;
				}
				throw new AgentCommException(task.getAgent().getAgentIp(),	task.getAgent().getAgentPort(), "workerProcessTaskStopRunning()", dataFmtException.getMessage());
			}

		JCSJobStep stopStep = null;
		boolean isPassed = false;
		// When the job has a pre-step and no step has run yet, a step of order 0 is built from the
		// pre-step code; otherwise the previous step is run again.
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

		if (isPassed) {
			// A remark of "R" leaves the task as it is; the forced end with status "E" happens
			// only otherwise.
			if (task.remark.equals("R")) return;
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

	private void processLostRunningTask() throws JCSDataFormatException, AgentCommException {
		JCSLog.trace(1, getClass(), describeJob() + " process lost/running task: " + task.getTaskDescription());
		 
		// An agent that is neither alive nor dead leaves the task untouched for a later pass.
		if (JCSAgentManager.getInstance().isAgentAlive(task.getAgent().getAgentId())) {
			task.setJcsStatus("N");
			dbUtil.changeJCSStatus(task.getTaskUid(), "N");
			runTask();
		} else if (JCSAgentManager.getInstance().isAgentDead(task.getAgent().getAgentId())) {
			String errorMsg = "Agent is dead.";

			// retry only when the job is flagged for it
			boolean retry = false;
			// Retry needs the job's retry flag "1" plus a suspended task for the two job types, or
			// an executable task for all others.
			if (((task.isJobTypeX() ||	task.isJobTypeY()) && task.isSuspended() && "1".equals(task.job.getRetryOnAgentLost()))
					|| task.isExecutable() && !task.isJobTypeX() && !task.isJobTypeY() && "1".equals(task.job.getRetryOnAgentLost())) 
				retry = true;
			if (!retry) {
				task.setTaskStatus("E");
				task.setEndToNow();
				task.setTaskMessage(errorMsg);
				// Without retry the task ends as "L"/"E" with the reason "Agent is dead.".
				dbUtil.updateTaskStatusReason(task.getTaskUid(), "L", "E", errorMsg);
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				releaseResources();
				TaskQueueManager.getInstance().releaseTask(task);			
				return;
			}
			// Attempts are compared with >=; with a limit of 3, a third attempt ends the task with
			// "E", and a limit of 0 never retries.
			if (task.getMaxAttempts() >= task.job.getRetryLimit()) {
				task.setChecked(true);
				task.setTaskStatus("E");
				task.setEndToNow();
				dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), errorMsg);
				JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
				releaseResources();
				return;
			}
			task.setJcsStatus("N");
			// Status "X" with JCS status "N" is written before the task is requeued for another
			// attempt.
			task.setTaskStatus("X");
			task.setEndToNow();
			dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), errorMsg);
			JCSAgentManager.getInstance().releaseJobSlot(task.getTaskUid(), task.getAgent().getAgentId(), task.getLabel(), task.getJobAndFlowUid());
			releaseResources();
			TaskQueueManager.getInstance().releaseTask(task);			
		}
	}

	private void processLostErrorTask() {
		JCSLog.trace(1, getClass(), describeJob() + " process lost/error task: " + task.getTaskDescription());
		 
		// A live agent takes the task back as "R" and flags it rejected; otherwise the task is
		// only requeued.
		if (JCSAgentManager.getInstance().isAgentAlive(task.getAgent().getAgentId())) {
			task.setTaskStatus("R");
			task.setRejected(true);
			dbUtil.changeTaskStatus(task.getTaskUid(), "R");
		} else 
			TaskQueueManager.getInstance().releaseTask(task);
	}

}
