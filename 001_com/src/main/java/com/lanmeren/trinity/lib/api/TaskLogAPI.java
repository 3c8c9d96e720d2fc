/*
 * Spring service that reads job and flow task log rows and turns them into TaskLogDTO lists, and
 * that moves a finished job task log back into the task table for a rerun. Every public method
 * checks its arguments first and throws JCSRuntimeException on a bad UUID, a bad date or a missing
 * filter. It then opens one connection in try-with-resources, so each call holds its own
 * connection and closes it on return or failure. The DB interfaces return rows as maps, which pass
 * through the inherited convertToDTO or convertToDTOs.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBTask;
import com.lanmeren.trinity.lib.db.IDBTaskLog;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.helper.TaskCacheableHelper;
import com.lanmeren.trinity.web.model.TaskLogDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TaskLogAPI extends AbstractAPI<TaskLogDTO> {
    @Autowired
    private IDBJob dbJob;
    @Autowired
    private IDBTask dbTask;
    @Autowired
    private IDBTaskLog dbTaskLog;
    @Autowired
    private AccessRightUtil accessRightUtil;
    @Autowired
    private DateUtil dateUtil;
    @Autowired
    private TaskCacheableHelper taskHelper;

    /**
     * Accepts only a UUID-shaped upstream uid; the whole returned row list goes to the inherited
     * list converter rather than being mapped row by row.
     */
    public List<TaskLogDTO> getTaskLogsByUpstreamUid(String upstreamUid) throws SQLException {
        if (!StrUtil.checkUUID(upstreamUid)) {
            throw new JCSRuntimeException("Invalid value of upstreamuid : " + upstreamUid);
        }
        try (Connection connection = getConnection();) {
            return convertToDTOs(dbTaskLog.getRecordsByUpstreamUid(connection, upstreamUid));
        }
    }

    /**
     * The set must be non-null and non-empty. One bad element rejects the whole call, and the
     * message echoes the full set.
     */
    public List<TaskLogDTO> getTaskLogs(Set<String> taskUids) throws SQLException {
        if (taskUids.isEmpty() || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
            throw new JCSRuntimeException("Empty or contain invalid taskuid : " + taskUids);
        }
        try (Connection connection = getConnection();) {
            return dbTaskLog.getRecordsByUids(connection, taskUids).stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }
    
    /**
     * Only taskStatuses is mandatory. Each date bound is optional: a blank txdate or a null
     * taskdatetime skips its check and is passed through as is, so the DB layer receives blanks or
     * nulls for the bounds that are not used.
     */
    public List<TaskLogDTO> getTaskLogsByFilter(String txdateBegin, String txdateEnd, Long taskdatetimeBegin,
            Long taskdatetimeEnd, Set<String> taskStatuses, String busEntityName, String categoryName, String jobName,
            String flowName, String dagName) throws SQLException {
        if (taskStatuses == null || taskStatuses.isEmpty()) {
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
        // Stays an empty set when all five name filters are blank. When any filter is given, the
        // helper resolves the filters to job and flow uids. If nothing matches, for example a
        // jobName that names no job, the method returns an empty list without opening a
        // connection.
        Set<String> jobAndFlowUids = new HashSet<>();
        if (!StringUtils.isAllBlank(busEntityName, categoryName, jobName, flowName, dagName)) {
            jobAndFlowUids = taskHelper.loadJobAndFlowUidsByFilters(busEntityName, categoryName, jobName, flowName, dagName);
            if (jobAndFlowUids.isEmpty()) {
                return new ArrayList<>();
            }
        }
        try (Connection connection = getConnection();) {
            return dbTaskLog
                    .getRecordsByFilter(connection, txdateBegin, txdateEnd, taskdatetimeBegin, taskdatetimeEnd,
                            taskStatuses, jobAndFlowUids)
                    .stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    /**
     * taskDate and taskTime are checked separately by DateUtil, and limit must be at least 1. A
     * null limit or a limit of 0 is rejected with the same combined message as bad dates.
     */
    public List<TaskLogDTO> getTaskLogsByJobAndFlowUidBeforeTaskDateTime(String jobAndFlowUid, Integer taskDate,
            Integer taskTime, Integer limit) throws SQLException {
        if (!StrUtil.checkUUID(jobAndFlowUid)) {
            throw new JCSRuntimeException("Invalid jobandflowuid : " + jobAndFlowUid);
        }
        if (!dateUtil.checkTaskDate(taskDate) || !dateUtil.checkTaskTime(taskTime) || limit == null || limit < 1) {
            throw new JCSRuntimeException(
                    "Invalid value of taskdate : " + taskDate + ", or tasktime : " + taskTime + ", or limit : " + limit);
        }
        try (Connection connection = getConnection();) {
            return dbTaskLog
                    .getRecordsByJobAndFlowUidBeforeTaskDateTime(connection, jobAndFlowUid, taskDate, taskTime, limit)
                    .stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Reruns each uid in the set's iteration order through rerunHistoricalTask, each with its own
     * connection. The first failure stops the loop and is rethrown with the failing uid prefixed,
     * and the uids processed before it stay rerun. On success the same set that was passed in is
     * returned.
     */
    public Set<String> rerunHistoricalTasks(Set<String> taskUids, User user) throws SQLException {
        if (CollectionUtils.isEmpty(taskUids) || taskUids.stream().anyMatch(taskUid -> !StrUtil.checkUUID(taskUid))) {
            throw new JCSRuntimeException("Contain invalid taskuid : " + taskUids);
        }
        for (String taskUid : taskUids) {
            try {
                rerunHistoricalTask(taskUid, user);
            } catch (SQLException e) {
                throw new SQLException("taskuid : " + taskUid, e);
            } catch (JCSRuntimeException e) {
                throw new JCSRuntimeException("taskuid : " + taskUid + ", " + e);
            }
        }
        return taskUids;
    }

    /**
     * Moves one job task log back to the task table. It loads the log row, checks the row's type
     * and the caller's run right on its job, and refuses while another task of that job is active.
     * It then resets the scheduling fields, copies limits from the job, inserts the row as a task
     * and deletes the log row. The inserted map is the loaded log row itself, so every column not
     * overwritten below keeps its logged value.
     */
    public String rerunHistoricalTask(String taskUid, User user) throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid taskuid : " + taskUid);
        }
        try (Connection connection = getConnection();) {
            Map<String, Object> taskLog = new HashMap<>();
            dbTaskLog.getRecord(connection, taskUid, taskLog);
            // getRecord fills the map in place; an empty map means no log row has this uid.
            if (taskLog.isEmpty()) {
                throw new JCSRuntimeException("Can not find tasklog for taskuid : " + taskUid);
            }
            // Only task type J is accepted. Any other type, null included, is rejected before the
            // permission check.
            String taskType = (String) taskLog.get("TaskType");
            if (!"J".equals(taskType)) {
                throw new JCSRuntimeException("Unsupported tasktype : " + taskType);
            }

            // check permission;
            String jobUid = (String) taskLog.get("JobAndFlowUID");
            // Throws Spring's AccessDeniedException rather than JCSRuntimeException, so callers
            // can tell a permission failure apart from a validation failure.
            if (!accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_RUN)) {
                throw new AccessDeniedException("Permission deny!");
            }

            // Loads the task rows keyed by the job uid. A rerun is refused if any of them has
            // TaskStatus R or X, or JCSStatus L together with TaskStatus E. Other combinations do
            // not block it, for example JCSStatus L with TaskStatus W.
            Vector<Map<String, Object>> tasks = new Vector<>();
            dbTask.getRecordsByUuid(connection, jobUid, tasks);
            for (Map<String, Object> task : tasks) {
                String taskStatus = (String) task.get("TaskStatus");
                String jcsStatus = (String) task.get("JCSStatus");
                if ("R".equals(taskStatus) || "X".equals(taskStatus)
                        || ("L".equals(jcsStatus) && "E".equals(taskStatus))) {
                    throw new JCSRuntimeException("Unable to rerun this tasklog beacuse there are some tasks (taskstatus : "
                            + taskStatus + ", or jcsstatus : " + jcsStatus + ") referenced to the same job.");
                }
            }

            // Resets the row to JCSStatus Q and TaskStatus W, with RerunStep 0 and the dependency
            // flags shown. The row thus enters the task table in this starting state rather than
            // with its logged final state.
            taskLog.put("JCSStatus", "Q");
            taskLog.put("TaskStatus", "W");
            taskLog.put("RerunStep", 0);
            taskLog.put("DownStream", "0");
            taskLog.put("UpstreamStatus", "1");
            taskLog.put("FlowDependency", "0");
            taskLog.put("UpstreamSync", "0");

            // Priority and the time window come from the current job record when present. If the
            // job row lacks one of these keys, the value from the log row is left in place.
            Map<String, Object> job = new HashMap<>();
            dbJob.getRecord(connection, jobUid, job);
            if (job.containsKey("Priority")) {
                taskLog.put("Priority", (Integer) job.get("Priority"));
            }
            if (job.containsKey("TimeWindowBegin")) {
                taskLog.put("TimeWindowBegin", (Integer) job.get("TimeWindowBegin"));
            }
            if (job.containsKey("TimeWindowEnd")) {
                taskLog.put("TimeWindowEnd", (Integer) job.get("TimeWindowEnd"));
            }
            
            // The insert runs before the delete, on the same connection; if the insert throws, the
            // log row is not deleted.
            dbTask.insertRecord(connection, taskLog);
            dbTaskLog.deleteRecord(connection, taskUid);
            return taskUid;
        }
    }

    public List<TaskLogDTO> getTaskLogsByFlowTaskUid(String flowTaskUid) throws SQLException {
        if (!StrUtil.checkUUID(flowTaskUid)) {
            throw new JCSRuntimeException("Invalid flowtaskuid : " + flowTaskUid);
        }
        try (Connection connection = getConnection();) {
            return dbTaskLog.getRecordsByFlowTaskUid(connection, flowTaskUid).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The map is converted even when getRecord leaves it empty, so an unknown uid yields whatever
     * convertToDTO makes of an empty map instead of an exception.
     */
    public TaskLogDTO getTaskLogByTaskUid(String taskUid) throws SQLException {
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid taskuid : " + taskUid);
        }
        try (Connection connection = getConnection();) {
            Map<String, Object> record = new HashMap<>();
            dbTaskLog.getRecord(connection, taskUid, record);
            return convertToDTO(record);
        }
    }

    public List<TaskLogDTO> getTaskLogsByJobAndFlowUid(String jobAndFlowUid) throws SQLException {
        if (!StrUtil.checkUUID(jobAndFlowUid)) {
            throw new JCSRuntimeException("Invalid jobandflowuid : " + jobAndFlowUid);
        }
        try (Connection connection = getConnection();) {
            return dbTaskLog.getRecordsByJobAndFlowUid(connection, jobAndFlowUid).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Same non-empty, all-UUID set rule as getTaskLogs; choosing the latest succeeded row per uid
     * is left to the DB layer.
     */
    public List<TaskLogDTO> getLatestSucceedTaskLogByJobAndFlowUids(Set<String> jobAndFlowUids) throws SQLException {
        if (jobAndFlowUids.isEmpty() || jobAndFlowUids.stream().anyMatch(uid -> !(StrUtil.checkUUID(uid)))) {
            throw new JCSRuntimeException("Empty or contain invalid jobandflowuid : " + jobAndFlowUids);
        }
        try (Connection connection = getConnection();) {
            return convertToDTOs(dbTaskLog.getLatestSucceedRecordByJobAndFlowUids(connection, jobAndFlowUids));
        }
    }

}
