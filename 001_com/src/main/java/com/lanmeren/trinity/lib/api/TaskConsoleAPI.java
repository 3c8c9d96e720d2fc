package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.criticalpath.CriticalPathMethod;
import com.lanmeren.trinity.dao.IFullTextSearchServies;
import com.lanmeren.trinity.db.impl.DBTask;
import com.lanmeren.trinity.lib.db.IDBJob;
import com.lanmeren.trinity.lib.db.IDBJobDAG;
import com.lanmeren.trinity.lib.db.IDBJobFlow;
import com.lanmeren.trinity.lib.db.IDBTask;
import com.lanmeren.trinity.lib.db.IDBTaskDependencyRule;
import com.lanmeren.trinity.lib.db.IDBTaskStepLog;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.runbyfreq.RunByFreqUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DateUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobExecutionDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;
import com.lanmeren.trinity.web.model.TaskDTO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinTask;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;

/**
 * Task-console operations: schedule last-check resets, task moves, run forecasts, searches and
 * critical-path estimates.
 */
@Service
public class TaskConsoleAPI {
	
	@Autowired
    private JobAPI jobAPI;
	
	@Autowired
    private JobFlowAPI jobFlowAPI;
	
	@Autowired
    private JobDAGAPI jobDAGAPI;

    @Autowired
    private JobCategoryAPI jobCategoryAPI;
    
    @Autowired
    private FrequencyAPI frequencyAPI;

	@Autowired
	private IDBTask dbTask;
	
	@Autowired
	private StreamDBUtil dbUtil;

	@Autowired
	private DateUtil dateUtil;

	@Autowired
	private AccessRightUtil accessRightUtil;

    @Autowired
    private RunByFreqUtil runByFreqUtil;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private TrinityRPCAPI trinityRPCAPI;
	
    private final String QUERY_QUICKQUERY = "SELECT uuid FROM quickquery WHERE sessionuid = ?";
    
    private final String INSERT_QUICKQUERY = "INSERT INTO quickquery VALUES (?, ?)";

    private Set<String> duplicateCheck = new HashSet<>();

    /**
     * One formatter per thread: SimpleDateFormat is not thread-safe, and this singleton service is
     * shared across requests.
     */
    private ThreadLocal<SimpleDateFormat> scheduleDateFormater = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

    /**
     * If the JCSServer is not in EOD_RUN mode, set the frequency and job/flow last check datetime of the target uid.
     * If the JCSServer is in EOD_RUN mode, reset all the frequency and job/flow last check datetime.
     * Will automatically suspend the schedule when reset the last check datetime. (If the schedule is already suspended,
     * this method will not suspend it again, and will reset the target last check datetime immediately)
     *
     * @param jobAndFlowUids job/flow uid set
     * @param categoryUids category uid set
     * @param busentityUids business entity uid set
     * @param freqcategoryUids frequency category uid set
     * @param frequencyUids frequency uid set
     * @param resetDatetime reset datetime
     * @return result message
     * @throws Exception exception
     */
    public String resetScheduleLastCheckDateTime(Set<String> jobAndFlowUids,
                                                 Set<String> categoryUids,
                                                 Set<String> busentityUids,
                                                 Set<String> freqcategoryUids,
                                                 Set<String> frequencyUids, Date resetDatetime) throws Exception {

        // True only when every uid set is null or empty. This selects the EOD path, which must be
        // called with no uids. Any uid that fails checkUUID throws here, before the server is
        // contacted.
        boolean processEODRun = Arrays.asList(jobAndFlowUids,
                                              categoryUids,
                                              busentityUids,
                                              freqcategoryUids,
                                              frequencyUids).stream()
                                                          .filter(Objects::nonNull)
                                                          .flatMap(Collection::stream)
                                                          .filter(uid -> {
                                                              if (StrUtil.checkUUID(uid)) {
                                                                  return true;
                                                              } else {
                                                                  throw new JCSRuntimeException("Invalid value of uid : " + uid);
                                                              }
                                                          }).collect(Collectors.toSet()).isEmpty();

        Map<String, Object> info = trinityRPCAPI.getScheduleInfo();

        // A missing EOD_RUN value parses as false.
        boolean isEODRun = Boolean.parseBoolean((String) info.get("EOD_RUN"));

        if (isEODRun) {
            if (!processEODRun) {
                throw new JCSRuntimeException("JCSServer is in EOD_RUN mode.");
            } else {
                Date lastCheckDatetime;
                try {
                    // A missing or unparseable LCDT ends in a JCSRuntimeException, so the EOD
                    // reset never runs without a server datetime.
                    lastCheckDatetime = scheduleDateFormater.get().parse((String) info.getOrDefault("LCDT", ""));
                } catch (ParseException e) {
                    throw new JCSRuntimeException("Can not get last check date time : " + e.getMessage());
                }

                // The EOD path resets all schedules and ignores the uid sets.
                return resetScheduleEOD(lastCheckDatetime, resetDatetime);
            }
        } else {
            if (processEODRun) {
                throw new JCSRuntimeException("JCSServer is not in EOD_RUN mode.");
            } else {
                return resetSchedule(jobAndFlowUids,
                                     categoryUids,
                                     busentityUids,
                                     freqcategoryUids,
                                     frequencyUids,
                                     resetDatetime);
            }
        }
    }

    /**
     * Suspend and resume the JCSServer schedule, and set the last check datetime of the target frequencies and job/flows.
     *
     * @param jobAndFlowUids job/flow uid set
     * @param categoryUids job category uid set
     * @param busentityUids business entity uid set
     * @param freqcategoryUids frequency category uid set
     * @param frequencyUids frequency uid set
     * @param lastCheckDatetime reset datetime
     * @return complete message
     * @throws Exception exception
     */
    private String resetSchedule(Set<String> jobAndFlowUids,
                                 Set<String> categoryUids,
                                 Set<String> busentityUids,
                                 Set<String> freqcategoryUids,
                                 Set<String> frequencyUids,
                                 Date lastCheckDatetime) throws Exception {

        // The reset datetime must be strictly earlier than now.
        if (lastCheckDatetime.before(new Date())) {
            // normal reset, allow suspend schedule.
        } else {
            throw new JCSRuntimeException("Reset datetime should before current datetime!");
        }

        // Null sets are replaced so the addAll calls below can run. A non-null set passed by the
        // caller is added to in place.
        categoryUids = categoryUids == null ? new HashSet<>() : categoryUids;
        jobAndFlowUids = jobAndFlowUids == null ? new HashSet<>() : jobAndFlowUids;
        frequencyUids  = frequencyUids == null ? new HashSet<>() : frequencyUids;

        // frequency category task
        Set<ForkJoinTask<Set<String>>> freqTasks = null;
        // Frequency-category lookups are forked first so they run while categories and jobs are
        // resolved; they are joined only near the end. fork() called outside a ForkJoinPool runs
        // the task in the common pool.
        if (freqcategoryUids != null) {
            freqTasks = freqcategoryUids.stream()
                                        .map(this::getFrequencyUids)
                                        .map(ForkJoinTask::fork)
                                        .collect(Collectors.toSet());
        }

        // get all the job category by business entity
        if (busentityUids != null) {
            Set<ForkJoinTask<Set<String>>> tasks = busentityUids.stream()
                                                                .map(this::getJobCategoryUids)
                                                                .map(ForkJoinTask::fork)
                                                                .collect(Collectors.toSet());
            // Categories from business entities must be merged before the check below, because the
            // job, flow and DAG lookups read categoryUids.
            for (ForkJoinTask<Set<String>> task : tasks) {
                categoryUids.addAll(task.join());
            }
        }

        if (!categoryUids.isEmpty()) {
            // All three lookup groups are forked before any join, so they overlap.
            Set<ForkJoinTask<Set<String>>> jobTasks = categoryUids.stream()
                                                                    .map(this::getJobUids)
                                                                    .map(ForkJoinTask::fork)
                                                                    .collect(Collectors.toSet());

            Set<ForkJoinTask<Set<String>>> jobFlowTasks = categoryUids.stream()
                                                                        .map(this::getJobFlowUids)
                                                                        .map(ForkJoinTask::fork)
                                                                        .collect(Collectors.toSet());

            Set<ForkJoinTask<Set<String>>> jobDAGTasks = categoryUids.stream()
                                                                        .map(this::getJobDAGUids)
                                                                        .map(ForkJoinTask::fork)
                                                                        .collect(Collectors.toSet());

            // Job, flow and DAG uids all go into one set. Each of them is later written to
            // jobexecutionschedule through the jobuid column.
            for (ForkJoinTask<Set<String>> task : jobTasks) {
                jobAndFlowUids.addAll(task.join());
            }

            for (ForkJoinTask<Set<String>> task : jobFlowTasks) {
                jobAndFlowUids.addAll(task.join());
            }

            for (ForkJoinTask<Set<String>> task : jobDAGTasks) {
                jobAndFlowUids.addAll(task.join());
            }
        }

        if (freqTasks != null) {
            for (ForkJoinTask<Set<String>> task : freqTasks) {
                frequencyUids.addAll(task.join());
            }
        }

        Map<String, Object> status = trinityRPCAPI.getServerStatus();

        // The schedule counts as suspended when either flag is "1". In that case the updates run
        // directly and the schedule is left suspended.
        boolean isSuspendSchedule = "1".equals(status.get("suspendall")) || "1".equals(status.get("suspendschedule"));

        // Shared by both branches below. SQLException is rethrown as RuntimeException because a
        // BiFunction cannot throw checked exceptions.
        BiFunction<Set<String>, Set<String>, Void> resetSchedule = (jfdUids, freqUids) -> {
            // The schedule format keeps minutes and drops seconds.
            String lcdt = scheduleDateFormater.get().format(lastCheckDatetime);
            String sql1 = "UPDATE frequencyschedule SET lastcheckdatetime = ? WHERE frequencyuid = ?";
            String sql2 = "UPDATE jobexecutionschedule SET lastcheckdatetime = ? WHERE jobuid = ?";

            try (Connection connection = ConnectionUtil.getConnection();
                 PreparedStatement ps1 = connection.prepareStatement(sql1);
                 PreparedStatement ps2 = connection.prepareStatement(sql2)) {
                // Empty sets skip the batch entirely.
                if (!freqUids.isEmpty()) {
                    for (String uid : freqUids) {
                        ps1.setString(1, lcdt);
                        ps1.setString(2, uid);
                        ps1.addBatch();
                    }
                    ps1.executeBatch();
                }
                if (!jfdUids.isEmpty()) {
                    for (String uid : jfdUids) {
                        ps2.setString(1, lcdt);
                        ps2.setString(2, uid);
                        ps2.addBatch();
                    }
                    ps2.executeBatch();
                }
                return null;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        };

        if (isSuspendSchedule) {
            resetSchedule.apply(jobAndFlowUids, frequencyUids);
        } else {
            // The server's reply is checked only for the substring "Error". Order is suspend,
            // update, resume. The resume call is made even if the update throws.
            String msg = trinityRPCAPI.suspendResumeJCSServer("Suspend-Schedule");

            if (msg.contains("Error")) {
                throw new JCSRuntimeException("Suspend schedule failed with error : " + msg);
            }

            try {
                resetSchedule.apply(jobAndFlowUids, frequencyUids);
            } finally {
                msg = trinityRPCAPI.suspendResumeJCSServer("Resume-Schedule");

                if (msg.contains("Error")) {
                    throw new JCSRuntimeException("Resume schedule failed with error : " + msg);
                }
            }
        }

        return "Reset success.";
    }

    /**
     * Each helper only wraps the lookup; it runs when the caller forks it.
     */
    private ForkJoinTask<Set<String>> getJobCategoryUids(String busentityUid) {
        return ForkJoinTask.adapt(() -> jobCategoryAPI.getCategoriesByEntity(busentityUid)
                                                               .stream()
                                                               .map(category -> category.categoryuid)
                                                               .collect(Collectors.toSet()));

    }

    private ForkJoinTask<Set<String>> getJobUids(String categoryUid) {
        return ForkJoinTask.adapt(() -> jobAPI.getJobsByCategory(categoryUid).stream()
                                            .map(j -> j.jobuid)
                                            .collect(Collectors.toSet()));
    }

    private ForkJoinTask<Set<String>> getJobFlowUids(String categoryUid) {
        return ForkJoinTask.adapt(() -> jobFlowAPI.getFlowsByCategory(categoryUid).stream()
                .map(JobFlowDTO::getJobflowuid)
                .collect(Collectors.toSet()));
    }

    private ForkJoinTask<Set<String>> getJobDAGUids(String categoryUid) {
        return ForkJoinTask.adapt(() -> jobDAGAPI.getJobDAGsByCategory(categoryUid).stream()
                .map(JobDAGDTO::getJobdaguid)
                .collect(Collectors.toSet()));
    }

    private ForkJoinTask<Set<String>> getFrequencyUids(String freqcategoryUid) {
        return ForkJoinTask.adapt(() -> frequencyAPI.getFrequenciesByCategoryUid(freqcategoryUid).stream()
                                    .map(freq -> freq.frequencyuid)
                                    .collect(Collectors.toSet()));
    }

    /**
     * Suspend and resume the JCSServer schedule, and reset all the frequency and job last check datetime.
     *
     * @param lastCheckDatetime last check datetime obtained from the JCSServer
     * @param resetDatetime target reset datetime
     * @return complete message
     * @throws Exception exception
     */
    private String resetScheduleEOD(Date lastCheckDatetime, Date resetDatetime) throws Exception {

        // resetDatetime must be strictly earlier than the server's LCDT; an equal value is
        // rejected.
        if (resetDatetime.before(lastCheckDatetime)) {
        } else {
            throw new JCSRuntimeException("Reset datetime should before last check datetime!");
        }

        Map<String, Object> status = trinityRPCAPI.getServerStatus();

        boolean isSuspendSchedule = "1".equals(status.get("suspendall")) || "1".equals(status.get("suspendschedule"));

        Callable<Void> resetLCDT = () -> {
            // Combines the date part of resetDatetime with the time part of the server's last
            // check datetime. Example: a reset at 10:30 on day D, with LCDT at 23:45, gives day D
            // at 23:45.
            String newDT = scheduleDateFormater.get().format(resetDatetime).split(" ")[0]
                    + " "
                    + scheduleDateFormater.get().format(lastCheckDatetime).split(" ")[1];

            // Jobs with executiontype '3' keep their last check datetime. frequencyschedule has no
            // WHERE clause, so every frequency row is updated.
            String sql1 = "UPDATE jobexecutionschedule SET lastcheckdatetime = ? " +
                    "WHERE jobuid not in (select jobuid from jobexecution where executiontype = '3')";

            String sql2 = "UPDATE frequencyschedule SET lastcheckdatetime = ? ";

            try (Connection connection = ConnectionUtil.getConnection();
                 PreparedStatement ps1 = connection.prepareStatement(sql1);
                 PreparedStatement ps2 = connection.prepareStatement(sql2)) {
                ps1.setString(1, newDT);
                ps1.executeUpdate();
                ps2.setString(1, newDT);
                ps2.executeUpdate();
            }

            return null;
        };

        // Same suspend rule as resetSchedule. The extra resetSchedule RPC is sent only when this
        // method did the suspending.
        if (isSuspendSchedule) {
            resetLCDT.call();
        } else {
            String msg = trinityRPCAPI.suspendResumeJCSServer("Suspend-Schedule");

            if (msg.contains("Error")) {
                throw new JCSRuntimeException("Suspend schedule failed with error : " + msg);
            }

            try {
                resetLCDT.call();

                msg = trinityRPCAPI.resetSchedule();

                if (msg.contains("Error")) {
                    throw new JCSRuntimeException("Reset schedule failed with error : " + msg);
                }
            } finally {
                msg = trinityRPCAPI.suspendResumeJCSServer("Resume-Schedule");

                if (msg.contains("Error")) {
                    throw new JCSRuntimeException("Resume schedule failed with error : " + msg);
                }
            }
        }

        return "Reset success.";
    }

    /**
     * Move the task record according to its task type.
     *
     * @param taskUid target task uid.
     * @return the task uid.
     * @throws SQLException When database connection goes wrong, like timeout.
     */
    public String showMeThePower(String taskUid) throws SQLException {
        // Task types are matched case-insensitively. J, X and Y use moveRecordEx; F and D use
        // moveFlowRecord; any other type throws.
        if (!StrUtil.checkUUID(taskUid)) {
            throw new JCSRuntimeException("Invalid value of taskuid : " + taskUid);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbTask.getRecord(connection, taskUid, record);
            // A record without a TaskType key is treated as not found.
            if (record.isEmpty() || !record.containsKey("TaskType")) {
                throw new JCSRuntimeException("Can not find task, taskuid : " + taskUid);
            }
            String taskType = (String) record.get("TaskType");
            switch (taskType.toUpperCase()) {
                case "J":
                case "X":
                case "Y":
                    dbTask.moveRecordEx(connection, taskUid);
                    break;
                case "F":
                case "D":
                    dbTask.moveFlowRecord(connection, taskUid);
                    break;
                default:
                    throw new JCSRuntimeException("Unsupported task type : " + taskType);
            }
            return taskUid;
        }
    }

    /**
     * Calculate the next scheduling time in the specified time according to the schedule configuration.
     *
     * @param jobAndFlowUid Job/Flow/DAG uuid string
     * @param taskType task type
     * @param startDateTime start datetime
     * @param endDateTime end datetime
     * @param user current user
     * @return list of schedule date time
     * @throws SQLException When database connection goes wrong, like timeout.
     */
    public List<?> calculateRunFrequency(String jobAndFlowUid, String taskType, Date startDateTime,
                                         Date endDateTime, User user) throws SQLException {

        if (!StrUtil.checkUUID(jobAndFlowUid)) {
            throw new JCSRuntimeException("Invalid value of jobandflowuid : " + jobAndFlowUid);
        }

        switch (taskType.toUpperCase()) {
            case "J":
            case "F":
            case "D":
                // Right level 4 is checked using the taskType exactly as passed in, not the
                // upper-cased form.
                if (!accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, AccessRightUtil.RIGHT_RUN)) {
                    throw new AccessDeniedException("Permission deny!");
                }
                // Fresh formatters per call, because SimpleDateFormat is not thread-safe.
                SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm");
                return runByFreqUtil.getRunByFreqResult(jobAndFlowUid, taskType, startDateTime, endDateTime)
                    .stream().map(d -> {
                    Map<String, String> m = new HashMap<>();
                    m.put("date", dateFormater.format(d));
                    m.put("time", timeFormater.format(d));
                    return m;
                }).collect(Collectors.toList());
            default:
                throw new JCSRuntimeException("Unsupported tasktype : " + taskType);
        }
    }

    /**
     * Get task list by the related agent uid and task status.
     *
     * @param agentUid job related agent uid
     * @param taskStatuses task status set
     * @return list of matching tasks
     * @throws SQLException When database connection goes wrong, like timeout.
     */
    public List<Map<String, Object>> getTasksByAgentUidAndStatus(String agentUid,
                                                                 Set<String> taskStatuses) throws SQLException {

        // The WHERE clause on j.AgentUID only keeps tasks that have a matching Job row.
        final String baseSql = "SELECT * FROM Task t LEFT JOIN Job j ON t.JobAndFlowUID = j.JobUID WHERE j.AgentUID = ? ";

        if (!StrUtil.checkUUID(agentUid)) {
            throw new JCSRuntimeException("Invalid value of agentuid.");
        }

        StringBuilder builder = new StringBuilder(baseSql);

        if (!CollectionUtils.isEmpty(taskStatuses)) {
            // Statuses are upper-cased before validation, so the check and the query are
            // case-insensitive on input.
            taskStatuses = taskStatuses.stream().map(String::toUpperCase).collect(Collectors.toSet());

            if (!TaskAPI.TASK_STATUSES_SET.containsAll(taskStatuses)) {
                throw new JCSRuntimeException("Contain invalid value of taskstatus : " + taskStatuses);
            }

            builder.append(" AND t.TaskStatus IN (");

            // One placeholder per status, e.g. {"R","W"} gives " AND t.TaskStatus IN (?,?);".
            // Arguments are added from the same set, so their count matches the placeholders.
            taskStatuses.forEach(s -> builder.append("?,"));

            builder.setLength(builder.length() - 1);

            builder.append(");");

            List<Object> args = new ArrayList<>();
            args.add(agentUid);
            args.addAll(taskStatuses);
            try (Connection connection = ConnectionUtil.getConnection()) {
                return dbUtil.executeSELECT(connection, builder.toString(), args.toArray());
            }
        } else {
            try (Connection connection = ConnectionUtil.getConnection()) {
                return dbUtil.executeSELECT(connection, builder.toString(), agentUid);
            }
        }
    }

    /**
     * Search in task report with the provided text and date range as restricted conditions.
     *
     * @param text text need to be search in the log
     * @param startDate start date
     * @param endDate end date
     * @param user current user
     * @return list of log in which contain the searching text.
     * @throws SQLException When database connection goes wrong, like timeout.
     */
    public List<Map<String, Object>> fullTextSearch(String text, int startDate, int endDate, User user) throws SQLException {
        if (StringUtils.isBlank(text)) {
            throw new JCSRuntimeException("Empty text.");
        }

        if (!(dateUtil.checkTaskDate(startDate) && dateUtil.checkTaskDate(endDate))) {
            throw new JCSRuntimeException("Invalid value of date : " + startDate + ", " + endDate);
        }

        try (UIAPSession session = UIAPSession.createSession()) {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");

            // startDate and endDate are yyyyMMdd ints. They are widened to that whole day range:
            // the start day at 00:00:00 through the end day at 23:59:59.
            Date start = inFormat.parse("" + startDate + " 000000");
            Date end = inFormat.parse("" + endDate + " 235959");
            IFullTextSearchServies fullTestSearchService = session.getService(IFullTextSearchServies.class,
                    InstanceType.ThreadLocal);

            // The search returns a map of uid lists. Flattening into a set removes uids found
            // under more than one key.
            Set<String> taskStepLogUids = fullTestSearchService
                    .taskLogSearch(text, outFormat.format(start), outFormat.format(end))
                    .values()
                    .stream()
                    .flatMap(l -> l.stream())
                    .collect(Collectors.toSet());

            // Returning early avoids building "IN(" with no placeholders. There, setLength would
            // strip the "(" and leave invalid SQL.
            if (taskStepLogUids.isEmpty()) {
                return Collections.emptyList();
            }

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            Arrays.stream(IDBTaskStepLog.COLUMN_NAMES).forEach(c -> builder.append("tsl." + c + ","));
            builder.append("tsol.LogContent ");
            builder.append("FROM View_TaskStepLog tsl ");
            builder.append("LEFT JOIN TaskStepOutputLog tsol ");
            builder.append("ON tsl.TaskStepLogUID = tsol.TaskStepLogUID ");
            builder.append("WHERE tsl.TaskStepLogUID IN(");

            // One placeholder per uid. setLength drops the trailing comma: two uids give
            // "IN(?,?);".
            taskStepLogUids.forEach(__ -> builder.append("?,"));
            builder.setLength(builder.length() - 1);
            builder.append(");");

            try (Connection connection = ConnectionUtil.getConnection()) {
                // Per-call caches, so each job uid's permission is checked once. A check that
                // throws is not cached and counts as denied. Rows with no jobuid are dropped.
                Set<String> allow = new HashSet<>();
                Set<String> disAllow = new HashSet<>();

                return dbUtil.executeSELECT(connection, builder.toString(),
                        taskStepLogUids.toArray())
                        .stream()
                        .filter(record -> {
                            String jobUid = (String) record.get("jobuid");

                            if (jobUid != null) {
                                if (disAllow.contains(jobUid)) {
                                    return false;
                                }

                                if (allow.contains(jobUid)) {
                                    return true;
                                }

                                try {
                                    if (accessRightUtil.checkJobPermission(jobUid, user, AccessRightUtil.RIGHT_VIEW)) {
                                        allow.add(jobUid);
                                        return true;
                                    } else {
                                        disAllow.add(jobUid);
                                        return false;
                                    }
                                } catch (SQLException e1) {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        })
                        .filter(record -> {
                            // The permission filter runs first for each row, so only permitted
                            // rows are decompressed. The log bytes are gzip data. They are
                            // replaced in the record by their UTF-8 text, and rows with missing or
                            // unreadable content are dropped.
                            byte[] logContentBytes = (byte[]) record.get("logcontent");
                            if (logContentBytes == null) {
                                return false;
                            }
                            try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(logContentBytes))) {
                                String logContent = StreamUtils.copyToString(is, StandardCharsets.UTF_8);
                                record.put("logcontent", logContent);
                            } catch (IOException e1) {
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
            }
        } catch (IOException | ParseException e2) {
            throw new JCSRuntimeException(e2);
        }
    }

    /**
     * Query the dependency rules of the task, with the task status of each dependent job/flow.
     *
     * @param taskUid target task uid
     * @return list of map contains dependency task informations.
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public List<Map<String, Object>> getTaskDependencyRuleByTaskUidWithTaskStatus(String taskUid) throws SQLException {
        String tableName = "TaskDependencyRule".concat(" tr");
        String[] columnNames = Arrays
                .stream(IDBTaskDependencyRule.COLUMN_NAMES)
                .map(columnName -> "tr".concat(".").concat(columnName))
                .toArray((str) -> new String[str]);
        StringBuilder builder = dbUtil.getSelectSQLBuilder(tableName, columnNames);
        // Offset 6 is the length of "SELECT", so DISTINCT ON lands right after the keyword only
        // while the builder starts with it. DISTINCT ON gives one row per dependent job uid.
        builder.insert(6," DISTINCT ON (tr.DepJobUID) ");
        // The status column is inserted before the first "FROM" in the text, which makes it the
        // last selected column.
        builder.insert(builder.indexOf("FROM"), ", t.TaskStatus ");
        builder.append(" LEFT JOIN (SELECT JobAndFlowUID, TaskStatus, TaskDate, TaskTime FROM Task ORDER BY f_convertdate(TaskDate,TaskTime)) t");
        builder.append(" ON tr.DepJobUID=t.JobAndFlowUID ");
        builder.append(" WHERE tr.TaskUID=? ORDER BY tr.DepJobUID, f_convertdate(t.TaskDate,t.TaskTime);");

        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbUtil.executeSELECT(connection, builder.toString(), taskUid);
        }
    }

    /**
     * Get all the tasks whose taskstatus is 'R' or 'P',
     * with their tasksteplog records whose stepstatus is 'R' or 'H' attached.
     *
     * @return list of map
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public List<Map<String, Object>> getRunningTasks() throws SQLException {
        String sql = "SELECT * FROM task " +
                "t LEFT JOIN tasksteplog tsl " +
                "ON t.taskuid = tsl.taskuid " +
                "WHERE t.taskstatus IN ('R', 'P') " +
                "AND stepstatus in ('R', 'H');";

        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbUtil.executeSELECT(connection,
                    "SELECT * FROM task " +
                            "t LEFT JOIN tasksteplog tsl " +
                            "ON t.taskuid = tsl.taskuid " +
                            "AND tsl.stepstatus in ('R', 'H') " +
                            "WHERE t.taskstatus IN ('R', 'P');");
        }
    }

    /**
     * Get the all-view records filtered by domain, business entity and category, with lower-case keys.
     *
     * @param domain target domain
     * @param businessEntity business entity name
     * @param category category name
     * @return filtered record map.
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public Map<String, Map<String, Object>> getFilteredAllViewMap(String domain, String businessEntity, String category) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            DBTask task = (DBTask) dbTask;
            Map<String, Map<String, Object>> records = new LinkedHashMap<>();
            // DEFAULT and GLOBAL are mapped to the stored casing before filtering.
            if (domain.equals("DEFAULT")) domain = "Default";
            if (domain.equals("GLOBAL")) domain = "Global";
            task.getFilteredAllViewMap(connection, records, domain, businessEntity, category);
            // Keys of each record are lower-cased. LinkedHashMap keeps the column order.
            records.entrySet().forEach(entry -> entry.setValue(entry.getValue()
                    .entrySet()
                    .stream()
                    .collect(LinkedHashMap::new,
                            (m, e) -> m.put(e.getKey().toLowerCase(), e.getValue()),
                            HashMap::putAll)));
            return records;
        }
    }

    /**
     * Query all the jobs in different domain by filter
     * with filter string domain, business entity, category, job
     * @param domainName Domain name
     * @param busEntityName Business Entity name
     * @param categoryName Category name
     * @param jobName Job name
     * @param sessionuid session uid used to record the quick query result
     * @return filtered list of result.
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public List<Map<String, Object>> getFilteredAllViewJobs(String domainName, String busEntityName, String categoryName, String jobName, String sessionuid) throws SQLException {
        // "d.Name ISNULL" lets jobs with no Domain row pass the domain filter. The flow and DAG
        // queries do not have this condition.
        String sql = "SELECT DISTINCT {columns} " +
                "FROM Job j " +
                "LEFT JOIN Domain d " +
                "on d.DomainUID = j.DomainUID " +
                "LEFT JOIN ObjectAlias oa " +
                "on oa.AliasType = 'Domain' " +
                "AND oa.AliasName = j.DomainUID " +
                "LEFT JOIN JobCategory jc " +
                "on jc.CategoryUID = j.CategoryUID " +
                "LEFT JOIN BusEntityCategory bc " +
                "on bc.CategoryUID = jc.CategoryUID " +
                "LEFT JOIN BusEntity b " +
                "on b.BusEntityUID = bc.BusEntityUID " +
                "WHERE (d.Name LIKE ? or d.Name ISNULL or oa.AliasName LIKE ?) " +
                "AND b.BusEntityName LIKE ? " +
                "AND jc.CategoryName LIKE ? " +
                "AND j.JobName LIKE ?";

        StringBuilder builder = new StringBuilder();
        for (String column : IDBJob.COLUMN_NAMES) {
            builder.append(" j." + column + ",");
        }
        builder.setLength(builder.length() - 1);
        sql = sql.replace("{columns}", builder.toString());
        // DEFAULT and GLOBAL are mapped to the stored casing. Other names, and the LIKE wildcards
        // in every filter, pass through as given.
        if (domainName.equals("DEFAULT")) domainName = "Default";
        if (domainName.equals("GLOBAL")) domainName = "Global";
        try (Connection connection = ConnectionUtil.getConnection()) {
            List<Map<String, Object>> resultList = dbUtil.executeSELECT(connection,
                    sql, domainName, domainName, busEntityName, categoryName, jobName);

            // Uids already recorded for this session are skipped, so only new job uids are
            // inserted into quickquery.
            List<String> uuidList = dbUtil.executeSELECT(connection, QUERY_QUICKQUERY, sessionuid)
                    .stream()
                    .map(m -> (String) m.get("uuid"))
                    .collect(Collectors.toList());

            Set<String> uuidSet = new HashSet<>(uuidList);
            try (PreparedStatement ps = connection.prepareStatement(INSERT_QUICKQUERY)) {
            int count = 0;
            for (int i = 0; i < resultList.size(); i++) {
                Map<String, Object> result = resultList.get(i);
                try {
                    if (!uuidSet.contains(result.get("jobuid"))) {
                        ps.setString(1, (String) result.get("jobuid"));
                        ps.setString(2, sessionuid);
                        ps.addBatch();
                        count++;
                    }
                    if (count == 1000) {
                        ps.executeBatch();
                    }
                } catch (SQLException e) {
                    // A row that fails is printed and skipped, and the loop goes on.
                    e.printStackTrace();
                }
            }
            // Sends whatever the loop added that has not been flushed yet.
            if (count > 0) {
                ps.executeBatch();
            }
            }
            return resultList;
        }
    }

    /**
     * Query all the flows in different domain by filter
     * with filter string domain, business entity, category, flow
     * @param domainName Domain name
     * @param busEntityName Business Entity name
     * @param categoryName Category name
     * @param flowName Job Flow name
     * @param sessionuid session uid used to record the quick query result
     * @return filtered list of result.
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public List<Map<String, Object>> getFilteredAllViewFlows(String domainName, String busEntityName, String categoryName, String flowName, String sessionuid) throws SQLException {
        String sql = "SELECT DISTINCT {columns} " +
                "FROM JobFlow jf " +
                "LEFT JOIN Domain d " +
                "on d.DomainUID = jf.DomainUID " +
                "LEFT JOIN ObjectAlias oa " +
                "on oa.AliasType = 'Domain' " +
                "AND oa.AliasName = jf.DomainUID " +
                "LEFT JOIN JobCategory jc " +
                "on jc.CategoryUID = jf.CategoryUID " +
                "LEFT JOIN BusEntityCategory bc " +
                "on bc.CategoryUID = jc.CategoryUID " +
                "LEFT JOIN BusEntity b " +
                "on b.BusEntityUID = bc.BusEntityUID " +
                "LEFT JOIN JobFlowMap jfm " +
                "on jfm.JobFlowUID = jf.JobFlowUID " +
                "WHERE (d.Name LIKE ? or oa.AliasName LIKE ?) " +
                "AND b.BusEntityName LIKE ? " +
                "AND jc.CategoryName LIKE ? " +
                "AND jf.FlowName LIKE ?";

        StringBuilder builder = new StringBuilder();
        for (String column : IDBJobFlow.COLUMN_NAMES) {
            builder.append(" jf." + column + ",");
        }
        // The loop leaves a trailing comma, which this final column completes, so no trimming is
        // needed here.
        builder.append(" jfm.FlowMap");
        sql = sql.replace("{columns}", builder.toString());
        try (Connection connection = ConnectionUtil.getConnection()) {
            String[] columns = new String[IDBJobFlow.COLUMN_NAMES.length + 1];
            for (int i = 0; i < IDBJobFlow.COLUMN_NAMES.length; i++) {
                columns[i] = IDBJobFlow.COLUMN_NAMES[i];
            }
            columns[IDBJobFlow.COLUMN_NAMES.length] = "FlowMap";
            if (domainName.equals("DEFAULT")) domainName = "Default";
            if (domainName.equals("GLOBAL")) domainName = "Global";
            List<Map<String, Object>> resultList = dbUtil.executeSELECT(connection, sql, domainName, domainName, busEntityName, categoryName, flowName);

            List<String> uuidList = dbUtil.executeSELECT(connection, QUERY_QUICKQUERY, sessionuid)
                    .stream()
                    .map(m -> (String) m.get("uuid"))
                    .collect(Collectors.toList());

            Set<String> uuidSet = new HashSet<>(uuidList);
            try (PreparedStatement ps = connection.prepareStatement(INSERT_QUICKQUERY)) {
            int count = 0;
            for (int i = 0; i < resultList.size(); i++) {
                Map<String, Object> result = resultList.get(i);
                try {
                    if (!uuidSet.contains(result.get("jobflowuid"))) {
                        ps.setString(1, (String)result.get("jobflowuid"));
                        ps.setString(2, sessionuid);
                        ps.addBatch();
                        count++;
                    }
                    if (count == 1000) {
                        ps.executeBatch();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (count > 0) {
                ps.executeBatch();
            }
            }
            return resultList;
        }
    }

    /**
     * Query all the DAGs in different domain by filter
     * with filter string domain, business entity, category, dag
     * @param domainName Domain name
     * @param busEntityName Business Entity name
     * @param categoryName Category name
     * @param dagName DAG name
     * @param sessionuid session uid used to record the quick query result
     * @return filtered list of result.
     * @throws SQLException when database connection goes wrong, like timeout
     */
    public List<Map<String, Object>> getFilteredAllViewDAGs(String domainName, String busEntityName, String categoryName, String dagName, String sessionuid) throws SQLException {
        String sql = "SELECT DISTINCT {columns} " +
                "FROM JobDAG jd " +
                "LEFT JOIN Domain d " +
                "on d.DomainUID = jd.DomainUID " +
                "LEFT JOIN ObjectAlias oa " +
                "on oa.AliasType = 'Domain' " +
                "AND oa.AliasName = jd.DomainUID " +
                "LEFT JOIN JobCategory jc " +
                "on jc.CategoryUID = jd.CategoryUID " +
                "LEFT JOIN BusEntityCategory bc " +
                "on bc.CategoryUID = jc.CategoryUID " +
                "LEFT JOIN BusEntity b " +
                "on b.BusEntityUID = bc.BusEntityUID " +
                "LEFT JOIN JobDAGMap jdm " +
                "on jdm.JobDAGUID = jd.JobDAGUID " +
                "WHERE (d.Name LIKE ? or oa.AliasName LIKE ?) " +
                "AND b.BusEntityName LIKE ? " +
                "AND jc.CategoryName LIKE ? " +
                "AND jd.DAGName LIKE ?";

        StringBuilder builder = new StringBuilder();
        for (String column : IDBJobDAG.COLUMN_NAMES) {
            builder.append(" jd." + column + ",");
        }
        // The loop leaves a trailing comma, which this final column completes.
        builder.append(" jdm.DAGMap");
        sql = sql.replace("{columns}", builder.toString());
        try (Connection connection = ConnectionUtil.getConnection()) {
            String[] columns = new String[IDBJobDAG.COLUMN_NAMES.length + 1];
            for (int i = 0; i < IDBJobDAG.COLUMN_NAMES.length; i++) {
                columns[i] = IDBJobDAG.COLUMN_NAMES[i];
            }
            columns[IDBJobDAG.COLUMN_NAMES.length] = "DAGMap";
            if (domainName.equals("DEFAULT")) domainName = "Default";
            if (domainName.equals("GLOBAL")) domainName = "Global";
            List<Map<String, Object>> resultList = dbUtil.executeSELECT(connection, sql, domainName, domainName, busEntityName, categoryName, dagName);

            List<String> uuidList = dbUtil.executeSELECT(connection, QUERY_QUICKQUERY, sessionuid)
                    .stream()
                    .map(m -> (String) m.get("uuid"))
                    .collect(Collectors.toList());

            Set<String> uuidSet = new HashSet<>(uuidList);
            try (PreparedStatement ps = connection.prepareStatement(INSERT_QUICKQUERY)) {
            int count = 0;
            for (int i = 0; i < resultList.size(); i++) {
                Map<String, Object> result = resultList.get(i);
                try {
                    if (!uuidSet.contains(result.get("jobdaguid"))) {
                        ps.setString(1, (String)result.get("jobdaguid"));
                        ps.setString(2, sessionuid);
                        ps.addBatch();
                        count++;
                    }
                    if (count == 1000) {
                        ps.executeBatch();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (count > 0) {
                ps.executeBatch();
            }
            }
            return resultList;
        }
    }

    /**
     * Get the tasks whose status is 'W' or 'P' and whose scheduled time has been reached, one per job/flow.
     *
     * @return TaskDTO list.
     * @throws SQLException when database connection goes wrong, like timeout.
     */
    public List<TaskDTO> getWaitingTasks() throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("Task", IDBTask.COLUMN_NAMES);
        // Wraps the task SELECT as a subquery and keeps one row per job/flow. Inside, DESC applies
        // only to TaskTime; TaskDate sorts ascending.
        builder.insert(0, "SELECT DISTINCT ON (t.JobAndFlowUID) * FROM ( ");
        builder.append(" WHERE TaskStatus IN ('W', 'P') ");
        // Keeps only tasks whose scheduled date and time, combined by f_convertdate, is not later
        // than the database clock.
        builder.append(" AND now() >= f_convertdate(TaskDate, TaskTime) ");
        builder.append(" ORDER BY TaskDate, TaskTime DESC");
        builder.append(") AS t ORDER BY t.JobAndFlowUID, t.TaskDate, t.TaskTime DESC;");

        try (Connection connection = ConnectionUtil.getConnection()) {
            return dbUtil.executeSELECT(connection, builder.toString())
                    .stream()
                    .map(m -> mapper.convertValue(m, TaskDTO.class))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Get the timestamp from the database server
     * @throws SQLException when database connection goes wrong, like timeout.
     * @return The timestamp string from database server
     */
    public String getDatabaseTimestamp() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The cast drops the time zone. PostgreSQL labels the unaliased column "now", which
            // getString reads.
            String sql = "SELECT NOW()::Timestamp";
            try (PreparedStatement ps = connection.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString("now");
            }
        }
    }

    /**
     * Forecast the date and time based on the Frequency's configuration
     * between startDateTime and endDateTime in the target month (format: yyyy-MM)
     * @param frequencyuid The Frequency Uid of this configuration
     * @param startDateTime The specified start date and time
     * @param endDateTime The specified end date and time
     * @param targetYearMonth Target year and month
     * @return The DataTime set
     * @throws SQLException database exception
     */
    public List<?> forecastByFrequency(String frequencyuid, Date startDateTime, Date endDateTime, String targetYearMonth) throws SQLException {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm");
        return runByFreqUtil.getForecastByFrequency(frequencyuid, startDateTime, endDateTime, targetYearMonth)
                .stream().map(d -> {
                    Map<String, String> m = new HashMap<>();
                    m.put("date", dateFormater.format(d));
                    m.put("time", timeFormater.format(d));
                    // An empty rules value gives these entries the same keys as
                    // forecastByJobExecution.
                    m.put("rules", "");
                    return m;
                }).collect(Collectors.toList());
    }

    /**
     * Forecast the date and time based on the JobExecution's configuration
     * between startDateTime and endDateTime in the target month (format: yyyy-MM)
     * @param jobexecution The JobExecution of this configuration
     * @param startDateTime The specified start date and time
     * @param endDateTime The specified end date and time
     * @param targetYearMonth Target year and month
     * @return The DataTime set
     * @throws SQLException database exception
     */
    public List<?> forecastByJobExecution(JobExecutionDTO jobexecution, Date startDateTime, Date endDateTime, String targetYearMonth) throws SQLException {
        List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
        Map<String, String> map = runByFreqUtil.getForecastByJobExecution(jobexecution, startDateTime, endDateTime, targetYearMonth);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String d = entry.getKey();
            String rule = entry.getValue();
            Map<String, String> m = new HashMap<>();
            // Keys are split into the first ten characters and everything from index 11 on. Keys
            // shorter than 11 characters throw.
            m.put("date", d.substring(0,10));
            m.put("time", d.substring(11));
            m.put("rules", rule);
            retList.add(m);
        }

        return retList;
    }

    /**
     * Get job predict critical path information.
     * @param jobUid  job uid
     * @return map of related jobs/flows/DAGs, estimate times, levels, depend and stream paths, and the task
     */
    public synchronized Map<String, Object> getJobCriticalPath(String jobUid) throws SQLException {

        JobDTO job = jobAPI.getJobByJobUid(jobUid);

        CriticalPathMethod criticalPath = new CriticalPathMethod();
        criticalPath.addNode(job.jobuid);
        criticalPath.setNodeName(job.jobuid, job.jobName);

        try (Connection connection = ConnectionUtil.getConnection()) {
            // Get task uid
            String sqlTask = "SELECT taskuid, jobandflowuid, taskstatus, taskdate, tasktime "
                + "FROM task WHERE jobandflowuid = ? ORDER BY taskdate, tasktime LIMIT 4";

            // Looks at the job's four earliest tasks. It picks the first one whose status is not
            // S, E or T; otherwise it falls back to the earliest.
            List<Map<String, Object>> taskList = dbUtil.executeSELECT(connection, sqlTask, jobUid);
            Map<String, Object> task = null;
            if (taskList.size() == 0) {
                throw new JCSRuntimeException(job.jobName + " has no matching task.");
            }
            else {
                for(int i = 0; i < taskList.size(); i++) {
                    String taskStatus = (String)(taskList.get(i).get("taskstatus"));
                    if ( !taskStatus.equals("S") && !taskStatus.equals("E") && !taskStatus.equals("T") ) {
                        task = taskList.get(i);
                        break;
                    }
                }
                // every task's complete, get the first task
                if (task == null) {
                    task = taskList.get(0);
                }
            }


            String taskUid = (String)task.get("taskuid");
            Integer taskDate = (Integer)task.get("taskdate");
            Integer taskTime = (Integer)task.get("tasktime");

            // Get task depends
            duplicateCheck = new HashSet<>();
            List<Map<String, Object>> dependRecords = new ArrayList<>();
            getDependent(connection, jobUid, taskUid, taskDate, taskTime, dependRecords );

            // Get stream type task
            List<Map<String, Object>> streamRecords = getUpStream(connection, taskUid);
            Set<String> jobUidSet = new HashSet<>();
            Set<String> flowUidSet = new HashSet<>();
            Set<String> dagUidSet = new HashSet<>();
            Map<String, Boolean> excludeMap = new HashMap<>();

            jobUidSet.add(jobUid);

            // Add dependencies & upstream into graph
            if (dependRecords != null) {
                // Adds an edge from each dependent job to the job that waits on it. rulepass "1"
                // puts the dependent job into excludeMap, which is later passed to updateGraph.
                dependRecords.forEach(r -> {
                    String depjobuid = (String)r.get("depjobuid");
                    String jobuid = (String)r.get("jobuid");
                    String rulepass = (String)r.get("rulepass");
                    jobUidSet.add(depjobuid);
                    criticalPath.putEdge(depjobuid, jobuid);
                    if (rulepass != null && rulepass.equals("1")) {
                        excludeMap.put(depjobuid, true);
                    }
                });
            }

            if (streamRecords != null) {
                streamRecords.forEach(r -> {
                    String jobandflowuid = (String)r.get("jobandflowuid");
                    String tasktype = (String)r.get("tasktype");
                    String parentuid = (String)r.get("parentuid");
                    String upstreamstatus = (String)r.get("upstreamstatus");
                    // Upstream edges run from the parent job/flow to the child. upstreamstatus "1"
                    // marks the parent in excludeMap, the same way rulepass does.
                    if (parentuid != null) {
                        criticalPath.putEdge(parentuid, jobandflowuid);
                        if (upstreamstatus != null && upstreamstatus.equals("1")) {
                            excludeMap.put(parentuid, true);
                        }
                    }
                    // J, X and Y count as jobs, F as flows and D as DAGs. Rows of any other type
                    // add only their edge.
                    if (tasktype.equals("J") || tasktype.equals("X") || tasktype.equals("Y")) {
                        jobUidSet.add(jobandflowuid);
                    }
                    else if (tasktype.equals("F")) {
                        flowUidSet.add(jobandflowuid);
                    }
                    else if (tasktype.equals("D")) {
                        dagUidSet.add(jobandflowuid);
                    }
                });
            }

            // Set the estimate time of each job node
            List<Map<String, Object>> stepStatisticRecords = getStepStatistic(connection, jobUidSet);
            // getStepStatistic returns null when the query fails or the uid set is empty.
            if (stepStatisticRecords != null) {
                Map<String, Long> jobStatistic = new HashMap<>();

                int stepDelayTime = criticalPath.getStepDelayTime();
                // Get the the all steps average total time of each job
                stepStatisticRecords.forEach(r -> {
                    String jobuid = (String)r.get("jobuid");
                    Long avgtime = r.get("avgtime") == null ? 0L: (Long)r.get("avgtime");
                    Long time = jobStatistic.get(jobuid);
                    if (null == time) {
                        jobStatistic.put(jobuid, avgtime + stepDelayTime);
                    }
                    else {
                        jobStatistic.put(jobuid, time + avgtime + stepDelayTime);
                    }
                });
                // Set the all steps average total time to my node task estimate time
                jobUidSet.forEach(jobuid -> {
                    Long totalAvgTime = jobStatistic.get(jobuid);
                    if (null == totalAvgTime) {
                        criticalPath.setTaskTime(jobuid, 0L);
                    }
                    else {
                        criticalPath.setTaskTime(jobuid, totalAvgTime);
                    }
                });
            }

            // node task in flows
            flowUidSet.forEach(uuid -> {
                // Flows and DAGs use their latest finished run instead of step statistics. With no
                // finished run, no time is set for that node.
                Long elapseTime = getTaskElapseTime(connection, uuid);
                if (elapseTime != null) {
                    criticalPath.setTaskTime(uuid, elapseTime);
                }
            });

            // node task in dag
            dagUidSet.forEach(uuid -> {
                Long elapseTime = getTaskElapseTime(connection, uuid);
                if (elapseTime != null) {
                    criticalPath.setTaskTime(uuid, elapseTime);
                }
            });

            // Calculate the estimate time
            criticalPath.initCalPredictFinishTime();

            criticalPath.updateGraph(excludeMap);

            Map<String, Object> resultMap = new HashMap<>();

            // get the info of node jobs, dependent jobs, flows and DAGs
            if (jobUidSet.size() > 0) {
                resultMap.put("joblist", jobAPI.getJobsByJobUids(jobUidSet));
            }

            if (flowUidSet.size() > 0) {
                resultMap.put("flowlist", jobFlowAPI.getFlowsByFlowUids(flowUidSet));
            }

            if (dagUidSet.size() > 0) {
                resultMap.put("daglist", jobDAGAPI.getJobDAGsByDAGUids(dagUidSet));
            }

            // get the estimate finish time map
            resultMap.put("estime", criticalPath.getMapOfEST());

            // get the level
            resultMap.put("level", criticalPath.getMemberOfEachLevel());

            // get the depend path
            resultMap.put("depend", dependRecords);
            // get the stream path
            resultMap.put("stream", streamRecords);

            // task info
            resultMap.put("task", task);

            return resultMap;
        }
    }

    /**
     * backtrace the task depends, get all the tasks in prev.
     * @param conn connection
     * @param jobUid job uid
     * @param taskUid task uid
     * @param taskDate task date
     * @param taskTime task time
     * @param records depend path records
     */
    private void getDependent(Connection conn, String jobUid, String taskUid, Integer taskDate, Integer taskTime, List<Map<String, Object>> records)
    {
        // This task is already added
        if (duplicateCheck.contains(taskUid)) return;
        // The task is marked before its rules are queried, so a dependency chain that loops back
        // to this task stops here instead of recursing forever.
        duplicateCheck.add(taskUid);

        try {
            String sqlTaskDepend =
                    "SELECT taskuid, depjobuid, activate, rule, rulepass "
                            + "FROM taskdependencyrule WHERE taskuid = ? AND activate = '1'";
            String sqlTask = "SELECT taskuid, jobandflowuid, taskstatus, taskdate, tasktime "
                    + "FROM task WHERE jobandflowuid = ? ORDER BY taskdate, tasktime LIMIT 4";
            List<Map<String, Object>> taskDependList = dbUtil.executeSELECT(conn,  sqlTaskDepend, taskUid);

            for (int i = 0; i < taskDependList.size(); i++) {
                Map<String, Object> taskDepend = taskDependList.get(i);

                String depJobUid = (String)taskDepend.get("depjobuid");

                // Uses the same task choice as getJobCriticalPath: the first unfinished task of
                // the four earliest, else the earliest.
                List<Map<String, Object>> taskList = dbUtil.executeSELECT(conn,  sqlTask, depJobUid);
                Map<String, Object> task = null;

                // Pick the first unfinished task of the dependent job
                if (taskList != null && taskList.size() > 0) {
                    for(int j = 0; j < taskList.size(); j++) {
                        String taskStatus = (String)(taskList.get(j).get("taskstatus"));
                        if ( !taskStatus.equals("S") && !taskStatus.equals("E") && !taskStatus.equals("T") ) {
                            task = taskList.get(j);
                            break;
                        }
                    }
                    // every task's complete, get the first task
                    if (task == null) {
                        task = taskList.get(0);
                    }
                }

                // add job uid to depend info
                taskDepend.put("jobuid", jobUid);

                // add the task to depend record
                records.add(taskDepend);

                if (task != null) {
                    // add task info
                    taskDepend.put("deptaskuid", (String)task.get("taskuid"));
                    taskDepend.put("deptaskstatus", (String)task.get("taskstatus"));

                    getDependent(conn, (String)task.get("jobandflowuid"), (String)task.get("taskuid"), (Integer)task.get("taskdate"), (Integer)task.get("tasktime"), records);
                }
            }
        }
        catch (SQLException e) {
            // A query failure ends this level of the walk. The records collected so far are kept.
            e.printStackTrace();
        }
    }

    /**
     * Get upstream of job
     * @param conn connection
     * @param taskUid task uid
     * @return upstream path
     */
    private List<Map<String, Object>> getUpStream(Connection conn, String taskUid)
    {
        try {
            // Recursive walk up the upstreamuid chain, starting from the given task. The couple
            // array records the task uids already on each path, and "t.taskuid != ALL(usp.couple)"
            // stops a path that would come back to one of them, so a cycle of upstream links still
            // ends. DISTINCT removes rows reached by more than one path.
            String sql =
                    "WITH RECURSIVE upstreampath(taskuid, jobandflowuid, tasktype, taskstatus, upstreamuid, upstreamstatus, "
                            + " startdate, starttime, enddate, endtime) AS ("
                            + "(SELECT taskuid, jobandflowuid, tasktype, taskstatus, upstreamuid, upstreamstatus, startdate, "
                            + "starttime, enddate, endtime, ARRAY[CONCAT(taskuid)] as couple FROM task WHERE taskuid = ?)"
                            + "UNION ALL "
                            + "(SELECT t.taskuid, t.jobandflowuid, t.tasktype, t.taskstatus, t.upstreamuid, t.upstreamstatus, "
                            + "t.startdate, t.starttime, t.enddate, t.endtime, usp.couple||ARRAY[CONCAT(t.taskuid)]"
                            + " FROM task t JOIN upstreampath usp ON t.taskuid = usp.upstreamuid"
                            + " WHERE t.taskuid != ALL(usp.couple)))"
                            + "SELECT DISTINCT taskuid, "
                            + " jobandflowuid, tasktype, taskstatus, upstreamuid, upstreamstatus, startdate, starttime, enddate, "
                            + "endtime FROM upstreampath;";

            List<Map<String, Object>> records = dbUtil.executeSELECT(conn,  sql, taskUid);

            Map<String, String> mapping = new HashMap<>();
            records.forEach(upStream -> mapping.put((String)upStream.get("taskuid"), (String)upStream.get("jobandflowuid")));
            // Runs as a second pass so the whole taskuid-to-jobandflowuid mapping exists before
            // any lookup. parentuid is the job/flow uid of the upstream task. It is null when
            // upstreamuid is null or points outside the fetched rows.
            records.forEach(upStream -> upStream.put("parentuid", mapping.get((String)upStream.get("upstreamuid"))));

            return records;
        }
        catch ( SQLException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each job's average elapse time of each step
     * @param conn database connection
     * @param jobuidSet job list in the task
     * @return statictic
     */
    private List<Map<String, Object>> getStepStatistic(Connection conn, Set<String> jobuidSet)
    {
        // An empty set returns null without querying, which avoids an empty IN list.
        if (jobuidSet.size() > 0) {
            try {
                String sql = "SELECT js.stepuid, js.jobuid, ss.avgtime FROM jobstep js "
                        + "LEFT JOIN stepstatistic ss ON js.stepuid = ss.stepuid "
                        + "WHERE jobuid IN ({params})";

                StringBuilder sb = new StringBuilder();
                jobuidSet.forEach(jobuid -> sb.append("?,"));
                sb.setLength(sb.length() -1);

                return dbUtil.executeSELECT(conn, sql.replace("{params}", sb.toString()), jobuidSet.toArray());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Get flow & dag latest elapse time
     * @param conn database connection
     * @param jobandflowuid flow/dag uid
     * @return elapse time
     */
    private Long getTaskElapseTime(Connection conn, String jobandflowuid) {
        try {
            // Finds the latest finished run (S, E or T) across both task and tasklog. The ORDER BY
            // and LIMIT apply to the whole UNION.
            String sql = "SELECT jobandflowuid, f_convertdate(taskdate, tasktime) AS taskdatetime, "
                    + "f_getelapsetime(startdate, starttime, enddate, endtime) AS elapsetime "
                    + "FROM task WHERE jobandflowuid = ? AND taskstatus IN ('S', 'E', 'T') "
                    + "UNION "
                    + "SELECT jobandflowuid, f_convertdate(taskdate, tasktime) AS taskdatetime, "
                    + "f_getelapsetime(startdate, starttime, enddate, endtime) AS elapsetime "
                    + "FROM tasklog WHERE jobandflowuid = ? AND taskstatus IN ('S', 'E', 'T') "
                    + "ORDER BY taskdatetime DESC LIMIT 1";

            List<Map<String, Object>> tasks = dbUtil.executeSELECT(conn, sql, jobandflowuid, jobandflowuid);
            // No finished run returns null, and the caller leaves the node's time unset.
            if (tasks.size() <= 0) return null;
            else {
                // elapsetime is cast to Integer first and then widened to long, so the function
                // must return an int-typed value.
                return (long)(int)tasks.get(0).get("elapsetime");
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
