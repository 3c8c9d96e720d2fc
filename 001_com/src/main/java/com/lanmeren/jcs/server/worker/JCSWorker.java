/*
 * Runs one worker thread that repeatedly takes a task from the shared TaskQueueManager queues,
 * prepares its job, flow or DAG data, checks whether it may run yet, and hands it to jobHandler,
 * flowHandler or dagHandler. start launches a daemon thread on run(), which first waits for
 * JCSWorkerManager to report standby and then loops until stop2 sets stopRequested. Preparation (a
 * prepare method, then a validate method) fills the task's definition, category fields and
 * paramMap, and the task is frozen so later passes skip it. A task that cannot go on is parked on
 * a sleep list, requeued, handed to the agent manager, or untagged with an error written through
 * stopTask or markTaskError.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.dispatcher.DomainResourceManager;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VODomainResource;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.utility.AliasUtility;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;
import com.lanmeren.license.licensing.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JCSWorker implements Runnable {
    /**
     * Set once by start and never cleared, so a second start is a no-op even after the thread has
     * ended; stop2 returns at once if start was never called.
     */
    protected Thread thread = null;
    /**
     * Set true by start before the thread begins and false when run exits or stop2's join returns;
     * isRunning also checks that the thread is alive and not suspended.
     */
    protected boolean running = false;
    /**
     * True only while run is stalled by an invalid license or suspension, and set false again at
     * the start of each pass that goes on to take a task.
     */
    protected boolean idle = false;

    /**
     * Volatile because stop2 writes it from another thread and run reads it at the top of every
     * pass and in the standby wait.
     */
    protected volatile boolean stopRequested = false;
    /**
     * Toggled by suspend2 and resume2; while true, run takes no task and polls once a second, and
     * isRunning reports false.
     */
    protected volatile boolean suspended = false;
    protected String workerName = "";
    /**
     * When true, run skips the running queue and takes only waiting tasks; start reads it only for
     * its log line, and run reads it on every pass.
     */
    protected boolean waitingOnly = false;

    /**
     * The handlers and dbUtil are created per worker instance; each pass calls setTask on the
     * handler just before processing, so the handler always works on the task taken in that pass.
     */
    protected JCSWorkerJob jobHandler = new JCSWorkerJob();
    protected JCSWorkerFlow flowHandler = new JCSWorkerFlow();
    protected JCSWorkerDAG dagHandler = new JCSWorkerDAG();
    protected JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
    protected XMLDataUtility xmlDataUtility = new XMLDataUtility();
    /**
     * The task handled in the current pass; run resets it to null at the top of every pass, and
     * matchesJob and getCurrentTask read it.
     */
    private TaskBaseObject currentTask = null;
    /**
     * Copied once when the worker is built, so later changes to MutexManager's checkMutex are not
     * seen by this worker.
     */
    private boolean mutexEnabled = MutexManager.getInstance().checkMutex;

    public JCSWorker(String workerName) {
	// workerName appears in the thread name, in every getLabel log prefix, and is passed to the
	// queue manager when taking tasks.
	this.workerName = workerName;
	this.jobHandler.setJobText(workerName);
    }

    public void setWaitingOnly(boolean waitingOnly) {
	this.waitingOnly = waitingOnly;
    }

    /**
     * Synchronized with stop2, so creating the thread and joining it cannot interleave; running is
     * set before thread.start so the flag is already true when run begins.
     */
    public synchronized void start() {
	if (thread != null) {
	    return;
	}

	if (waitingOnly) {
	    JCSLog.info(getClass(), getLabel() + " : start with waiting only attribute.");
	    JCSLog.info(getLabel() + " : start with waiting only attribute.");
	} else {
	    JCSLog.info(getClass(), getLabel() + " : start with running first attribute.");
	    JCSLog.info(getLabel() + " : start with running first attribute.");
	}

	thread = new Thread(this);
	thread.setDaemon(true);
	thread.setName("JCSWorker-" + workerName);
	running = true;
	thread.start();
    }

    /**
     * Only sets stopRequested and waits; a task in progress finishes its pass before run sees the
     * flag and exits. The worker thread never takes this monitor, so holding it during the join
     * does not block run from finishing.
     */
    public synchronized void stop2() {
	if (thread == null) {
	    return;
	}

	JCSLog.info(getClass(), getLabel() + " : stop execution.");
	JCSLog.info(getLabel() + " : stop()");

	stopRequested = true;

	try {
	    // The queue's waiters are signalled before the join so a worker waiting on the queue can
	    // see stopRequested without sitting out its full 1 or 5 second wait.
	    TaskQueueManager.getInstance().signalAllWaiters();

	    thread.join();
	} catch (InterruptedException e) {
	}

	// Reached even if the join was interrupted, so running may turn false while the thread is
	// still alive; isRunning still checks isAlive.
	running = false;
    }

    public TaskBaseObject getCurrentTask() {
	return currentTask;
    }

    public boolean isRunning() {
	// Returns false if start was never called, the thread has died, or the worker is suspended;
	// otherwise it returns the running flag.
	if (thread == null) {
	    return false;
	}

	if (!thread.isAlive()) {
	    return false;
	}

	if (suspended) {
	    return false;
	}

	return running;
    }

    public void suspend2() {
	// Takes effect at the next pass of run: the task currently being processed still finishes.
	JCSLog.info(getClass(), getLabel() + " : suspend execution.");
	JCSLog.info(getLabel() + " : suspend()");

	suspended = true;
    }

    public void resume2() {
	JCSLog.info(getClass(), getLabel() + " : resume execution.");
	JCSLog.info(getLabel() + " : resume()");

	suspended = false;
    }

    public boolean isIdle() {
	return idle;
    }

    /**
     * Runs in two phases: a standby wait polled every 500 ms, then the task loop. In the loop each
     * taken task passes these gates in order: still in the task map, not excluded, no earlier
     * agent error, schedule reached, preparation (once per task until frozen), JCS status S check,
     * critical-task gating, earlier same-job task ordering and, for executable tasks, agent
     * checks. Only then is it dispatched by type. A gate that fails ends the pass with continue,
     * and the next pass takes a fresh task.
     */
    @Override
    public void run() {
	// wait for JCSServer bootup
	while (!stopRequested) {
	    // An interrupt here ends the thread before it takes any task and clears running.
	    if (JCSWorkerManager.getInstance().isStandby()) {
		break;
	    }
	    try {
		Thread.sleep(500);
	    } catch (InterruptedException e) {
		running = false;
		return;
	    }
	}

	try {
	    while (!stopRequested) {
		// An invalid license or a suspension keeps the worker polling once a second; an interrupt
		// during that sleep is ignored and the loop simply continues.
		if (!LicenseManager.valid || suspended) {
		    idle = true;
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {
		    }
		    continue;
		}

		idle = false;

		// Cleared so that a task from the previous pass is never reused when both queues turn out
		// to be empty.
		currentTask = null;

		// Tasks already in the running queue are served first; the waiting queue is only consulted
		// when this returns null or waitingOnly is set.
		if (!waitingOnly) {
		    currentTask = TaskQueueManager.getInstance().takeRunningTask(workerName);

		    if (currentTask != null) {
			JCSLog.log(3, this.getClass(), getLabel() + " : get task from running queue, <"
			        + currentTask.toString() + ">");
		    }
		}

		if (currentTask == null) {
		    /* JCSWorker check control flag at this point. */
		    if (SystemContext.suspendJcsWorker) {
			try {
			    // An interrupt while waiting breaks out of the loop and ends the thread, unlike
			    // the license or suspension sleep, which ignores it.
			    TaskQueueManager.getInstance().awaitSignalTimeout(1000);
			} catch (InterruptedException e) {
			    break;
			}
			continue;
		    }

		    currentTask = TaskQueueManager.getInstance().takeWaitingTask(workerName);

		    if (currentTask == null) {
			// No waiting task either, so the worker waits up to five seconds or until signalled
			// before trying again.
			try {
			    TaskQueueManager.getInstance().awaitSignalTimeout(5000);
			} catch (InterruptedException e) {
			    break;
			}
			continue;
		    }

		    JCSLog.log(3, this.getClass(), getLabel() + " : get task from waiting queue, <"
			    + currentTask.toString() + ">");
		}

		JCSLog.log(2, this.getClass(), getLabel() + " get task from queue, task : "
		        + currentTask.getTaskDescription());

		// task is not in the taskMap now, treat it as kill
		if (TaskQueueManager.getInstance().checkTaskKind(currentTask.getTaskUid(),
		        currentTask.getTaskStatus()) == 0) {
		    // A task whose kind check returns 0 is dropped without being untagged or touched.
		    JCSLog.log(1, this.getClass(), getLabel() + " task is not in map, remove it, task : "
			    + currentTask.getTaskDescription());
		    continue;
		}

		if (TaskQueueManager.getInstance().isExcludedTask(currentTask.getTaskUid())) {
		    // An excluded task is likewise dropped silently and never reaches preparation.
		    JCSLog.log(1, this.getClass(), getLabel() + " task is in deleteList, remove it, task : "
			    + currentTask.getTaskDescription());
		    continue;
		}

		if (hasPreviousAgentError(currentTask)) {
		    // An earlier task of the same job and sequence ended with an agent error, so this one
		    // is put back to sleep rather than run.
		    TaskQueueManager.getInstance().sleepTask(currentTask, true);
		    continue;
		}

		if (!currentTask.isScheduleReached()) {
		    // Reserved tasks are not re-added here, because canRunWithAgent has already handed a
		    // reserved task to the agent manager's list.
		    if (!currentTask.isReserved()) {
			TaskQueueManager.getInstance().addToWaitingSleepList(currentTask);
		    }
		    continue;
		}

		// the counter wraps around at 65535
		if (++currentTask.counter == 65535) {
		    // The counter goes 65533, 65534, then the increment to 65535 resets it to 0, so after
		    // this line it always lies between 0 and 65534.
		    currentTask.counter = 0;
		}

		// wrap all update task/step status code in this try-catch
		try {
		    // check cached data
		    if (currentTask.isFrozen() == false
			    || (currentTask.isJobOutdated() && currentTask.isTaskStatusW() && !currentTask.isDirty() && !currentTask
			            .isClosed())) {
			// Preparation runs when the task is not yet frozen, or when it is frozen but its job
			// definition is outdated while it is still waiting and is neither dirty nor closed; in
			// every other case the cached data from an earlier pass is reused.
			try {
			    // grab data for new task, or desposable task
			    // refresh job definition for new task, or desposable task
			    if (currentTask.isExecutable()) {
				// false means the agent definition was missing, and prepareJobTask has already
				// written the task as N/E; here it is only untagged and the next sleeping waiter
				// is woken.
				if (prepareJobTask(currentTask) == false) {
				    JCSLog.warn(getClass(), getLabel() + " initializeTaskDataForJob() failed, remove task : "
					    + currentTask.getTaskDescription());

				    TaskQueueManager.getInstance().untagTask("E", currentTask.getTaskUid());
				    TaskQueueManager.getInstance().touchNextWaitingSleepTask(currentTask);
				    continue;
				}
				// Must follow prepareJobTask, which sets job, taskCode, groupCode, jobId, flowId
				// and dagId, all of which validation reads.
				validateJobTaskData(currentTask);

				/*
				 * Try to locate the previous existing TJL
				 * record.
				 */
				dbUtil.findExistingTaskJobLog(currentTask);
			    } else if (currentTask.isJobTypeF()) {
				// Flow and DAG tasks share validateFlowTaskData, which branches on the job type
				// internally.
				if (prepareFlowTask(currentTask) == false) {
				    JCSLog.warn(getClass(),
					    getLabel() + " initializeTaskDataForFlow() failed, remove task : "
						    + currentTask.getTaskDescription());

				    TaskQueueManager.getInstance().untagTask("E", currentTask.getTaskUid());
				    TaskQueueManager.getInstance().touchNextWaitingSleepTask(currentTask);
				    continue;
				}
				validateFlowTaskData(currentTask);
			    } else if (currentTask.isJobTypeD()) {
				if (prepareDAGTask(currentTask) == false) {
				    JCSLog.warn(getClass(),
					    getLabel() + " initializeTaskDataForDAG() failed, remove task : "
						    + currentTask.getTaskDescription());

				    TaskQueueManager.getInstance().untagTask("E", currentTask.getTaskUid());
				    TaskQueueManager.getInstance().touchNextWaitingSleepTask(currentTask);
				    continue;
				}
				validateFlowTaskData(currentTask);
			    }

			    if (currentTask.isExecutable()) {
				// For a running, recovered or reloaded task the last step log is located; if its
				// remark is "E", the task is ended as an error using its toDate and toTime.
				if (currentTask.isTaskStatusR() || currentTask.isJcsStatusL() || currentTask.isReloaded()) {
				    // task already start, or recover task,
				    // locate the last step
				    dbUtil.findTaskLastStepLog(currentTask);

				    /*
				     * the recover operation had already been
				     * cared, and locate which step is finish
				     * already, make sure current step (TSL)
				     * is set
				     */
				    if (currentTask.remark.equals("E")) {
					String message = "Recovery error, found last step is acutally error.";
					// The end date and time are taken from the task's toDate and toTime, not from
					// the clock; markTaskError then writes them.
					currentTask.setEndDate(currentTask.toDate);
					currentTask.setEndTime(currentTask.toTime);
					markTaskError(currentTask, message);

					TaskQueueManager.getInstance().untagTask("E", currentTask.getTaskUid());
					TaskQueueManager.getInstance().touchNextWaitingSleepTask(currentTask);
					continue;
				    }
				} else if (currentTask.isTaskStatusW() || currentTask.isTaskStatusX()) {
				    // A waiting or X task with retries configured or a pending count of at least 1
				    // gets its step log located, then its last step cleared so execution restarts
				    // from the first step.
				    if (currentTask.getMaxAttempts() > 0 || currentTask.getPendingCount() >= 1) {
					// must be the task which had
					// been detected error,
					// and resume, start from first
					// step

					if (currentTask.isExecutable()) {
					    dbUtil.findTaskLastStepLog(currentTask);
					    currentTask.setLastStep(null);
					}
				    }
				}
			    }

			    // Freezing stops the preparation block from running on later passes unless the
			    // outdated-job condition above reopens it.
			    currentTask.setFrozen(true);
			    currentTask.setReady(false);
			} catch (Exception e) {
			    // Any exception from preparation or validation, including the
			    // JCSDataFormatException that prepare methods throw for missing definitions, ends
			    // the task as an error through stopTask.
			    stopTask(e, currentTask);
			    JCSLog.log(3, this.getClass(), getLabel() + " fatal exception , remove task : "
				    + currentTask.getTaskDescription());

			    TaskQueueManager.getInstance().untagTask("E", currentTask.getTaskUid());
			    TaskQueueManager.getInstance().touchNextWaitingSleepTask(currentTask);

			    /* always skip to next task job item. */
			    continue;
			}
		    }

		    if (currentTask.isJcsStatusS() && currentTask.isTaskStatusW() && !currentTask.isReserved()) {
			// A task with JCS status S that is still waiting is slept again unless it is reserved.
			TaskQueueManager.getInstance().sleepTask(currentTask, true);
			/* always skip to next task job item. */
			continue;
		    }

		    /* new dealing job item, or desposable job item */
		    if (currentTask.isTaskStatusW()) {
			// A task that needs the dependency check is registered as critical before the running
			// count is checked, so other tasks see it as critical even while it waits.
			if (currentTask.needsDependencyCheck()) {
			    /*
			     * add this critical task to a map, engine will
			     * detect the scheduled criticial tasks at the
			     * time
			     */
			    TaskQueueManager.getInstance().addCriticalTask(currentTask.getTaskUid(), currentTask);

			    // However, we still need to check current system
			    // status.
			    int count = TaskQueueManager.getInstance().countRunningTasks();
			    // A critical task waits while any other task is running, unless the system is
			    // closing.
			    if (!SystemContext.closing && count > 0) {
				// The reason is written to the database only when the current message does not
				// already start with it, so a task that keeps retrying causes one write rather
				// than one per pass; the same rule is used for every status message below.
				String statusMessage = "Found Non-Critical job is still running, skip this task for now.";

				/*
				 * have to update task reason when it is new
				 * status
				 */
				if (!currentTask.getTaskMessage().startsWith(statusMessage)) {
				    dbUtil.updateTaskReason(currentTask.getTaskUid(), statusMessage);
				    currentTask.setTaskMessage(statusMessage);
				}

				// should sleep task and do not update db in
				// case of sleep too long
				if (!currentTask.isReserved()) {
				    TaskQueueManager.getInstance().addToWaitingSleepList(currentTask);
				}
				continue;
			    }
			} else {
			    /*
			     * check for critical job which is in queue for
			     * now.
			     */
			    boolean hasCritical = TaskQueueManager.getInstance().checkCriticalTasks();
			    // Priority 199 tasks and flow or DAG tasks are not held back by a pending critical
			    // task; all other non-critical tasks wait.
			    if (hasCritical && 199 != currentTask.getPriority() && !currentTask.isJobTypeF()
				    && !currentTask.isJobTypeD()) {
				String statusMessage = "Critical job is ready to run or running, skip this task for now.";

				// have to update task reason when it is new
				// status
				if (!currentTask.getTaskMessage().startsWith(statusMessage)) {
				    dbUtil.updateTaskReason(currentTask.getTaskUid(), statusMessage);
				    currentTask.setTaskMessage(statusMessage);
				}

				// should sleep task and do not update db in
				// case of sleep too long
				if (!currentTask.isReserved()) {
				    TaskQueueManager.getInstance().addToWaitingSleepList(currentTask);
				}
				continue;
			    }
			}

			// check if jobtask needs to be blocking by a previous
			// task
			if ((currentTask.isExecutable() && !"X".equals(currentTask.job.getJobType()))
			        || currentTask.isJobTypeX() || currentTask.isJobTypeY()) {
			    // Applies to executable tasks whose job type is not "X", and to X and Y type
			    // tasks: the task waits while an earlier task of the same job, by scheduled stamp
			    // and sequence number, is still in the list.
			    String jobUid = currentTask.job.getJobUid();
			    long scheduledStamp = currentTask.getScheduledStamp();
			    boolean b = TaskQueueManager.getInstance().hasEarlierSameJobTaskInList(jobUid, scheduledStamp,
			            currentTask.getSequenceNo());
			    if (b) {
				String statusMessage = "Found earlier task is not completed yet.";

				/*
				 * have to update task reason when it is new
				 * status
				 */
				if (!currentTask.getTaskMessage().startsWith(statusMessage)) {
				    dbUtil.updateTaskReason(currentTask.getTaskUid(), statusMessage);
				    currentTask.setTaskMessage(statusMessage);
				}

				// should sleep task and do not update db in
				// case of sleep too long
				if (!currentTask.isReserved()) {
				    // Reserved tasks are left to the agent manager, whereas the flow and DAG
				    // branch below sleeps the task regardless of reservation.
				    TaskQueueManager.getInstance().sleepTask(currentTask, true);
				}
				continue;
			    }
			}
			// support 2 kind of type job, flow and Depend ON
			else if (currentTask.isJobTypeF() || currentTask.isJobTypeD()) {
			    // Flow and DAG tasks are ordered by their combined job-and-flow uid rather than by
			    // job uid.
			    String jobAndFlowUid = currentTask.getJobAndFlowUid();
			    long scheduledStamp = currentTask.getScheduledStamp();
			    boolean b = TaskQueueManager.getInstance().hasEarlierDependentTaskInList(jobAndFlowUid,
			            scheduledStamp, currentTask.getSequenceNo());
			    if (b) {
				String statusMessage = "Found earlier task is not completed yet.";

				/*
				 * have to update task reason when it is new
				 * status
				 */
				if (!currentTask.getTaskMessage().startsWith(statusMessage)) {
				    dbUtil.updateTaskReason(currentTask.getTaskUid(), statusMessage);
				    currentTask.setTaskMessage(statusMessage);
				}

				TaskQueueManager.getInstance().sleepTask(currentTask, true);
				continue;
			    }
			}

			if (currentTask.isExecutable()) {
			    // canRunWithAgent has already parked the task on a sleep list or agent list
			    // whenever it returns false.
			    if (!canRunWithAgent(currentTask)) {
				/* always skip this task. */
				continue;
			    }
			}
		    }

		    // A task of none of the three types passes all the gates above but is not dispatched.
		    if (currentTask.isExecutable()) {
			// process for job status checking
			runJobTask(currentTask);
		    } else if (currentTask.isJobTypeF()) {
			// process for flow status checking
			runFlowTask(currentTask);
		    } else if (currentTask.isJobTypeD()) {
			// process for dependon status checking
			runDAGTask(currentTask);
		    }
		} catch (Exception e) {
		    // Errors from the gates or the handlers are only logged here; the loop moves on to the
		    // next pass.
		    JCSLog.logError(getClass(), e);
		} catch (Throwable e) {
		    JCSLog.logError(getClass(), e);
		}
	    }
	} catch (Throwable e) {
	    // A throwable escaping the inner catches ends the loop and the thread; running is then
	    // cleared below.
	    JCSLog.logError(getClass(), e);
	}

	running = false;

	JCSLog.info(getClass(), getLabel() + ": terminated from run()");
    }

    private boolean canRunWithAgent(TaskBaseObject task) {
	// A cancel-requested task skips all agent checks; prepareJobTask sets this flag for virtual
	// agents and leaves the agent null, so the null check below is never reached for them.
	if (task.isCancelRequested()) {
	    return true;
	}

	if (task.getAgent() == null) {
	    // should not run to here, to be resolved
	    JCSLog.info("Use regular agent but no JCSAgentInfo definiation.");
	    TaskQueueManager.getInstance().addToWaitingSleepList(task);
	    return false;
	}
	// The agent info is refreshed from JCSAgentManager so the license, availability and load
	// checks see its current record.
	task.setAgent(JCSAgentManager.getInstance().getAgentInfo(task.getAgent().getAgentUid()));

	// agent license verification
	if (!JCSAgentManager.getInstance().isAgentLicensed(task.getAgent().getAgentUid())) {
	    String statusMessage = null;
	    // An unlicensed agent that is running means the license cap was reached; one that is not
	    // running is reported as inactive.
	    if (JCSAgentManager.getInstance().isAgentRunning(task.getAgent().getAgentUid())) {
		statusMessage = "The agent number of licenses is capped. [" + LicenseManager.agentLimit
			+ "], mandatory change to deactivate";
	    } else {
		statusMessage = "Agent is not activate. [" + task.getAgent().getAgentName() + "]";
	    }

	    /* have to update task reason when it is new status */
	    // we can ensure the unlicensed agent not in the map, put a job in
	    // waiting queue again
	    if (!task.getTaskMessage().startsWith(statusMessage)) {
		// markReady is called only when the message is new, together with the database update.
		task.markReady();

		dbUtil.updateTaskReason(task.getTaskUid(), statusMessage);
		task.setTaskMessage(statusMessage);
	    }
	    // Each failed agent check clears expired before parking the task.
	    task.expired = false;

	    // should sleep task and do not update db in case of sleep too long
	    TaskQueueManager.getInstance().addToWaitingSleepList(task);
	    // always return false here
	    return false;
	}

	// connection verification
	if (!JCSAgentManager.getInstance().isAgentAvailable(task.getAgent().getAgentUid())) {
	    // Compared with a prefix only, because the full message includes the agent name.
	    if (!task.getTaskMessage().startsWith("Agent is not alive.")) {
		task.markReady();

		String statusMessage = "Agent is not alive. [" + task.getAgent().getAgentName() + "]";
		dbUtil.updateTaskReason(task.getTaskUid(), statusMessage);
		task.setTaskMessage(statusMessage);
	    }
	    task.expired = false;

	    // should sleep task and do not update db in case of sleep too long
	    TaskQueueManager.getInstance().addToWaitingSleepList(task);
	    // always return false here
	    return false;
	}

	// status verification
	if (JCSAgentManager.getInstance().hasAgentTask(task.getAgent().getAgentUid())) {
	    if (!task.getTaskMessage().startsWith("Agent reach max job count.")) {
		String statusMessage = "Agent reach max job count. [" + task.getAgent().getAgentName() + "]";
		dbUtil.updateTaskReason(task.getTaskUid(), statusMessage);
		task.setTaskMessage(statusMessage);
	    }
	    task.expired = false;

	    // sleep task and do not update db in case of sleep too long
	    task.setReserved(true);
	    JCSAgentManager.getInstance().addTaskToAgent(task, task.getAgent().getAgentUid());
	    // always return false here
	    return false;
	}

	// true means the task may be dispatched now.
	return true;
    }

    private void runJobTask(TaskBaseObject task) {
	// When the task was rejected, an agent slot is reserved and the previous step located before
	// dispatch. If no step is found and the step index is not 0, the slot is released, sleepers
	// are woken and the method returns without dispatching. After dispatch the task is parked,
	// untagged or re-added according to its status flags.
	jobHandler.setTask(task);

	if (task.isRejected()) {
	    if (task.isExecutable()) {
		// dependency checked in TaskQueueManger
		// 1. check agent task count first
		JCSAgentManager.getInstance().reserveTask(task.getTaskUid(), task.getAgent().getAgentUid(),
		        task.getLabel(), task.getJobAndFlowUid());

		// 2. locate the previous step
		JCSJobStep step = task.getPreviousStep();

		// At step index 0 a missing previous step is allowed, and the resource check below is
		// skipped because step is null.
		if (step == null && task.getCurrentStepIndex() != 0) {
		    // release agent
		    JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getAgentUid(),
			    task.getLabel(), task.getJobAndFlowUid());

		    if (mutexEnabled) {
			// Mutex sleepers are only woken when the mutex check was enabled when this worker was
			// built.
			MutexManager.getInstance().touchAllWaitingSleepTasks();
		    }
		    TaskQueueManager.getInstance().touchAllWaitingSleepTasks();

		    dbUtil.updateTaskReason(task.getTaskUid(), "Unable to find running step to process.");
		    return;
		}

		// 3. bind the step's resources when the job still exists
		if (findJob(task.getJobAndFlowUid()) != null && step != null && checkResources(task, step) == 0) {
		    task.canceled = true;
		}
	    }
	    task.setRejected(false);
	}

	try {
	    // true while the job is still in progress or was approved for another round; false when
	    // the handler has finished with it.
	    boolean jobCompleted = jobHandler.dispatchTask();
	    // everything is fine, next task ?
	    if (jobCompleted) {
		if (task.isTaskStatusR()) {
		    // Still running: the task sleeps in the running list to be polled again.
		    TaskQueueManager.getInstance().addToRunningSleepList(task);
		} else {
		    if (task.isChecked()) {
			/* if in mutex mode, task can be executed */
			MutexManager.getInstance().openMutexChannel(task);
			TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
			TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
			TaskQueueManager.getInstance().checkDependencyMap2(task.getJobAndFlowUid());
		    } else if (task.isApproved()) {
			// An approved task clears the flag and goes back into the queue through addTask.
			task.setApproved(false);
			MutexManager.getInstance().openMutexChannel(task);
			TaskQueueManager.getInstance().addTask(task);
		    }
		}
	    } else {
		/* or job task is suspended for re-run */
		if (task.isJcsStatusS()) {
		    // A task suspended for re-run loses its worker id so that any worker can take it
		    // later.
		    JCSLog.log(3, getClass(), "jcs worker process task is suspend, reset worker: " + task);
		    task.setWorkerId("");
		}

		MutexManager.getInstance().openMutexChannel(task);
		TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
		TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	    }
	} catch (AgentCommException e) {
	    // A communication failure writes no error; the task is parked on the sleep list that
	    // matches its status and retried.
	    if (task.isTaskStatusR()) {
		TaskQueueManager.getInstance().addToRunningSleepList(task);
	    } else {
		TaskQueueManager.getInstance().addToWaitingSleepList(task);
	    }
	    JCSLog.logError(getClass(), e);
	} catch (JCSDataFormatException e) {
	    // The status is set to E before untagging, and stopTask writes the error before the next
	    // waiter is woken.
	    task.setTaskStatus("E");

	    MutexManager.getInstance().openMutexChannel(task);
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	} catch (Exception e) {
	    task.setTaskStatus("E");
	    MutexManager.getInstance().openMutexChannel(task);
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	}
    }

    private void runFlowTask(TaskBaseObject task) {
	// Unlike runJobTask, a rejected flow task only has its flag cleared, with no agent reservation
	// or resource binding.
	flowHandler.setTask(task);

	if (task.isRejected()) {
	    task.setRejected(false);
	}

	try {
	    boolean jobCompleted = flowHandler.process();
	    // everything is fine, next task ?
	    if (jobCompleted) {
		if (task.isTaskStatusR()) {
		    // A paused task on hold has the hold cleared and goes straight back into the running
		    // queue instead of the sleep list.
		    if (task.isPaused() && task.isHold()) {
			task.setHold(false);
			TaskQueueManager.getInstance().addToRunningQueue(task);
		    } else {
			TaskQueueManager.getInstance().addToRunningSleepList(task);
		    }
		} else {
		    if (task.isChecked()) {
			TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
			TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
		    } else if (task.isApproved()) {
			task.setApproved(false);
			TaskQueueManager.getInstance().addTask(task);
		    }
		}
	    } else {
		TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
		TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	    }
	} catch (JCSDataFormatException e) {
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	} catch (Exception e) {
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	}
    }

    private void runDAGTask(TaskBaseObject task) {
	// Same pattern as runFlowTask, with locked and deleted in place of paused and hold.
	dagHandler.setTask(task);

	if (task.isRejected()) {
	    task.setRejected(false);
	}

	try {
	    boolean jobCompleted = dagHandler.processTask();
	    // everything is fine, next task ?
	    if (jobCompleted) {
		if (task.isTaskStatusR()) {
		    if (task.isLocked() && task.isDeleted()) {
			task.setDeleted(false);
			TaskQueueManager.getInstance().addToRunningQueue(task);
		    } else {
			TaskQueueManager.getInstance().addToRunningSleepList(task);
		    }
		} else {
		    if (task.isChecked()) {
			TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
			TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
		    } else if (task.isApproved()) {
			task.setApproved(false);
			TaskQueueManager.getInstance().addTask(task);
		    }
		}
	    } else {
		TaskQueueManager.getInstance().untagTask(task.getTaskStatus(), task.getTaskUid());
		TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	    }
	} catch (JCSDataFormatException e) {
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	} catch (Exception e) {
	    TaskQueueManager.getInstance().untagTask("E", task.getTaskUid());
	    e.printStackTrace();
	    stopTask(e, task);
	    TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
	}
    }

    private boolean prepareJobTask(TaskBaseObject object) throws JCSDataFormatException {
	// Resolves the task's job through the data store, following a link job for type "L", and sets
	// phase codes for types "Y" and "Z". It then fills the category fields, maps aliases, picks
	// the agent and applies option flags. Missing definitions throw JCSDataFormatException; a
	// missing regular agent instead writes the task as N/E and returns false.
	VOJob job = findJob(object.getJobAndFlowUid());
	if (job == null) {
	    throw new JCSDataFormatException("Task has no related Job [" + object.getJobAndFlowUid()
		    + "] in Job Table.");
	}

	VOJob linkJob = null;
	if ("L".equals(job.getJobType())) {
	    // A link job needs a non-empty link uid, and the linked job must exist.
	    if (job.getLinkJobUid() == null || "".equals(job.getLinkJobUid())) {
		throw new JCSDataFormatException("LinkJob's definition is empty.");
	    }

	    // query linked job's definition
	    linkJob = findJob(job.getLinkJobUid());
	    if (linkJob == null) {
		throw new JCSDataFormatException("LinkJob has no reference Job [" + job.getLinkJobUid()
		        + "] in Job Table.");
	    }

	    // The link uid is stored as the task's input path so that validateJobTaskData loads the
	    // step list from the linked job; the database is updated only when the value changes.
	    // getInputPath must not be null here.
	    if (object.getInputPath().equals(job.getLinkJobUid()) == false) {
		object.setInputPath(job.getLinkJobUid());
		dbUtil.updateTaskReferJobUID(object.getTaskUid(), job.getLinkJobUid());
	    }
	} else if ("Y".equals(job.getJobType())) {
	    /* Confirm-Job */
	    if ("".equals(object.getPhaseCode()) || "00".equals(object.getPhaseCode())) {
		dbUtil.updateTaskConfirmJob(object.getTaskUid(), "10");
		object.setPhaseCode("10");
	    }
	} else if ("Z".equals(job.getJobType())) {
	    if ("".equals(object.getPhaseCode()) || "00".equals(object.getPhaseCode())) {
		dbUtil.updateTaskConfirmJob(object.getTaskUid(), "20");
		object.setPhaseCode("20");
	    }
	}

	// retrieve some attributes: dependency conditions definition
	object.dagId = job.getJobId();
	// load job category
	Map<String, String> category = ResourceManager.getInstance().getCategoryInfo(job.getJobCategoryUid());
	if (category == null) {
	    throw new JCSDataFormatException("Task has no related JobCategory.");
	}

	object.taskCode = category.get("entityuid");
	object.jobId = category.get("entityname");
	object.groupCode = category.get("categoryuid");
	object.flowId = category.get("categoryname");
	// Of the four category values, only entityuid is required; the other three may be null.
	if (object.taskCode == null) {
	    throw new JCSDataFormatException("Task has no related BusEntity.");
	}

	// replcae RIA parameter
	AliasUtility aUtil = new AliasUtility();

	// duplicate an instance for run
	VOJob mappedJob = aUtil.resolveJob(job, object.taskCode);
	if ("L".equals(job.getJobType())) {
	    VOJob mappedLinkJob = aUtil.resolveLinkJob(linkJob);
	    if (mappedJob.getAgentUid() == null || "".equals(mappedJob.getAgentUid())) {
		mappedJob.setAgentUid(mappedLinkJob.getAgentUid());
	    }
	    if (mappedJob.getDomainUid() == null || "".equals(mappedJob.getDomainUid())) {
		mappedJob.setDomainUid(mappedLinkJob.getDomainUid());
	    }
	    if (mappedJob.getFileSourceUid() == null || "".equals(mappedJob.getFileSourceUid())) {
		mappedJob.setFileSourceUid(mappedLinkJob.getFileSourceUid());
	    }
	    if (mappedJob.getFileSourceDef() == null || "".equals(mappedJob.getFileSourceDef())) {
		mappedJob.setFileSourceDef(mappedLinkJob.getFileSourceDef());
	    }
	}
	object.job = mappedJob;

	// dynamic query the needed resource

	if (object.job.getAgentUid() == null) {
	    throw new JCSDataFormatException("Can not find the JCSAgent definition in repository.");
	}
	if (object.job.getDomainUid() == null) {
	    throw new JCSDataFormatException("Can not find the Domain definition in repository.");
	}
	if (object.job.getFileSourceDef() == null) {
	    throw new JCSDataFormatException("Can not find the File Source definition in repository.");
	}
	JCSAgentManager jcsManager = JCSAgentManager.getInstance();
	{
	    // dispatch task to agent
	    JCSLog.log(3, getClass(), getLabel() + " Search available JCSAgent. taskuid="
		    + object.getTaskUid());

	    // A running task keeps the agent recorded in its task job log, found by output path for X
	    // and Y types and by task uid otherwise; an empty agent uid means no record, which is an
	    // error.
	    if (object.isTaskStatusR()) {
		// The virtual-agent flag and the label are set for running tasks too, but the agent still
		// comes from the log.
		if (jcsManager.hasVirtualAgent(object.job.getAgentUid())) {
		    object.setCancelRequested(true);
		    object.setLabel(object.job.getAgentUid());
		} else {
		    object.setCancelRequested(false);
		    object.setLabel("");
		}

		String agentUid = "";
		if (object.isJobTypeX() || object.isJobTypeY()) {
		    agentUid = dbUtil.getTaskJobLogAgentUID(object.getOutputPath(), object.getJobAndFlowUid(),
			    object.getPendingCount());
		} else {
		    agentUid = dbUtil.getTaskJobLogAgentUID(object.getTaskUid(), object.getJobAndFlowUid(),
			    object.getPendingCount());
		}

		if ("".equals(agentUid)) {
		    throw new JCSDataFormatException("Can not find TaskJobLog record or its agentuid.");
		}

		object.setAgent(jcsManager.getAgentInfo(agentUid));
	    } else {
		// For a virtual agent the agent is left null, and the cancel-requested flag makes
		// canRunWithAgent let the task through.
		if (jcsManager.hasVirtualAgent(object.job.getAgentUid())) {
		    object.setCancelRequested(true);
		    object.setLabel(object.job.getAgentUid());
		    object.setAgent(null);
		} else {
		    object.setCancelRequested(false);
		    object.setLabel("");

		    object.setAgent(jcsManager.getAgentInfo(object.job.getAgentUid()));
		    if (object.getAgent() == null) {
			String reason = "Can not find JCSAgent definition.";
			// The task is written as N/E, with start and end set to now, and false is returned so
			// run untags it without calling stopTask.
			object.setJcsStatus("N");
			object.setTaskStatus("E");
			object.setStartToNow();
			object.setEndToNow();
			dbUtil.updateTask(object.getTaskUid(), "N", "E",
			        object.getStartDate(), object.getStartTime(), object.getEndDate(),
			        object.getEndTime(), reason);
			return false;
		    }
		}
	    }
	}

	// task-related runtime behavior
	HashMap<String, String> optList = xmlDataUtility.parseOptions(object.job.getOptions());
	// Each option only sets its flag to true; a missing or false option leaves the field as it
	// was.
	if ("true".equalsIgnoreCase(optList.get("usestepcondi"))) {
	    object.finished = true;
	}
	if ("true".equalsIgnoreCase(optList.get("dontsavehistory"))) {
	    object.started = true;
	}
	if ("true".equalsIgnoreCase(optList.get("rerunfromfs"))) {
	    object.dependencyMet = true;
	}
	// With caching on, the task's XML data is kept as its job name; validateJobTaskData later
	// reads the vars and options sections from it.
	if (SystemContext.cacheEnabled) {
	    String jobName = dbUtil.getTaskXMLData(object.getTaskUid());
	    object.setJobName(jobName);
	    HashMap<String, String> aRepeatMap = xmlDataUtility.parseSection(jobName, "rerun");
	    if ("true".equalsIgnoreCase(aRepeatMap.get("single"))) {
		object.forced = true;
	    }
	}

	object.setPending(false);
	// Reaching here means job, category fields and agent choice are all set.
	return true;
    }

    private boolean hasPreviousAgentError(TaskBaseObject object) {
	// Returns true only when the lookup succeeded and found at least one earlier task for this job
	// and sequence that ended with an agent error. A failed lookup writes a reason and returns
	// false, so the task is not held back by it.
	Vector taskList = new Vector<>();
	boolean b = dbUtil.findPreviousTaskWasAgentError(taskList, object.getScheduledDate(), object.getScheduledTime(),
	        object.getJobAndFlowUid(), object.getSequenceNo());

	if (b == false) {
	    dbUtil.updateTaskReason(object.getTaskUid(), "Error occurred when finding previous task.");
	    return false;
	}

	return !taskList.isEmpty();
    }

    private boolean prepareFlowTask(TaskBaseObject object) throws JCSDataFormatException {
	// Does the flow counterpart of prepareJobTask, with no agent selection and no link job. Option
	// flags are assigned outright, both true and false, and the XML data is always loaded whether
	// or not caching is on.
	VOJobFlow flow = findFlow(object.getJobAndFlowUid());
	if (flow == null) {
	    throw new JCSDataFormatException("Task has no related Flow [" + object.getJobAndFlowUid()
		    + "] in JobFlow Table.");
	}

	// retrieve some attributes: dependency conditions definition
	object.dagId = flow.getFlowName();
	// load job category
	Map<String, String> category = ResourceManager.getInstance().getCategoryInfo(flow.getJobCategoryUid());
	if (category == null) {
	    throw new JCSDataFormatException("Task has no related JobCategory.");
	}

	object.taskCode = category.get("entityuid");
	object.jobId = category.get("entityname");
	object.groupCode = category.get("categoryuid");
	object.flowId = category.get("categoryname");
	if (object.taskCode == null) {
	    throw new JCSDataFormatException("Task has no related BusEntity.");
	}

	if (object.isTaskStatusR()) {
	    // it is preparing running task
	}

	// replcae RIA parameter
	AliasUtility aUtil = new AliasUtility();
	VOJobFlow mappedFlow = aUtil.resolveFlow(flow, object.taskCode);
	object.jobFlow = mappedFlow;

	// Flow options are stored in the flow's service name field.
	HashMap<String, String> optList = xmlDataUtility.parseOptions(object.jobFlow.getServiceName());
	object.setSuspended("1".equals(optList.get("usejobretry")));
	object.started = "true".equals(optList.get("dontsavehistory"));
	object.aborted = "1".equals(optList.get("usejobtxdate"));
	object.setJobName(dbUtil.getTaskXMLData(object.getTaskUid()));
	return true;
    }

    private boolean prepareDAGTask(TaskBaseObject object) throws JCSDataFormatException {
	// Does the same as prepareFlowTask for a DAG, reading options from the DAG's options field and
	// storing the DAG name in dagId.
	VOJobDAG dag = findDAG(object.getJobAndFlowUid());
	if (dag == null) {
	    throw new JCSDataFormatException("Task has no related DAG [" + object.getJobAndFlowUid()
		    + "] in JobDAG Table.");
	}

	// retrieve some attributes: dependency conditions definition
	object.dagId = dag.getDagName();
	// load job category
	Map<String, String> category = ResourceManager.getInstance().getCategoryInfo(dag.getJobCategoryUid());
	if (category == null) {
	    throw new JCSDataFormatException("Task has no related JobCategory.");
	}

	object.taskCode = category.get("entityuid");
	object.jobId = category.get("entityname");
	object.groupCode = category.get("categoryuid");
	object.flowId = category.get("categoryname");
	if (object.taskCode == null) {
	    throw new JCSDataFormatException("Task has no related BusEntity.");
	}

	if (object.isTaskStatusR()) {
	    // it is preparing running task
	}

	// replcae RIA parameter
	AliasUtility aUtil = new AliasUtility();
	VOJobDAG mappedFlow = aUtil.resolveDag(dag, object.taskCode);
	object.jobDag = mappedFlow;

	HashMap<String, String> optList = xmlDataUtility.parseOptions(object.jobDag.getOptions());
	object.setSuspended("1".equals(optList.get("usejobretry")));
	object.started = "true".equals(optList.get("dontsavehistory"));
	object.aborted = "1".equals(optList.get("usejobtxdate"));
	object.setJobName(dbUtil.getTaskXMLData(object.getTaskUid()));
	return true;
    }

    protected void validateJobTaskData(TaskBaseObject object) throws JCSDataFormatException {
	// Loads the category, the step list and the domain name, then builds paramMap. Merged
	// variables come first, the task's own entries override them, and built-in keys override both.
	// With caching on, the vars section from the XML overrides everything. It throws when the job
	// or category is missing, and a non-numeric task time propagates out of Integer.parseInt.
	JCSLog.log(3, getClass(),
	        getLabel() + " Start task data validation, task : " + object.getTaskDescription());

	if (object.job == null) {
	    throw new JCSDataFormatException("Task has no related Job in Job Table.");
	}

	// load job category
	object.jobCategory = findJobCategory(object.job.getJobCategoryUid());
	if (object.jobCategory == null) {
	    throw new JCSDataFormatException("Task has no related JobCategory in JobCategory Table.");
	}

	// prepare for JCS context
	if (object.getInputPath() != null && !"".equals(object.getInputPath())) {
	    // For a link job the steps belong to the linked job, so each step's owner is rewritten to
	    // this job's uid.
	    object.stepList = dbUtil.getJobStepList(object.getInputPath());
	    // overwrite owner
	    for (JCSJobStep step : (Iterable<JCSJobStep>) object.stepList) {
		step.setOwner(object.job.getJobUid());
	    }
	} else {
	    object.stepList = dbUtil.getJobStepList(object.job.getJobUid());
	}

	// prepare for JCS context
	object.agentHost = dbUtil.getDomainName(object.job.getDomainUid());

	// create environment parameters
	if (object.isJobTypeX()) {
	    // Flow
	    VOJobFlow jobFlow = findFlow(object.getSummary());
	    if (jobFlow != null && "1".equals(jobFlow.getUseOwnDomain())) {
		// Domain do not follow its parent
		String specificHost = jobFlow.getDomainUid();
		Map<String, String> paramMap = ResourceManager.getInstance().mergeVars(object.job.getJobUid(),
		        object.job.getLinkJobUid(), object.groupCode, object.taskCode, specificHost);

		// binding the specified variable
		if (object.paramMap != null) {
		    // The task's own entries override merged ones, e.g. a merged A=1 and a task A=2 give
		    // A=2.
		    paramMap.putAll(object.paramMap);
		}
		object.paramMap = paramMap;
	    } else {
		// load all environment parameters
		Map<String, String> paramMap = ResourceManager.getInstance().mergeVars(object.job.getJobUid(),
		        object.job.getLinkJobUid(), object.groupCode, object.taskCode, object.job.getDomainUid());

		// binding the specified variable
		if (object.paramMap != null) {
		    paramMap.putAll(object.paramMap);
		}
		object.paramMap = paramMap;
	    }
	    if (jobFlow != null) {
		object.paramMap.put("FLOWNAME", jobFlow.getFlowName());
	    }
	} else if (object.isJobTypeY()) {
	    // DAG
	    VOJobDAG jobDag = findDAG(object.getSummaryText());
	    if (jobDag != null && "1".equals(jobDag.getUseOwnDomain())) {
		// Domain do not follow its parent
		String specificHost = jobDag.getDomainUid();
		Map<String, String> paramMap = ResourceManager.getInstance().mergeVars(object.job.getJobUid(),
		        object.job.getLinkJobUid(), object.groupCode, object.taskCode, specificHost);

		// binding the specified variable
		if (object.paramMap != null) {
		    paramMap.putAll(object.paramMap);
		}
		object.paramMap = paramMap;
	    } else {
		// load all environment parameters
		Map<String, String> paramMap = ResourceManager.getInstance().mergeVars(object.job.getJobUid(),
		        object.job.getLinkJobUid(), object.groupCode, object.taskCode, object.job.getDomainUid());

		// binding the specified variable
		if (object.paramMap != null) {
		    paramMap.putAll(object.paramMap);
		}
		object.paramMap = paramMap;
	    }
	    if (jobDag != null) {
		object.paramMap.put("FLOWNAME", jobDag.getDagName());
	    }
	} else {
	    // For any other executable task the variables are merged with the job's own domain.
	    if (object.isExecutable()) {
		// Job
		Map<String, String> paramMap = ResourceManager.getInstance().mergeVars(object.job.getJobUid(),
		        object.job.getLinkJobUid(), object.groupCode, object.taskCode, object.job.getDomainUid());

		// binding the specified variable
		if (object.paramMap != null) {
		    paramMap.putAll(object.paramMap);
		}
		object.paramMap = paramMap;
	    }
	}

	// put the built-in parameters
	object.paramMap.put("TASKUID", object.getTaskUid());
	object.paramMap.put("DOMAINNAME", object.agentHost);
	object.paramMap.put("ENTITYNAME", object.jobId);
	object.paramMap.put("CATEGORYNAME", object.flowId);
	object.paramMap.put("JOBNAME", object.dagId);

	// put the last task collection date
	HashMap<String, String> collectDate = dbUtil.getPreviousJobTXDate(object.job.getJobUid());
	// LASTTXDATE1 is the same date with dashes removed, e.g. the default "1900-01-01" becomes
	// "19000101".
	String txDate = collectDate.get("txDate");

	object.paramMap.put("LASTTXDATE", txDate);
	object.paramMap.put("LASTTXDATE1", txDate.replaceAll("-", ""));

	// put the next task collection date
	String ntxDate = "1900-01-01";

	// Only a ten-character yyyy-MM-dd value is advanced one day, with month and year rolling over
	// as needed; any other length leaves 1900-01-01.
	if (txDate.length() == 10) {
	    Calendar calendar = SystemDataGenerator.parseDate(txDate);
	    calendar.add(Calendar.DAY_OF_YEAR, 1);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    ntxDate = sdf.format(calendar.getTime());
	}
	object.paramMap.put("LASTNTXDATE", ntxDate);
	object.paramMap.put("LASTNTXDATE1", ntxDate.replaceAll("-", ""));

	object.paramMap.put("LASTTASKDATE", collectDate.get("lastTaskDate"));
	object.paramMap.put("LASTTASKTIME", collectDate.get("lastTaskTime"));

	// put the last task collection date and time
	int taskTime = 0;

	try {
	    // A missing or non-numeric last task time is ignored and counts as 0, giving 00:00.
	    taskTime = Integer.valueOf(collectDate.get("lastTaskTime"));
	} catch (Exception ignore) {
	}

	// HHmmss as an int: 93015 gives hour 9 and minute 30, so LASTTXDATETIME ends " 09:30:00" and
	// LASTTXDATETIME1 ends "093000"; the seconds are always written as 00.
	int hour = taskTime / 10000;
	int minute = (taskTime % 10000) / 100;
	String time1String = (hour < 10) ? ("0" + hour) : ("" + hour);
	String time2String = (minute < 10) ? ("0" + minute) : ("" + minute);

	object.paramMap.put("LASTTXDATETIME", txDate + " " + time1String + ":" + time2String + ":00");
	object.paramMap.put("LASTTXDATETIME1", txDate.replaceAll("-", "") + time1String + time2String + "00");

	// put the real running date for this task
	Map<String, String> timeMap = dbUtil.getTaskDateTime(object.getTaskUid());
	String taskDate = timeMap.get("TaskDate");
	// in format HHmmss
	String tTime = timeMap.get("TaskTime");

	// process TASKDATE and TASKTIME
	object.paramMap.put("TASKDATE1", taskDate);

	// convert time format
	int iTime = Integer.parseInt(tTime);
	Calendar calendar = SystemDataGenerator.parseDateTime(taskDate, tTime);
	String date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	String time = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
	object.paramMap.put("TASKDATE", date);
	object.paramMap.put("TASKTIME", time);

	// Parsing as an int drops leading zeros, so the padding restores them: 70501 becomes "070501".
	int timeHour = iTime / 10000;
	int timeMinute = (iTime % 10000) / 100;
	int timeSecond = (iTime % 100);
	StringBuffer buff = new StringBuffer();

	if (timeHour < 10) {
	    buff.append("0");
	}
	buff.append(timeHour);

	if (timeMinute < 10) {
	    buff.append("0");
	}
	buff.append(timeMinute);

	if (timeSecond < 10) {
	    buff.append("0");
	}
	buff.append(timeSecond);

	object.paramMap.put("TASKTIME1", buff.toString());

	if (SystemContext.cacheEnabled) {
	    // Vars from the task's XML are added last, so they override even the built-in keys.
	    object.varMap = xmlDataUtility.parseSection(object.getJobName(), "vars");
	    if (object.varMap != null && object.varMap.size() != 0) {
		object.paramMap.putAll(object.varMap);
	    }

	    HashMap<String, String> optionsMap = xmlDataUtility.parseSection(object.getJobName(), "options");
	    if (optionsMap != null && !optionsMap.isEmpty()) {
		// Only "1" marks the task retryable, and only when the options section is present and
		// non-empty.
		object.setRetryable("1".equals(optionsMap.get("skipsync")));
	    }
	}

    }

    protected void validateFlowTaskData(TaskBaseObject object) throws JCSDataFormatException {
	// Counterpart of validateJobTaskData for flow and DAG tasks. run calls it only for types F and
	// D, the only branches that assign collectDate and paramMap. Variables are merged with empty
	// job uids, so only group, entity and domain values apply. The options section is read whether
	// or not caching is on, and no vars section is merged.
	JCSLog.log(3, getClass(),
	        getLabel() + " Start task data validation, task : " + object.getTaskDescription());

	Map<String, String> collectDate = null;

	if (object.isJobTypeF()) {
	    // load job category
	    object.jobCategory = findJobCategory(object.jobFlow.getJobCategoryUid());
	    if (object.jobCategory == null) {
		throw new JCSDataFormatException("Task has no related JobCategory in JobCategory Table.");
	    }

	    // prepare for JCS context
	    object.agentHost = dbUtil.getDomainName(object.jobFlow.getDomainUid());

	    // create environment parameters
	    // load all environment parameters
	    Map<String, String> paramMap = ResourceManager.getInstance().mergeVars("", "", object.groupCode,
	            object.taskCode, object.jobFlow.getDomainUid());
	    // binding the specified variable
	    if (object.paramMap != null) {
		paramMap.putAll(object.paramMap);
	    }
	    object.paramMap = paramMap;
	    // put the last task collection date
	    collectDate = dbUtil.getPreviousFlowTXDate(object.jobFlow.getFlowUid());
	} else if (object.isJobTypeD()) {
	    // load job category
	    object.jobCategory = findJobCategory(object.jobDag.getJobCategoryUid());
	    if (object.jobCategory == null) {
		throw new JCSDataFormatException("Task has no related JobCategory in JobCategory Table.");
	    }

	    // prepare for JCS context
	    object.agentHost = dbUtil.getDomainName(object.jobDag.getDomainUid());

	    // create environment parameters
	    // load all environment parameters
	    Map<String, String> paramMap = ResourceManager.getInstance().mergeVars("", "", object.groupCode,
	            object.taskCode, object.jobDag.getDomainUid());
	    // binding the specified variable
	    if (object.paramMap != null) {
		paramMap.putAll(object.paramMap);
	    }
	    object.paramMap = paramMap;
	    // put the last task collection date
	    collectDate = dbUtil.getPreviousFlowTXDate(object.jobDag.getDagUid());
	}

	// put the built-in parameters
	object.paramMap.put("TASKUID", object.getTaskUid());
	object.paramMap.put("DOMAINNAME", object.agentHost);
	object.paramMap.put("ENTITYNAME", object.jobId);
	object.paramMap.put("CATEGORYNAME", object.flowId);
	// FLOWNAME comes from dagId, which prepareFlowTask or prepareDAGTask set to the flow or DAG
	// name.
	object.paramMap.put("FLOWNAME", object.dagId);

	// put the last task collection date
	String txDate = collectDate.get("txDate");
	// The date-derived keys below follow the same rules and worked values as in
	// validateJobTaskData.
	object.paramMap.put("LASTTXDATE", txDate);
	object.paramMap.put("LASTTXDATE1", txDate.replaceAll("-", ""));
	// put the next task collection date
	String ntxDate = "1900-01-01";

	if (txDate.length() == 10) {
	    Calendar calendar = SystemDataGenerator.parseDate(txDate);
	    calendar.add(Calendar.DAY_OF_YEAR, 1);

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    ntxDate = sdf.format(calendar.getTime());
	}
	object.paramMap.put("LASTNTXDATE", ntxDate);
	object.paramMap.put("LASTNTXDATE1", ntxDate.replaceAll("-", ""));

	object.paramMap.put("LASTTASKDATE", collectDate.get("lastTaskDate"));
	object.paramMap.put("LASTTASKTIME", collectDate.get("lastTaskTime"));

	// put the last task collection date and time
	int taskTime = 0;

	try {
	    taskTime = Integer.valueOf(collectDate.get("lastTaskTime"));
	} catch (Exception ignore) {
	}

	int hour = taskTime / 10000;
	int minute = (taskTime % 10000) / 100;
	String time1String = (hour < 10) ? ("0" + hour) : ("" + hour);
	String time2String = (minute < 10) ? ("0" + minute) : ("" + minute);

	object.paramMap.put("LASTTXDATETIME", txDate + " " + time1String + ":" + time2String + ":00");
	object.paramMap.put("LASTTXDATETIME1", txDate.replaceAll("-", "") + time1String + time2String + "00");

	// put the real running date for this task
	Map<String, String> timeMap = dbUtil.getTaskDateTime(object.getTaskUid());
	String taskDate = timeMap.get("TaskDate");
	// in format HHmmss
	String tTime = timeMap.get("TaskTime");

	// process TASKDATE and TASKTIME
	object.paramMap.put("TASKDATE1", taskDate);

	// convert time format
	int iTime = Integer.parseInt(tTime);
	Calendar calendar = SystemDataGenerator.parseDateTime(taskDate, tTime);
	String date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	String time = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
	object.paramMap.put("TASKDATE", date);
	object.paramMap.put("TASKTIME", time);

	int timeHour = iTime / 10000;
	int timeMinute = (iTime % 10000) / 100;
	int timeSecond = (iTime % 100);
	StringBuffer buff = new StringBuffer();

	if (timeHour < 10) {
	    buff.append("0");
	}
	buff.append(timeHour);

	if (timeMinute < 10) {
	    buff.append("0");
	}
	buff.append(timeMinute);

	if (timeSecond < 10) {
	    buff.append("0");
	}
	buff.append(timeSecond);

	object.paramMap.put("TASKTIME1", buff.toString());

	// getJobName was loaded unconditionally in the prepare step, so this section is always looked
	// up.
	HashMap<String, String> optionsMap = xmlDataUtility.parseSection(object.getJobName(), "options");
	if (optionsMap != null && !optionsMap.isEmpty()) {
	    object.setRetryable("1".equals(optionsMap.get("skipsync")));
	}
    }

    private final VOJobCategory findJobCategory(String uid) {
	// Each lookup goes straight to DataStoreSingleton on every call, so a refreshed definition is
	// picked up the next time a task is prepared.
	return DataStoreSingleton.getInstance().getJobCategory(uid);
    }

    private final VOJob findJob(String uid) {
	// Used for the task's job, for a link job's target, and by runJobTask to confirm the job still
	// exists before binding resources.
	return DataStoreSingleton.getInstance().getJob(uid);
    }

    private final VOJobFlow findFlow(String uid) {
	return DataStoreSingleton.getInstance().getJobFlow(uid);
    }

    private final VOJobDAG findDAG(String uid) {
	return DataStoreSingleton.getInstance().getJobDag(uid);
    }

    // error handling
    private void markTaskError(TaskBaseObject object, String message) {
	// The task job log is closed as E with the task's step count, then the task row is written as
	// N/E with the caller's message and the start and end dates already on the object.
	JCSLog.logTask(2, object.getTaskUid(), getClass(), "Change Task[" + object.getTaskUid()
	        + "] to error, because recovery found error step.");
	object.setJcsStatus("N");
	object.setTaskStatus("E");
	dbUtil.updateTaskJobLogEnd(object, "E", object.stepCount, 0);

	dbUtil.updateTask(object.getTaskUid(), object.getJcsStatus(), object.getTaskStatus(), object.getStartDate(),
	        object.getStartTime(), object.getEndDate(), object.getEndTime(), message);
    }

    /**
     * Records the throwable's stack trace as the task's reason, prefixed with the current time in
     * "[yyyy-MM-dd HH:mm]" form, and writes the task as N/E. A start date of 0 means the task
     * never started, so start is set to now as well, keeping it no later than the end.
     */
    private void stopTask(Throwable e, TaskBaseObject object) {
	JCSLog.logTask(2, object.getTaskUid(), getClass(), "Stop Task[" + object.getTaskUid()
	        + "] because " + e.getMessage());

	if (object.getStartDate() == 0) {
	    object.setStartDate(SystemDataGenerator.getCurrentDate());
	    object.setStartTime(SystemDataGenerator.getCurrentTime());
	}

	object.setEndDate(SystemDataGenerator.getCurrentDate());
	object.setEndTime(SystemDataGenerator.getCurrentTime());

	String message = JCSLog.stackTraceText(e);
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	String detailMessage = "[" + dateFormat.format(Calendar.getInstance().getTime()) + "]" + message;

	object.setJcsStatus("N");
	object.setTaskStatus("E");
	// object.stepCount maybe 0 here, so use -1
	dbUtil.updateTaskJobLogEnd(object, "E", -1, 0);

	dbUtil.updateTask(object.getTaskUid(), object.getJcsStatus(), object.getTaskStatus(), object.getStartDate(),
	        object.getStartTime(), object.getEndDate(), object.getEndTime(), detailMessage);
    }

    /**
     * Method that will check if the task has pre-process resource requirement
     * and
     * return an integer value representing the following:
     * 0 - normal
     * -1 - There is resource requirement but does not exists in the domain
     * 1 - There is resource requirement but not available
     * The method will try to bind the resource if vailable.
     **/
    private int checkResources(TaskBaseObject object, JCSJobStep jStep) {
	// Four resource names and counts are read from the step's expression options. A missing or
	// non-numeric count throws on parseInt, which stops the remaining counts from being read. For
	// example, if only resourcecount1 is missing, stepIndex is set but dependencyCount, waitCount
	// and completedCount keep their earlier values.
	HashMap<String, String> optionsMap = xmlDataUtility.parseOptions(jStep.getExpression());
	object.dagName = optionsMap.get("resourcename");
	object.flowName = optionsMap.get("resourcename1");
	object.nodeKey = optionsMap.get("resourcename2");
	object.resourceName3 = optionsMap.get("resourcename3");
	try {
	    object.stepIndex = Integer.parseInt(optionsMap.get("resourcecount"));
	    object.dependencyCount = Integer.parseInt(optionsMap.get("resourcecount1"));
	    object.waitCount = Integer.parseInt(optionsMap.get("resourcecount2"));
	    object.completedCount = Integer.parseInt(optionsMap.get("resourcecount3"));
	} catch (NumberFormatException ignore) {
	}

	boolean resourceExist1 = false;
	boolean resourceExist2 = false;
	boolean resourceExist3 = false;
	boolean resourceExist4 = false;

	// if any of the resources is defined, look them up in the job's domain
	if (object.dagName != null || object.flowName != null || object.nodeKey != null
	        || object.resourceName3 != null) {
	    // Only domain resources whose trimmed name equals the job's domain uid are considered, and
	    // each requested name is matched against the resource path.
	    for (VODomainResource dResource : (List<VODomainResource>) DataStoreSingleton.getInstance()
		    .getDomainResources()) {
		if (!object.job.getDomainUid().equals(dResource.getName().trim())) {
		    continue;
		}

		if (object.dagName != null && object.dagName.equals(dResource.getPath())) {
		    resourceExist1 = true;
		}

		if (object.flowName != null && object.flowName.equals(dResource.getPath())) {
		    resourceExist2 = true;
		}

		if (object.nodeKey != null && object.nodeKey.equals(dResource.getPath())) {
		    resourceExist3 = true;
		}

		if (object.resourceName3 != null && object.resourceName3.equals(dResource.getPath())) {
		    resourceExist4 = true;
		}
	    }
	}

	// Every requested name with no match is listed, e.g. two missing names a and c give "Missing
	// resource: [a][c]" and a result of -1 before anything is bound.
	StringBuilder message = new StringBuilder();

	if (object.dagName != null && resourceExist1 == false) {
	    message.append("[").append(object.dagName).append("]");
	}

	if (object.flowName != null && resourceExist2 == false) {
	    message.append("[").append(object.flowName).append("]");
	}

	if (object.nodeKey != null && resourceExist3 == false) {
	    message.append("[").append(object.nodeKey).append("]");
	}

	if (object.resourceName3 != null && resourceExist4 == false) {
	    message.append("[").append(object.resourceName3).append("]");
	}

	if (message.length() > 0) {
	    object.dagStatus = "Missing resource: " + message.toString();
	    return -1;
	}

	// A resource is bound only if it exists and its count is positive; a zero or negative count
	// means it is not required.
	boolean allocated1 = (resourceExist1 && object.stepIndex > 0) ? true : false;
	boolean allocated2 = (resourceExist2 && object.dependencyCount > 0) ? true : false;
	boolean allocated3 = (resourceExist3 && object.waitCount > 0) ? true : false;
	boolean allocated4 = (resourceExist4 && object.completedCount > 0) ? true : false;

	int res1Binded = 0;
	int res2Binded = 0;
	int res3Binded = 0;
	int res4Binded = 0;

	if (!allocated1 && !allocated2 && !allocated3 && !allocated4) {
	    return 0; // no resource required
	}
	// bind the resources
	if (allocated1) {
	    res1Binded = DomainResourceManager.bindResource(object.job.getDomainUid(), object.dagName,
	            object.stepIndex);
	}
	if (allocated2) {
	    res2Binded = DomainResourceManager.bindResource(object.job.getDomainUid(), object.flowName,
	            object.dependencyCount);
	}
	if (allocated3) {
	    res3Binded = DomainResourceManager.bindResource(object.job.getDomainUid(), object.nodeKey,
	            object.waitCount);
	}
	if (allocated4) {
	    res4Binded = DomainResourceManager.bindResource(object.job.getDomainUid(), object.resourceName3,
	            object.completedCount);
	}

	// error binding: release what has been bound
	if ((allocated1 && res1Binded < 0) || (allocated2 && res2Binded < 0) || (allocated3 && res3Binded < 0)
	        || (allocated4 && res4Binded < 0)) {
	    if (allocated1 && res1Binded > 0) {
		DomainResourceManager.releaseResource(object.job.getDomainUid(), object.dagName, object.stepIndex);
	    }
	    if (allocated2 && res2Binded > 0) {
		DomainResourceManager.releaseResource(object.job.getDomainUid(), object.flowName,
		        object.dependencyCount);
	    }
	    if (allocated3 && res3Binded > 0) {
		DomainResourceManager.releaseResource(object.job.getDomainUid(), object.nodeKey, object.waitCount);
	    }
	    if (allocated4 && res4Binded > 0) {
		DomainResourceManager.releaseResource(object.job.getDomainUid(), object.resourceName3,
		        object.completedCount);
	    }
	    return 1; // required resource not yet available
	}
	// Every required bind returned a non-negative value.
	return 0;
    }

    public final String getLabel() {
	// Used as the prefix of every log line this worker writes.
	return "JCSWorker[" + workerName + "]";
    }

    public boolean matchesJob(String jobAndFlowUid) {
	// Returns false when no task is being handled or the task's job-and-flow uid is null;
	// otherwise it compares that uid with the argument.
	if (currentTask == null) {
	    return false;
	}

	String currentUid = currentTask.getJobAndFlowUid();
	if (currentUid != null) {
	    return currentUid.equals(jobAndFlowUid);
	}

	return false;
    }
}
