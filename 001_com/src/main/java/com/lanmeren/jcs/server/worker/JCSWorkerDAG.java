/*
 * Runs a single DAG task through its lifecycle: processTask routes on the task's JCS and task
 * status codes to start it, poll it while running, query and stop it, or retry it. Starting loads
 * the DAG map and mask named for the job from the DataStoreSingleton caches, marks the task
 * running and dispatches the cells at the mask's start level. Dispatching creates or reuses a
 * child task row in the Task table and adds it to TaskQueueManager. Each later poll reads the
 * children's statuses back from TaskQueueManager into the cells; when a cell completes, its
 * outgoing edge conditions are tested and children whose parent edges are all flagged are
 * dispatched. The parsed map and mask, the cell cache, the visited set and the mask element sets
 * all live on the TaskBaseObject passed to setTask, which must be called before processTask, and
 * the task's confirmed flag decides whether the DAG is loaded again.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobDAGMap;
import com.lanmeren.jcs.server.repository.VOJobDAGMask;
import com.lanmeren.jcs.server.repository.VOJobExecution;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.DateRuleHandler;
import com.lanmeren.jcs.server.stream.JobStream;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.dag.DAGCell;
import com.lanmeren.jcs.server.worker.dag.DAGMap;
import com.lanmeren.jcs.server.worker.dag.DAGMask;
import com.lanmeren.jcs.server.worker.dag.DAGMaskElement;
import com.lanmeren.jcs.server.worker.dag.JCSDAGElement;
import com.lanmeren.jcs.server.worker.dag.JCSDAGParser;
import com.lanmeren.jcs.server.worker.dag.JCSWorkerDAGDependencyTool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * State about the DAG itself (parsed map and mask, cell cache, visited set, mask sets, dependency
 * tool) is kept on the TaskBaseObject given to setTask. This object holds only per-worker helpers,
 * so repeated processTask calls on the same task continue from the state stored on it.
 */
public class JCSWorkerDAG {
	/**
	 * Must be set through setTask before processTask; every method dereferences it without a null
	 * check, so a null task fails with a NullPointerException on the first status test.
	 */
	private TaskBaseObject task = null;

	/**
	 * Keyed by task UID and read only by containsTask.
	 */
	private Map pendingTasks = new HashMap();
	/**
	 * Filled by dbUtil.findPreviousTask in getWorkOrderPrecheck; each entry is a Map read by the
	 * keys TaskUID, JCSStatus, TaskStatus and BypassError.
	 */
	private Vector previousTasks = new Vector();
	private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();
	/**
	 * Minute-precision pattern used by isWithinDateWindow, whose string comparison relies on this
	 * fixed-width layout with the most significant field first, and by getWorkOrderPrecheckDate to
	 * parse the scheduled text. SimpleDateFormat holds mutable parse state, so this instance must
	 * not be used from two threads at once.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public JCSWorkerDAG() {
	}

	public void setTask(TaskBaseObject aTask) {
		task = aTask;
	}

	/**
	 * @return true - task start processing.
	 *         false - task fail to start processing.
	 * @throws JCSDataFormatException
	 */
	public boolean processTask() throws JCSDataFormatException {
		// JCS statuses S and C are tested before any task status, so tasks in either state never
		// reach the start, poll, query or retry paths; only C also marks the task checked.
		if (task.isJcsStatusS()) {
			return false;
		}
		if (task.isJcsStatusC()) {
			task.setChecked(true);
			return false;
		}
		// JCS X with task R must be tested before plain task R; otherwise such tasks would be
		// polled by checkRunningTask instead of being stopped through queryDAGTask.
		if (task.isTaskStatusW()) {
			startTask();
		} else if (task.isJcsStatusX() && task.isTaskStatusR()) {
			queryDAGTask();
		} else if (task.isTaskStatusR()) {
			checkRunningTask();
		} else {
			// Task status X is retried; any other status is only logged and returns false without
			// a database change.
			if (task.isTaskStatusX()) {
				retryTask();
			} else {
				JCSLog.logWarning(1, getClass(), "Unknown task, remove it: " + task.toString());
				JCSLog.logInfo("Unknown task, remove it: " + task.toString());
				return false;
			}
		}
		// True covers every routed branch, including ones where the callee parked the task, marked
		// it E or left it running.
		return true;
	}

	/**
	 * Three gates run in order before anything is dispatched: an unfinished upstream (message text
	 * set with a status code other than 1), unfinished previous tasks, and the online/offline
	 * window. Each gate records a reason and re-queues the task. Past the gates the DAG is loaded
	 * if needed, the task is marked running in memory and in the database, and the cells at the
	 * mask's start level are dispatched.
	 */
	private void startTask() throws JCSDataFormatException {
		// The reason is written only when the stored message does not already start with it, so
		// repeated polls of a parked task cause no further database writes.
		if (!"".equals(task.getMessageText()) && !"1".equals(task.getStatusCode())) {
			String reason = "Upstream task is not finished yet.";
			if (!task.getTaskMessage().startsWith(reason)) {
				dbUtil.updateTaskReason(task.getTaskUid(), reason);
				task.setTaskMessage(reason);
			}
			TaskQueueManager.getInstance().addToWaitingSleepList(task);
			return;
		}

		// getWorkOrderPrecheck may already have set a more specific message in memory; this
		// generic reason is written only while the message is still empty. This gate uses
		// sleepTask, while the other two gates use the waiting-sleep list.
		if (!getWorkOrderPrecheck()) {
			if (task.getTaskMessage().isEmpty()) {
				String reason = "Previous task is not finished.";
				dbUtil.updateTaskReason(task.getTaskUid(), reason);
				task.setTaskMessage(reason);
			}
			TaskQueueManager.getInstance().sleepTask(task, true);
			return;
		}

		/* Check the online/offline date window of the DAG. */
		if (!isWithinDateWindow()) {
			String reason = "Online/Offline date time is not meet.";
			if (!task.getTaskMessage().startsWith(reason)) {
				dbUtil.updateTaskReason(task.getTaskUid(), reason);
				task.setTaskMessage(reason);
			}
			TaskQueueManager.getInstance().addToWaitingSleepList(task);
			return;
		}

		JCSLog.logTask(3, task.getTaskUid(), getClass(),
				"Related dagmap is [" + task.dagLabel + "]");

		// confirmed stays true once loading succeeds, so later calls skip the lookup, parsing and
		// dependency setup. The missing-map path returns before it is set, leaving the task at E
		// with checked true.
		if (!task.isConfirmed()) {
			// Load the DAG setting for the first time.
			task.dagLabel = findDagMapName(task.getJobAndFlowUid());

			// Fail the task if the related dag can't be found
			if (task.dagLabel == null || "".equals(task.dagLabel)) {
				JCSLog.logError(getClass(), new StringBuilder("DAG Task [").append(task.getTaskDescription())
						.append("] failed to find its dagmap in JobDAGMap table.").toString());
				dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related dagmap in JobDAGMap table.");
				dbUtil.changeTaskStatus(task.getTaskUid(), "E");
				task.setTaskStatus("E");
				task.setChecked(true);
				return;
			}
			JCSDAGParser parser = JCSDAGParser.getInstance();
			task.dagMap = parser.parseDag(task.dagLabel);
			// The mask is looked up by jobDag's job UID, while the map above uses
			// getJobAndFlowUid. A job with no mask name gets an empty DAGMask, which loadDAGState
			// later marks as not valid.
			task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
			if (task.flowLabel != null) {
				task.dagMask = parser.parseDagMask(task.flowLabel);
			} else {
				task.dagMask = new DAGMask();
			}

			// The map receives its job, mask and map UIDs before the dependency tool is built from
			// it.
			task.dagMap.setJobUid(task.getJobAndFlowUid());
			task.dagMap.setMaskUid(task.jobDag.getMaskUid());
			task.dagMap.setMapUid(task.jobDag.getMapUid());
			task.dagDependencyTool = new JCSWorkerDAGDependencyTool(task.dagMap, task.jobDag, task.visited);
			// Dependency handling depends on the counts. Zero attempts and zero executions resolve
			// dependencies from scratch, and an execution count of -1 reloads the flow's tasks for
			// a rerun. Otherwise only a task flagged locked, as retryTask leaves it, reloads its
			// ready flow tasks; an unlocked one loads nothing here.
			if ((task.getMaxAttempts() == 0 && task.getExecutionCount() == 0)) {
				task.dagDependencyTool.processDependencies(task.getTaskUid(), task.getHostName(), task.blocked,
						task.getPendingCount(), task);
			} else if (task.getExecutionCount() == -1) {
				task.dagDependencyTool.loadFlowTasksForRerun(task.getTaskUid(), task.dagMap.getFlowUid(),
						task.getPendingCount());
			} else {
				if (task.isLocked() && !(task.getExecutionCount() == -1)) {
					// Task was locked before. Reload job & flow under this dag and restore.
					task.dagDependencyTool.loadFlowTasksReady(task.getTaskUid(), task.dagMap.getFlowUid());
				}
			}
			task.setConfirmed(true);
		}

		// The first-load block always assigns a mask, so this only acts for an already confirmed
		// task whose mask is still null.
		if (task.dagMask == null) {
			JCSDAGParser parser = JCSDAGParser.getInstance();
			task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
			if (task.flowLabel != null) {
				task.dagMask = parser.parseDagMask(task.flowLabel);
			} else {
				task.dagMask = new DAGMask();
			}
		}

		// Save task start time and update before dispatching.
		task.setStartToNow();
		// The pending count is raised before it is written as the running count together with JCS
		// N and task R; a count of 0 becomes 1, and child tasks created by dispatchCell take this
		// value minus one.
		task.increasePendingCount(1);
		dbUtil.changeTaskStart(task.getTaskUid(), task.getPendingCount(), "N", "R", task.getStartDate(),
				task.getStartTime());
		task.setTaskStatus("R");
		task.setChecked(false);

		// A successful start clears any reason left by an earlier gate, both in the database and
		// in memory.
		if (!task.getTaskMessage().isEmpty()) {
			dbUtil.updateTaskReason(task.getTaskUid(), "");
			task.setTaskMessage("");
		}

		// Only set up the listener for the first DAG thread.
		if (task.getPendingCount() == 1) {
			NoticeManager
					.createAndLoad(task.taskCode, task.groupCode,
							task.jobDag.getJobUid()).notifyJobDagEvent(
			task.jobDag, task.getTaskUid(), task.paramMap);
			JCSLog.logTask(2, task.getTaskUid(), getClass(),
					"Changed task JCSStatus to N and TaskStatus to R.");
		}

		// dispatchDAG first copies the cell cache and mask sets from these objects onto the task
		// through loadDAGState; its returned string is not used here.
		dispatchDAG(task.dagMap, task.dagMask);
	}

	/**
	 * @throws JCSDataFormatException
	 */
	private void checkRunningTask() throws JCSDataFormatException {
		if (!task.isConfirmed()) {
			// Load the DAG setting for the first time.
			task.dagLabel = findDagMapName(task.getJobAndFlowUid());

			// Fail the task if the related dag can't be found
			if (task.dagLabel == null || "".equals(task.dagLabel)) {
				JCSLog.logError(getClass(), new StringBuilder("DAG Task [").append(task.getTaskDescription())
						.append("] failed to find its dagmap in JobDAGMap table.").toString());
				dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related dagmap in JobDAGMap table.");
				dbUtil.changeTaskStatus(task.getTaskUid(), "E");
				task.setTaskStatus("E");
				task.setChecked(true);
				return;
			}
			JCSDAGParser parser = JCSDAGParser.getInstance();
			task.dagMap = parser.parseDag(task.dagLabel);
			if (task.dagMask == null) {
				task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
				if (task.flowLabel != null) {
					task.dagMask = parser.parseDagMask(task.flowLabel);
				} else {
					task.dagMask = new DAGMask();
				}
			}
			task.dagMap.setJobUid(task.getJobAndFlowUid());
			task.dagMap.setMaskUid(task.jobDag.getMaskUid());
			task.dagMap.setMapUid(task.jobDag.getMapUid());
			task.dagDependencyTool = new JCSWorkerDAGDependencyTool(task.dagMap, task.jobDag, task.visited);
			task.dagDependencyTool.loadFlowTasks(task.getTaskUid(), task.dagMap.getFlowUid(), task.getPendingCount(),
					task.isSuspended());
			// loadDAGState must run before evaluateDAG, which reads task.cache, task.retryDelay
			// and the mask sets it assigns.
			loadDAGState(task.dagMap, task.dagMask);
			task.setConfirmed(true);
		} else {
			// Reload the dagmask instead of using the cached one.
			JCSDAGParser parser = JCSDAGParser.getInstance();
			task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
			if (task.flowLabel != null) {
				task.dagMask = parser.parseDagMask(task.flowLabel);
			} else {
				task.dagMask = new DAGMask();
			}
		}

		String reason = evaluateDAG(task.dagMap, task.dagMask);

		// On success the task is closed as N/S, the job-DAG notice is sent with S, the DAG's TX
		// date is updated and the next waiting-sleep task is woken. When the task is active,
		// JobStream creates the downstream job, flow and DAG tasks from this task UID, in that
		// order.
		if ("success".equalsIgnoreCase(reason)) {
			task.setEndToNow();
			task.setJcsStatus("N");
			task.setTaskStatus("S");
			dbUtil.updateTaskDone(task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), "");
			task.setChecked(true);
			NoticeManager
					.createAndLoad(task.taskCode, task.groupCode,
							task.jobDag.getJobUid())
							.notifyJobDag(task.jobDag, "S", task.getTaskUid(),
			task.getPendingCount(), task.paramMap);
			dbUtil.updateDAGTXDate(task.getJobAndFlowUid(), task.getHostName(), task.getScheduledDate(),
					task.getScheduledTime());

			if (task.isActive()) {
				JobStream stream = new JobStream(task.getJobAndFlowUid(), task.getHostName(),
						task.getScheduledDate(), task.getScheduledTime(), task.getJobName(), task.getOutputPath());
				stream.createJobTasks(task.getTaskUid());
				stream.createFlowTasks(task.getTaskUid());
				stream.createDagTasks(task.getTaskUid());
			}
			// With throttling enabled the task UID is also signalled as upstream-ready.
			if (SystemContext.throttleEnabled)
				dbUtil.signalUpstreamReady(task.getTaskUid());

			// check waitingSleep queue next task
			TaskQueueManager.getInstance().touchNextWaitingSleepTask(task);
		} else if ("inactive".equalsIgnoreCase(reason)) {
			// Only the database row goes back to Q/W with a reason; the in-memory task stays R and
			// unchecked.
			dbUtil.updateTaskStatusReason(task.getTaskUid(), "Q", "W", "Inactive Agent.");
		} else if ("failure".equalsIgnoreCase(reason)) {
			// Failure closes the task as N/E and sends the E notice; unlike success, no TX date
			// update, downstream stream or waiting-sleep wake-up follows.
			task.setEndToNow();
			task.setJcsStatus("N");
			task.setTaskStatus("E");
			dbUtil.updateTaskDone(task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), "");
			task.setChecked(true);
			NoticeManager
					.createAndLoad(task.taskCode, task.groupCode,
							task.jobDag.getJobUid())
							.notifyJobDag(task.jobDag, "E",
									task.getTaskUid(), task.getPendingCount(), task.paramMap);
		} else if ("running".equalsIgnoreCase(reason)) {
			// still running, check again later
		} else {
			// Any other answer records the end time with the task's current status unchanged, yet
			// sends the E notice.
			task.setEndToNow();
			dbUtil.updateTaskDone(task.getTaskUid(), task.getTaskStatus(), task.getEndDate(), task.getEndTime(), "");
			task.setChecked(true);
			NoticeManager
					.createAndLoad(task.taskCode, task.groupCode,
							task.jobDag.getJobUid())
							.notifyJobDag(task.jobDag, "E",
									task.getTaskUid(), task.getPendingCount(), task.paramMap);
		}
		JCSLog.logTask(2, task.getTaskUid(), getClass(),
				"DAG Thread completed handling Task (DAG).");

	}

	/**
	 * Handles a task with JCS X and task R. On first sight it loads map, mask and flow task states
	 * and dispatches the start level; queryDAGStatus then marks waiting and stopped cells E and
	 * asks running cells to stop. Every result except success and inactive closes the task as E,
	 * including running, so the task is checked after one pass.
	 */
	private void queryDAGTask() throws JCSDataFormatException {
		if (!task.isConfirmed()) {
			// Load the DAG setting for the first time.
			task.dagLabel = findDagMapName(task.getJobAndFlowUid());

			// Fail the task if the related dag can't be found
			if (task.dagLabel == null || "".equals(task.dagLabel)) {
				JCSLog.logError(getClass(), new StringBuilder("DAG Task [").append(task.getTaskDescription())
						.append("] failed to find its dagmap in JobDAGMap table.").toString());
				dbUtil.updateTaskReason(task.getTaskUid(), "Failed to find related dagmap in JobDAGMap table.");
				dbUtil.changeTaskStatus(task.getTaskUid(), "E");
				task.setTaskStatus("E");
				task.setChecked(true);
				return;
			}
			JCSDAGParser parser = JCSDAGParser.getInstance();
			task.dagMap = parser.parseDag(task.dagLabel);
			if (task.dagMask == null) {
				task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
				if (task.flowLabel != null) {
					task.dagMask = parser.parseDagMask(task.flowLabel);
				} else {
					task.dagMask = new DAGMask();
				}
			}
			task.dagMap.setJobUid(task.getJobAndFlowUid());
			task.dagMap.setMaskUid(task.jobDag.getMaskUid());
			task.dagMap.setMapUid(task.jobDag.getMapUid());
			task.dagDependencyTool = new JCSWorkerDAGDependencyTool(task.dagMap, task.jobDag, task.visited);
			// Flow tasks are loaded with their statuses before dispatchDAG, which also builds the
			// cache and mask sets that queryDAGStatus reads.
			task.dagDependencyTool.loadFlowTasksWithStatus(task.getTaskUid(), task.dagMap.getFlowUid());
			dispatchDAG(task.dagMap, task.dagMask);
			task.setConfirmed(true);
		} else {
			if (task.dagMask == null) {
				JCSDAGParser parser = JCSDAGParser.getInstance();
				task.flowLabel = findDAGMaskName(task.jobDag.getJobUid());
				if (task.flowLabel != null) {
					task.dagMask = parser.parseDagMask(task.flowLabel);
				} else {
					task.dagMask = new DAGMask();
				}
			}
		}

		String reason = queryDAGStatus();
		JCSLog.logInfo("queryJobDAG() return " + reason);

		if ("success".equalsIgnoreCase(reason)) {
			task.setEndToNow();
			task.setJcsStatus("N");
			task.setTaskStatus("S");
			// This updateTaskDone overload also writes the JCS status; success sets N first, while
			// the failure and fallback branches keep the current JCS status, which is still X.
			dbUtil.updateTaskDone(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(),
					task.getEndTime(), "");
			task.setChecked(true);
		} else if ("inactive".equalsIgnoreCase(reason)) {
			// do nothing
		} else if ("failure".equalsIgnoreCase(reason)) {
			task.setEndToNow();
			task.setTaskStatus("E");
			dbUtil.updateTaskDone(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(),
					task.getEndTime(), "");
			task.setChecked(true);
		} else { // "running"
			task.setEndToNow();
			task.setTaskStatus("E");
			dbUtil.updateTaskDone(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getEndDate(),
					task.getEndTime(), "");
			task.setChecked(true);
		}
		JCSLog.logTask(2, task.getTaskUid(), getClass(),
				"DAG Thread completed handling Task (DAG).");

	}

	/**
	 * Returns the task to N/W and counts one more attempt, so startTask's first-load block, if it
	 * runs again, skips the fresh-run branch; with an execution count other than -1 the locked
	 * flag then makes it reload ready flow tasks. Running count, execution count and attempts are
	 * written with an empty reason.
	 */
	private void retryTask() {
		task.setJcsStatus("N");
		task.setTaskStatus("W");
		task.setMaxAttempts(task.getMaxAttempts() + 1);
		task.setLocked(true);
		task.setDeleted(true);
		dbUtil.updateTaskRetry(task.getTaskUid(), "W", task.getPendingCount(), task.getExecutionCount(),
				task.getMaxAttempts(), "");
		task.setApproved(true);
	}

	/**
	 * Always returns success. Tag entries of the mask take precedence: if any exist, only those
	 * cells are dispatched; otherwise branch entries are used. Only when both are empty are the
	 * cells at the start level dispatched, with skip and ignore elements resolved without a real
	 * task.
	 */
	private String dispatchDAG(DAGMap aDag, DAGMask aMask) throws JCSDataFormatException {
		String result = "success";
		loadDAGState(aDag, aMask);

		if (task.warnings.size() > 0) {
			// Each tag names a cell key in the cache; the cell is added to visited before dispatch
			// so that evaluateDAG's final verdict includes its task.
			for (String warningNode : (List<String>) task.warnings) {
				DAGCell warningCell = (DAGCell) task.cache.get(warningNode);
				task.visited.add(warningCell);
				dispatchCell(warningCell);
			}
			return result;
		} else if (task.errors.size() > 0) {
			for (String errorNode : (List<String>) task.errors) {
				DAGCell errorCell = (DAGCell) task.cache.get(errorNode);
				task.visited.add(errorCell);
				dispatchCell(errorCell);
			}
			return result;
		}

		// Iteration follows the cache map's own order; a null value ends the loop, so cells after
		// it are not dispatched.
		for (DAGCell cell : (Collection<DAGCell>) task.cache.values()) {
			if (cell == null) {
				break;
			}
			// Only cells whose level equals the start level held in task.retryDelay are dispatched
			// here. With start level 2, cells at levels 0, 1 and 3 are skipped; deeper cells are
			// reached later through propagateToChildren.
			if (cell.getLevel() != task.retryDelay)
				continue;

			String jobUid = cell.getJobUid();
			JCSLog.logTask(2, task.getTaskUid(), getClass(),
					"Dispatched level " + task.retryDelay + " Job(s) [" + cell.getJobUid() + "]");

			task.visited.add(cell);

			// A skip element takes its status and return value from the mask, and its queue entry
			// is set to N plus S or E, so evaluateDAG reads it as completed without a task row
			// being created. Ignore elements are always recorded as N/S.
			if (task.inputMap.containsKey(jobUid)) {
				DAGMaskElement element = (DAGMaskElement) task.inputMap.get(jobUid);
				applyMaskElement(element, cell);

				// If the mask element status is success, end with success, else with error
				if (element.getTmpStatus().equalsIgnoreCase("S")) {
					TaskQueueManager.getInstance().setTaskStatus(cell.getTitle(), "N");
					TaskQueueManager.getInstance().setTaskAttribute(cell.getTitle(), "S");
				} else {
					TaskQueueManager.getInstance().setTaskStatus(cell.getTitle(), "N");
					TaskQueueManager.getInstance().setTaskAttribute(cell.getTitle(), "E");
				}
			} else if (task.contextMap.containsKey(jobUid)) {
				markCellSuccess(cell);
				TaskQueueManager.getInstance().setTaskStatus(cell.getTitle(), "N");
				TaskQueueManager.getInstance().setTaskAttribute(cell.getTitle(), "S");
			} else {
				dispatchCell(cell);
			}
		}

		return result;
	}

	/**
	 * Copies the map's cells and the mask's start level and five element sets onto the task; every
	 * evaluation and dispatch reads these task fields rather than the map and mask objects. valid
	 * is false only when all five sets are empty, as with the empty DAGMask used for a job without
	 * a mask, and it is passed on to getLastJobStatus.
	 */
	private void loadDAGState(DAGMap aDag, DAGMask aMask) {
		task.cache = aDag.getCells();

		task.retryDelay = aMask.getStartLevel();
		task.inputMap = aMask.getSkipElements();
		task.outputMap = aMask.getRunElements();
		task.contextMap = aMask.getIgnoreElements();
		task.errors = aMask.getBranches();
		task.warnings = aMask.getTags();

		if (task.inputMap.isEmpty() && task.outputMap.isEmpty() && task.contextMap.isEmpty() && task.errors.isEmpty()
				&& task.warnings.isEmpty()) {
			task.valid = false;
		} else {
			task.valid = true;
		}

		resetCells(task.cache);
	}

	/**
	 * Cells are handled in ascending level so that a parent processed early can dispatch a child
	 * through propagateToChildren before the child itself is inspected in the same pass.
	 */
	private String evaluateDAG(DAGMap aDag, DAGMask aMask) throws JCSDataFormatException {
		Map levels = new HashMap();
		List cells = new ArrayList(task.cache.values());

		Collections.sort(cells, new Comparator<DAGCell>() {
			public int compare(DAGCell first, DAGCell second) {
				return Integer.compare(first.getLevel(), second.getLevel());
			}
		});

		for (Iterator i = cells.iterator(); i.hasNext();) {
			DAGCell cell = (DAGCell) i.next();

			// Cells below the start level are outside the part of the DAG the mask runs, and they
			// affect neither the running check nor propagation.
			if (cell.getLevel() < task.retryDelay) {
				continue;
			}

			String jobUid = cell.getJobUid();
			// A queue status is two characters, JCS status then task status; for example NS gives
			// N and S. Without one, a visited cell counts as N plus the first letter of its cell
			// status. An unvisited cell without a queue entry contributes its cell status
			// unchanged, so a cell already at R keeps the DAG running.
			String rawStatus = TaskQueueManager.getInstance().getTaskStatus(cell.getTitle());
			char jcsStatus = ' ';
			char taskStatus = ' ';
			if (rawStatus != null && rawStatus.length() == 2) {
				jcsStatus = rawStatus.charAt(0);
				taskStatus = rawStatus.charAt(1);
			} else if (cell.isVisited()) {
				jcsStatus = 'N';
				taskStatus = cell.getStatus().charAt(0);
			} else {
				levels.put(jobUid, cell.getStatus());
				continue;
			}

			// Completed results S, O, E and T propagate to children unless the cell is a run or
			// ignore element or a tag. P with N, and W, R or X, count as still running, while any
			// other pair, such as QS, marks the cell E without propagating.
			if (jcsStatus == 'N' && taskStatus == 'S') {
				cell.setStatus("S");
				levels.put(jobUid, "S");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'success'.");
				if (!task.outputMap.containsKey(jobUid) && !task.contextMap.containsKey(jobUid)
						&& !task.warnings.contains(jobUid)) {
					propagateToChildren(aDag, cell, task.inputMap, task.contextMap);
				}
			} else if (jcsStatus == 'N' && taskStatus == 'O') {
				cell.setStatus("O");
				levels.put(jobUid, "O");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'omit'.");
				if (!task.outputMap.containsKey(jobUid) && !task.contextMap.containsKey(jobUid)
						&& !task.warnings.contains(jobUid)) {
					propagateToChildren(aDag, cell, task.inputMap, task.contextMap);
				}
			} else if (jcsStatus == 'N' && (taskStatus == 'E' || taskStatus == 'T')) {
				cell.setStatus("E");
				levels.put(jobUid, "E");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'failure'.");
				if (!task.outputMap.containsKey(jobUid) && !task.contextMap.containsKey(jobUid)
						&& !task.warnings.contains(jobUid)) {
					propagateToChildren(aDag, cell, task.inputMap, task.contextMap);
				}
				continue;
			} else if (jcsStatus == 'N' && taskStatus == 'P') {
				cell.setStatus("R");
				levels.put(jobUid, "R");
				continue;
			} else if (taskStatus == 'W') {
				cell.setStatus("R");
				levels.put(jobUid, "R");
				continue;
			} else if (taskStatus == 'R') {
				cell.setStatus("R");
				levels.put(jobUid, "R");
				continue;
			} else if (taskStatus == 'X') {
				cell.setStatus("R");
				levels.put(jobUid, "R");
				continue;
			} else {
				cell.setStatus("E");
				levels.put(jobUid, "E");
			}
		}

		// Any cell still at R keeps the whole DAG running; for example, A:E and B:R give running,
		// because failure is only decided afterwards.
		if (levels.containsValue("R")) {
			return "running";
		}

		// Final DAG task status depends on the tasks status.
		List taskStatus = new ArrayList();
		for (DAGCell cell : (Set<DAGCell>) task.visited) {
			String status = TaskQueueManager.getInstance().getTaskStatus(cell.getTitle());
			if (status != null) {
				taskStatus.add(status.substring(1, 2));
			}
		}
		if (taskStatus.contains("E") || taskStatus.contains("T")) {
			return "failure";
		} else {
			return "success";
		}
	}

	/**
	 * Derives the DAG status from its cells and stops the cells that are still
	 * waiting.
	 * 
	 * @return "running" or "failure"
	 */
	private String queryDAGStatus() {
		// Unlike evaluateDAG, cells are not sorted and completions are not propagated. Waiting and
		// stopped cells are forced to E in the queue and the database, running cells get JCS X in
		// the queue, and any running cell keeps the answer at running.
		Map levels = new HashMap();

		for (DAGCell cell: (Collection<DAGCell>) task.cache.values())  {
			if (cell.getLevel() < task.retryDelay) {
				continue;
			}

			String jobUid = cell.getJobUid();
			String rawStatus = TaskQueueManager.getInstance().getTaskStatus(cell.getTitle());
			char jcsStatus = ' ';
			char taskStatus = ' ';
			if (rawStatus != null && rawStatus.length() == 2) {
				jcsStatus = rawStatus.charAt(0);
				taskStatus = rawStatus.charAt(1);
			} else if (cell.isVisited()) {
				jcsStatus = 'N';
				taskStatus = cell.getStatus().charAt(0);
			} else {
				levels.put(jobUid, cell.getStatus());
				continue;
			}

			if (jcsStatus == 'N' && taskStatus == 'S') {
				cell.setStatus("S");
				levels.put(jobUid, "S");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'success'.");
			} else if (jcsStatus == 'N' && taskStatus == 'O') {
				cell.setStatus("O");
				levels.put(jobUid, "O");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'omit'.");
			} else if (jcsStatus == 'N' && (taskStatus == 'E' || taskStatus == 'T')) {
				cell.setStatus("E");
				levels.put(jobUid, "E");
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Completed Job[" + cell.getJobUid() + "] with result 'failure'.");
			} else if (taskStatus == 'W') {
				cell.setStatus("E");
				levels.put(jobUid, "E");
				TaskQueueManager.getInstance().setTaskAttribute(cell.getTitle(), "E");
				dbUtil.updateTaskStatusReason(cell.getTitle(), "N", "E", "Stop the task.");
			} else if (taskStatus == 'R') {
				// JCS X is written only when not already present, so repeated queries leave the
				// queue entry as it is.
				if (jcsStatus != 'X') {
					TaskQueueManager.getInstance().setTaskStatus(cell.getTitle(), "X");
				}
				cell.setStatus("R");
				levels.put(jobUid, "R");
				continue;
			} else if (taskStatus == 'X') {
				cell.setStatus("E");
				levels.put(jobUid, "E");
				TaskQueueManager.getInstance().setTaskAttribute(cell.getTitle(), "E");
				dbUtil.updateTaskStatusReason(cell.getTitle(), "N", "E", "Stop the task.");
			} else {
				cell.setStatus("E");
				levels.put(jobUid, "E");
			}
		}

		if (levels.containsValue("R")) {
			return "running";
		}

		return "failure";
	}

	private void resetCells(Map someCells) {
	}

	/* Enables the flags of the children of a completed cell and dispatches the ready ones. */
	private void propagateToChildren(DAGMap aDag, DAGCell aCell, Map inputElement, Map contextElement)
			throws JCSDataFormatException {
		// Rerun mode needs both the DAG's execution count and the parent task's execution count to
		// be -1. A parent with no task object in the dependency tool keeps childPendingCount at 0
		// and so never triggers rerun.
		String parentJobUid = aCell.getJobUid();
		String parentTitle = aCell.getTitle();
		String parentRawStatus = TaskQueueManager.getInstance().getTaskStatus(parentTitle);
		int dagPendingCount = task.getExecutionCount();
		int parentPendingCount = task.getPendingCount();
		int childPendingCount = 0;
		boolean rerun = false;
		TaskBaseObject tb = task.dagDependencyTool.getTaskBaseObject(parentJobUid);

		if (tb != null) {
			childPendingCount = tb.getExecutionCount();
		}
		if (dagPendingCount == -1 && childPendingCount == -1) {
			rerun = true;
		}
		// The parent's status and return value come from its queue entry when present. Otherwise a
		// visited cell supplies its cell status and its priority, which applyMaskElement set from
		// the mask's return value. A parent with neither keeps an empty status and 99, so only
		// COMPLETED and ELSE edges can match.
		String parentStatus = "";
		int parentReturn = 99;
		if (parentRawStatus == null && aCell.isVisited()) {
			parentStatus = aCell.getStatus();
			parentReturn = aCell.getPriority();
		}
		if (parentRawStatus != null) {
			parentStatus = parentRawStatus.substring(1, 2);
			parentReturn = TaskQueueManager.getInstance().getTaskLevel(parentTitle);
		}

		List childs = aCell.getChildren();

		// orderElements puts ELSE edges last. When an earlier edge dispatches a child it sets
		// aCell.rerun, and the ELSE edges that follow no longer match; for example, with IF
		// (SUCCESS) to B and ELSE to C, a successful parent starts B only.
		for (Iterator i = orderElements(childs).iterator(); i.hasNext();) {
			JCSDAGElement element = (JCSDAGElement) i.next();

			String childJobUid = element.getTargetJobUid();
			Map cmap = aDag.getCells();
			DAGCell childCell = (DAGCell) cmap.get(element.getTargetJobUid());

			// In rerun mode a child whose task belongs to a different run (its pending count
			// differs from the DAG's) is reset to blank statuses, run index -1 and cell status W,
			// so it can be dispatched again.
			if (rerun) {
				TaskBaseObject childTask = task.dagDependencyTool.getTaskBaseObject(childCell.getJobUid());
				if (childTask != null) {
					if (childTask.getPendingCount() != parentPendingCount) {
						childTask.setJcsStatus("");
						childTask.setTaskStatus("");
						childTask.setRunIndex(-1);
						childCell.setStatus("W");
					}
				}
			}
			String childRawStatus = childCell.getStatus();

			// Outside rerun mode only children still at W are considered; a child already
			// dispatched or finished is left alone.
			if (!rerun && !"W".equals(childRawStatus)) {
				JCSLog.logTask(3, task.getTaskUid(), getClass(),
						"Child " + childJobUid + " has been called.");
				continue;
			}

			String condition = element.getCondition();
			String group = String.valueOf(element.getGroup());

			boolean match = false;
			boolean override = false;
			// An omitted parent uses the edge's default value instead of its condition, and a
			// child with more than one parent is enabled regardless, so one omitted branch does
			// not hold back a join.
			if ("O".equalsIgnoreCase(parentStatus)) {
				match = element.getDefaultValue();
				if (childCell.getParents().size() > 1) {
					override = true;
				}
			} else {
				match = matchesCondition(condition, parentStatus, parentReturn, aCell.rerun);
			}

			if (match || override) {
				JCSLog.logTask(2, task.getTaskUid(), getClass(), "Job [" + parentJobUid
						+ "] fulfilled child Job [" + childCell.getJobUid() + "] and enabled its flag.");
				// Group true requires every parent edge of the child to be flagged. The edge from
				// this parent is flagged true, and an edge with no flag yet is resolved from that
				// parent's last job status in the database. If no row is found, that edge stays
				// unflagged and blocks the child; parseInt throws if the stored return code is not
				// numeric.
				if ("true".equals(group)) {
					boolean allEnabled = true;
					for (Iterator j = childCell.getParents().iterator(); j.hasNext();) {
						JCSDAGElement pelement = (JCSDAGElement) j.next();
						DAGCell pcell = (DAGCell) cmap.get(pelement.getSourceJobUid());
						if (parentJobUid.equals(pcell.getJobUid())) {
							pelement.setFlag(true);
						}
						if (pelement.getFlag() == null) {
							Map lastJobStatus = dbUtil.getLastJobStatus(task.getTaskUid(), pcell.getJobUid(),
									parentPendingCount, task.valid);
							if (lastJobStatus.size() > 0) {
								condition = pelement.getCondition();
								pelement.setFlag(matchesCondition(condition, (String) lastJobStatus.get("JobStatus"),
										Integer.parseInt((String) lastJobStatus.get("ReturnCode")), pcell.rerun));
							}
						}
						if (pelement.getFlag() != null && pelement.getFlag()) {
							continue;
						}
						allEnabled = false;
					}
					if (allEnabled) {
						JCSLog.logTask(2, task.getTaskUid(), getClass(),
								"Job [" + childCell.getJobUid() + "] flag(s) is all enabled and ready to run.");
						// Skip and ignore elements are resolved in place; other children are set
						// to R and dispatched. The child then enters visited while its parents and
						// this cell leave it, keeping visited at the current frontier for
						// evaluateDAG's verdict.
						if ("W".equals(childRawStatus)) {
							JCSLog.logTask(2, task.getTaskUid(), getClass(),
									"Dispatched Job [" + childCell.getJobUid() + "].");
							if (inputElement.containsKey(childJobUid)) {
								DAGMaskElement maskElement = (DAGMaskElement) inputElement.get(childJobUid);
								applyMaskElement(maskElement, childCell);
							} else if (contextElement.containsKey(childJobUid)) {
								markCellSuccess(childCell);
							} else {
								childCell.setStatus("R");
								dispatchCell(childCell);
							}
							task.visited.add(childCell);
							List parents = childCell.getParents();
							for (Iterator j = parents.iterator(); j.hasNext();) {
								JCSDAGElement pelement = (JCSDAGElement) j.next();
								DAGCell pcell = (DAGCell) cmap.get(pelement.getSourceJobUid());
								task.visited.remove(pcell);
							}
							task.visited.remove(aCell);
							// condition may have been reassigned in the loop above to another
							// parent edge's condition during the database lookup, so this ELSE
							// test applies to the last condition assigned.
							if (!condition.startsWith("ELSE")) {
								aCell.rerun = true;
							}
						}
					}
				} else if ("false".equals(group)) {
					boolean allEnabled = true;
					for (Iterator j = childCell.getParents().iterator(); j.hasNext();) {
						JCSDAGElement pelement = (JCSDAGElement) j.next();
						if (!pelement.isRequired()) {
							continue;
						}
						DAGCell pcell = (DAGCell) cmap.get(pelement.getSourceJobUid());
						if (parentJobUid.equals(pcell.getJobUid())) {
							pelement.setFlag(true);
						}
						if (pelement.getFlag() == null) {
							Map lastJobStatus = dbUtil.getLastJobStatus(task.getTaskUid(), pcell.getJobUid(),
									parentPendingCount, task.valid);
							if (lastJobStatus.size() > 0) {
								condition = pelement.getCondition();
								pelement.setFlag(matchesCondition(condition, (String) lastJobStatus.get("JobStatus"),
										Integer.parseInt((String) lastJobStatus.get("ReturnCode")), pcell.rerun));
							}
						}
						if (pelement.getFlag() != null && pelement.getFlag()) {
							continue;
						}
						allEnabled = false;
					}
					if (allEnabled) {
						if ("W".equals(childRawStatus)) {
							if (inputElement.containsKey(childJobUid)) {
								DAGMaskElement maskElement = (DAGMaskElement) inputElement.get(childJobUid);
								applyMaskElement(maskElement, childCell);
							} else if (contextElement.containsKey(childJobUid)) {
								markCellSuccess(childCell);
							} else {
								childCell.setStatus("R");
								dispatchCell(childCell);
							}
							task.visited.add(childCell);
							List parents = childCell.getParents();
							for (Iterator j = parents.iterator(); j.hasNext();) {
								JCSDAGElement pelement = (JCSDAGElement) j.next();
								DAGCell pcell = (DAGCell) cmap.get(pelement.getSourceJobUid());
								task.visited.remove(pcell);
							}
							task.visited.remove(aCell);
							if (!condition.startsWith("ELSE")) {
								aCell.rerun = true;
							}
						}
					}
				} else {
					// Any group value other than true or false only logs, so this parent never
					// dispatches the child.
					JCSLog.logTask(3, task.getTaskUid(), getClass(), "Unknown group" + " between parent " + parentJobUid + " & child " + childJobUid + ".");
				}

			}
		}
	}

	/**
	 * Conditions are upper-cased first, so case does not matter. An IF condition must contain an
	 * opening and a closing parenthesis, since the test between them is cut out with substring,
	 * which throws without them. For IF (RETURN 3) the test is RETURN 3, the number is read from 7
	 * characters into it, m becomes 3, and the edge matches a parent with status S, E or T and
	 * value 3.
	 */
	private boolean matchesCondition(String aCondition, String aStatus, int aValue, boolean rerun) {
		boolean match = false;
		aCondition = aCondition.toUpperCase(Locale.getDefault());
		aStatus = aStatus.toUpperCase(Locale.getDefault());

		if (aCondition.startsWith("IF")) {
			int lhs = aCondition.indexOf("(") + 1;
			int rhs = aCondition.indexOf(")");

			String test = aCondition.substring(lhs, rhs).trim();

			if (test.startsWith("RETURN")) {
				int m = 0;
				int s = test.indexOf("RETURN") + "RETURN ".length();
				String digit = test.substring(s, test.length()).trim();
				try {
					m = Integer.parseInt(digit);
				} catch (NumberFormatException nfe) {
					JCSLog.logException(getClass(), nfe);
				}
				if (("S".equals(aStatus)
						|| "E".equals(aStatus)
						|| "T".equals(aStatus)) && m == aValue) {
					match = true;
				}
			} else if (test.startsWith("SUCCESS")) {
				if ("S".equals(aStatus)) {
					match = true;
				}
			} else if (test.startsWith("FAILURE")) {
				if ("E".equals(aStatus)) {
					match = true;
				}
			} else if (test.startsWith("TIMEOUT")) {
				if ("T".equals(aStatus)) {
					match = true;
				}
			} else if (test.startsWith("COMPLETED")) {
				if (!"R".equals(aStatus)) {
					match = true;
				}
			}
		} else if (aCondition.startsWith("ELSE") && !rerun) {
			match = true;
		}
		return match;
	}

	/* Checks that the previous tasks of this job are finished, cleaning up the completed ones. */
	private boolean getWorkOrderPrecheck() {
		// The start is blocked when the lookup fails, or when any previous task is lost, fails the
		// downstream synchronization check, or ended with E, T or X while BypassError is not 1.
		// Finished previous tasks are cleaned up or moved to the task log and dropped from the
		// queue as the loop reaches them, so an early return may follow some cleanups.
		if (!dbUtil.findPreviousTask(previousTasks, task.getScheduledDate(), task.getScheduledTime(),
				task.getJobAndFlowUid(), task.getPreviousTaskFilter())) {
			JCSLog.logError(getClass(), "Error occurred when finding previous task : " + task.getTaskDescription());
			return false;
		}
		JobStream stream = new JobStream();
		for (int i = 0; i < previousTasks.size(); i++) {
			Map previous = (Map) previousTasks.get(i);
			String taskUid = (String) previous.get("TaskUID");
			String jcsStatus = (String) previous.get("JCSStatus");
			String taskStatus = (String) previous.get("TaskStatus");
			// A missing BypassError counts as 1, so errors in such a task do not block.
			String bypassError = previous.get("BypassError") == null ? "1" : (String) previous.get("BypassError");
			if ("L".equals(jcsStatus)) {
				// Only the database reason is set here; the in-memory message is unchanged, so
				// startTask overwrites this reason with its generic one whenever that message is
				// empty.
				dbUtil.updateTaskReason(task.getTaskUid(), "Previous task is Lost.");
				return false;
			}
			if (!stream.isDownstreamSynchronized(taskUid)) {
				String reason = "Previous task downstream synchronized check failed.";
				if (!task.getTaskMessage().startsWith(reason)) {
					dbUtil.updateTaskReason(task.getTaskUid(), reason);
					task.setTaskMessage(reason);
				}
				return false;
			}
			// && binds tighter than ||, so the test reads (bypass 1 and E or T) or S or O. A task
			// at S or O is cleaned whatever its bypass value, while X with bypass 1 matches
			// neither branch and does not block.
			if ("1".equals(bypassError) && ("E".equals(taskStatus) || "T".equals(taskStatus))
					|| "S".equals(taskStatus) || "O".equals(taskStatus)) {
				if (task.cleanHistory) {
					dbUtil.cleanTaskHistory(taskUid);
				} else {
					dbUtil.moveTaskToTaskLog(taskUid);
				}
				TaskQueueManager.getInstance().removeTask(taskUid);
			} else if (!"1".equals(bypassError)
					&& ("E".equals(taskStatus) || "T".equals(taskStatus) || "X".equals(taskStatus))) {
				String reason = "Previous task is Error and BypassError is not true.";
				if (!task.getTaskMessage().equals(reason)) {
					dbUtil.updateTaskReason(task.getTaskUid(), reason);
					task.setTaskMessage(reason);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * A mask status of S gives S and anything else gives E. The return value becomes the cell
	 * priority, which propagateToChildren uses as the return code, and a non-numeric value such as
	 * abc leaves 0. Setting visited lets evaluateDAG read the cell status when no queue entry
	 * exists.
	 */
	private void applyMaskElement(DAGMaskElement aElement, DAGCell aCell) {
		String status = aElement.getTmpStatus();
		int value = 0;
		try {
			value = Integer.parseInt(aElement.getTmpReturn());
		} catch (NumberFormatException nfe) {
			// Simply not an int
		}
		if ("S".equalsIgnoreCase(status)) {
			aCell.setStatus("S");
			aCell.setPriority(value);
		} else {
			aCell.setStatus("E");
			aCell.setPriority(value);
		}
		aCell.setVisited(true);
	}

	/**
	 * Same result as a mask element with status S and return value 0.
	 */
	private void markCellSuccess(DAGCell aCell) {
		aCell.setStatus("S");
		aCell.setPriority(0);
		aCell.setVisited(true);
	}

	/**
	 * Scans the cached JobDAGMap list and returns the first entry whose trimmed job UID equals
	 * aJobUid ignoring case; aJobUid itself is not trimmed. Null when nothing matches, which the
	 * callers treat like an empty name.
	 */
	private String findDagMapName(String aJobUid) {
		String name = null;

		DataStoreSingleton dbc = DataStoreSingleton.getInstance();
		List mapList = dbc.getJobDagMaps();

		for (Iterator i = mapList.iterator(); i.hasNext();) {
			VOJobDAGMap link = (VOJobDAGMap) i.next();
			if (link.getJobUid().trim().equalsIgnoreCase(aJobUid)) {
				name = link.getDagMapName();
				break;
			}
		}

		return name;
	}

	/**
	 * Same lookup over the cached DAG mask list; null tells the callers to use an empty DAGMask.
	 */
	private String findDAGMaskName(String aJobUid) {
		String name = null;

		DataStoreSingleton dbc = DataStoreSingleton.getInstance();
		List maskList = dbc.getJobDagMasks();

		for (Iterator i = maskList.iterator(); i.hasNext();) {
			VOJobDAGMask mask = (VOJobDAGMask) i.next();
			if (mask.getJobUid().trim().equalsIgnoreCase(aJobUid)) {
				name = mask.getDagMaskName();
				break;
			}
		}

		return name;
	}

	/**
	 * Creates or reuses the task for one cell. When the dependency tool knows no task UID for the
	 * cell, a new task with a random UUID is built, inserted into the Task table and queued.
	 * Otherwise the existing task is reset to Q/W only on a rerun or when the DAG's execution
	 * count is 0. In both paths the cell's title becomes the task UID, the key evaluateDAG uses
	 * for queue statuses.
	 */
	private void dispatchCell(DAGCell aCell) throws JCSDataFormatException {
		String identifier = aCell.getJobUid();
		int level = aCell.getLevel();
		VOJob ngcsJob = findJob(identifier);

		if (task.dagDependencyTool.getTaskUid(identifier) == null) {
			if (ngcsJob == null) {
				throw new JCSDataFormatException("Task has no related Job [" + identifier + "] in Job Table.");
			}
			String taskID = UUID.randomUUID().toString();
			TaskBaseObject taskBaseObject = new TaskBaseObject(taskID);

			taskBaseObject.setJobType("Y");
			String hostName = "";
			// The value kept as host name is what insertTask writes into the TXDate column; for an
			// aborted DAG it is resolved from the job's date rule, otherwise the DAG task's own
			// value is copied.
			if (task.aborted) {
				hostName = getWorkOrderPrecheckDate(ngcsJob);
			} else {
				hostName = task.getHostName();
			}

			// The child's running count is one below the DAG's, which startTask has already
			// raised; a DAG at 1 yields children at 0.
			taskBaseObject.setPendingCount(task.getPendingCount() - 1);
			taskBaseObject.setJobAndFlowUid(identifier);
			taskBaseObject.setUserComment("*JCSDAG*");
			taskBaseObject.setScheduledDate(task.getScheduledDate());
			taskBaseObject.setScheduledTime(task.getScheduledTime());
			taskBaseObject.setJcsStatus("Q");
			taskBaseObject.setTaskStatus("W");
			taskBaseObject.setHostName(hostName);
			taskBaseObject.setResultCode(task.jobDag.getResultCode());
			taskBaseObject.setActiveFlag(task.getActiveFlag());
			taskBaseObject.setSummaryText(ngcsJob.getSummaryText());
			taskBaseObject.setEnabledState(ngcsJob.getEnabledState());
			// The job's active flag replaces the DAG's flag set above; insertTask writes it as
			// DownStream.
			taskBaseObject.setActiveFlag(ngcsJob.getActiveFlag());
			taskBaseObject.setTaskMessage("");
			// Error text carries the DAG task UID, summary the flow UID and queue index the cell
			// level; insertTask stores them as FlowTaskUID, FlowUID and FlowLevel.
			taskBaseObject.setErrorText(task.getTaskUid());
			taskBaseObject.setSummary(task.dagDependencyTool.getDagMap().getFlowUid());
			taskBaseObject.setQueueIndex(level);
			taskBaseObject.setOutputPath(task.getOutputPath());
			taskBaseObject.setStartToNow();
			taskBaseObject.setSuspended(task.isSuspended());

			boolean taskCreated = false;
			// A cell whose date rule is checked and not met for the scheduled date is inserted
			// already finished as N/O, without dependency rows and with skipsync 0, and is
			// registered instead of queued. checkDateRule throws when replication is off or the
			// job has no execution setting.
			if (aCell.isCheckDateRule() && !checkDateRule(aCell)) {
				taskBaseObject.setTaskStatus("O");
				taskBaseObject.setJcsStatus("N");
				taskCreated = insertTask(taskBaseObject, false, false);
			} else {
				taskCreated = insertTask(taskBaseObject, task.isEnabledState(), task.getRetryable());
			}

			// If the insert fails, no sequence number is fetched, nothing is queued and the cell's
			// title is not set; getWorkOrderId gives 0 when the WOID cannot be read.
			if (taskCreated) {
				taskBaseObject.setSequenceNo(getWorkOrderId(taskID));
				if ("O".equals(taskBaseObject.getTaskStatus())) {
					TaskQueueManager.getInstance().registerTask(taskBaseObject);
				} else {
					TaskQueueManager.getInstance().addTask(taskBaseObject);
				}
				aCell.setTitle(taskID);
			}
		} else {
			TaskBaseObject taskBaseObject = task.dagDependencyTool.getTaskBaseObject(identifier);

			// Reads as (both execution counts -1) or (DAG execution count 0); with any other
			// counts the existing task keeps its status and is not requeued.
			if ((task.getExecutionCount() == -1) && (taskBaseObject.getExecutionCount() == -1)
					|| (task.getExecutionCount() == 0)) {
				taskBaseObject.setJcsStatus("Q");
				taskBaseObject.setTaskStatus("W");
				taskBaseObject.setOutputPath(task.getOutputPath());

				taskBaseObject.setStartToNow();
				taskBaseObject.setSuspended(task.isSuspended());
				taskBaseObject.setActiveFlag(task.getActiveFlag());

				if (aCell.isCheckDateRule() && !checkDateRule(aCell)) {
					taskBaseObject.setTaskStatus("O");
					taskBaseObject.setJcsStatus("N");
				}

				// The queue entry and title are refreshed only when the dependency tool reports
				// that the status update succeeded.
				if (task.dagDependencyTool.updateTaskStatus(identifier, taskBaseObject.getJcsStatus(),
						taskBaseObject.getTaskStatus(), "S", task.getActiveFlag())) {
					taskBaseObject.setSequenceNo(getWorkOrderId(taskBaseObject.getTaskUid()));
					if ("O".equals(taskBaseObject.getTaskStatus())) {
						TaskQueueManager.getInstance().registerTask(taskBaseObject);
					} else {
						TaskQueueManager.getInstance().addTask(taskBaseObject);
					}
					aCell.setTitle(taskBaseObject.getTaskUid());
				}
			}
		}
	}

	/* Find job object from database caches according to job uid. */
	private final VOJob findJob(String jobUid) {
		return DataStoreSingleton.getInstance().getJob(jobUid);
	}

	public boolean containsTask(String taskUid) {
		return pendingTasks.containsKey(taskUid);
	}

	/**
	 * Non-ELSE edges are added to the front and ELSE edges to the back, so A (IF), B (ELSE), C
	 * (IF) come out as C, A, B. Only a condition equal to ELSE ignoring case goes last, while
	 * matchesCondition accepts any condition starting with ELSE.
	 */
	private List orderElements(List someElements) {
		LinkedList result = new LinkedList();
		for (Iterator i = someElements.iterator(); i.hasNext();) {
			JCSDAGElement element = (JCSDAGElement) i.next();
			if ("ELSE".equalsIgnoreCase(element.getCondition())) {
				result.addLast(element);
			} else {
				result.addFirst(element);
			}
		}
		return result;
	}

	/**
	 * Waits for a connected pooled connection, retrying every 2 seconds and returning false if
	 * interrupted. It inserts the Task row and, when enabledState is set, copies the job's
	 * dependency rules for the new task; it returns true only if every statement ran. The
	 * connection is released in finally on every path after it is connected.
	 */
	private boolean insertTask(TaskBaseObject taskRec, boolean enabledState, boolean retryable) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().acquire(this.getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().release(this.getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.logWarning(2, getClass(), "Interrupted.");
				return false;
			}
		}

		try {
			StringBuilder buffer = new StringBuilder();
			// Column order pairs RunningCount with the pending count, TXDate with the host name,
			// DownStream with the active flag and ExternalID with the output path. Reason is left
			// empty, and XMLData's skipsync option is 1 when retryable is true, else 0.
			buffer.append("INSERT into Task (TaskUID, RunningCount, TaskType, JobAndFlowUID, FrequencyUID,"
					+ " TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream, TimeWindowBegin,"
					+ " TimeWindowEnd, Priority, ExternalID, FlowTaskUID, FlowUID, FlowLevel, Reason, XMLData)"
					+ " values " + "('" + taskRec.getTaskUid() + "', " + taskRec.getPendingCount() + ",'Y', '"
					+ taskRec.getJobAndFlowUid() + "', '*JCSDAG*', " + taskRec.getScheduledDate() + ", "
					+ taskRec.getScheduledTime() + ", '" + taskRec.getJcsStatus() + "', '" + taskRec.getTaskStatus()
					+ "', '" + taskRec.getHostName() + "', '" + taskRec.getBypassError() + "', '"
					+ taskRec.getActiveFlag() + "', " + taskRec.getSlotStart() + ", " + taskRec.getSlotEnd() + ", "
					+ taskRec.getPriority() + ", '" + taskRec.getOutputPath() + "', '" + taskRec.getErrorText() + "', '"
					+ taskRec.getSummary() + "', " + taskRec.getQueueIndex() + ", '', "
			+ "'<xmldata><options><prop name=\"skipsync\" value=\"" + (retryable ? "1" : "0") + "\"/></options></xmldata>')");

			if (!access.executeUpdate(buffer.toString())) {
				return false;
			}

			boolean result = true;

			// Only rules of this job with Activate 1 are copied.
			if (enabledState) {
				buffer = new StringBuilder();
				buffer.append(
						"INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) SELECT '");
				buffer.append(taskRec.getTaskUid());
				buffer.append("', DepJobUID, Activate, Rule, Synchronized, Major ");
				buffer.append(" FROM JobDependencyRule WHERE JobUID='");
				buffer.append(taskRec.getJobAndFlowUid());
				buffer.append("' AND Activate='1'");
				result = access.executeUpdate(buffer.toString());
			}

			if (result) {
				return true;
			}
		} finally {
			ConnectionPool.getInstance().release(this.getClass(), access);
		}

		return false;
	}


	/**
	 * Uses the same connection wait as insertTask and returns the WOID of the first matching Task
	 * row, or 0 when there is none, the query fails or the wait is interrupted. The result set is
	 * closed and the connection released in finally.
	 */
	private Integer getWorkOrderId(String taskId) {
		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().acquire(this.getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().release(this.getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				JCSLog.logWarning(2, getClass(), "Interrupted.");
				return 0;
			}
		}

		ResultSet rs = null;
		try {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SELECT WOID From Task Where TaskUID = '" + taskId + "'");
			rs = access.executeQuery(buffer.toString());
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException se) {
			JCSLog.logException(getClass(), se);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				JCSLog.logException(getClass(), e);
			}
			ConnectionPool.getInstance().release(this.getClass(), access);
		}
		return 0;
	}

	/**
	 * Online and offline values are compared as strings with the current time formatted to the
	 * minute, which orders correctly only when they use the same yyyy-MM-dd HH:mm layout. Empty
	 * means no bound, and both values must be non-null. Bounds are inclusive: with online at 09:00
	 * on the current day, 08:59 is rejected and 09:00 passes.
	 */
	private boolean isWithinDateWindow() {
		String startDate = task.jobDag.getOnlineDate();
		String endDate = task.jobDag.getOfflineDate();
		if (startDate.isEmpty() && endDate.isEmpty()) {
			return true;
		}
		String currentDate = dateFormat.format(new Date());
		if (!startDate.isEmpty()) {
			if (startDate.compareTo(currentDate) > 0) { // not online yet
				return false;
			}
		}
		if (!endDate.isEmpty()) {
			if (endDate.compareTo(currentDate) < 0) { // already offline
				return false;
			}
		}
		return true;
	}

	/**
	 * Resolves a date for the child from the job's date rule, starting from the DAG's scheduled
	 * text parsed with the minute pattern and from the job's stored TX date. On interrupt or any
	 * exception, including scheduled text that does not parse, it falls back to the current date
	 * as yyyy-MM-dd.
	 */
	private String getWorkOrderPrecheckDate(VOJob ngcsJob) {

		JDBCAccess access = null;
		while (true) {
			access = ConnectionPool.getInstance().acquire(this.getClass());
			if (access.isConnected()) {
				break;
			}
			ConnectionPool.getInstance().release(this.getClass(), access);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				JCSLog.logWarning(2, getClass(), "Interrupted.");
				return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}
		}

		String precheck = "";
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateFormat.parse(task.getScheduledText()));
			Calendar baseTxDate = getTxDate(ngcsJob.getJobUid(), access);
			precheck = SystemDataGenerator.resolveDateRule(cal, baseTxDate, ngcsJob.getDateRule(),
					ngcsJob.getDateRuleOption(), ngcsJob.getJobUid(), access);
			return precheck;
		} catch (Exception e) {
			JCSLog.logException(getClass(), e);
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		} finally {
			ConnectionPool.getInstance().release(this.getClass(), access);
		}
	}

	/**
	 * Reads TXDate from the first JobTxDate row for the UID it is given, and passes an empty
	 * string on when there is no row or the read fails. It uses the caller's connection and does
	 * not release it; the caller's finally does.
	 */
	private Calendar getTxDate(String holidayUid, JDBCAccess access) {
		String txDate = "";
		ResultSet rs = access.executeQuery("SELECT * FROM JobTxDate WHERE JobUID = '" + holidayUid + "'");

		try {
			if (rs.next()) {
				txDate = rs.getString("TXDate");
			}
		} catch (SQLException se) {
			JCSLog.logException(getClass(), se);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				JCSLog.logException(getClass(), e);
			}
		}
		return SystemDataGenerator.parseDateString(txDate);
	}

	/**
	 * Decides whether the cell's job is planned on the DAG's scheduled date. It needs replication
	 * enabled and an execution setting with a working calendar UID, else it throws. The calendars
	 * and period below feed DateRuleHandler, and the job counts as planned when an occurrence
	 * falls on the scheduled date and one of its time windows starts inside that day.
	 */
	private boolean checkDateRule(DAGCell cell) throws JCSDataFormatException {
		if (!SystemContext.replicationEnabled) {
			throw new JCSDataFormatException("Can not check date rule, cause by JobExecution table does not exist.");
		}
		VOJobExecution jobExecution = dbUtil.getJobExecution(cell.getJobUid());
		if (jobExecution == null) {
			throw new JCSDataFormatException(
					"Can not check date rule, cause by job has no execution setting, jobuid:" + cell.getJobUid());
		}
		String startTime = jobExecution.getStartTime();
		String applyDateRule = new XMLDataUtility().parseOptions(startTime).get("applydaterule");

		String executionCalendarUid = jobExecution.getJobUid();
		if (executionCalendarUid == null || "".equals(executionCalendarUid.trim())) {
			String errorMsg = "JobExecution has no working calendar, JobUID=" + jobExecution.getExecutionUid();
			throw new JCSDataFormatException(errorMsg);
		}
		String calendarName = jobExecution.getRemark();
		List wc = null;
		List ex = null;
		XMLDataUtility xmlUtility = new XMLDataUtility();

		// fromCal and toCal bound the scheduled day from 00:00:00.000 to 23:59:59.000; today is a
		// copy of toCal, so it means the end of the scheduled day, not the current date.
		Calendar fromCal = SystemDataGenerator.dateNumberToCalendar(task.getScheduledDate());
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 0);
		fromCal.set(Calendar.MILLISECOND, 0);
		Calendar toCal = (Calendar) fromCal.clone();
		toCal.set(Calendar.HOUR_OF_DAY, 23);
		toCal.set(Calendar.MINUTE, 59);
		toCal.set(Calendar.SECOND, 59);
		toCal.set(Calendar.MILLISECOND, 0);
		Calendar today = (Calendar) toCal.clone();

		int retry = 0;
		try {
			// A non-numeric retry count leaves 0.
			retry = Integer.valueOf(jobExecution.getRetryCount());
		} catch (NumberFormatException ne) {
			// keep 0
		}

		// The execution remark names an exception calendar, which is loaded only when present.
		if (calendarName != null && !calendarName.trim().isEmpty()) {
			ex = dbUtil.getWorkingCalendarList(calendarName);
		}
		// SYSTEMDAY skips loading a working calendar and leaves wc null.
		boolean isSystemDay = "SYSTEMDAY".equals(executionCalendarUid.trim());
		if (executionCalendarUid != null && !isSystemDay) {
			wc = dbUtil.getWorkingCalendarList(executionCalendarUid);
			// Unless applydaterule is 1, wc becomes the complement of the calendar within the
			// scheduled year: every day from 1 January to 31 December as yyyyMMdd, with month and
			// day padded to two digits, minus the calendar's entries. A calendar listing 20 days
			// of a 365-day year leaves 345. removeAll only matches entries in that same string
			// form.
			if (!"1".equals(applyDateRule)) {
				// Use the days of the year that are not in the working calendar.
				Calendar yearStart = (Calendar) today.clone();
				yearStart.set(Calendar.MONTH, 0);
				yearStart.set(Calendar.DAY_OF_MONTH, 1);
				Calendar yearEnd = (Calendar) yearStart.clone();
				yearEnd.set(Calendar.MONTH, 11);
				yearEnd.set(Calendar.DAY_OF_MONTH, 31);
				yearEnd.add(Calendar.DAY_OF_YEAR, 1);
				List days = new ArrayList();
				GregorianCalendar cursor = new GregorianCalendar();
				cursor.setTime(yearStart.getTime());
				while (cursor.before(yearEnd)) {
					String year = String.valueOf(cursor.get(Calendar.YEAR));
					String month = String.valueOf(cursor.get(Calendar.MONTH) + 1);
					String day = String.valueOf(cursor.get(Calendar.DAY_OF_MONTH));
					if (month.length() == 1) {
						month = "0" + month;
					}
					if (day.length() == 1) {
						day = "0" + day;
					}
					days.add(year + month + day);
					cursor.add(Calendar.DAY_OF_YEAR, 1);
				}
				days.removeAll(wc);
				wc = days;
			}
		}

		// periodStartCal begins at the current time. Once its month is set to 0 the test below
		// always holds, so the period starts on the first of December of the previous year at the
		// current time of day.
		Calendar periodStartCal = Calendar.getInstance();
		periodStartCal.set(Calendar.MONTH, 0);
		periodStartCal.set(Calendar.DAY_OF_MONTH, 1);
		if (periodStartCal.get(Calendar.MONTH) == 0) {
			periodStartCal.add(Calendar.MONTH, -1);
		}
		Date periodStart = periodStartCal.getTime();
		// The period ends on 31 December of the scheduled year at 23:59:59; when the current month
		// is December it moves 31 days further, to 31 January of the following year.
		Calendar periodEndCal = (Calendar) today.clone();
		periodEndCal.set(Calendar.MONTH, 11);
		periodEndCal.set(Calendar.DAY_OF_MONTH, 31);
		if (Calendar.getInstance().get(Calendar.MONTH) == 11) {
			periodEndCal.add(Calendar.DAY_OF_YEAR, 31);
		}
		Date periodEnd = periodEndCal.getTime();

		DateRuleHandler rule = new DateRuleHandler(isSystemDay, wc, ex, retry, periodStart, periodEnd, fromCal, toCal,
				startTime);
		Set holidays = rule.getOccurrences();

		// exitCode is reused for each occurrence, which is read as a Date. Both day checks compare
		// date fields only, and fromCal and today fall on the same day, so an occurrence passes
		// only when it is on the scheduled date.
		Calendar exitCode = Calendar.getInstance();
		if (fromCal != null && fromCal.before(today)) {
			Iterator iterator = holidays.iterator();
			while (iterator.hasNext()) {
				Date element = (Date) iterator.next();
				exitCode.setTime(element);
				if (isAfterDate(exitCode, fromCal) && isBeforeDate(exitCode, today)) {
					// Each time window's starttime is HH:mm, and begin is that time plus one
					// second on the occurrence day. For example, 08:30 gives 08:30:01, which lies
					// between 00:00:00 and 23:59:59 and returns true. A starttime without a
					// colon-separated hour and minute throws when parsed.
					for (Map element2 : (List<Map>) xmlUtility.parseTimeWindows(jobExecution.getExitCode())) {
						String[] times = ((String) element2.get("starttime")).split(":");
						int hours = Integer.parseInt(times[0]);
						int minute = Integer.parseInt(times[1]);
						Calendar begin = (Calendar) exitCode.clone();
						begin.set(Calendar.HOUR_OF_DAY, hours);
						begin.set(Calendar.MINUTE, minute);
						begin.set(Calendar.SECOND, 1);
						begin.set(Calendar.MILLISECOND, 0);
						if (fromCal.before(begin) && begin.before(today)) {// jobexecution is in plan
							return true;
						}
					}
				}
			}
		}
		// False when no occurrence falls on the day or it has no time windows; dispatchCell then
		// creates the child as omitted.
		return false;
	}

	/* True if baseCal's day is on or before dateCal's day. */
	private boolean isBeforeDate(Calendar baseCal, Calendar dateCal) {
		// Compares year, month and day of the month only, ignoring time. A base on the 10th at
		// 23:00 against a date on the 10th at 01:00 gives true, and a base on the 11th gives
		// false.
		int dateYear = dateCal.get(Calendar.YEAR);
		int dateMonth = dateCal.get(Calendar.MONTH);
		int dateDay = dateCal.get(Calendar.DAY_OF_MONTH);
		int baseYear = baseCal.get(Calendar.YEAR);
		int baseMonth = baseCal.get(Calendar.MONTH);
		int baseDay = baseCal.get(Calendar.DAY_OF_MONTH);
		if (baseYear >= dateYear
				&& (baseYear != dateYear || baseMonth >= dateMonth)
				&& (baseYear != dateYear || baseMonth != dateMonth || baseDay > dateDay)) {
			return false;
		} else {
			return true;
		}
	}

	/* True if baseCal's day is on or after dateCal's day. */
	private boolean isAfterDate(Calendar baseCal, Calendar dateCal) {
		// Mirror of isBeforeDate on the same three fields: a base on the 10th against a date on
		// the 9th gives true, and against the 11th gives false.
		int dateYear = dateCal.get(Calendar.YEAR);
		int dateMonth = dateCal.get(Calendar.MONTH);
		int dateDay = dateCal.get(Calendar.DAY_OF_MONTH);
		int baseYear = baseCal.get(Calendar.YEAR);
		int baseMonth = baseCal.get(Calendar.MONTH);
		int baseDay = baseCal.get(Calendar.DAY_OF_MONTH);
		if (baseYear <= dateYear
				&& (baseYear != dateYear || baseMonth <= dateMonth)
				&& (baseYear != dateYear || baseMonth != dateMonth || baseDay < dateDay)) {
			return false;
		} else {
			return true;
		}
	}
}
