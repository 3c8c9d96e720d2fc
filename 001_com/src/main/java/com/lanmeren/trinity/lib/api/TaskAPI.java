/*
 * Serves task-console operations over the task table. It reads tasks by uid, status, date range,
 * filters or owning job, flow and DAG; it changes their state (stop, suspend, resume, cancel, skip
 * retry, mark success, move to history), edits scheduling fields, controls stream links, and
 * starts tasks by run, group run or rerun. Most bulk mutators follow one path: validate the uid
 * set, open a connection, load rows through dbTask and convertToDTO, reject the whole request if
 * any row is in an unsupported state, run permissionCheck, then apply the change through dbTask.
 * Run requests pass in order through runTaskFormatCheck, which normalises the DTOs in place, then
 * runTaskPermissionCheckAndBypassErrorMakeup, which resolves names to uids and fills bypasserror,
 * then the private runTasks, which inserts rows and can recurse through generateDownstreamTask to
 * batch inserts for stream successors.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBJobCategory;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.impl.DBBusEntity;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBJobCategory;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAGTxDate;
import com.lanmeren.trinity.lib.db.IDBJobFlowTxDate;
import com.lanmeren.trinity.lib.db.IDBJobTxDate;
import com.lanmeren.trinity.lib.db.IDBTask;
import com.lanmeren.trinity.lib.db.IDBTaskLog;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.helper.TaskCacheableHelper;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;
import com.lanmeren.trinity.web.model.BusEntityDTO;
import com.lanmeren.trinity.web.model.GroupRunTaskDTO;
import com.lanmeren.trinity.web.model.JobCategoryDTO;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;
import com.lanmeren.trinity.web.model.JobVariableDTO;
import com.lanmeren.trinity.web.model.ReRunTaskDTO;
import com.lanmeren.trinity.web.model.RunTaskDTO;
import com.lanmeren.trinity.web.model.TaskDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service; its DAO fields mix injected beans with instances built at construction
 * time, and the only static mutable state is hasProcessAddress.
 */
@Service
public class TaskAPI extends AbstractAPI<TaskDTO> {
	/**
	 * Single-letter task statuses accepted by the status query methods; the set is wrapped
	 * unmodifiable, so callers can test membership but cannot add codes.
	 */
	public static final Set<String> TASK_STATUSES_SET =
			Collections.unmodifiableSet(new HashSet<>(Arrays.asList("R", "S", "E", "T", "W", "X", "P", "O")));
	/**
	 * Task type words accepted only by getTaskStatus(uid, tasktype); unlike the single letters
	 * stored in task rows (J, F, D, X, Y), these are full names passed on to the DAO as they are.
	 */
	public static final Set<String> TASK_TYPES_SET =
			Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Job", "Flow", "FlowJob", "DAG", "DAGJob")));
	/**
	 * Tri-state cache of whether table task has a processaddress column: null means not probed
	 * yet. It stays null if the probe fails, so the next getTasksByJobOrFlowUid call probes again;
	 * being static, the answer is shared by every instance.
	 */
	public static Boolean hasProcessAddress;

	/**
	 * Asks information_schema whether table task has a processaddress column and stores the answer
	 * in hasProcessAddress; a query that returns no row counts as false.
	 */
	public void testHasProcessAddress() {
		String sql = "SELECT EXISTS ( SELECT 1 FROM information_schema.columns"
				+ " WHERE table_name = 'task' AND column_name = 'processaddress' )";
		try (Connection connection = ConnectionUtil.getConnection();
				PreparedStatement pstmt = connection.prepareStatement(sql)) {
			ResultSet rs = pstmt.executeQuery();
			if (rs.next() && rs.getBoolean(1)) {
				hasProcessAddress = true;
			} else {
				hasProcessAddress = false;
			}
		} catch (SQLException e) {
			// On a database error the flag is left as it was, normally still null.
			e.printStackTrace();
		}
	}
	/**
	 * These five DAOs are created with new rather than injected, so each TaskAPI instance has its
	 * own; they serve the name-to-uid lookups in groupRunTask and
	 * runTaskPermissionCheckAndBypassErrorMakeup.
	 */
	private IDBBusEntity dbBusEntiry = new DBBusEntity();
	private IDBBusEntityCategory dbBusEntiryCategory = new DBBusEntityCategory();
	private IDBJobCategory dbJobCategory = new DBJobCategory();
	private IDBJobFlow dbJobFlow = new DBJobFlow();
	private IDBJobDAG dbJobDAG = new DBJobDAG();
	@Autowired
	private IDBJob dbJob;
	@Autowired
	private IDBTask dbTask;
	@Autowired
	private IDBTaskLog dbTaskLog;
	@Autowired
	private IDBJobTxDate dbJobTxDate;
	@Autowired
	private IDBJobFlowTxDate dbJobFlowTxDate;
	@Autowired
	private IDBJobDAGTxDate dbJobDAGTxDate;
	@Autowired
	private DateUtil dateUtil;
	@Autowired
	private AccessRightUtil accessRightUtil;
	@Autowired
	private ObjectMapper objectMapper;
	@Autowired
	private TaskCacheableHelper taskHelper;
	@Autowired
	private StreamDBUtil dbUtil;

	/**
	 * Returns the tasks whose upstream uid equals the given one; the uid must pass
	 * StrUtil.checkUUID before any connection is opened, and no permission check is made.
	 */
	public List<TaskDTO> getTasksByUpstreamUid(String upstreamUid)
			throws SQLException {
		if (!StrUtil.checkUUID(upstreamUid)) {
			throw new JCSRuntimeException("Invalid value of upstreamuid : " + upstreamUid);
		}
		try (Connection connection = getConnection()) {
			return convertToDTOs(dbTask.getRecordsByUpstreamUid(connection, upstreamUid));
		}
	}

	public List<TaskDTO> getTasks(Set<String> taskUids)
			throws SQLException {
		// A null set fails with a NullPointerException on isEmpty; an empty set or a single
		// malformed uid rejects the whole request before the database is touched. The same guard
		// opens most bulk methods below.
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			// Uids that match no row are dropped without error, so the list may be shorter than
			// the input set.
			return dbTask.getRecordsByUids(connection, taskUids).stream()
										.map(this::convertToDTO)
										.collect(Collectors.toList());
		}
	}

	/**
	 * Stops running tasks in bulk. All rows are checked first and any one unstoppable task aborts
	 * the call before anything is stopped; only then is permission checked and each task stopped
	 * in turn.
	 */
	public Set<String> stopTasks(Set<String> taskUids, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> tasks = dbTask.getRecordsByUids(connection, taskUids).stream()
												.map(this::convertToDTO)
												.collect(Collectors.toList());
			// A task can be stopped only while taskstatus is R and jcsstatus is not X; for example
			// R with jcsstatus Q passes, while W with any jcsstatus fails.
			TaskDTO unstoppableTask = tasks.stream().filter(t -> (!"R".equals(t.taskstatus) || "X".equals(t.jcsstatus)))
																		.findAny().orElse(null);
			if (unstoppableTask != null) {
				throw new JCSRuntimeException("Contain unstoppable task, taskuid: " + unstoppableTask.taskuid);
			}
			// Right code 4 is the one the other bulk mutators also pass; permissionCheck needs
			// every distinct jobandflowuid in the batch to pass.
			permissionCheck(tasks, user, 4);
			// No transaction is opened here, so whether earlier stops survive a failure on a later
			// one depends on the connection's commit mode.
			for (TaskDTO t : tasks) {
				dbTask.stopTask(connection, t.taskuid);
			}
			// Returns the caller's set, not the uids actually found and stopped.
			return taskUids;
		}
	}

	public List<TaskDTO> getTasksByFilter(String txdateBegin, String txdateEnd, Long taskdatetimeBegin, Long taskdatetimeEnd, Set<String> jcsStatuses,
			Set<String> taskStatuses, String busEntityName, String categoryName, String jobName, String flowName, String dagName)
					throws SQLException {
		// Both status sets are mandatory, unlike the date bounds below, each of which is validated
		// only when supplied.
		if (taskStatuses == null || taskStatuses.isEmpty()
					|| jcsStatuses == null || jcsStatuses.isEmpty()) {
			throw new JCSRuntimeException("Insufficient arguments.");
		}
		if (StringUtils.isNotBlank(txdateBegin) && !dateUtil.checkTxDate(txdateBegin)) {
			throw new JCSRuntimeException("Invalid value of begin txdate : " + txdateBegin);
		}
		if (StringUtils.isNotBlank(txdateEnd) && !dateUtil.checkTxDate(txdateEnd)) {
			throw new JCSRuntimeException("Invalid value of end txdate : " + txdateEnd);
		}
		if (taskdatetimeBegin != null && !dateUtil.checkTaskDateTime(taskdatetimeBegin)) {
			throw new JCSRuntimeException("Invalid value of begin taskdatetime : " + taskdatetimeBegin);
		}
		if (taskdatetimeEnd != null && !dateUtil.checkTaskDateTime(taskdatetimeEnd)) {
			throw new JCSRuntimeException("Invalid value of end taskdatetime : " + taskdatetimeEnd);
		}
		// An empty set here means no name filter. When names are given but match nothing, the
		// method returns an empty list at once, because passing the empty set on would look the
		// same to the DAO as having no name filter.
		Set<String> jobAndFlowUids = new HashSet<>();
		if (!StringUtils.isAllBlank(busEntityName, categoryName, jobName, flowName, dagName)) {
			jobAndFlowUids = taskHelper.loadJobAndFlowUidsByFilters(busEntityName, categoryName,
				jobName, flowName, dagName);
			if (jobAndFlowUids.isEmpty()) {
				return new ArrayList<TaskDTO>();
			}
		}
		try (Connection connection = getConnection()) {
			return dbTask.getRecordsByFilter(connection, txdateBegin, txdateEnd, taskdatetimeBegin, taskdatetimeEnd,
				jcsStatuses, taskStatuses, jobAndFlowUids)
					.stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<TaskDTO> getTasksByJobAndFlowUids(Set<String> jobAndFlowUids, Boolean excludeFutureTask, Boolean quickQuery)
			throws SQLException {
		// In quick mode the set argument is ignored and the uid validation is skipped; the uids
		// come from rows staged in table quickquery for the caller's session. Null counts as false
		// for both flags.
		quickQuery = Boolean.TRUE.equals(quickQuery);
		if (!quickQuery && (jobAndFlowUids.isEmpty() || jobAndFlowUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid)))) {
			throw new JCSRuntimeException("Empty or contain invalid jobAndFlowUid : " + jobAndFlowUids);
		}
		try (Connection connection = getConnection()) {
			if (quickQuery) {
				// Needs an authenticated request whose details object is a WSSessionDTO; the
				// session uid ties the staged quickquery rows to this caller.
				String sessionuid = ((WSSessionDTO) SecurityContextHolder.getContext().getAuthentication().getDetails()).getSessionUid();
				// Quick mode returns only tasks whose combined task date and time is not after the
				// database clock.
				String sql = "SELECT t.* FROM task t WHERE f_convertdate(t.TaskDate,t.TaskTime) <= now()"
						+ " AND t.jobandflowuid IN (select q.uuid FROM quickquery q WHERE q.sessionuid = ?)";
				List<TaskDTO> dtoList = dbUtil.executeSELECT(connection, sql, sessionuid).stream().map(this::convertToDTO).collect(Collectors.toList());
				// The staged rows are deleted right after reading, so each staging serves one
				// quick query; a second call in the same session finds nothing until rows are
				// staged again.
				dbUtil.executeUPDATE(connection, "DELETE FROM quickquery WHERE sessionuid = ?", sessionuid);
				return dtoList;
			}
			excludeFutureTask = Boolean.TRUE.equals(excludeFutureTask);
			return dbTask.getRecordsByJobAndFlowUids(connection, jobAndFlowUids, excludeFutureTask).stream()
																.map(this::convertToDTO)
																.collect(Collectors.toList());
		}
	}

	/**
	 * Only tasks with taskstatus X may be skipped; each is switched back to waiting through
	 * changeTaskToWaiting once the whole batch has passed the status and permission checks.
	 */
	public Set<String> skipRetry(Set<String> taskUids, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskStatus = taskDto.taskstatus;
				if (!taskStatus.equals("X")) {
					String taskUid = taskDto.taskuid;
					throw new JCSRuntimeException("Task : " + taskUid + " can not be skipped, reason : "
							+ "Unsupported taskstatus : " + taskStatus);
				}
			}
			permissionCheck(taskDtos, user, 4);

			for (TaskDTO taskDto : taskDtos) {
				dbTask.changeTaskToWaiting(connection, taskDto.taskuid);
			}
			return taskUids;
		}
	}

	/**
	 * Checks rights once per distinct jobandflowuid rather than per task: the map keeps one task
	 * type per uid, the last one seen in list order. The first uid that fails throws
	 * AccessDeniedException, so nothing after it is checked. Example: five tasks belonging to two
	 * jobs cause two checks. The rightTypes varargs are passed through unchanged.
	 */
	private void permissionCheck(List<TaskDTO> taskDtos, User user, int... rightTypes)
			throws AccessDeniedException, SQLException {
		Map<String, String> jobAndFlowUIDWithTaskTypeMap = new HashMap<>();
		taskDtos.forEach(t -> jobAndFlowUIDWithTaskTypeMap.put(t.jobandflowuid, t.tasktype));

		for (Map.Entry<String, String> entry : jobAndFlowUIDWithTaskTypeMap.entrySet()) {
			String jobAndFlowUID = entry.getKey();
			String taskType = entry.getValue();
			if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUID, taskType, user, rightTypes)) {
				throw new AccessDeniedException("Permission deny! JobAndFlowUID : " + jobAndFlowUID);
			}
		}
	}

	/**
	 * Moves tasks to history, taking the children of flow and DAG parents along with them.
	 */
	public Set<String> moveTasksToHistory(Set<String> taskUids, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskStatus = taskDto.taskstatus;
				String taskType = taskDto.tasktype;
				// && binds tighter than ||, so a task is rejected when its status is not S, T or
				// E, or when its type is X or Y whatever the status; for example status S with
				// type X is rejected, while status E with type J passes.
				if (!taskStatus.equals("S") && !taskStatus.equals("T") && !taskStatus.equals("E")
						|| taskType.equals("X") || taskType.equals("Y")) {
					String taskUid = taskDto.taskuid;
					throw new JCSRuntimeException("Task : " + taskUid + " can not be moved, reason : "
							+ "Unsupported taskstatus : " + taskStatus + ", or tasktype : " + taskType);
				}
			}
			permissionCheck(taskDtos, user, 4);

			// For each F or D parent, its child rows are loaded by parent task uid and appended
			// after the selected tasks, so parents are moved before their children.
			List<TaskDTO> childTasks = new ArrayList<>();
			for (TaskDTO taskDto : taskDtos) {
				String taskType = taskDto.tasktype;
				if (taskType.equals("F") || taskType.equals("D")) {
					String taskUid = taskDto.taskuid;
					List<TaskDTO> tasks = dbTask.getRecordsByFlowTaskUid(connection, taskUid).stream()
							.map(this::convertToDTO)
							.collect(Collectors.toList());
					childTasks.addAll(tasks);
				}
			}

			taskDtos.addAll(childTasks);
			for (TaskDTO taskDto : taskDtos) {
				// Each row is moved by a separate call on the same connection; the loop stops at
				// the first SQLException.
				dbTask.moveRecordEx(connection, taskDto.taskuid);
			}
			return taskUids;
		}
	}

	/**
	 * Truncates streams with one DAO call per uid; unlike the status-changing methods, no status
	 * or permission check is made.
	 */
	public Set<String> truncateStreamJobs(Set<String> taskUids)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			for (String taskUid : taskUids) {
				dbTask.truncateStream(connection, taskUid);
			}
			return taskUids;
		}
	}

	/**
	 * Passes the whole uid list to one DAO call; no status or permission check is made.
	 */
	public Set<String> nonSyncStreamJobs(Set<String> taskUids)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			dbTask.nonSyncStream(connection, new ArrayList<>(taskUids));
			return taskUids;
		}
	}

	/**
	 * Counterpart of nonSyncStreamJobs, also a single DAO call for the whole list with no status
	 * or permission check.
	 */
	public Set<String> syncStreamJobs(Set<String> taskUids)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			dbTask.syncStream(connection, new ArrayList<>(taskUids));
			return taskUids;
		}
	}

	/**
	 * Signals stream tasks only if every task found has a well-formed upstreamuid and
	 * upstreamstatus 0; one failing task rejects the batch before signalStreamJob runs. No
	 * permission check is made.
	 */
	public Set<String> signalStreamJobs(Set<String> taskUids)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String upstreamUid = taskDto.upstreamuid;
				String upstreamStatus = taskDto.upstreamstatus;
				if (!StrUtil.checkUUID(upstreamUid) || !"0".equals(upstreamStatus)) {
					String taskUid = taskDto.taskuid;
					throw new JCSRuntimeException("Task : " + taskUid + " can not be signaled, reason : "
							+ "Unsupported upstreamuid : " + upstreamUid + ", or upstreamstatus : " + upstreamStatus);
				}
			}
			// The caller's full uid list is passed on, including uids that matched no row.
			dbTask.signalStreamJob(connection, new ArrayList<>(taskUids));
			return taskUids;
		}
	}

	/**
	 * Lists the child tasks recorded under one flow or DAG parent task.
	 */
	public List<TaskDTO> getTasksByFlowTaskUid(String flowTaskUid)
			throws SQLException {
		if (!StrUtil.checkUUID(flowTaskUid)) {
			throw new JCSRuntimeException("Invalid flowtaskuid : " + flowTaskUid);
		}
		try (Connection connection = getConnection()) {
			return dbTask.getRecordsByFlowTaskUid(connection, flowTaskUid).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Reschedules waiting tasks to one new taskdate and tasktime, after checking each task's
	 * state, the caller's rights, and that no other task of the same job or flow and type is
	 * scheduled later than the new value.
	 */
	public Set<String> changeTaskDateTime(Set<String> taskUids, Integer taskDate, Integer taskTime, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		if (!dateUtil.checkTaskDate(taskDate) || !dateUtil.checkTaskTime(taskTime)) {
			throw new JCSRuntimeException("Invalid value of taskdate : " + taskDate + ", or tasktime : " + taskTime);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String taskStatus = taskDto.taskstatus;
				String jcsStatus = taskDto.jcsstatus;
				boolean canNotChange = false;
				String msg = null;
				// Both conditions are tested and the later message wins: a task with jcsstatus L
				// and taskstatus R reports only the taskstatus problem.
				if (!jcsStatus.equals("Q") && !jcsStatus.equals("N")) {
					canNotChange = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus;
				}
				if (!taskStatus.equals("W")) {
					canNotChange = true;
					msg = "Unsuppoted taskstatus : " + taskStatus;
				}
				if (canNotChange) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be changed, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			// These two sets only narrow the query; the exact pairing of uid and type is checked
			// by the stream filter below.
			Set<String> jobAndFlowUids = taskDtos.stream().map(t -> t.jobandflowuid).collect(Collectors.toSet());
			Set<String> taskTypes = taskDtos.stream().map(t -> t.tasktype).collect(Collectors.toSet());
			// A loaded task is compared only if some selected task other than itself has the same
			// jobandflowuid and tasktype.
			dbTask.getRecordsByJobAndFlowUidsAndTaskTypes(connection, jobAndFlowUids, taskTypes).stream()
					.map(this::convertToDTO)
					.filter(preTask -> null != taskDtos.stream()
							.filter(t -> !StringUtils.equals(t.taskuid, preTask.taskuid)
									&& StringUtils.equals(t.jobandflowuid, preTask.jobandflowuid)
									&& StringUtils.equals(t.tasktype, preTask.tasktype))
							.findAny().orElse(null))
					.forEach(preTask -> {
						// The test is true exactly when the other task's date-time is strictly
						// later than the new one: a later taskdate always fails, and an equal
						// taskdate fails only with a later tasktime. Example with equal dates:
						// another task at 130000 blocks a new time of 120000 but not a new time of
						// 130000.
						if (preTask.taskdate.intValue() >= taskDate.intValue() && (preTask.taskdate.intValue() != taskDate.intValue()
								|| preTask.tasktime.intValue() > taskTime.intValue())) {
							throw new JCSRuntimeException("Change task datetime can not earlier than previous task!"
									+ " Previous task uid : " + preTask.taskuid + ", task datetime : "
									+ preTask.taskdate + preTask.tasktime);
						}
					});
			// Reached only when no conflict was thrown; all selected tasks get the same date and
			// time in one DAO call.
			dbTask.changeTaskDateTime(connection, new ArrayList<>(taskUids), taskDate, taskTime);
			return taskUids;
		}
	}

	/**
	 * Changes the transaction date of waiting tasks whose jcsstatus is Q, S or N; as in
	 * changeTaskDateTime, the taskstatus message replaces the jcsstatus one when both fail.
	 */
	public Set<String> changeTxDate(Set<String> taskUids, String txDate, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		if (!dateUtil.checkTxDate(txDate)) {
			throw new JCSRuntimeException("Invalid value of txdate : " + txDate);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String taskStatus = taskDto.taskstatus;
				String jcsStatus = taskDto.jcsstatus;
				boolean canNotChange = false;
				String msg = null;
				if (!jcsStatus.equals("Q") && !jcsStatus.equals("S") && !jcsStatus.equals("N")) {
					canNotChange = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus;
				}
				if (!taskStatus.equals("W")) {
					canNotChange = true;
					msg = "Unsuppoted taskstatus : " + taskStatus;
				}
				if (canNotChange) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be changed, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			dbTask.changeTXDate(connection, new ArrayList<>(taskUids), txDate);
			return taskUids;
		}
	}

	/**
	 * Sets TimeWindowBegin and TimeWindowEnd on J, X and Y tasks. Each end must lie in 0..1439
	 * inclusive; the two ends are checked separately, not against each other.
	 */
	public Set<String> changeTimeWindow(Set<String> taskUids, Integer timeWindowBegin, Integer timeWindowEnd, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		if (timeWindowBegin == null || timeWindowBegin < 0 || timeWindowBegin > 1439) {
			throw new JCSRuntimeException("Invalid value of TimeWindowBegin : " + timeWindowBegin);
		}
		if (timeWindowEnd == null || timeWindowEnd < 0 || timeWindowEnd > 1439) {
			throw new JCSRuntimeException("Invalid value of TimeWindowEnd : " + timeWindowEnd);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String taskType = taskDto.tasktype;
				boolean canNotChange = false;
				String msg = null;
				// Only the task type is checked; the task's status does not matter for this
				// change.
				if (!taskType.equals("J") && !taskType.equals("X") && !taskType.equals("Y")) {
					canNotChange = true;
					msg = "Unsuppoted tasktype : " + taskType;
				}
				if (canNotChange) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be changed, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			dbTask.changeTimeWindow(connection, new ArrayList<>(taskUids), timeWindowBegin, timeWindowEnd);
			return taskUids;
		}
	}

	/**
	 * Sets the priority of J, X and Y tasks; accepted values run from 1 to 199 inclusive, so 0 and
	 * 200 are rejected with different messages.
	 */
	public Set<String> changePriority(Set<String> taskUids, int priority, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		if (priority <= 0) {
			throw new JCSRuntimeException("Priority minimum is 1!");
		}
		if (priority > 199) {
			throw new JCSRuntimeException("Priority maxmum is 199!");
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String taskType = taskDto.tasktype;
				boolean canNotChange = false;
				String msg = null;
				if (!taskType.equals("J") && !taskType.equals("X") && !taskType.equals("Y")) {
					canNotChange = true;
					msg = "Unsuppoted tasktype : " + taskType;
				}
				if (canNotChange) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be changed, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			dbTask.changePriority(connection, new ArrayList<>(taskUids), priority);
			return taskUids;
		}
	}

	/**
	 * Marks tasks as successful when their status allows it, optionally advances the stored
	 * transaction date per job, flow or DAG, then signals stream successors and moves each task to
	 * the task log.
	 */
	public Set<String> changeToSuccess(Set<String> taskUids, boolean updateTxDate, User user, String ip)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String jcsStatus = taskDto.jcsstatus;
				String taskStatus = taskDto.taskstatus;
				boolean canNotChange = false;
				String msg = null;
				// A task passes when taskstatus is E or T, or when jcsstatus is S and taskstatus
				// is neither S nor O. Examples: S with W passes, Q with E passes, Q with W fails,
				// S with O fails.
				if (!taskStatus.equals("E") && !taskStatus.equals("T") && !(jcsStatus.equals("S") && !taskStatus.equals("S") && !taskStatus.equals("O"))) {
					canNotChange = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus + ", or taskstatus : " + taskStatus;
				}
				if (canNotChange) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be changed, reason : "
							+ msg);
				}
			}
			// Two right codes, 4 and 2, are passed here where the other mutators pass only 4; how
			// several codes combine is decided by AccessRightUtil.
			permissionCheck(taskDtos, user, 4, 2);

			// The reason records the user id, the ip argument and the current time as returned by
			// dateUtil.
			String reason = "Change to success by user " + user.getUserid() + " from " + ip + " at " + dateUtil.getCurrentTime();
			dbTask.changeToSuccess(connection, new ArrayList<>(taskUids), reason);
			// The dates used come from the rows loaded before changeToSuccess, so the tx date
			// tables take the values the tasks had when selected.
			if (updateTxDate) {
				Map<String, String> maxTxDateMap = new HashMap<>();
				Map<String, TaskDTO> taskDtoMap = new HashMap<>();
				taskDtos.forEach(taskDto -> {
					// Picks, per jobandflowuid, the task with the greatest txdate by string order;
					// starting from an empty string lets the first non-empty date of each uid win.
					// For tx dates in the checked yyyy-mm-dd layout, string order matches date
					// order. A null txdate fails with a NullPointerException.
					String txDate = maxTxDateMap.getOrDefault(taskDto.jobandflowuid, "");
					if (taskDto.txdate.compareTo(txDate) > 0) {
						maxTxDateMap.put(taskDto.jobandflowuid, taskDto.txdate);
						taskDtoMap.put(taskDto.jobandflowuid, taskDto);
					}
				});
				for (TaskDTO taskDto : taskDtoMap.values()) {
					String jobAndFlowUid = taskDto.jobandflowuid;
					String taskType = taskDto.tasktype;
					// J, X and Y tasks update the job tx date table, F the flow table and D the
					// DAG table; any other type is skipped without error.
					switch (taskType) {
					case "J":
					case "X":
					case "Y":
						dbJobTxDate.update(connection, jobAndFlowUid, taskDto.txdate, taskDto.taskdate, taskDto.tasktime);
						break;
					case "F":
						dbJobFlowTxDate.update(connection, jobAndFlowUid, taskDto.txdate, taskDto.taskdate, taskDto.tasktime);
						break;
					case "D":
						dbJobDAGTxDate.update(connection, jobAndFlowUid, taskDto.txdate, taskDto.taskdate, taskDto.tasktime);
						break;
					}
				}
			}
			// For each input uid, including any that matched no row, the downstream signal is sent
			// before the row is moved to the task log.
			for (String taskUid : taskUids) {
				dbTask.signalStreamJobByUpstreamTaskUID(connection, taskUid);
				dbTask.moveTaskToTaskLog(connection, taskUid);
			}
			return taskUids;
		}
	}

	/**
	 * Resumes tasks, requiring jcsstatus S on every task found; the taskstatus only appears in the
	 * error message.
	 */
	public Set<String> resumeTasks(Set<String> taskUids, User user)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String jcsStatus = taskDto.jcsstatus;
				String taskStatus = taskDto.taskstatus;
				boolean canNotSuspend = false;
				String msg = null;
				if (!jcsStatus.equals("S")) {
					canNotSuspend = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus + " or taskstatus : " + taskStatus;
				}
				if (canNotSuspend) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be resumed, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			dbTask.resumeTask(connection, new ArrayList(taskUids));
			return taskUids;
		}
	}

	/**
	 * Suspends tasks whose jcsstatus is Q with taskstatus W, or whose taskstatus is X; the reason
	 * records user, ip and time.
	 */
	public Set<String> suspendTasks(Set<String> taskUids, User user, String ip)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				String jcsStatus = taskDto.jcsstatus;
				String taskStatus = taskDto.taskstatus;
				boolean canNotSuspend = false;
				String msg = null;
				if (!((jcsStatus.equals("Q") && taskStatus.equals("W")) || taskStatus.equals("X"))) {
					canNotSuspend = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus + " or taskstatus : " + taskStatus;
				}
				if (canNotSuspend) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be suspended, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			String reason = "Suspended by user '" + user.getUserid() + "' from " + ip + " at " + dateUtil.getCurrentTime();
			dbTask.suspendTask(connection, new ArrayList<>(taskUids), reason);
			return taskUids;
		}
	}

	/**
	 * Cancels tasks after a state check that also looks at the parent of X and Y tasks, then moves
	 * each canceled row to the log, replacing an existing log row when the move hits a duplicate
	 * key.
	 */
	public Set<String> cancelTasks(Set<String> taskUids, User user, String ip)
			throws SQLException {
		if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
			throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
		}
		try (Connection connection = getConnection()) {
			List<TaskDTO> taskDtos = dbTask.getRecordsByUids(connection, taskUids).stream()
					.map(this::convertToDTO)
					.collect(Collectors.toList());
			for (TaskDTO taskDto : taskDtos) {
				String taskUid = taskDto.taskuid;
				// Codes are upper-cased before comparison, so lower-case values stored in the row
				// are accepted too; nulls stay null and fail every equals test.
				String jcsStatus = taskDto.jcsstatus != null ? taskDto.jcsstatus.toUpperCase() : null;
				String taskStatus = taskDto.taskstatus != null ? taskDto.taskstatus.toUpperCase() : null;
				String taskType = taskDto.tasktype != null ? taskDto.tasktype.toUpperCase() : null;
				boolean canNotCancel = false;
				String msg = null;
				// Cancel is allowed for jcsstatus S with any taskstatus; Q with W; Q, N, L or X
				// with E; and N with T or W. Anything else is refused, for example Q with R or L
				// with W.
				if (!(("S".equals(jcsStatus))) && (!(("Q".equals(jcsStatus) && ("W".equals(taskStatus))))) &&
						(!(("Q".equals(jcsStatus) || "N".equals(jcsStatus) || "L".equals(jcsStatus) || "X".equals(jcsStatus)) && ("E".equals(taskStatus)))) &&
						(!(("N".equals(jcsStatus)) && ("T".equals(taskStatus) || "W".equals(taskStatus))))) {
					canNotCancel = true;
					msg = "Unsuppoted jcsstatus : " + jcsStatus + ", taskstatus : " + taskStatus;
				}
				// A job task inside a flow (X) or DAG (Y) cannot be canceled while its parent
				// task, found by FlowTaskUID, has taskstatus R. Concatenating with "" turns a
				// missing status into the text null, which is not R, so a parent without a status
				// does not block.
				if (!canNotCancel && (taskType.equals("X")||taskType.equals("Y")))
				{
					Map<String, Object> rec = new HashMap<String, Object>();
					String flowTaskUid = taskDto.flowtaskuid;
					dbTask.getRecord(connection, flowTaskUid, rec);
					String TaskStatus = "" + rec.get("TaskStatus");
					if (TaskStatus.equals("R"))
					{
						canNotCancel = true;
						msg = "Flow is still in execution!";
						if(taskType.equals("Y")) {
							msg = "JobDAG is still in execution!";
						}
					}
				}
				if (canNotCancel) {
					throw new JCSRuntimeException("Task : " + taskUid + " can not be canceled, reason : "
							+ msg);
				}
			}
			permissionCheck(taskDtos, user, 4);

			String reason = "Canceled by user '" + user.getUserid() + "' from " + ip + " at " + dateUtil.getCurrentTime();
			for (String taskUid : taskUids) {
				// cancelTask returns the updated row count; only when exactly one row changed is
				// the row moved, and any other count skips the move without error.
				int ret = dbTask.cancelTask(connection, taskUid, reason);
				if (ret == 1) {
					try {
						dbTask.moveFlowRecord(connection, taskUid);
					} catch (SQLException e) {
						// SQLSTATE 23505 is a unique-constraint violation: a log row for this uid
						// already exists, so it is deleted and a fresh cancel log row is inserted
						// from the uid instead. Any other SQL error is rethrown and ends the loop.
						if ("23505".equals(e.getSQLState())) {
							dbTaskLog.deleteRecord(connection, taskUid);
							dbTaskLog.insertCancelTaskLogByUuid(connection, taskUid);
						} else {
							throw e;
						}
					}
				}
			}
			return taskUids;
		}
	}

	/**
	 * Lists tasks in any of the given statuses. Validation upper-cases a copy of each code and
	 * requires one letter from TASK_STATUSES_SET, but the query receives the caller's original set
	 * with its original case.
	 */
	public List<TaskDTO> getTasksByTaskStatuses(Set<String> taskStatuses) throws SQLException {
		if (taskStatuses.isEmpty()) {
			throw new JCSRuntimeException("Unsupported taskstatus : empty");
		}
		Optional<String> unsupproted = taskStatuses.stream().map(String::toUpperCase)
				.filter(taskStatus -> taskStatus.length() != 1 || !TASK_STATUSES_SET.contains(taskStatus)).findAny();
		if (unsupproted.isPresent()) {
			throw new JCSRuntimeException("Unsupported taskstatus : " + unsupproted.get());
		}
		try (Connection connection = getConnection()) {
			return dbTask.getRecordsByTaskStatuses(connection, taskStatuses).stream()
																.map(this::convertToDTO)
																.collect(Collectors.toList());
		}
	}

	public List<TaskDTO> getTasksByTaskStatusesAndTaskDateTime(Set<String> taskStatuses, Integer taskDate, Integer taskTime) throws SQLException {
		if (taskStatuses.isEmpty()) {
			throw new JCSRuntimeException("Unsupported taskstatus : empty");
		}
		if (!dateUtil.checkTaskDate(taskDate) || !dateUtil.checkTaskTime(taskTime)) {
			throw new JCSRuntimeException("Invalid value of taskdate : " + taskDate + ", or tasktime : " + taskTime);
		}
		Optional<String> unsupproted = taskStatuses.stream().map(String::toUpperCase)
				.filter(taskStatus -> taskStatus.length() != 1 || !TASK_STATUSES_SET.contains(taskStatus)).findAny();
		if (unsupproted.isPresent()) {
			throw new JCSRuntimeException("Unsupported taskstatus : " + unsupproted.get());
		}
		try (Connection connection = getConnection()) {
			return dbTask.getRecordsByTaskStatusesAndTaskDateTime(connection, taskStatuses, taskDate, taskTime).stream()
																.map(this::convertToDTO)
																.collect(Collectors.toList());
		}
	}

	/**
	 * Counts tasks with one status and returns the count column as a string. The status is not
	 * checked against TASK_STATUSES_SET; an empty value is rejected and a null one fails on
	 * isEmpty.
	 */
	public String getTaskCountByTaskStatus(String taskStatus) throws SQLException {
		if (taskStatus.isEmpty()) {
			throw new JCSRuntimeException("Unsupported taskstatus : empty");
		}
		String sql = "SELECT count(taskuid) FROM task WHERE taskstatus = ?;";
		try (Connection connection = ConnectionUtil.getConnection()) {
			// Auto-commit is switched off around the query, together with a fetch size, and the
			// finally block restores the caller's setting even when the query fails.
			boolean autoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setFetchSize(1024);
				ps.setString(1, taskStatus);
				try (ResultSet rs = ps.executeQuery()) {
					// A count query yields one row, so the result of next is not checked.
					rs.next();
					return rs.getString("count");
				}
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Returns tasks awaiting confirmation sorted by task date-time. The key multiplies the
	 * yyyymmdd date by 1000000 so the six-digit hhmmss time fills the low digits, e.g. date D with
	 * time 93000 gives D*1000000 + 93000; a null date or time counts as 0, so such tasks sort
	 * first.
	 */
	public List<TaskDTO> getNeedConfirmationTasks() throws SQLException {
		try (Connection connection = getConnection()) {
			return dbTask.getNeedConfirmationRecords(connection).stream()
								.map(this::convertToDTO)
								.sorted(Comparator.comparing(t -> (t.taskdate == null ? 0 : t.taskdate) * 1000000L + (t.tasktime == null ? 0 : t.tasktime)))
								.collect(Collectors.toList());
		}
	}

	/**
	 * Confirms one task. Only tasks whose ConfirmJob is 11 or 21 and whose status is W or P
	 * qualify; the second character is then set to 2, so 11 becomes 12 and 21 becomes 22, and a
	 * second confirm of the same task fails the first check.
	 */
	public String confirmTask(String taskUid, User user)
			throws SQLException {
		try (Connection connection = getConnection()) {
			Map<String, Object> record = new HashMap<>();
			dbTask.getRecord(connection, taskUid, record);
			// getRecord fills the map, and an empty map means no such task. The uid format is not
			// checked here.
			if (record.isEmpty()) {
				throw new JCSRuntimeException("Can not find task of taskuid : " + taskUid);
			}
			String confirmJob = (String)record.get("ConfirmJob");
			String taskStatus = (String)record.get("TaskStatus");
			if (!(("11".equals(confirmJob) || "21".equals(confirmJob)) && ("W".equals(taskStatus) || "P".equals(taskStatus)))) {
				throw new JCSRuntimeException("Confirm Status Error : This task can not be confirmed!");
			}
			String jobAndFlowUid = (String)record.get("JobAndFlowUID");
			String taskType = (String)record.get("TaskType");
			// The run, rerun and modify rights are passed together to checkJobAndFlowRight, which
			// decides how they combine.
			if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, AccessRightUtil.RIGHT_RUN, AccessRightUtil.RIGHT_RERUN, AccessRightUtil.RIGHT_MODIFY)) {
				throw new AccessDeniedException("Permission deny!");
			}
			confirmJob = confirmJob.substring(0, 1) + "2";
			String sql = "UPDATE Task SET ConfirmJob = ? WHERE TaskUID = ?;";
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setString(1, confirmJob);
				ps.setString(2, taskUid);
				int rowCount = ps.executeUpdate();
				// Exactly one row must change; zero or several rows raise an error, and no
				// rollback is issued here.
				if (rowCount != 1) {
					throw new JCSRuntimeException("Unexpected sql update return row count : " + rowCount);
				}
			}
			return taskUid;
		}
	}

	/**
	 * Applies one time window to every task of a job found by uid. Only type J, compared
	 * case-insensitively, is handled; F, D and all other types throw. The run right is checked
	 * before the job's existence.
	 */
	public List<String> changeTimeWindow(String jobAndFlowUid, String taskType, Integer timeWindowBegin, Integer timeWindowEnd, User user)
			throws SQLException {
		if (timeWindowBegin == null || timeWindowBegin < 0 || timeWindowBegin > 1439) {
			throw new JCSRuntimeException("Invalid value of TimeWindowBegin : " + timeWindowBegin);
		}
		if (timeWindowEnd == null || timeWindowEnd < 0 || timeWindowEnd > 1439) {
			throw new JCSRuntimeException("Invalid value of TimeWindowEnd : " + timeWindowEnd);
		}
		try (Connection connection = getConnection()) {
			switch (taskType.toUpperCase()) {
			case "J" :
				if (!accessRightUtil.checkJobPermission(jobAndFlowUid, user, AccessRightUtil.RIGHT_RUN)) {
					throw new AccessDeniedException("Permission deny!");
				}

				if (!dbJob.isJobUidExisting(connection, jobAndFlowUid)) {
					throw new JCSRuntimeException("Job does not exist!");
				}
				Vector<Map<String, Object>> records = new Vector<>();
				// Only the TaskUID and Priority columns are read; collecting the ordered Vector
				// stream keeps the Vector's order even in parallel, and an empty list still
				// reaches the DAO call and is returned.
				dbTask.getRecordsByUuidEx(connection, jobAndFlowUid, records, Arrays.asList("TaskUID", "Priority"));
				List<String> taskUids = records.parallelStream()
																		.map(record -> (String)record.get("TaskUID"))
																		.collect(Collectors.toList());
				dbTask.changeTimeWindow(connection, taskUids, timeWindowBegin, timeWindowEnd);
				return taskUids;
			case "F" :
			case "D" :
			default :
				throw new JCSRuntimeException("Unsuppoted TaskType : " + taskType);
			}
		}
	}

	/**
	 * Same flow as the job-wide changeTimeWindow, setting a priority of 1..199 on every task of
	 * the job instead.
	 */
	public List<String> changePriority(String jobAndFlowUid, String taskType, int priority, User user)
			throws SQLException {
		if (priority <= 0) {
			throw new JCSRuntimeException("Priority minimum is 1!");
		}
		if (priority > 199) {
			throw new JCSRuntimeException("Priority maxmum is 199!");
		}
		try (Connection connection = getConnection()) {
			switch (taskType.toUpperCase()) {
			case "J" :
				if (!accessRightUtil.checkJobPermission(jobAndFlowUid, user, AccessRightUtil.RIGHT_RUN)) {
					throw new AccessDeniedException("Permission deny!");
				}
				if (!dbJob.isJobUidExisting(connection, jobAndFlowUid)) {
					throw new JCSRuntimeException("Job does not exist!");
				}
				Vector<Map<String, Object>> records = new Vector<>();
				dbTask.getRecordsByUuidEx(connection, jobAndFlowUid, records, Arrays.asList("TaskUID", "Priority"));
				List<String> taskUids = records.parallelStream()
																		.map(record -> (String)record.get("TaskUID"))
																		.collect(Collectors.toList());
				dbTask.changePriority(connection, taskUids, priority);
				return taskUids;
			case "F" :
			case "D" :
			default :
				throw new JCSRuntimeException("Unsuppoted TaskType : " + taskType);
			}
		}
	}

	/**
	 * Runs one task without an explicit transaction. Unlike the list form, this path does not
	 * reject createdownstream, so a single run may also generate downstream tasks.
	 */
	public String runTask(RunTaskDTO runTaskDto, User user)
			throws SQLException {
		List<RunTaskDTO> runTaskDtos = Arrays.asList(runTaskDto);
		runTaskFormatCheck(runTaskDtos);
		try (Connection connection = getConnection()) {
			runTaskPermissionCheckAndBypassErrorMakeup(connection, runTaskDtos, user);
			// The private runTasks adds the new task's uid first, so get(0) is the task just
			// created.
			return runTasks(connection, runTaskDtos, user.getUserid()).get(0);
		}
	}

	/**
	 * Runs several tasks in one transaction: all rows, dependency rules and resumes commit
	 * together, or a failure in any step rolls all of them back. createdownstream is refused for
	 * the whole batch.
	 */
	public List<String> runTasks(List<RunTaskDTO> runTaskDtos, User user)
			throws SQLException {
		RunTaskDTO downStreamCheck = runTaskDtos.parallelStream()
														.filter(t -> Boolean.TRUE.equals(t.createdownstream))
														.findAny()
														.orElse(null);
		if (downStreamCheck != null) {
			throw new JCSRuntimeException("This method does not support createdownstream!");
		}
		runTaskFormatCheck(runTaskDtos);
		try (Connection connection = getConnection()) {
			boolean autoCommit = connection.getAutoCommit();
			try {
				// Auto-commit is switched off for the whole batch and restored in finally,
				// whatever the outcome.
				connection.setAutoCommit(false);
				runTaskPermissionCheckAndBypassErrorMakeup(connection, runTaskDtos, user);
				List<String> taskUids = runTasks(connection, runTaskDtos, user.getUserid());
				connection.commit();
				return taskUids;
			} catch (Exception e) {
				connection.rollback();
				throw e;
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Creates one job task per entry from entity, category and job names, with fixed run options.
	 * Entries are handled in list order on one connection, with no commit or rollback calls here.
	 * Any exception, including access denial, comes out as a JCSRuntimeException. The result joins
	 * the uids of successful inserts, each followed by " / ".
	 */
	public String groupRunTask(List<GroupRunTaskDTO> groupRunTaskDTO, User user) {
		StringBuffer retTaskuids = new StringBuffer();
		StringBuffer taskuid = new StringBuffer();
		Connection conn = null;
		try {
			conn = getConnection();
			for (GroupRunTaskDTO groupRunTaskDTO1 : groupRunTaskDTO) {
				String txdate = groupRunTaskDTO1.txdate;
				// Each entry needs a valid txdate and non-blank names; names are upper-cased
				// before lookup.
				if (null == txdate || !dateUtil.checkTxDate(txdate)) {
					throw new JCSRuntimeException("TxDate format error!");
				}
				String entityname = groupRunTaskDTO1.entityname;
				if (null == entityname || entityname.trim().equals("")) {
					throw new JCSRuntimeException("Entity Name can not be empty!");
				}
				entityname = entityname.toUpperCase();
				String categoryname = groupRunTaskDTO1.categoryname;
				if (null == categoryname || categoryname.trim().equals("")) {
					throw new JCSRuntimeException("Category Name can not be empty!");
				}
				categoryname = categoryname.toUpperCase();
				String jobname = groupRunTaskDTO1.jobname;
				if (null == jobname || jobname.trim().equals("")) {
					throw new JCSRuntimeException("Job Name can not be empty!");
				}
				jobname = jobname.toUpperCase();
				Boolean jobstream = groupRunTaskDTO1.jobstream;
				if (null == jobstream) {
					jobstream = false;
				}
				Boolean jobdependency = groupRunTaskDTO1.jobdependency;
				if (null == jobdependency) {
					jobdependency = false;
				}
				// bypasserror stays null when not sent, so the job's own setting can be used
				// below.
				Boolean bypasserror = groupRunTaskDTO1.bypasserror;
				// The database clock, not the JVM clock, gives the default task date and time for
				// this entry.
				String now = dbTask.selectNow(conn);
				// The substrings assume a yyyy-mm-dd hh:mm:ss prefix: a time part of 08:05:09
				// gives nowtime 080509, which parses to the Integer 80509.
				String nowdate = now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10);
				String nowtime = now.substring(11, 13) + now.substring(14, 16) + now.substring(17, 19);
				Integer date 	= Integer.valueOf(nowdate);// default yyyymmdd
				Integer time 	= Integer.valueOf(nowtime);// default hhmmss
				String virsysdate = groupRunTaskDTO1.virtualsystemdate;// yyyy-mm-dd
				// A blank virtual system date defaults to the database date, the first ten
				// characters of now.
				if (null == virsysdate || virsysdate.trim().equals("")) {
					virsysdate = now.substring(0, 10);
				}
				if (!dateUtil.checkTxDate(virsysdate)) {
					throw new JCSRuntimeException("Invalid value of VirtualSystemDate : " + virsysdate);
				}
				String ndate = groupRunTaskDTO1.specialdate;
				// A special date in yyyy-mm-dd form replaces the default date; one that fails
				// checkTxDate is ignored without error.
				if (null != ndate) {
					if (dateUtil.checkTxDate(ndate)) {
						try {
							date = Integer.valueOf(ndate.substring(0, 4) + ndate.substring(5, 7) + ndate.substring(8,10));// yyyymmdd
						} catch (Exception e) {
						}
					}
				}
				String ntime = groupRunTaskDTO1.specialtime;// 13:09
				// A special time must be exactly five characters; HH:MM becomes HHMM00, e.g. 13:09
				// gives 13*10000 + 9*100 = 130900. Parse errors leave the default time.
				if (null != ntime && ntime.length() == 5)
				{
					String[] hour_min = ntime.split(":"); 
					try {
						int hour = Integer.valueOf(hour_min[0]);
						int min = Integer.valueOf(hour_min[1]);
						int specifyTime = hour*10000 + min*100;// hhmmss
						time = specifyTime; 
					} catch (Exception e) {
					}
				}

				// Resolves the entity, then the category within that entity, then the job within
				// that category; each missing level aborts with its own message.
				Map<String, Object> entityRecord = new HashMap<String, Object>();
				dbBusEntiry.getRecordByName(conn, entityname, entityRecord);
				if (entityRecord.size() <= 0) {
					throw new JCSRuntimeException("Entity does not exist!");

				}
				String entityuid = (String) entityRecord.get("BusEntityUID");

				Map<String, Object> categoryRecord = new HashMap<String, Object>();
				dbJobCategory.getRecordByNameInEntity(conn, entityuid, categoryname, categoryRecord);
				if (categoryRecord.size() <= 0) {
					throw new JCSRuntimeException("Category does not exist!");
				}

				String categoryuid = (String) categoryRecord.get("CategoryUID");

				Map<String, Object> jobRecord = new HashMap<String, Object>();
				dbJob.getRecordByNameInCategory(conn, categoryuid, jobname, jobRecord);
				if (jobRecord.size() <= 0) {
					throw new JCSRuntimeException("Job does not exist!");
				}

				String jobuid = (String) jobRecord.get("JobUID");
				String job_bypasserror = (String) jobRecord.get("BypassError");
				// Task BypassError: a null request takes the job's value, true gives 1 and false
				// gives 0.
				String task_bypasserror = "0";
				if(null == bypasserror) {
					task_bypasserror = job_bypasserror;
				}else if(bypasserror) {
					task_bypasserror = "1";
				}
				// The run right is checked against the resolved entity, category and job uids.
				if (!accessRightUtil.checkJobAndFlowRight(entityuid, categoryuid, jobuid, user, AccessRightUtil.RIGHT_RUN)) {
					throw new AccessDeniedException("Permission deny!");
				}

				// Both flags are fixed to true, so the run-option and XMLData blocks below always
				// run.
				boolean xmldataFlag = true;
				boolean runOptionFlag = true;

				Map<String, Object> record = new HashMap<String, Object>();
				record.put("TaskType", "J");
				record.put("RunningCount", 0);
				record.put("JobAndFlowUID", jobuid);
				// The literal *TaskConsole* is stored in FrequencyUID for tasks made here and in
				// runTasks; stream successors get *JobStream* instead.
				record.put("FrequencyUID", "*TaskConsole*");
				record.put("TaskDate", date);
				record.put("TaskTime", time);
				record.put("DownStream", (jobstream) ? "1" : "0");
				// The task starts with JCSStatus S and TaskStatus W and is resumed only after its
				// dependency rules are copied at the end of the loop.
				record.put("JCSStatus", "S");
				record.put("TaskStatus", "W");
				record.put("TXDate", txdate);
				record.put("BypassError", task_bypasserror);
				record.put("RerunStep", 0);
				record.put("ExternalId", user.getUserid());

				if (runOptionFlag) {
					// Fixed options: priority 1 and the full 0..1439 time window.
					record.put("Priority", 1);
					record.put("TimeWindowBegin", 0);
					record.put("TimeWindowEnd", 1439);
				}

				// XMLData carries the virtual system date as the virtualsysdate stream property,
				// the same property reRunTask rewrites.
				if (xmldataFlag) {
					// Set virsysdate into XmlData.
					record.put(
							"XMLData",
							"<xmldata><vars><prop name=\"...\" value=\"\"/></vars>"
							+ "<stream><prop name=\"virtualsysdate\" value=\""+ virsysdate	+"\"/></stream></xmldata>"
									);
				}

				record.put("Reason", "");
				if (jobdependency != null && jobdependency) {
					record.put("FlowDependency", "1");
				} else {
					record.put("FlowDependency", "0");
				}

				// The shared buffer is cleared before each insert, which writes the new task uid
				// into it.
				taskuid.setLength(0);
				int ret = dbTask.insertRecord(conn, record, taskuid);

				// Only inserts reporting a positive row count add their uid to the result text.
				if (ret > 0) {
					retTaskuids.append(taskuid + " / " );
				}
				
				// Copies the job's active dependency rules onto the new task in one INSERT ...
				// SELECT.
				if (jobdependency != null && jobdependency) {
					String sqltext = "INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, "
							+ "Synchronized, Major) SELECT '"+ taskuid.toString() +"', DepJobUID, Activate, Rule, "
							+ "Synchronized, Major FROM JobDependencyRule WHERE JobUID='"+ jobuid +"' AND Activate='1';";
					DBUtility.executeUpdate(conn, sqltext, new String[0], record);
				}

				// The task is resumed whatever count the insert reported.
				dbTask.resumeTask(conn, taskuid.toString());
			}
		} catch (Exception e1) {
			throw new JCSRuntimeException(e1);
		} finally {
			// Close failures are swallowed so they cannot replace the method's result or its
			// exception.
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException e) {
				}
		}

		return retTaskuids.toString();
	}

	/**
	 * Reruns tasks one by one, each on its own connection; the first failure stops the loop and is
	 * rethrown with the task uid in front, while earlier reruns stay done. Returns the requested
	 * uids as a set, so duplicates in the list collapse.
	 */
	public Set<String> reRunTasks(List<ReRunTaskDTO> reRunTaskDtos, User user) throws SQLException {
		for (ReRunTaskDTO reRunTaskDto : reRunTaskDtos) {
			try {
				reRunTask(reRunTaskDto, user);
			} catch (SQLException e) {
				// The new SQLException keeps the original as its cause.
				throw new SQLException("taskuid : " + reRunTaskDto.taskuid, e);
			} catch (JCSRuntimeException e) {
				// Here the original exception's text is folded into the message rather than
				// chained as a cause.
				throw new JCSRuntimeException("taskuid : " + reRunTaskDto.taskuid + ", " + e);
			}
		}
		return reRunTaskDtos.stream()
				.map(r -> r.taskuid)
				.collect(Collectors.toSet());
	}

	/**
	 * Re-queues an existing task by rewriting its record: bumps RunningCount, resets statuses,
	 * sets stream and rerun options, updates the virtual system date in XMLData and hands the
	 * record to dbTask.rerunTask.
	 */
	public String reRunTask(ReRunTaskDTO reRunTaskDto, User user)
			throws SQLException {
		String taskuid = reRunTaskDto.taskuid;

		Connection conn = null;
		try {
			if (null == taskuid || taskuid.trim().equals("")) {
				throw new JCSRuntimeException("Task Uid can not be empty!");
			}

			Boolean jobstream = Boolean.TRUE.equals(reRunTaskDto.jobstream);
			Boolean singlestep = Boolean.TRUE.equals(reRunTaskDto.singlestep);
			Boolean withSuspend = Boolean.TRUE.equals(reRunTaskDto.withsuspend);
			// A missing rerun step means 0 and anything below -1 is raised to -1, so -5 becomes
			// -1; larger values pass unchanged.
			int reRunStep = reRunTaskDto.rerunstep == null ? 0 : reRunTaskDto.rerunstep;
			if (reRunStep < -1) {
				reRunStep = -1;
			}

			try {
				conn = getConnection();

				// check the uUID is existed
				Map<String, Object> record = new HashMap<String, Object>();

				boolean xmldataFlag = true;

				String virsysdate = reRunTaskDto.virtualsystemdate;
				if (null == virsysdate || virsysdate.trim().equals("")) {
					// set it to now(db)
					String now = dbTask.selectNow(conn);
					// A blank virtual system date defaults to the database date.
					virsysdate = now.substring(0, 10);
				}
				if (!dateUtil.checkTxDate(virsysdate)) {
					throw new JCSRuntimeException("Invalid value of VirtualSystemDate : " + virsysdate);
				}

				// xmldataFlag is fixed to true, so the XML-aware loader is always used and the
				// else branch does not run.
				if (xmldataFlag) {
					dbTask.getRecordXMLData(conn, taskuid, record);
				} else {
					dbTask.getRecord(conn, taskuid, record);
				}

				if (record.size() < 1) {
					throw new JCSRuntimeException("Task Uid does not exist!");
				}

				String taskType 		= (String) record.get("TaskType");
				// Only J, F and D tasks can be rerun; X and Y rows are refused here.
				if (!"J".equals(taskType) && !"F".equals(taskType) && !"D".equals(taskType)) {
					throw new JCSRuntimeException("Unsupported TaskType : " + taskType);
				}
				String jobAndFlowUid = (String) record.get("JobAndFlowUID");
				if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, AccessRightUtil.RIGHT_RERUN)) {
					throw new AccessDeniedException("Permission deny!");
				}

				// RunningCount must be present as an Integer; it goes up by one, e.g. 2 becomes 3.
				Integer rcount = (Integer) record.get("RunningCount");
				record.put("RunningCount", ++rcount);

				// Job tasks go back to W with jcsstatus S when withsuspend is set and Q otherwise;
				// flow and DAG parents get taskstatus X and jcsstatus N instead.
				if (!taskType.equals("F") && !taskType.equals("D")) {
					record.put("TaskStatus", "W");
					if (withSuspend) {
						record.put("JcsStatus", "S");
					} else {
						record.put("JcsStatus", "Q");
					}
				} else {
					record.put("TaskStatus", "X");
					record.put("JcsStatus", "N");
				}

				record.put("DownStream", (jobstream) ? "1" : "0");
				record.put("RerunStep", reRunStep);

				if (xmldataFlag) {
					String xmlData = (String) record.get("XMLData");
					if (xmlData != null && !xmlData.equals("")) {
						// Replaces the old date by splicing: 23 characters past the start of
						// virtualsysdate is the first character of its value, and secondPlace - 1
						// is the closing quote before /></stream>. Example:
						// value="OLD"/></stream></xmldata> becomes
						// value="NEW"/></stream></xmldata>. Anything after </xmldata> is dropped,
						// and if any marker is missing the XML is kept as is.
						int firstPlace 		= xmlData.indexOf("virtualsysdate");
						int secondPlace 	= xmlData.indexOf("/></stream>");
						int endPlace 		= xmlData.indexOf("</xmldata>");
						if (firstPlace != -1 && secondPlace != -1 && endPlace != -1) {
							xmlData = xmlData.substring(0, firstPlace + 23) + virsysdate // 23 is the len of "virtualsysdate\" value=\""
								+ xmlData.substring(secondPlace - 1, endPlace + 10); // 10 is the len of "</xmldata>"
						}
					} else {
						// A null or empty XMLData is stored as empty before the rerun property is
						// set.
						xmlData = "";
					}

					// The rerun property in XMLData follows singlestep; only a single-step rerun
					// gets the Reason text.
					if (singlestep) {
						xmlData = new XMLDataUtility().updateXMLDataRerunProp(xmlData, true);
						record.put("Reason", "Single Step.");
					} else {
						xmlData = new XMLDataUtility().updateXMLDataRerunProp(xmlData, false);
					}
					record.put("XMLData", xmlData);
				}

				// All changes reach the database through this one rerunTask call with the
				// rewritten record.
				dbTask.rerunTask(conn, record);
			} catch (SQLException e) {
				throw e;
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException sqle) {
					}
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return taskuid;
	}

	/**
	 * Deprecated single-task cancel: requires the run right, a non-null jcsstatus other than C, a
	 * taskstatus other than R or S, and for X tasks a parent not in R. On success it writes a
	 * cancel log row and deletes canceled rows through calls that take no task uid.
	 */
	@Deprecated
	public String cancelTask(String taskuid, User user)
			throws SQLException {
		Connection conn = null;
		try {
			if (null == taskuid || taskuid.trim().equals("")) {
				throw new JCSRuntimeException("Task Uid can not be empty!");
			}
			try {
				conn = getConnection();
				Map<String, Object> record = new HashMap<String, Object>();
				dbTask.getRecord(conn, taskuid, record);
				if (record.size() < 1) {
					throw new JCSRuntimeException("Task Uid does not exist!");
				}

				String jobAndFlowUID = (String) record.get("JobAndFlowUID");
				String taskType = (String) record.get("TaskType");
				if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUID, taskType, user, AccessRightUtil.RIGHT_RUN)) {
					throw new AccessDeniedException("Permission deny!");
				}

				String taskStatus = (String) record.get("TaskStatus");
				String jcsStatus = (String) record.get("JCSStatus");
				if (jcsStatus == null || jcsStatus.equals("C")) {
					throw new JCSRuntimeException("Cancel Fail! JCS Status = " + jcsStatus);
				}

				// taskstatus must be present; a null value fails here with a NullPointerException.
				if (taskStatus.equals("R") || taskStatus.equals("S")) {
					throw new JCSRuntimeException("Cancel Fail! Task Status = " + taskStatus + " JCS Status = "
							+ jcsStatus);
				}

				// a job inside a flow can not be canceled while the flow task is running
				if ("X".equals(taskType)) {
					String flowTaskUid = (String) record.get("FlowTaskUID");
					Map<String, Object> flowtask_rec = new HashMap<String, Object>();
					dbTask.getRecord(conn, flowTaskUid, flowtask_rec);

					String flowtask_TaskStatus = "" + flowtask_rec.get("TaskStatus");
					if (flowtask_TaskStatus.equals("R")) {
						throw new JCSRuntimeException("Cancel Fail! Flow Task Status is R(Running)");
					}
				}

				String localip = "Restful Web Service API";
				String reason = "Canceled by user '" + user.getUserid() + "' from " + localip;

				int ret = dbTask.cancelTask(conn, taskuid, reason);
				// A zero row count from cancelTask is reported as an unknown failure.
				if (ret > 0) {
					// move canceled task to tasklog
					dbTaskLog.insertCancelTaskLog(conn);

					// delete canceled task from task
					dbTask.deleteCancelTask(conn);
				} else {
					throw new JCSRuntimeException("Cancel Task Unknow Fail!");
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException sqle) {
					}
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return taskuid;
	}

	/**
	 * Stops one running task, then walks every task of the same job or flow from the last element
	 * to the first and stops each in status R, ignoring failures on those so one bad row does not
	 * stop the rest.
	 */
	public String stopTask(String taskuid, User user)
			throws SQLException {

		Connection conn = null;
		try {
			if (null == taskuid || taskuid.trim().equals("")) {
				throw new JCSRuntimeException("Task Uid can not be empty!");
			}
			try {
				conn = getConnection();
				Map<String, Object> record = new HashMap<String, Object>();
				dbTask.getRecord(conn, taskuid, record);
				if (record.size() < 1) {
					throw new JCSRuntimeException("Task Uid does not exist!");
				}

				String jobAndFlowUid = (String)record.get("JobAndFlowUID");
				String taskType = (String)record.get("TaskType");
				if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, AccessRightUtil.RIGHT_RUN)) {
					throw new AccessDeniedException("Permission deny!");
				}

				String taskStatus = (String) record.get("TaskStatus");
				String jcsStatus = (String) record.get("JCSStatus");
				// Same stoppable rule as stopTasks: taskstatus R and jcsstatus not X.
				if (!"R".equals(taskStatus) || "X".equals(jcsStatus)) {
					throw new JCSRuntimeException("Stop Fail! Task Status = " + taskStatus + " JCS Status = "
							+ jcsStatus);
				}

				dbTask.stopTask(conn, taskuid);
				Vector<Map<String, Object>> taskVector = new Vector<Map<String, Object>>();
				dbTask.getRecordsByUuid(conn, jobAndFlowUid, taskVector);
				if (!taskVector.isEmpty()) {
					for (int i = taskVector.size() - 1; i >= 0; --i) {
						final Map<String, Object> taskMap = taskVector.get(i);
						String _taskStatus = (String) taskMap.get("TaskStatus");
						String _taskuid = (String) taskMap.get("TaskUID");

						if ("R".equalsIgnoreCase(_taskStatus)) {
							try {
								dbTask.stopTask(conn, _taskuid);
							} catch (SQLException e) {
							}
						}
					}
				}

			} catch (SQLException e) {
				throw e;
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException sqle) {
					}

			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return taskuid;
	}

	/**
	 * Reads one task and converts it after the connection is closed; a blank uid or no matching
	 * row throws, and the uid format is not checked.
	 */
	public TaskDTO getTaskByTaskUid(String taskUid)
			throws SQLException {

		Map<String, Object> record = new HashMap<String, Object>();
		Connection conn = null;
		try {

			if (null == taskUid || taskUid.isEmpty()) {
				throw new JCSRuntimeException("Task Uid can not be empty!");
			}

			conn = getConnection();

			dbTask.getRecord(conn, taskUid, record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Task does not exist!");
			}
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}
		return convertToDTO(record);
	}

	/**
	 * Lists a job's or flow's tasks up to limit rows, adding the ProcessAddress column to the
	 * standard list when the table has it.
	 */
	public List<TaskDTO> getTasksByJobOrFlowUid(String joborflowuid, Integer limit)
			throws SQLException {

		List<TaskDTO> tasksDto = new ArrayList<TaskDTO>();
		Connection conn = null;
		try {

			if (null == joborflowuid || joborflowuid.isEmpty()) {
				throw new JCSRuntimeException("Job Or Flow Uid can not be empty!");
			}

			conn = getConnection();
			// Arrays.asList is fixed-size, so the column names are copied into an ArrayList before
			// ProcessAddress can be added.
			List<String> columnNames = new ArrayList<String>(Arrays.asList(IDBTask.COLUMN_NAMES));
			// The first call probes the schema and later calls use the cached answer; a failed
			// probe leaves the flag null, which Boolean.TRUE.equals treats as absent.
			if (hasProcessAddress == null) {
				testHasProcessAddress();
			}
			if (Boolean.TRUE.equals(hasProcessAddress)) {
				columnNames.add("ProcessAddress");
			}

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbTask.getRecordsByUuidEx(conn, joborflowuid, limit, records, columnNames);
			for (Map<String, Object> record : records) {
				tasksDto.add(convertToDTO(record));
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}

		}

		return tasksDto;
	}

	/**
	 * Membership is exact and case-sensitive, so r is rejected here while getTasksByTaskStatuses
	 * accepts it.
	 */
	public List<TaskDTO> getTasksByTaskStatus(String status)
			throws SQLException {

		List<TaskDTO> tasksDto = new ArrayList<TaskDTO>();
		Connection conn = null;
		try {
			if (null == status || status.isEmpty()) {
				throw new JCSRuntimeException("Task Status can not be empty!");
			}

			if (!TASK_STATUSES_SET.contains(status)) {
				throw new JCSRuntimeException("Task Status format error!");
			}

			conn = getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbTask.getRecordsByTaskStatus(conn, status, records);
			for (Map<String, Object> record : records) {
				tasksDto.add(convertToDTO(record));
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return tasksDto;
	}

	/**
	 * Lists tasks in one status with execution time between the two bounds; status W is refused in
	 * either case, and the end value Infinity passes null as the end, leaving the range open.
	 */
	public List<TaskDTO> getTasksByTaskStatusAndExeTime(String status, String startDateTime, String endDateTime)
			throws SQLException {

		List<TaskDTO> tasksDto = new ArrayList<TaskDTO>();
		Connection conn = null;
		try {
			if (null == status || status.isEmpty()) {
				throw new JCSRuntimeException("Task Status can not be empty!");
			}

			if (status.equalsIgnoreCase("W")) {
				throw new JCSRuntimeException("Waiting status can not be queried in this API!");
			}

			if (!TASK_STATUSES_SET.contains(status)) {
				throw new JCSRuntimeException("Task Status format error!");
			}

			if (null == startDateTime || startDateTime.isEmpty()) {
				throw new JCSRuntimeException("Start Date Time can not be empty!");
			}
			int[] start = dateUtil.parseDateTime(startDateTime);

			if (null == endDateTime || endDateTime.isEmpty()) {
				throw new JCSRuntimeException("End Date Time can not be empty!");
			}

			int[] end = null;
			// Only the word Infinity, after trimming, leaves end null; any other value must parse.
			if (!endDateTime.trim().equals("Infinity")) {
				end = dateUtil.parseDateTime(endDateTime);
			}

			conn = getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbTask.getRecordsByTaskStatusAndExeTime(conn, status, start, end, records);
			for (Map<String, Object> record : records) {
				tasksDto.add(convertToDTO(record));
			}

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return tasksDto;
	}

	/**
	 * Same checks as getTasksByTaskStatusAndExeTime, but filters on task time and allows status W.
	 */
	public List<TaskDTO> getTasksByTaskStatusAndTaskTime(String status, String startDateTime, String endDateTime)
			throws SQLException {
		List<TaskDTO> tasksDto = new ArrayList<TaskDTO>();
		Connection conn = null;
		try {
			if (null == status || status.isEmpty()) {
				throw new JCSRuntimeException("Task Status can not be empty!");
			}
			if (!TASK_STATUSES_SET.contains(status)) {
				throw new JCSRuntimeException("Task Status format error!");
			}
			if (null == startDateTime || startDateTime.isEmpty()) {
				throw new JCSRuntimeException("Start Date Time can not be empty!");
			}
			int[] start = dateUtil.parseDateTime(startDateTime);
			if (null == endDateTime || endDateTime.isEmpty()) {
				throw new JCSRuntimeException("End Date Time can not be empty!");
			}
			int[] end = null;
			if (!endDateTime.trim().equals("Infinity")) {
				end = dateUtil.parseDateTime(endDateTime);
			}
			conn = getConnection();

			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbTask.getRecordsByTaskStatusAndTaskTime(conn, status, start, end, records);
			for (Map<String, Object> record : records) {
				tasksDto.add(convertToDTO(record));
			}
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}
		return tasksDto;
	}

	/**
	 * Returns the status the DAO reports for a uid and a task type word from TASK_TYPES_SET, such
	 * as FlowJob; single letters like J are rejected.
	 */
	public String getTaskStatus(String uid, String tasktype)
			throws SQLException {

		String status = "";
		Connection conn = null;
		try {
			if (null == uid || uid.isEmpty()) {
				throw new JCSRuntimeException("Job Or Flow Uid can not be empty!");
			}

			if (null == tasktype || tasktype.isEmpty()) {
				throw new JCSRuntimeException("Task Type can not be empty!");
			}

			if (!TASK_TYPES_SET.contains(tasktype)) {
				throw new JCSRuntimeException("Task Type format error!!");
			}

			conn = getConnection();

			status = dbTask.getTaskStatusByJobFlowUid(conn, uid, tasktype);

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return status;
	}
	
	/**
	 * Returns the TaskStatus of one task by uid; when no row matches, the map stays empty and null
	 * is returned rather than the initial empty string.
	 */
	public String getTaskStatus(String uid)
			throws SQLException {

		String status = "";
		Connection conn = null;
		try {
			if (null == uid || uid.isEmpty()) {
				throw new JCSRuntimeException("Job Or Flow Uid can not be empty!");
			}
			conn = getConnection();

			Map<String, Object> record = new HashMap<String, Object>();
			dbTask.getRecord(conn, uid, record);
			status = (String) record.get("TaskStatus");

		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
		}

		return status;
	}
	
	/**
	 * Normalises each DTO in place and rejects the first invalid one: codes and names are
	 * upper-cased, null flags become false, and priority and time window default to 1, 0 and 1439.
	 * Later steps read these fields as primitives, so they rely on this method having run first.
	 */
	private void runTaskFormatCheck(List<RunTaskDTO> runTaskDtos) throws JCSRuntimeException {
		for (RunTaskDTO runTaskDto : runTaskDtos) {
			runTaskDto.tasktype = runTaskDto.tasktype == null ? null : runTaskDto.tasktype.toUpperCase();
			runTaskDto.entityname = runTaskDto.entityname == null ? null : runTaskDto.entityname.toUpperCase();
			runTaskDto.categoryname = runTaskDto.categoryname == null ? null : runTaskDto.categoryname.toUpperCase();
			runTaskDto.jobname = runTaskDto.jobname == null ? null : runTaskDto.jobname.toUpperCase();
			runTaskDto.jobstream = Boolean.TRUE.equals(runTaskDto.jobstream);
			runTaskDto.jobdependency = Boolean.TRUE.equals(runTaskDto.jobdependency);
			runTaskDto.priority = runTaskDto.priority == null ? 1 : runTaskDto.priority;
			runTaskDto.timewindowbegin = runTaskDto.timewindowbegin == null ? 0 : runTaskDto.timewindowbegin;
			runTaskDto.timewindowend = runTaskDto.timewindowend == null ? 1439 : runTaskDto.timewindowend;
			runTaskDto.skipsync = Boolean.TRUE.equals(runTaskDto.skipsync);
			runTaskDto.createdownstream = Boolean.TRUE.equals(runTaskDto.createdownstream);
			runTaskDto.usedownstreamjobdependency = Boolean.TRUE.equals(runTaskDto.usedownstreamjobdependency);

			// Name lookup is required when the uid is not a valid UUID or the type is blank, and
			// the type then defaults to J. Example: a valid uid sent with no type becomes a J task
			// but must still carry entity, category and job names.
			if (!StrUtil.checkUUID(runTaskDto.jobandflowuid) || !StringUtils.isNotBlank(runTaskDto.tasktype)) {
				runTaskDto.tasktype = StringUtils.isBlank(runTaskDto.tasktype) ? "J" : runTaskDto.tasktype;
				if (StringUtils.isBlank(runTaskDto.entityname)) {
					throw new JCSRuntimeException("Entity Name can not be empty!");
				}
				if (StringUtils.isBlank(runTaskDto.categoryname)) {
					throw new JCSRuntimeException("Category Name can not be empty!");
				}
				if (StringUtils.isBlank(runTaskDto.jobname)) {
					throw new JCSRuntimeException("Job Name can not be empty!");
				}
			}
			// Only J, F and D are accepted; a lower-case value was already upper-cased above.
			if (!runTaskDto.tasktype.equals("J") && !runTaskDto.tasktype.equals("F") &&
					!runTaskDto.tasktype.equals("D")) {
				throw new JCSRuntimeException("Invalid value of TaskType : " + runTaskDto.tasktype);
			}
			if (null == runTaskDto.txdate || !dateUtil.checkTxDate(runTaskDto.txdate)) {
				throw new JCSRuntimeException("TxDate format error!");
			}
			if (runTaskDto.priority <= 0) {
				throw new JCSRuntimeException("Priority minimum is 1!");
			}
			if (runTaskDto.priority > 199) {
				throw new JCSRuntimeException("Priority maxmum is 199!");
			}
			if (runTaskDto.timewindowbegin < 0 || runTaskDto.timewindowbegin > 1439) {
				throw new JCSRuntimeException("Invalid value of TimeWindowBegin : " + runTaskDto.timewindowbegin);
			}
			if (runTaskDto.timewindowend < 0 || runTaskDto.timewindowend > 1439) {
				throw new JCSRuntimeException("Invalid value of TimeWindowEnd : " + runTaskDto.timewindowend);
			}
			// Flag rules: jobstream excludes both createdownstream and usedownstreamjobdependency,
			// and usedownstreamjobdependency needs createdownstream.
			if (runTaskDto.jobstream && runTaskDto.createdownstream) {
				throw new JCSRuntimeException("Can not use JobStream and CreateDownStream at the same time!");
			}
			if (runTaskDto.jobstream && runTaskDto.usedownstreamjobdependency) {
				throw new JCSRuntimeException("Can not use JobStream and UseDownStreamJobDependency at the same time!");
			}
			if (!runTaskDto.createdownstream && runTaskDto.usedownstreamjobdependency) {
				throw new JCSRuntimeException("If use UseDownStreamJobDependency, CreateDownStream must also be use!");
			}

			// virtual system date check
			if (StringUtils.isNotBlank(runTaskDto.virtualsystemdate)) {
				if (!dateUtil.checkTxDate(runTaskDto.virtualsystemdate)) {
					throw new JCSRuntimeException("Invalid value of VirtualSystemDate : "
						+ runTaskDto.virtualsystemdate);
				}
			}
		}
	}

	/**
	 * Resolves each DTO to entity, category and job, flow or DAG uids, checks the run right, and
	 * defaults bypasserror from the definition. Lookups are cached in maps local to this call and
	 * keyed by uid, so repeated names or uids in one batch reach the database once; name lookups
	 * scan the cached values.
	 */
	private void runTaskPermissionCheckAndBypassErrorMakeup(Connection connection, List<RunTaskDTO> runTaskDtos, User user)
			throws SQLException, AccessDeniedException {
		Map<String, BusEntityDTO> busEntityMap = new HashMap<>();
		Map<String, JobCategoryDTO> jobCategoryMap = new HashMap<>();
		Map<String, JobDTO> jobMap = new HashMap<>();
		Map<String, JobFlowDTO> jobFlowMap = new HashMap<>();
		Map<String, JobDAGDTO> jobDAGMap = new HashMap<>();
		Map<String, String> categoryBusEntityMap = new HashMap<>();
		
		for (RunTaskDTO runTaskDto : runTaskDtos) {
			String jobAndFlowUid = runTaskDto.jobandflowuid;
			String taskType = runTaskDto.tasktype;
			String jobCategoryUid;
			String busEntityUid;
			String bypassError = null;

			// runTaskFormatCheck has already set a blank type to J, so this branch is taken
			// exactly when jobandflowuid is not a valid UUID.
			if (!StrUtil.checkUUID(jobAndFlowUid) || !StringUtils.isNotBlank(taskType)) {
				// convert entityName/categoryName/jobAndFlowName to busEntityUid/jobCategoryUid/jobAndFlowUid
				String busEntiryName = runTaskDto.entityname;
				String jobCategoryName = runTaskDto.categoryname;
				String jobAndFlowName = runTaskDto.jobname;

				// get bus entity by name from bus entity map or db
				BusEntityDTO busEntityDto = busEntityMap.values().stream()
					.filter(dto -> dto.busentityname.equals(busEntiryName))
					.findAny().orElse(null);

				if (busEntityDto == null) {
					Map<String, Object> entityRecord = new HashMap<String, Object>();
					dbBusEntiry.getRecordByName(connection, busEntiryName, entityRecord);
					if (entityRecord.isEmpty()) {
						throw new JCSRuntimeException("Entity does not exist!");
					}
					busEntityDto = objectMapper.convertValue(entityRecord, BusEntityDTO.class);
					busEntityMap.put(busEntityDto.busentityuid, busEntityDto);
				}

				busEntityUid = busEntityDto.busentityuid;

				// get job category by name from job category map or db
				JobCategoryDTO jobCategoryDto = jobCategoryMap.values().stream()
					.filter(dto -> dto.categoryname.equals(jobCategoryName)
										&& categoryBusEntityMap.get(dto.categoryuid).equals(busEntityUid))
					.findAny().orElse(null);

				// Reached when no cached category had both the name and the owning entity; every
				// category stored in jobCategoryMap is registered in categoryBusEntityMap just
				// below, so the lookup's get finds an entry.
				if (jobCategoryDto == null) {
					Map<String, Object> categoryRecord = new HashMap<String, Object>();
					dbJobCategory.getRecordByNameInEntity(connection, busEntityUid, jobCategoryName, categoryRecord);
					if (categoryRecord.isEmpty()) {
						throw new JCSRuntimeException("Category does not exist!");
					}
					jobCategoryDto = objectMapper.convertValue(categoryRecord, JobCategoryDTO.class);
					jobCategoryMap.put(jobCategoryDto.categoryuid, jobCategoryDto);
				}

				jobCategoryUid = jobCategoryDto.categoryuid;

				if (!categoryBusEntityMap.containsKey(jobCategoryUid)) {
					categoryBusEntityMap.put(jobCategoryUid, busEntityUid);
				}

                Map<String, Object> record = new HashMap<String, Object>();
				// No default case is needed since the type was limited to J, F or D by
				// runTaskFormatCheck; the record map is filled by at most one branch.
				switch (taskType) {
				case "J":
					// get job by name from job map or db
					JobDTO jobDto = jobMap.values().stream()
							.filter(dto -> dto.jobName.equals(jobAndFlowName) && dto.categoryuid.equals(jobCategoryUid))
							.findAny().orElse(null);

					if (jobDto == null) {
						dbJob.getRecordByNameInCategory(connection, jobCategoryUid, jobAndFlowName, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("Job does not exist!");
						}
						jobDto = objectMapper.convertValue(record, JobDTO.class);
						jobMap.put(jobDto.jobuid, jobDto);
					}

					jobAndFlowUid = jobDto.jobuid;
					bypassError = jobDto.bypasserror;
					break;
				case "F":
					// get jobflow by name from jobflow map or db
					JobFlowDTO jobFlowDto = jobFlowMap.values().stream()
							.filter(dto -> dto.getFlowname().equals(jobAndFlowName) && jobCategoryUid.equals(dto.getCategoryuid()))
							.findAny().orElse(null);

					if (jobFlowDto == null) {
						dbJobFlow.getRecordByNameInCategory(connection, jobCategoryUid, jobAndFlowName, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("JobFlow does not exist!");
						}
						jobFlowDto = objectMapper.convertValue(record, JobFlowDTO.class);
						jobFlowMap.put(jobFlowDto.getJobflowuid(), jobFlowDto);
					}

					jobAndFlowUid = jobFlowDto.getJobflowuid();
					bypassError = jobFlowDto.getBypasserror();
					break;

				case "D":
					// get jobdag by name from jobdag map or db
					JobDAGDTO jobDAGDto = jobDAGMap.values().stream()
							.filter(dto -> dto.getDagname().equals(jobAndFlowName) && jobCategoryUid.equals(dto.getCategoryuid()))
							.findAny().orElse(null);

					if (jobDAGDto == null) {
						dbJobDAG.getRecordByNameInCategory(connection, jobCategoryUid, jobAndFlowName, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("JobDAG does not exist!");
						}
						jobDAGDto = objectMapper.convertValue(record, JobDAGDTO.class);
						jobDAGMap.put(jobDAGDto.getJobdaguid(), jobDAGDto);
					}

					jobAndFlowUid = jobDAGDto.getJobdaguid();
					bypassError = jobDAGDto.getBypasserror();
					break;
				}

				// The resolved uid is written back, so runTasks inserts by uid even when the
				// caller sent names.
				runTaskDto.jobandflowuid = jobAndFlowUid;
			} else {
				// get bypass error by uid from job map or db
				switch (taskType) {
				case "J":
					JobDTO jobDto = null;
					if (jobMap.containsKey(jobAndFlowUid)) {
						jobDto = jobMap.get(jobAndFlowUid);
					} else {
						// get record from db
						Map<String, Object> record = new HashMap<String, Object>();
						dbJob.getRecord(connection, jobAndFlowUid, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("Job does not exist!");
						}
						jobDto = objectMapper.convertValue(record, JobDTO.class);
						jobMap.put(jobAndFlowUid, jobDto);
					}

					jobCategoryUid = jobDto.categoryuid;
					bypassError = jobDto.bypasserror;
					break;
				case "F":
					JobFlowDTO jobFlowDto = null;
					if (jobFlowMap.containsKey(jobAndFlowUid)) {
						jobFlowDto = jobFlowMap.get(jobAndFlowUid);
					} else {
						// get record from db
						Map<String, Object> record = new HashMap<String, Object>();
						dbJobFlow.getRecord(connection, jobAndFlowUid, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("JobFlow does not exist!");
						}
						jobFlowDto = objectMapper.convertValue(record, JobFlowDTO.class);
						jobFlowMap.put(jobAndFlowUid, jobFlowDto);
					}

					jobCategoryUid = jobFlowDto.getCategoryuid();
					bypassError = jobFlowDto.getBypasserror();
					break;
				case "D":
					JobDAGDTO jobDAGDto = null;
					if (jobDAGMap.containsKey(jobAndFlowUid)) {
						jobDAGDto = jobDAGMap.get(jobAndFlowUid);
					} else {
						// get record from db
						Map<String, Object> record = new HashMap<String, Object>();
						dbJobDAG.getRecord(connection, jobAndFlowUid, record);
						if (record.isEmpty()) {
							throw new JCSRuntimeException("JobDAG does not exist!");
						}
						jobDAGDto = objectMapper.convertValue(record, JobDAGDTO.class);
						jobDAGMap.put(jobAndFlowUid, jobDAGDto);
					}

					jobCategoryUid = jobDAGDto.getCategoryuid();
					bypassError = jobDAGDto.getBypasserror();
					break;
				default:
					throw new JCSRuntimeException("Invalid value of TaskType : " + taskType);
				}

				//get EntiryUID from category map or db
				if (!categoryBusEntityMap.containsKey(jobCategoryUid)) {
					// The owning entity is read once per category from dbBusEntiryCategory and
					// cached; a category without one aborts the batch.
					Map<String, Object> record = new HashMap<String, Object>();
					dbBusEntiryCategory.getRecordByCategory(connection, jobCategoryUid, record);
					if (record.isEmpty()) {
						throw new JCSRuntimeException("Entity does not exist!");
					}
					categoryBusEntityMap.put(jobCategoryUid, (String)record.get("BusEntityUID"));
				}

				busEntityUid = categoryBusEntityMap.get(jobCategoryUid);
			}

			// permission check
			if (!accessRightUtil.checkJobAndFlowRight(busEntityUid, jobCategoryUid, jobAndFlowUid, user, AccessRightUtil.RIGHT_RUN)) {
				// The run right is checked with the full entity, category and uid triple for every
				// DTO; the first denial aborts the batch.
				throw new AccessDeniedException("Permission deny!");
			}

			// default bypass error from the job, flow or dag definition
			if (runTaskDto.bypasserror == null) {
				// Only a missing bypasserror is filled: the definition's value 1 becomes true,
				// anything else including null becomes false, and an explicit caller value is
				// kept.
				runTaskDto.bypasserror = "1".equals(bypassError);
			}
		}
	}

	/**
	 * Inserts one task row per DTO using the database clock read once, so every DTO without a
	 * special date or time gets the same default date and time. For each DTO the returned list
	 * gets its new uid, then the tasklist of any generated downstream tree.
	 */
	private List<String> runTasks(Connection connection, List<RunTaskDTO> runTaskDtos, String userid)
			throws SQLException {
		List<String> taskUids = new ArrayList<String>();
		XMLDataUtility util = new XMLDataUtility();
		String now = dbTask.selectNow(connection);
		String nowdate = now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10);
		String nowtime = now.substring(11, 13) + now.substring(14, 16) + now.substring(17, 19);

		for (RunTaskDTO runTaskDto : runTaskDtos) {
			StringBuffer taskuid = new StringBuffer();
			Integer date = Integer.valueOf(nowdate);
			Integer time = Integer.valueOf(nowtime);
			String virsysdate = runTaskDto.virtualsystemdate;// yyyy-mm-dd
			if (null == virsysdate || virsysdate.trim().equals("")) {
				virsysdate = now.substring(0, 10);
			}
			// The boolean result is not used; a caller-supplied value was checked in
			// runTaskFormatCheck and the fallback comes from the database clock.
			dateUtil.checkTxDate(virsysdate);
			String ndate = runTaskDto.specialdate;
			// An invalid special date is ignored and the default date kept.
			if (null != ndate && dateUtil.checkTxDate(ndate)) {
				try {
					date = Integer.valueOf(ndate.substring(0, 4) + ndate.substring(5, 7) + ndate.substring(8,10));
				} catch (Exception e) {
				}
			}
			String ntime = runTaskDto.specialtime;// 13:09
			// Colons are stripped and the rest parsed, so 13:09:00 becomes 130900; a value failing
			// checkTaskTime2 keeps the default time.
			if (null != ntime && dateUtil.checkTaskTime2(ntime)) {
				ntime = ntime.replaceAll(":", "");
				try {
					time = Integer.valueOf(ntime);
				} catch (Exception e) {
				}
			}

			boolean xmldataFlag = true;
			Map<String, Object> taskRecord = new HashMap<String, Object>();
			taskRecord.put("TaskType", runTaskDto.tasktype);
			taskRecord.put("RunningCount", 0);
			taskRecord.put("JobAndFlowUID", runTaskDto.jobandflowuid);
			taskRecord.put("FrequencyUID", "*TaskConsole*");
			taskRecord.put("TaskDate", date);
			taskRecord.put("TaskTime", time);
			taskRecord.put("DownStream", (runTaskDto.jobstream) ? "1" : "0");
			taskRecord.put("JCSStatus", "S");
			taskRecord.put("TaskStatus", "W");
			taskRecord.put("TXDate", runTaskDto.txdate);
			// bypasserror was filled by runTaskPermissionCheckAndBypassErrorMakeup, so unboxing
			// here does not meet null.
			taskRecord.put("BypassError", (runTaskDto.bypasserror) ? "1" : "0");
			taskRecord.put("RerunStep", 0);
			taskRecord.put("ExternalId", userid);
			taskRecord.put("Priority", runTaskDto.priority);
			taskRecord.put("TimeWindowBegin", runTaskDto.timewindowbegin);
			taskRecord.put("TimeWindowEnd", runTaskDto.timewindowend);
			// deal with ... variable
			List<JobVariableDTO> jobVariables = runTaskDto.jobvariables;
			Map<String, String> varsMap;
			// Variables with blank names are dropped and a later duplicate name overwrites an
			// earlier one; the key tested below is always present afterwards, empty when the
			// caller did not set it.
			if (jobVariables != null) {
				varsMap = jobVariables.stream().filter(v -> StringUtils.isNotBlank(v.variablename)).collect(HashMap::new,
						(m, v) -> m.put(v.variablename, v.variablevalue), HashMap::putAll);
			} else {
				varsMap = new HashMap<>();
			}
			if (!varsMap.containsKey("...")) {
				varsMap.put("...", "");
			}
			Map<String, String> optionsMap = new HashMap<String, String>();
			optionsMap.put("skipsync", (runTaskDto.skipsync) ? "1" : "0");
			// deal with task xmldata
			String xmlData = util.parseTaskXMLData(varsMap, virsysdate, optionsMap);
			// parseTaskXMLData built the XMLData from the variables, the virtual date and the
			// skipsync option; an empty result leaves the column out of the insert.
			if (xmlData != null && xmlData.length() != 0) {
				taskRecord.put("XMLData", xmlData);
			}
			taskRecord.put("Reason", "");// description
			taskRecord.put("FlowDependency", (runTaskDto.jobdependency) ? "1" : "0");
			// insertRecord writes the generated uid into the buffer, which is why a fresh buffer
			// is made per DTO.
			dbTask.insertRecord(connection, taskRecord, taskuid);
			taskUids.add(taskuid.toString());

			// deal with task dependency
			if (runTaskDto.jobdependency) {
				// Copies the active dependency rules of the run's jobandflowuid onto the new task
				// in one INSERT ... SELECT.
				String sqltext = "INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, "
						+ "Synchronized, Major) SELECT '"+ taskuid.toString() +"', DepJobUID, Activate, Rule, "
						+ "Synchronized, Major FROM JobDependencyRule WHERE JobUID='"+ runTaskDto.jobandflowuid +"' AND Activate='1';";
				DBUtility.executeUpdate(connection, sqltext, new String[0], taskRecord);
			}

			// deal with downstream task
			if (runTaskDto.createdownstream) {
				// The root uid is seeded into downstreamJobSet so a stream cycle leading back to
				// it is not expanded again. All generated inserts go into one Statement batch that
				// is executed once the whole tree is built.
				List<String> tasklist = new ArrayList<String>();
				tasklist.add(taskuid.toString());

				Set<String> downstreamJobSet = new HashSet<String>();
				Set<String> downstreamFlowSet = new HashSet<String>();
				Set<String> downstreamDAGSet = new HashSet<String>();
				// runTaskFormatCheck has already limited the task type to J, F or D.
				downstreamJobSet.add(runTaskDto.jobandflowuid);
				try (Statement stmt = connection.createStatement()) {
					generateDownstreamTask(connection, runTaskDto.jobandflowuid,
							taskuid.toString(), date, time,
							runTaskDto.txdate, stmt, tasklist, downstreamJobSet, downstreamFlowSet, downstreamDAGSet,
							xmldataFlag, true, userid, runTaskDto.usedownstreamjobdependency, runTaskDto.skipsync);
					stmt.executeBatch();
				}
				taskUids.addAll(tasklist);
			}

			// The root task was inserted with JCSStatus S and is resumed last, after its
			// dependency rules and downstream rows exist; generated rows are inserted with
			// JCSStatus Q directly.
			dbTask.resumeTask(connection, taskuid.toString());
		}
		return taskUids;
	}

	/**
	 * Walks the stream links from one job, flow or DAG uid, adds an INSERT for each active
	 * successor to stmt, then recurses from that successor with the new task as its upstream;
	 * nothing runs until the caller executes the batch. downstreamJobSet holds every uid already
	 * expanded, for all three kinds, so each uid yields at most one task per tree and cycles end;
	 * the flow and DAG sets are only passed along.
	 */
	private void generateDownstreamTask(Connection con, String jobuid, String taskuid, int taskdate, int tasktime,
			String txdate, Statement stmt, List<String> tasklist, Set<String> downstreamJobSet,
			Set<String> downstreamFlowSet, Set<String> downstreamDAGSet, boolean xmldataFlag,
			boolean runOptionFlag, String userid, boolean useDSJobDep, boolean skipsync) throws SQLException {
		// A null connection ends the recursion without error.
		if (con == null) {
			return;
		}
		Map<Map<String, Object>, Integer> streamJobList = new LinkedHashMap<Map<String, Object>, Integer>();
		Map<Map<String, Object>, Integer> streamFlowList = new LinkedHashMap<Map<String, Object>, Integer>();
		Map<Map<String, Object>, Integer> streamDAGList = new LinkedHashMap<Map<String, Object>, Integer>();
		PreparedStatement ps = null;
		ResultSet set = null;

		Map<String, Integer> stjoblist = new LinkedHashMap<String, Integer>();
		Map<String, Integer> stflowlist = new LinkedHashMap<String, Integer>();
		Map<String, Integer> stdaglist = new LinkedHashMap<String, Integer>();
		try {

			// First query: successors that are jobs. Filtering on A.JobUID keeps only rows with a
			// JobStream link from jobuid.
			String sql = "SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate"
					+ " AS JobActivate FROM JobStream A RIGHT JOIN Job B ON B.JobUID = A.StreamJobUID"
					+ " WHERE A.JobUID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, jobuid);
			set = ps.executeQuery();
			while (set.next()) {
				String streamjobuid = set.getString("StreamJobUID");
				String activate = set.getString("Activate");
				String jobactivate = set.getString("JobActivate");
				String jobsync = set.getString("Synchronized");
				char ch;
				// A missing target Activate counts as inactive.
				if (jobactivate == null) {
					jobactivate = "0";
				}
				// Only the first character of Synchronized matters: a digit gives its value,
				// anything else or null gives 0. Examples: 3 gives 3, 12 gives 1, A gives 0.
				int syncValue = 0;
				if (jobsync == null) {
					jobsync = "0";
					syncValue = 0;
				} else {
					ch = jobsync.charAt(0);
					if (ch >= '0' && ch <= '9') {
						syncValue = ch - '0';
					} else {
						syncValue = 0;
					}
				}
				// A successor is kept only when both the stream link and the target are active;
				// the LinkedHashMap keeps query order, and a repeated uid keeps its first position
				// with its last sync value.
				if (activate.equalsIgnoreCase("1") && jobactivate.equalsIgnoreCase("1")) {
					stjoblist.put(streamjobuid, syncValue);
				}
			}
		} finally {
			// Closes the statement; closing a JDBC statement also closes its current result set.
			com.lanmeren.trinity.db.DBUtility.close(ps, null);
		}

		try {

			// Second query: successors that are flows, through the same link table joined to the
			// flow table.
			String sql = "SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate"
					+ " AS JobActivate FROM JobStream A RIGHT JOIN JobFlow B ON B.JobFlowUID= A.StreamJobUID"
					+ " WHERE A.JobUID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, jobuid);
			set = ps.executeQuery();
			while (set.next()) {
				String streamjobuid = set.getString("StreamJobUID");
				String activate = set.getString("Activate");
				String jobactivate = set.getString("JobActivate");
				String jobsync = set.getString("Synchronized");
				char ch;
				if (jobactivate == null) {
					jobactivate = "0";
				}
				int syncValue = 0;
				if (jobsync == null) {
					jobsync = "0";
					syncValue = 0;
				} else {
					ch = jobsync.charAt(0);
					if (ch >= '0' && ch <= '9') {
						syncValue = ch - '0';
					} else {
						syncValue = 0;
					}
				}
				if (activate.equalsIgnoreCase("1") && jobactivate.equalsIgnoreCase("1")) {
					stflowlist.put(streamjobuid, syncValue);
				}
			}
		} finally {
			com.lanmeren.trinity.db.DBUtility.close(ps, null);
		}
		
		try {
			
			// Third query: successors that are DAGs, joined to the DAG table.
			String sql = "SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate"
					+ " AS JobActivate FROM JobStream A RIGHT JOIN JobDAG B ON B.JobDAGUID= A.StreamJobUID"
					+ " WHERE A.JobUID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, jobuid);
			set = ps.executeQuery();
			
			while (set.next()) {
				String streamjobuid = set.getString("StreamJobUID");
				String activate = set.getString("Activate");
				String jobactivate = set.getString("JobActivate");
				String jobsync = set.getString("Synchronized");
				char ch;
				if (jobactivate == null) {
					jobactivate = "0";
				}
				int syncValue = 0;
				if (jobsync == null) {
					jobsync = "0";
					syncValue = 0;
				} else {
					ch = jobsync.charAt(0);
					if (ch >= '0' && ch <= '9') {
						syncValue = ch - '0';
					} else {
						syncValue = 0;
					}
				}
				if (activate.equalsIgnoreCase("1") && jobactivate.equalsIgnoreCase("1")) {
					stdaglist.put(streamjobuid, syncValue);
				}
			}
		} finally {
			com.lanmeren.trinity.db.DBUtility.close(ps, null);
		}

		
		// Full definition rows are loaded for each kept uid, and a uid whose record comes back
		// empty is dropped; these record maps become the keys of the lists walked below.
		for (String js : stjoblist.keySet()) {
			Map<String, Object> j = getJobRecord(con, js);

			if (j != null && j.size() != 0) {
				streamJobList.put(j, stjoblist.get(js));
			}
		}

		for (String js : stflowlist.keySet()) {
			Map<String, Object> f = getJobFlowRecord(con, js);

			if (f != null && f.size() != 0) {
				streamFlowList.put(f, stflowlist.get(js));
			}
		}
		
		for (String js : stdaglist.keySet()) {
			Map<String, Object> d = getJobDAGRecord(con, js);
			
			if (d != null && d.size() != 0) {
				streamDAGList.put(d, stdaglist.get(js));
			}
		}

		for (Map<String, Object> dsjob : streamJobList.keySet()) {
			// A uid already expanded anywhere in this tree is skipped; adding it before recursing
			// is what stops cycles, so A to B to A ends at the second A.
			if (downstreamJobSet.contains((String) dsjob.get("JobUID"))) {
				continue;
			}
			downstreamJobSet.add((String) dsjob.get("JobUID"));
			String dstaskuid = UUID.randomUUID().toString();
			// RetryMode maps to RerunStep: 0 gives 0, 1 gives -1, 2 gives -2, and any other value
			// falls back to -1.
			String rerunstep = "-1";
			if ("0".equals(dsjob.get("RetryMode"))) {
				rerunstep = "0";
			} else if ("1".equals(dsjob.get("RetryMode"))) {
				rerunstep = "-1";
			} else if ("2".equals(dsjob.get("RetryMode"))) {
				rerunstep = "-2";
			}
			String dstxdate = txdate;
			// Bit 0x2 of the sync value makes the successor compute its own tx date, and bit 0x1
			// becomes UpstreamSync. Examples: 3 sets both, 2 only the date rule, 1 only
			// UpstreamSync.
			int syncValue = stjoblist.get((String) dsjob.get("JobUID"));
			boolean bUseStreamTxDate = ((syncValue & 0x2) == 0x2);
			int sync = ((syncValue & 0x1) == 0x1) ? 1 : 0;
			if (bUseStreamTxDate) {
				// The new tx date comes from processTxDate applied to the task date, the
				// successor's stored tx date and its TxDateRule and TxOffsetDay; without the bit
				// the upstream tx date is inherited.
				Calendar calJob = queryTXDate(con, (String) dsjob.get("JobUID"), "J");

				Calendar calTaskDate = SystemDataGenerator.changeYYYYMMDD2Calendar(Integer.toString(taskdate));
				dstxdate = SystemDataGenerator.processTxDate(calTaskDate, calJob,
						(String) dsjob.get("TxDateRule"), (Integer) dsjob.get("TxOffsetDay"));
			}

			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("INSERT INTO Task (");
			sqlbuf.append(
					"TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
			sqlbuf.append(
					"FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream");
			sqlbuf.append(", UpstreamUID, UpstreamStatus");
			if (xmldataFlag) {
				sqlbuf.append(", XMLData");
			}
			if (runOptionFlag) {
				sqlbuf.append(", Priority, TimeWindowBegin, TimeWindowEnd");
			}
			sqlbuf.append(", UpstreamSync");
			sqlbuf.append(", ExternalID");
			// Values are spliced in as text, numbers bare and strings in single quotes. The row
			// gets RunningCount 0, FrequencyUID *JobStream*, JCSStatus Q, TaskStatus W, DownStream
			// 0, this call's taskuid as UpstreamUID with UpstreamStatus 0, and the root's taskdate
			// and tasktime, which recursion passes down unchanged.
			sqlbuf.append(") values ('" + dstaskuid + "', 0, 'J', " + rerunstep + ", '"
					+ (String) dsjob.get("JobUID") + "', '*JobStream*', " + taskdate + ", " + tasktime
					+ ", 'Q', 'W', '" + dstxdate + "', '" + dsjob.get("BypassError") + "'");
			sqlbuf.append(", '0', '" + taskuid + "', '0'");

			if (xmldataFlag) {
				// Job successors get XMLData built from no variables and no virtual date, only the
				// skipsync option.
				HashMap<String, String> varsMap = new HashMap<String, String>();
				Map<String, String> optionsMap = new HashMap<String, String>();
				optionsMap.put("skipsync", (skipsync) ? "1" : "0");
				XMLDataUtility util = new XMLDataUtility();
				String xmlData = util.parseTaskXMLData(varsMap, null, optionsMap);
				if (xmlData != null && xmlData.length() != 0) {
					sqlbuf.append(", '" + xmlData + "'");
				} else {
					sqlbuf.append(", ''");
				}
			}

			if (runOptionFlag) {
				// Priority and time window come from the successor job's own definition, not from
				// the run request.
				sqlbuf.append(", " + dsjob.get("Priority")).append(
						", " + dsjob.get("TimeWindowBegin")).append(
						", " + dsjob.get("TimeWindowEnd"));
			}
			sqlbuf.append(", '" + sync + "'");
			sqlbuf.append(", '" + userid + "'");
			sqlbuf.append(")");
			stmt.addBatch(FortifyUtil.getOriginArg(sqlbuf.toString()));
			// With useDSJobDep, the successor job's active dependency rules are copied onto its
			// new task in the same batch; flow and DAG successors get no such copy.
			if (useDSJobDep) {
				stmt.addBatch("INSERT INTO TaskDependencyRule (TaskUID, DepJobUID, Activate, Rule, "
					+ "Synchronized, Major) SELECT '" + dstaskuid + "', DepJobUID, Activate, Rule, "
					+ "Synchronized, Major FROM JobDependencyRule WHERE JobUID='"
					+ (String) dsjob.get("JobUID") +"' AND Activate='1'");
			}
			tasklist.add(dstaskuid);
			// Depth-first: the whole subtree of this successor is batched before its next sibling,
			// and tasklist records uids in that order.
			generateDownstreamTask(con, (String) dsjob.get("JobUID"), dstaskuid, taskdate, tasktime, dstxdate,
					stmt, tasklist, downstreamJobSet, downstreamFlowSet, downstreamDAGSet, xmldataFlag,
					runOptionFlag, userid, useDSJobDep, skipsync);
		}

		// Process downstream flow
		for (Map<String, Object> dsflow : streamFlowList.keySet()) {
			// Flow and DAG uids are recorded in downstreamJobSet too, so one set guards all three
			// kinds.
			if (downstreamJobSet.contains((String) dsflow.get("JobFlowUID"))) {
				continue;
			}
			downstreamJobSet.add((String) dsflow.get("JobFlowUID"));
			String dstaskuid = UUID.randomUUID().toString();
			// Flow successors always get RerunStep 0, empty XMLData and no priority or time-window
			// columns.
			String rerunstep = "0";
			String dstxdate = txdate;
			int syncValue = stflowlist.get((String) dsflow.get("JobFlowUID"));
			boolean bUseStreamTxDate = ((syncValue & 0x2) == 0x2);
			int sync = ((syncValue & 0x1) == 0x1) ? 1 : 0;

			if (bUseStreamTxDate) {
				Calendar calJob = queryTXDate(con, (String) dsflow.get("JobFlowUID"), "F");

				Calendar calTaskDate = SystemDataGenerator.changeYYYYMMDD2Calendar(Integer.toString(taskdate));
				dstxdate = SystemDataGenerator.processTxDate(calTaskDate, calJob,
						(String) dsflow.get("TxDateRule"), (Integer) dsflow.get("TxOffsetDay"));
			}

			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("INSERT INTO Task (");
			sqlbuf.append(
					"TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
			sqlbuf.append(
					"FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream");
			sqlbuf.append(", UpstreamUID, UpstreamStatus");
			if (xmldataFlag) {
				sqlbuf.append(", XMLData");
			}
			sqlbuf.append(", UpstreamSync");
			sqlbuf.append(", ExternalID");
			sqlbuf.append(") values ('" + dstaskuid + "', 0, 'F', " + rerunstep + ", '"
					+ dsflow.get("JobFlowUID") + "', '*JobStream*', " + taskdate + ", "
					+ tasktime + ", 'Q', 'W', '" + dstxdate + "', '" + dsflow.get("BypassError") + "'");
			sqlbuf.append(", '0', '" + taskuid + "', '0'");

			if (xmldataFlag) {
				sqlbuf.append(", ''");
			}

			sqlbuf.append(", '" + sync + "'");
			sqlbuf.append(", '" + userid + "'");
			sqlbuf.append(")");
			stmt.addBatch(FortifyUtil.getOriginArg(sqlbuf.toString()));
			tasklist.add(dstaskuid);
			generateDownstreamTask(con, (String) dsflow.get("JobFlowUID"), dstaskuid, taskdate, tasktime,
					dstxdate, stmt, tasklist, downstreamJobSet, downstreamFlowSet, downstreamDAGSet,
					xmldataFlag, runOptionFlag, userid, useDSJobDep, skipsync);
		}

						
		//Process downstream Dag
		for (Map<String, Object> dsdag : streamDAGList.keySet()) {
			if (downstreamJobSet.contains((String) dsdag.get("JobDAGUID"))) {
				continue;
			}
			downstreamJobSet.add((String) dsdag.get("JobDAGUID"));
			String dstaskuid = UUID.randomUUID().toString();
			// DAG successors are built like flow successors, with task type D.
			String rerunstep = "0";
			String dstxdate = txdate;
			int syncValue = stdaglist.get((String) dsdag.get("JobDAGUID"));
			boolean bUseStreamTxDate = ((syncValue & 0x2) == 0x2);
			int sync = ((syncValue & 0x1) == 0x1) ? 1 : 0;
			
			if (bUseStreamTxDate) {
				Calendar calJob = queryTXDate(con, (String) dsdag.get("JobDAGUID"), "D");
				
				Calendar calTaskDate = SystemDataGenerator.changeYYYYMMDD2Calendar(Integer.toString(taskdate));
				dstxdate = SystemDataGenerator.processTxDate(calTaskDate, calJob,
						(String) dsdag.get("TxDateRule"), (Integer) dsdag.get("TxOffsetDay"));
			}
			
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("INSERT INTO Task (");
			sqlbuf.append(
					"TaskUID, RunningCount, TaskType, RerunStep, JobAndFlowUID,");
			sqlbuf.append(
					"FrequencyUID, TaskDate, TaskTime, JCSStatus, TaskStatus, TXDate, ByPassError, DownStream");
			sqlbuf.append(", UpstreamUID, UpstreamStatus");
			if (xmldataFlag) {
				sqlbuf.append(", XMLData");
			}
			sqlbuf.append(", UpstreamSync");
			sqlbuf.append(", ExternalID");
			sqlbuf.append(") values ('" + dstaskuid + "', 0, 'D', " + rerunstep + ", '"
					+ dsdag.get("JobDAGUID") + "', '*JobStream*', " + taskdate + ", "
					+ tasktime + ", 'Q', 'W', '" + dstxdate + "', '" + dsdag.get("BypassError") + "'");
			sqlbuf.append(", '0', '" + taskuid + "', '0'");
			
			if (xmldataFlag) {
				sqlbuf.append(", ''");
			}
			
			sqlbuf.append(", '" + sync + "'");
			sqlbuf.append(", '" + userid + "'");
			sqlbuf.append(")");
			stmt.addBatch(FortifyUtil.getOriginArg(sqlbuf.toString()));
			tasklist.add(dstaskuid);
			generateDownstreamTask(con, (String) dsdag.get("JobDAGUID"), dstaskuid, taskdate, tasktime,
					dstxdate, stmt, tasklist, downstreamJobSet, downstreamFlowSet, downstreamDAGSet,
					xmldataFlag, runOptionFlag, userid, useDSJobDep, skipsync);
		}
	} 

	/**
	 * Reads the stored TXDate for a job, flow or DAG uid from the matching tx date table and
	 * converts it with changeYYYYMMDD2Calendar; a missing row or an unknown type leaves an empty
	 * string to convert.
	 */
	private Calendar queryTXDate(Connection con, String uid, String tasktype)
			throws SQLException {
		String datefromdb = "";
		if (tasktype.equalsIgnoreCase("J")) {
			try (PreparedStatement ps = con.prepareStatement("SELECT * FROM JobTxDate WHERE JobUID = ?")) {
			ps.setString(1, uid);
			ResultSet set = ps.executeQuery();

			if (set.next()) {
				datefromdb = set.getString("TXDate");
			}
			}
		} else if (tasktype.equalsIgnoreCase("F")) {
			try (PreparedStatement ps = con.prepareStatement("SELECT * FROM JobFlowTxDate WHERE JobFlowUID = ?")) {
			ps.setString(1, uid);
			ResultSet set = ps.executeQuery();
			if (set.next()) {
				datefromdb = set.getString("TXDate");
			}
			
			}
		} else if  (tasktype.equalsIgnoreCase("D")) {
			try (PreparedStatement ps = con.prepareStatement("SELECT * FROM JobDAGTxDate WHERE JobDAGUID = ?")) {
			ps.setString(1, uid);
			ResultSet set = ps.executeQuery();
			if (set.next()) {
				datefromdb = set.getString("TXDate");
			}
			}
		}

		return SystemDataGenerator.changeYYYYMMDD2Calendar(datefromdb);
	}

	/**
	 * Returns the job definition row as a map; an unknown uid gives an empty map, which the caller
	 * drops.
	 */
	private Map<String, Object> getJobRecord(Connection con, String jobuid) throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();

		dbJob.getRecord(con, jobuid, record);

		return record;
	}

	private Map<String, Object> getJobFlowRecord(Connection con, String flowuid) throws SQLException {
		// A new DAO is made on each call here, shadowing the field of the same name;
		// getJobDAGRecord does the same.
		IDBJobFlow dbJobFlow = new DBJobFlow();
		Map<String, Object> record = new HashMap<String, Object>();

		dbJobFlow.getRecord(con, flowuid, record);

		return record;
	}
	
	private Map<String, Object> getJobDAGRecord(Connection con, String daguid) throws SQLException {
		IDBJobDAG dbJobDAG = new DBJobDAG();
		
		Map<String, Object> record = new HashMap<String, Object>();
		
		dbJobDAG.getRecord(con, daguid, record);
		
		return record;
	}
	
	/**
	 * Clears tasks of one job, flow or DAG after checking that the type is J, F or D and that the
	 * caller holds the run and modify rights.
	 */
	public String clearStatus(String jobAndFlowUID, String taskType, User user)
			throws SQLException {
		if (!Arrays.asList("J", "F", "D").contains(taskType)) {
			throw new JCSRuntimeException("Unsupported TaskType : " + taskType);
		}
		if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUID, taskType, user, AccessRightUtil.RIGHT_RUN, AccessRightUtil.RIGHT_MODIFY)) {
			throw new AccessDeniedException("Permission deny!");
		}
		
		return clearStatus(jobAndFlowUID);
	}
	/**
	 * For each task of the uid with taskstatus E or jcsstatus C, compared case-insensitively,
	 * copies it to the task log and deletes it; flow and DAG parents have their child tasks
	 * handled first. Each failure is printed and skipped, so a partial clear still returns the
	 * uid.
	 */
	private String clearStatus(String jobAndFlowUid) throws SQLException {

		Vector<Map<String, Object>> taskVector = new Vector<Map<String, Object>>();
		try (Connection con = getConnection()){
			dbTask.getRecordsByUuid(con, jobAndFlowUid, taskVector);
			if (!taskVector.isEmpty()) {
				for (int i = taskVector.size() - 1; i >= 0; --i) {
					final Map<String, Object> taskMap = taskVector.get(i);
					String jcsStatus = (String) taskMap.get("JCSStatus");
					String taskStatus = (String) taskMap.get("TaskStatus");
					String taskuid = (String) taskMap.get("TaskUID");
					String taskType = (String) taskMap.get("TaskType");
					String flowuid = (String) taskMap.get("JobAndFlowUID");
					// For a flow parent, the children loaded by parent task uid and flow uid are
					// logged and deleted one by one before the parent itself.
					if (taskType.equals("F")) { // check underlying Task
						if ("E".equalsIgnoreCase(taskStatus) || "C".equalsIgnoreCase(jcsStatus)) {
							String flowtaskuid = taskuid;
							Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
							try {
								dbTask.getRecordsFlowJobEx(con, flowtaskuid, flowuid, records);
								Iterator<Map<String, Object>> it = records.iterator();
				
								while (it.hasNext()) {
									Map<String, Object> rec = it.next();
									String underFlowtaskuid = (String) rec.get("TaskUID");
									dbTaskLog.insertTaskLog(con, underFlowtaskuid, rec);
									dbTask.deleteRecord(con, underFlowtaskuid);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					} else if (taskType.equals("D")) { // check underlying DAG Task.
						// DAG parents get the same treatment through the DAG child query.
						if ("E".equalsIgnoreCase(taskStatus) || "C".equalsIgnoreCase(jcsStatus)) {
							String flowtaskuid = taskuid;
							Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
							try {
								dbTask.getRecordsDAGJobEx(con, flowtaskuid, flowuid, records);
								Iterator<Map<String, Object>> it = records.iterator();
								
								while (it.hasNext()) {
									Map<String, Object> rec = it.next();
									String underFlowtaskuid = (String) rec.get("TaskUID");
									dbTaskLog.insertTaskLog(con, underFlowtaskuid, rec);
									dbTask.deleteRecord(con, underFlowtaskuid);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
					// The task itself is logged with the map read at the start and then deleted; a
					// failure on one task does not stop the loop.
					if ("E".equalsIgnoreCase(taskStatus) || "C".equalsIgnoreCase(jcsStatus)) { // check current Task
						try {
							dbTaskLog.insertTaskLog(con, jobAndFlowUid, taskMap);
							dbTask.deleteRecord(con, taskuid);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return jobAndFlowUid;
	}	
}
