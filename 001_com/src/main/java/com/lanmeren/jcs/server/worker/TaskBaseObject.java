/*
 * Holds the runtime state of one scheduled task for the worker and dispatcher: schedule, start and
 * end moments kept as date and time numbers, two status codes checked against single letters, a
 * step list with a cursor, and references to the loaded job, flow, DAG and agent. Two intervals
 * are read once from properties in the static block, and they drive the clock checks: isCheckDue
 * measures seconds since lastCheckTime and isTimedOut measures minutes since lastTouchMillis.
 * nextPendingStep, previousStep and allStepsDone share currentStepIndex and pass over steps
 * labelled "0", so the order of those calls decides what each returns. setTaskStatus may publish
 * an event when the status changes. Many getter and setter pairs are aliases that read and write
 * one shared field.
 */
package com.lanmeren.jcs.server.worker;

import com.lanmeren.jcs.resource.monitor.StepStatisticModel;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.JCSJobStepList;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.nats.NatsEventPublisher;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.worker.dag.DAGMap;
import com.lanmeren.jcs.server.worker.dag.DAGMask;
import com.lanmeren.jcs.server.worker.dag.JCSWorkerDAGDependencyTool;
import com.lanmeren.jcs.server.worker.flow.FlowCell;
import com.lanmeren.jcs.server.worker.flow.FlowMap;
import com.lanmeren.jcs.server.worker.flow.FlowMask;
import com.lanmeren.jcs.server.worker.flow.JCSWorkerFlowDependencyTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskBaseObject implements Cloneable {
    /**
     * Shallow copy made by Object.clone: every field is copied as it stands, so the copy shares
     * the job, step list, maps, sets, log buffer and date formatter with the original. Later
     * changes to the copy's own primitive fields, such as currentStepIndex, stay separate from the
     * original. The catch returns null, but Object.clone throws that exception only for classes
     * that do not implement Cloneable, and this one does.
     */
    public TaskBaseObject copy() {
        try {
            return (TaskBaseObject) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Seconds that must pass after lastCheckTime before isCheckDue turns true. The default is 20,
     * and the static block below may replace it from STEP_CHECK_INTERVAL. No range is checked, so
     * 0 or a negative value is kept as given.
     */
    private static int stepCheckInterval = 20; // seconds
    /**
     * Minutes without markTouchedNow before isTimedOut turns true; the default 15 may be replaced
     * from DEPENDENCY_WAKEUP_INTERVAL.
     */
    private static int dependencyWakeupInterval = 15; // minutes

    static {
        // Runs once when the class is loaded, so later property changes are not seen by this
        // class. A missing or empty value keeps the default. A value Integer.valueOf cannot read,
        // such as "20s" or " 30" with a leading space, is caught and the default is written back;
        // "45" gives 45 seconds.
        try {
            String scheckInterval = PropertyReader.getProperty("STEP_CHECK_INTERVAL");
            if (scheckInterval != null && !scheckInterval.isEmpty()) {
                stepCheckInterval = Integer.valueOf(scheckInterval);
            }
        } catch (NumberFormatException e) {
            // do nothing use default value
            stepCheckInterval = 20;
        }
        JCSLog.log(1, TaskBaseObject.class, "Step check interval : " + stepCheckInterval);

        // Same pattern as above for the wakeup interval in minutes, so "abc" falls back to 15.
        try {
            String sdependencyWakeupInterval = PropertyReader.getProperty("DEPENDENCY_WAKEUP_INTERVAL");
            if (sdependencyWakeupInterval != null && !sdependencyWakeupInterval.isEmpty()) {
                dependencyWakeupInterval = Integer.valueOf(sdependencyWakeupInterval);
            }
        } catch (NumberFormatException e) {
            // do nothing use default value
            dependencyWakeupInterval = 15;
        }
        JCSLog.log(1, TaskBaseObject.class,
                "rerun task when task waiting over interval time. interval time = " + dependencyWakeupInterval);
    }

    // 상태 표시
    private String jcsStatus = "";
    /**
     * Compared by the isTaskStatus methods (W, R, E, X, P) and by isFinished; it starts empty, so
     * none of those checks is true on a new task.
     */
    private String taskStatus = "";
    private String taskMessage = "";

    private boolean cancelRequested = false;

    // 처리 현황
    private boolean waiting;
    private boolean suspended = false;

    /**
     * The schedule date is a yyyyMMdd number and the time an HHmmss number, as isScheduleReached
     * and getScheduledStamp join them into one yyyyMMddHHmmss value. The time has no leading zero,
     * so 9:30:00 is stored as 93000.
     */
    private int scheduledDate;
    private int scheduledTime;

    /**
     * Start and end use the same date and time layout. setStartToNow and setEndToNow fill them,
     * and getElapsedSeconds replaces any part still 0 with the current date or time.
     */
    private int startDate;
    private int startTime;
    private int endDate;
    private int endTime;
    private String errorText = "";
    private String summary = "";
    private int sequenceNo = 0;

    /**
     * Cursor into stepList shared by nextPendingStep, previousStep and allStepsDone: it is the
     * index just after the step last returned, and 0 before any. The scans treat a negative value
     * as 0.
     */
    private int currentStepIndex = 0;

    private String outputPath = "";

    private String inputPath = "";
    private String phaseCode = "";
    private boolean pending = false;
    private String jobAndFlowUid = "";
    private String jobType = "";
    private String taskKind = "";
    private String taskUid = "";
    /**
     * Adjusted by increasePendingCount and decreasePendingCount with no floor or ceiling;
     * getRunningCount and setRunningCount read and write this same field.
     */
    private int pendingCount = 0;
    private int executionCount = 0;
    /**
     * Default 1. In TaskBaseObjectSort a value of 100 or more moves a task ahead of the rest
     * unless its taskStatus is X.
     */
    private int priority = 1;
    private int queueIndex = 0;
    private String resultCode = "0";
    private String userComment = "";
    /**
     * Public flag that isJobOutdated returns whenever the stored job is not newer; markReady and
     * setReady write it.
     */
    public boolean ready = true;
    private String workerId = "";
    /**
     * isActive treats only "1" as active, so the default "0" and null are inactive.
     */
    private String activeFlag = "0";
    private String messageText = "";
    private String statusCode = "";
    private boolean skipped = false;
    private boolean restartable;
    private boolean dirty = false;
    private boolean deleted = false;
    private boolean locked = false;
    private boolean paused = false;
    private int maxAttempts = 0;
    private boolean hold = false;
    /**
     * volatile, so a value set by one thread is seen by another thread that calls isCancelled
     * without further locking.
     */
    private volatile boolean cancelled = false;
    /**
     * Boxed and left null until set, so getDispatchable can return null.
     */
    private Boolean dispatchable;
    private Boolean retryable = false;
    /**
     * Epoch millis of the last markTouchedNow; while it is 0, isTimedOut is true at once.
     */
    private long lastTouchMillis = 0L;
    /**
     * Reads and writes yyyyMMddHHmmss text for getEndStampAdjusted.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private String enabledState = "";
    public VOJob job = null;
    public VOJobFlow jobFlow = null; // 플로우객체
    public VOJobDAG jobDag = null; // DAG객체
    public FlowMap flowMap = null;
    public JCSWorkerFlowDependencyTool flowDependencyTool = null;

    public DAGMap dagMap = null;
    public JCSWorkerDAGDependencyTool dagDependencyTool = null;

    // Step 객체
    private JCSJobStep lastStep = null;

    // 작업그룹 객체
    public VOJobCategory jobCategory = null;
    private String ownerTag = "";
    public JCSJobStepList stepList = null;
    public List items;
    public int sequence = 0;
    // 에이전트객체
    private JCSAgentInfo agent = null;
    /**
     * isEnabled reads only the exact text "false" as disabled; the empty default, "0" and "FALSE"
     * all count as enabled.
     */
    private String enabledFlag = "";
    private String dependencyMode = "";
    public String label = "";
    // TASK 마지막 검사 타임
    public long lastCheckTime = 0L;

    private boolean checked = false;
    private boolean reloaded = false;
    private boolean closed = false;
    private boolean frozen = false;
    private boolean archived = false;
    private boolean confirmed = false;
    private boolean rejected = false;
    private boolean approved = false;
    private boolean reserved = false;

    public boolean finished = false;
    public boolean started = false;

    public boolean dependencyMet = false;
    public boolean forced = false;
    public boolean aborted = false;
    public boolean readyToRun = false;
    public boolean blocked = false;
    public boolean alive = false;
    public boolean recovered = false;
    public boolean stale = false;
    public int slotStart;
    public int slotEnd;
    public String hostName = "";
    public String jobName = "";
    public String jobKey = "";
    public String flowKey = "";
    public String dagKey = "";
    public String stepKey = "";
    public int fromDate = 0; // 시작날짜
    public int fromTime = 0; // 시작시간
    public int toDate = 0; // 완료날짜
    public int toTime = 0; // 완료시간
    public int skipCount = 0;
    public int stepCount = 0;
    public String remark = "";
    public boolean loaded = false;
    public StepStatisticModel statistics = null;
    public String dagName = "";
    public String flowName = "";
    public String nodeKey = "";
    public String nodeLabel = "";
    public int stepIndex = 0;
    public int dependencyCount = 0;
    public int waitCount = 0;
    public int completedCount = 0;
    public boolean canceled = false;
    public boolean flowCompleted = false;
    public boolean exitFlag = false;
    public String tag = "";
    public int attemptCount = 0;
    public long queuedAt = 0L;
    public long createdAt = 0L;
    public long dispatchedAt = 0L;
    public long finishedAt = 0L;
    public long updatedAt = 0L;
    public long heartbeatAt = 0L;
    public long timeoutAt = 0L;
    public String agentHost = "";
    public String taskCode = "";
    public String jobId = "";
    public String groupCode = "";
    public String flowId = "";
    public String dagId = "";
    public Map paramMap = null;
    public Map resultMap;
    /**
     * Created with each instance, but a copy made by copy() refers to this same map.
     */
    public Map attrMap = new HashMap<String, Object>();

    public StringBuffer logBuffer = new StringBuffer();
    public int counter = 0;
    public Set seen = new HashSet();
    public FlowCell[][] cellGrid = null;
    public Set activeSet = null, inactiveSet = null;
    public boolean flowDone;
    public int flowIndex = 0;
    public Map stepMap = null;
    public Map nodeMap = null;
    public Map linkMap = null;
    public List pendingSteps = null, readySteps = null;
    public String dagPath = "", flowPath = "";
    public FlowMask flowMask = null;
    public Set visited = new HashSet();
    public Map cache = null;
    public Set waitingSet = null, doneSet = null;
    public boolean valid;
    public int retryDelay = 0;

    public Map inputMap = null;
    public Map outputMap = null;
    public Map contextMap = null;
    public List errors = null;
    public List warnings = null;

    public String dagLabel = "";
    public String flowLabel = "";
    public DAGMask dagMask = null;
    public String dagStatus = "";

    public boolean expired = false;

    public long queueTime = 0L;
    public boolean reused = false;

    public JCSJobStep currentStep;

    /**
     * Only the task UID is set here. Every other field keeps its declared default, and stepList,
     * job and agent stay null until assigned.
     */
    public TaskBaseObject(String taskUid) {
        this.taskUid = taskUid;
    }

    public void markReady() {
        this.ready = true;
    }

    /**
     * Answers true when no job is loaded, or when the stored job reports that it was updated after
     * the loaded job's update time; that case is also logged. Otherwise the ready flag is returned
     * as the answer.
     */
    public boolean isJobOutdated() {
        if (this.job == null) {
            return true;
        }

        // The stored definition is looked up by jobAndFlowUid, not by jobId.
        VOJob jobVO = DataStoreSingleton.getInstance().getJob(this.jobAndFlowUid);

        try {
            if (jobVO.isUpdatedAfter(job.getUpdateTime())) {
                JCSLog.write(getJobIdentity() + " job definition is out-dated");
                return true;
            }
        }
        catch(Exception e) {
            // Any exception in the lookup or comparison falls back to ready, including the
            // NullPointerException when the lookup returns null, so it answers the same way as an
            // up-to-date job.
            return this.ready;
        }
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;

    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public void setTaskUid(String taskUid) {
        this.taskUid = taskUid;
    }

    public String getTaskKind() {
        return taskKind;
    }

    public void setTaskKind(String taskKind) {
        this.taskKind = taskKind;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getJobAndFlowUid() {
        return jobAndFlowUid;
    }

    public void setJobAndFlowUid(String jobAndFlowUid) {
        this.jobAndFlowUid = jobAndFlowUid;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public String getActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(String activeFlag) {
        this.activeFlag = activeFlag;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * A null is stored as an empty string, so getMessageText never returns null.
     */
    public void setMessageText(String messageText) {
        if (messageText == null) messageText = "";
        this.messageText = messageText;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * A null becomes "0" while the initial value is "", so a code never set reads "" and one set
     * to null reads "0".
     */
    public void setStatusCode(String statusCode) {
        if (statusCode == null) statusCode = "0";
        this.statusCode = statusCode;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Alias of getSummary; both pairs share the summary field.
     */
    public String getSummaryText() {
        return summary;
    }

    public void setSummaryText(String summary) {
        this.summary = summary;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public void setQueueIndex(int queueIndex) {
        this.queueIndex = queueIndex;
    }

    /**
     * True only for the exact text "1"; the empty default, null and anything else give false.
     */
    public boolean isEnabledState() {
        if (this.enabledState == null)
            return false;

        if (this.enabledState.equals("1"))
            return true;

        return false;
    }

    public void setEnabledState(String enabledState) {
        this.enabledState = enabledState;
    }

    /**
     * There is no floor: decreasing 1 by 3 leaves -2, and a negative count can also be added
     * through increasePendingCount.
     */
    public void decreasePendingCount(int count) {
        this.pendingCount = this.pendingCount - count;
    }

    public void increasePendingCount(int count) {
        this.pendingCount = this.pendingCount + count;
    }

    /**
     * True only for job types J, X and Y. For F, D, null and any other type it is false, and
     * needsDependencyCheck then returns false before touching job.
     */
    public boolean isExecutable() {
        if (jobType == null)
            return false;

        if (jobType.equals("J") || jobType.equals("X") || jobType.equals("Y"))
            return true;

        return false;
    }

    /**
     * For types J, X and Y, job must be loaded, because its use-start flag is read. The result is
     * true only when that flag is exactly "1"; a null flag gives false.
     */
    public boolean needsDependencyCheck() {
        boolean useStart = false;

        if (!isExecutable())
            return false;

        if (("1").equals(job.getUseStart())) {
            useStart = true;
        }

        if (useStart)
            return true;
        else
            return false;
    }

    public boolean isJobTypeX() {

        if (this.jobType == null)
            return false;

        if (jobType.equals("X"))
            return true;
        return false;
    }

    public boolean isJobTypeF() {
        if (jobType == null)
            return false;

        if (jobType.equals("F"))
            return true;
        return false;
    }

    public boolean isJobTypeY() {
        if (jobType == null)
            return false;

        if (jobType.equals("Y"))
            return true;
        return false;
    }

    public boolean isJobTypeD() {

        if (this.jobType == null)
            return false;

        if (jobType.equals("D"))
            return true;
        return false;
    }

    public String getEnabledFlag() {
        return enabledFlag;
    }

    public void setEnabledFlag(String enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public String getDependencyMode() {
        return dependencyMode;
    }

    public void setDependencyMode(String dependencyMode) {
        this.dependencyMode = dependencyMode;
    }

    /**
     * Precondition: enabledFlag must not be null, since equals is called on it.
     */
    public boolean isEnabled() {
        if (getEnabledFlag().equals("false"))
            return false;
        else
            return true;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isRestartable() {
        return restartable;
    }

    public void setRestartable(boolean restartable) {
        this.restartable = restartable;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    public String getJcsStatus() {
        return jcsStatus;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setJcsStatus(String jcsStatus) {
        this.jcsStatus = jcsStatus;
    }

    /**
     * Publishes an event only when the value changes and SystemContext.jobLogEnabled is on. The
     * event is built before the assignment, so it carries the old taskStatus: a change from "W" to
     * "R" publishes "W", along with jcsStatus, hostName and the schedule and start numbers. The
     * new value must not be null, because the next call invokes equals on the stored value.
     */
    public void setTaskStatus(String taskStatus) {
        // 상태가 변경되면 자동 로그 기록
        if (!this.taskStatus.equals(taskStatus) && (SystemContext.jobLogEnabled)) {
            NatsEventPublisher.getInstance().publishTaskStatus(this.taskUid, this.jobType, this.jobAndFlowUid,
                    this.jcsStatus, this.taskStatus,
                    this.hostName, this.scheduledDate, this.scheduledTime, this.startDate, this.startTime, this.summary);
        }
        this.taskStatus = taskStatus;
    }

    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isTaskStatusW() {
        if ("W".equals(taskStatus))
            return true;
        return false;
    }

    /**
     * Formats the current time as yyyyMMddHHmmss, reads it as a long and compares it with
     * scheduledDate*1000000+scheduledTime. For date D and time 93000 the stamp is D followed by
     * 093000, and any moment at or after it returns true. A task whose date and time are still 0
     * is always reached.
     */
    public boolean isScheduleReached() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String sysdate = sdf.format(Calendar.getInstance().getTime());
        long rtime = 0;
        try {
            rtime = Long.parseLong(sysdate);
        } catch (NumberFormatException e) {
        }

        // The long literal forces long arithmetic; an eight-digit date times one million would
        // overflow an int.
        long schedtime = (scheduledDate * 1000000L) + scheduledTime;

        if (rtime >= schedtime)
            return true;
        else
            return false;
    }

    public boolean isTaskStatusR() {
        if ("R".equals(taskStatus))
            return true;
        return false;
    }

    public boolean isTaskStatusE() {
        if ("E".equals(taskStatus))
            return true;
        return false;
    }

    public boolean isTaskStatusX() {
        if ("X".equals(taskStatus))
            return true;
        return false;
    }

    public boolean isTaskStatusP() {
        if ("P".equals(taskStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusQ() {
        if ("Q".equals(jcsStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusN() {
        if ("N".equals(jcsStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusS() {
        if ("S".equals(jcsStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusC() {
        if ("C".equals(jcsStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusL() {
        if ("L".equals(jcsStatus))
            return true;
        return false;
    }

    public boolean isJcsStatusX() {
        if ("X".equals(jcsStatus))
            return true;
        return false;
    }

    public int getScheduledDate() {
        return scheduledDate;
    }

    /**
     * The same yyyyMMddHHmmss join as in isScheduleReached. TaskBaseObjectSort uses it as a sort
     * key, and getEndStampAdjusted returns it when no job is loaded.
     */
    public long getScheduledStamp() {
        return (scheduledDate * 1000000L) + scheduledTime;
    }

    public int getScheduledTime() {
        return scheduledTime;
    }

    public String getScheduledText() {
        return SystemDataGenerator.formatDateTime(this.scheduledDate, this.scheduledTime);
    }

    public int getStartDate() {
        return startDate;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndDate() {
        return endDate;
    }

    public int getEndTime() {
        return endTime;
    }

    public long getLastTouchMillis() {
        return lastTouchMillis;
    }

    /**
     * True when more than dependencyWakeupInterval minutes have passed since lastTouchMillis. With
     * the default 15 that is more than 900000 ms, and exactly 900000 ms is not yet timed out.
     */
    public boolean isTimedOut() {
        long now = System.currentTimeMillis();
        if (now - lastTouchMillis > dependencyWakeupInterval * 1000 * 60)
            return true;
        else
            return false;

    }

    /**
     * Returns the end stamp shifted forward by the job's interval minutes, in the same
     * yyyyMMddHHmmss layout as getScheduledStamp, so TaskBaseObjectSort can compare the two. The
     * shift goes through Date and Calendar, so it carries over hours and days: end time 235000 on
     * day D with a 20-minute interval gives 001000 on the next day. If the end stamp cannot be
     * parsed, the current time is used as the base instead.
     */
    public long getEndStampAdjusted() {
        if (job == null)
            return getScheduledStamp();

        long endstamp = (endDate * 1000000L) + endTime;
        // The interval is converted from minutes to milliseconds so it can be added to the parsed
        // epoch time.
        long offset = job.getIntervalMinutes() * 60 * 1000;
        // This local holds the parsed end stamp and hides the startDate field inside this method.
        java.util.Date startDate = null;
        try {
            startDate = timestampFormat.parse(endstamp + "");
        } catch (ParseException e) {
            startDate = new Date();
        }

        long futureDateInMils = startDate.getTime() + offset;

        Calendar curDate = Calendar.getInstance();
        curDate.setTimeInMillis(futureDateInMils);

        // Formatting and then Long.valueOf turn the shifted instant back into a yyyyMMddHHmmss
        // number.
        return Long.valueOf(timestampFormat.format(curDate.getTime()));
    }

    public void setScheduledDate(int scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setScheduledTime(int scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * Restarts the clock that isTimedOut measures.
     */
    public void markTouchedNow() {
        this.lastTouchMillis = System.currentTimeMillis();
    }

    /**
     * Reads date and time from one Calendar, so both parts come from the same instant even around
     * midnight.
     */
    public void setStartToNow() {
        Calendar now = SystemDataGenerator.currentCalendar();
        int nowDate = SystemDataGenerator.calendarToDateNumber(now);
        int nowTime = SystemDataGenerator.calendarToTimeNumber(now);

        setStartDate(nowDate);
        setStartTime(nowTime);
    }

    public void setEndToNow() {
        Calendar now = SystemDataGenerator.currentCalendar();
        int nowDate = SystemDataGenerator.calendarToDateNumber(now);
        int nowTime = SystemDataGenerator.calendarToTimeNumber(now);

        setEndDate(nowDate);
        setEndTime(nowTime);
    }

    /**
     * Fills the public fromDate and fromTime, which are separate from startDate and startTime;
     * getFromMillis turns them back into epoch millis.
     */
    public void setFromNow() {
        Calendar now = SystemDataGenerator.currentCalendar();
        fromDate = SystemDataGenerator.calendarToDateNumber(now);
        fromTime = SystemDataGenerator.calendarToTimeNumber(now);
    }

    public void setToNow() {
        Calendar now = SystemDataGenerator.currentCalendar();
        toDate = SystemDataGenerator.calendarToDateNumber(now);
        toTime = SystemDataGenerator.calendarToTimeNumber(now);
    }

    public long getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(long queueTime) {
        this.queueTime = queueTime;
    }

    public String getOwnerTag() {
        return ownerTag;
    }

    public void setOwnerTag(String ownerTag) {
        this.ownerTag = ownerTag;
    }

    public long getFromMillis() {
        return SystemDataGenerator.dateTimeToCalendar(fromDate, fromTime).getTimeInMillis();
    }

    /**
     * A null becomes an empty string and other text is trimmed, so "  done " is kept as "done".
     */
    public void setTaskMessage(String taskMessage) {
        if (taskMessage == null)
            this.taskMessage = "";
        else
            this.taskMessage = taskMessage.trim();
    }

    public String getTaskMessage() {
        return taskMessage;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setPhaseCode(String phaseCode) {
        this.phaseCode = phaseCode;
    }

    public String getPhaseCode() {
        return phaseCode;
    }

    /**
     * phaseCode must not be null. Only a code of exactly two characters whose first is '1'
     * matches, so "1" and "123" give false.
     */
    public boolean isPhaseStart1() {
        if ((phaseCode.length() == 2) && (phaseCode.charAt(0) == '1')) {
            return true;
        }
        return false;
    }

    /**
     * Same check for a leading '2'.
     */
    public boolean isPhaseStart2() {
        if ((phaseCode.length() == 2) && (phaseCode.charAt(0) == '2')) {
            return true;
        }
        return false;
    }

    /**
     * True only for "12" and "22": two characters, '1' or '2' first and '2' second.
     */
    public boolean isPhaseMatched() {
        if ((phaseCode.length() == 2) && (phaseCode.charAt(0) == '1') && (phaseCode.charAt(1) == '2')) {
            return true;
        } else if ((phaseCode.length() == 2) && (phaseCode.charAt(0) == '2') && (phaseCode.charAt(1) == '2')) {
            return true;
        }
        return false;
    }

    /**
     * Any of the four parts still 0 is replaced with today's date or the current time and written
     * back into the field, so calling this on a running task fixes its end for later reads. The
     * result is the difference in whole seconds: start 100000 and end 100130 on the same day give
     * 90.
     */
    public int getElapsedSeconds() {
        if (startDate == 0)
            this.startDate = SystemDataGenerator.todayDate();

        if (startTime == 0)
            this.startTime = SystemDataGenerator.currentTime();

        if (endDate == 0)
            this.endDate = SystemDataGenerator.todayDate();

        if (endTime == 0)
            this.endTime = SystemDataGenerator.currentTime();

        // Date and time go in as decimal text, so a time such as 93000 has no leading zero. If the
        // start cannot be parsed into a Calendar, the result stays 0.
        Calendar fromCal = SystemDataGenerator.parseDateTime(startDate + "", startTime + "");
        Calendar toCal = SystemDataGenerator.parseDateTime(endDate + "", endTime + "");

        long elapsedTime = 0;
        if (fromCal != null) {
            elapsedTime = (toCal.getTimeInMillis() - fromCal.getTimeInMillis()) / 1000;
        }

        return (int) elapsedTime;
    }

    public void setSlotStart(int t) {
        slotStart = t;
    }

    public void setSlotEnd(int t) {
        slotEnd = t;
    }

    public int getSlotStart() {
        return slotStart;
    }

    public int getSlotEnd() {
        return slotEnd;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public boolean isActive() {
        if (activeFlag == null)
            return false;
        if (this.activeFlag.equals("1"))
            return true;
        return false;
    }

    /**
     * Restarts the clock that isCheckDue measures.
     */
    public void touchLastCheckTime() {
        this.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Uses the configured stepCheckInterval, which is 20 seconds unless overridden.
     */
    public boolean isCheckDue() {
        return isOverdueBy(stepCheckInterval);
    }

    /**
     * True only when strictly more than intervalSeconds have passed since lastCheckTime: with 20
     * seconds, 20001 ms is due and 20000 ms is not.
     */
    public boolean isOverdueBy(int intervalSeconds) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime > intervalSeconds * 1000)
            return true;
        else
            return false;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setReloaded(boolean reloaded) {
        this.reloaded = reloaded;
    }

    public boolean isReloaded() {
        return reloaded;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    /**
     * Scans from the cursor, skips steps whose label is "0" and returns the first other step,
     * moving the cursor just past it. With labels A, 0, B and cursor 0, the first call returns A
     * and sets the cursor to 1. The next call skips index 1, returns B and sets 3, and a third
     * call returns null. When nothing is left the cursor is not moved, and stepList must be set.
     */
    public JCSJobStep nextPendingStep() {
        int start = 0;

        if (currentStepIndex > 0)
            start = currentStepIndex;

        JCSJobStep token = null;
        for (int i = start; i < stepList.size(); i++) {
            token = stepList.getStep(i);
            // label이 0 인 step은 넘어간다.
            if ("0".equalsIgnoreCase(token.getLabel()))
                continue;

            currentStepIndex = i + 1;
            return token;
        }
        return null;
    }

    /**
     * Returns the step at cursor-1, which is the one nextPendingStep last returned, or null when
     * the cursor is 0 or beyond the list. If that step is labelled "0", the loop moves forward,
     * not back, and returns the next step not labelled "0", or null at the end. That can only
     * happen when the cursor was set by setCurrentStepIndex, since nextPendingStep never leaves it
     * just after a "0" step. With labels A, 0, B and cursor 2, the result is B.
     */
    public JCSJobStep previousStep() {
        if (currentStepIndex == 0)
            return null;

        if (currentStepIndex > stepList.size())
            return null;

        JCSJobStep token = stepList.getStep(currentStepIndex - 1);
        int i = 0;
        while (true) {
            if ("0".equalsIgnoreCase(token.getLabel())) {
                i++;
                if (currentStepIndex + i > stepList.size()) {
                    return null;
                }

                token = stepList.getStep((currentStepIndex - 1) + i);
            } else {
                break;
            }
        }
        return token;
    }

    /**
     * Answers whether nextPendingStep would return null, without moving the cursor. It is true
     * when every step from the cursor on is labelled "0" or none remain, so labels A, 0, 0 with
     * cursor 1 give true.
     */
    public boolean allStepsDone() {
        int start = 0;

        if (currentStepIndex > 0)
            start = currentStepIndex;

        JCSJobStep token = null;
        for (int i = start; i < stepList.size(); i++) {
            token = stepList.getStep(i);
            if ("0".equalsIgnoreCase(token.getLabel()))
                continue;
            return false;
        }
        return true;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isHold() {
        return hold;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getDispatchable() {
        return dispatchable;
    }

    public void setDispatchable(Boolean dispatchable) {
        this.dispatchable = dispatchable;
    }

    public Boolean getRetryable() {
        return retryable;
    }

    public void setRetryable(Boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * The ids are joined with colons in the order job, flow, DAG; isJobOutdated uses this in its
     * log line.
     */
    public String getJobIdentity() {
        return jobId + ":" + flowId + ":" + dagId;
    }

    /**
     * Used as log text: the job, flow and DAG ids in angle brackets, then the formatted schedule,
     * the task UID and the worker id.
     */
    public String getTaskDescription() {
        String description = "<" + jobId + ":" + flowId + ":" + dagId + ">" + " scheduled at "
                + this.getScheduledText() + ", TaskUID=" + taskUid + ", WorkerID=" + workerId;
        return description;
    }

    /**
     * Kept short: only the task UID, both status codes and jobAndFlowUid.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("taskuid=" + taskUid + ", jcsstatus=" + jcsStatus + ", taskstatus=" + taskStatus + ", jobandflowuid="
                + jobAndFlowUid);
        return sb.toString();
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(int currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }

    public JCSJobStep getLastStep() {
        return lastStep;
    }

    public void setLastStep(JCSJobStep lastStep) {
        this.lastStep = lastStep;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public JCSAgentInfo getAgent() {
        return agent;
    }

    public void setAgent(JCSAgentInfo agent) {
        this.agent = agent;
    }

    /**
     * Public override that delegates to copy, so callers get the shallow copy without handling
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        return copy();
    }

    // The names the workers and the dispatcher use for the task's columns and state.
    public String alertCode = "";
    public String categoryId = "";
    public String domainId = "";
    public boolean cleanHistory = false;
    public String outputRoot = "";
    public String outputFolder = "";
    public String outputSubFolder = "";
    public boolean receiveFlag = false;
    public String resourceName = null;
    public String resourceName3 = null;
    public String taskResourceName = null;
    public String stepLogUid = "";
    public String stepName = "";
    public String stepUid = "";
    public boolean timeoutNotified = false;
    public HashMap<String, String> varMap = null;

    /**
     * The accessors from here on mostly give other names to fields declared above. getTaskDate and
     * setTaskDate share scheduledDate, getRunningCount shares pendingCount, setRetryCount writes
     * maxAttempts and getExecutionNo reads executionCount. A write through either name is seen
     * through both.
     */
    public JCSAgentInfo getAgentInfo() {
        return agent;
    }

    public String getReason() {
        return taskMessage;
    }

    /**
     * Unlike setTaskMessage, a null is stored as is and nothing is trimmed, so getTaskMessage can
     * then return null.
     */
    public void setReason(String taskMessage) {
        this.taskMessage = taskMessage;
    }

    public String getJobUid() {
        return jobAndFlowUid;
    }

    public String getJobUID() {
        return jobAndFlowUid;
    }

    public String getTaskUID() {
        return taskUid;
    }

    public String getTaskId() {
        return taskUid;
    }

    public String getTaskCtrlId() {
        return taskUid;
    }

    public String getTaskName() {
        return jobName;
    }

    public String getOutputName() {
        return jobName;
    }

    public int getTaskDate() {
        return scheduledDate;
    }

    public void setTaskDate(int scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public int getTaskTime() {
        return scheduledTime;
    }

    public void setTaskTime(int scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public int getBeginTime() {
        return startTime;
    }

    public int getRunningCount() {
        return pendingCount;
    }

    public void setRunningCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getExecutionNo() {
        return executionCount;
    }

    /**
     * Writes maxAttempts, which isRetry reads through retryCount.
     */
    public void setRetryCount(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setTaskType(String jobType) {
        this.jobType = jobType;
    }

    /**
     * Sets the same lastCheckTime that touchLastCheckTime sets and isCheckDue reads.
     */
    public void setDependencyCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    public void setWaitingFlag(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isFrozenFlag() {
        return frozen;
    }

    public void addPendingCount(int count) {
        increasePendingCount(count);
    }

    /**
     * Kept apart from jobAndFlowUid; getFlowUid and getFlowUID both return this field.
     */
    private String flowUid = "";

    public String getFlowUid() {
        return flowUid;
    }

    public void setFlowUid(String flowUid) {
        this.flowUid = flowUid;
    }

    public String getFlowUID() {
        return flowUid;
    }

    private String flowTaskUid = "";

    public String getFlowTaskUid() {
        return flowTaskUid;
    }

    public void setFlowTaskUid(String flowTaskUid) {
        this.flowTaskUid = flowTaskUid;
    }

    public String getFlowTaskUID() {
        return flowTaskUid;
    }

    private int flowLevel;

    public int getFlowLevel() {
        return flowLevel;
    }

    public void setFlowLevel(int flowLevel) {
        this.flowLevel = flowLevel;
    }

    private String byPassError = "";

    public String getByPassError() {
        return byPassError;
    }

    public void setByPassError(String byPassError) {
        this.byPassError = byPassError;
    }

    public String getBypassError() {
        return byPassError;
    }

    /** The transaction date, which the task keeps in hostName (written to the Task table's TXDate column). */
    public String getTxDate() {
        return hostName;
    }

    /**
     * Overwrites hostName, so setHostName and setTxDate replace each other's value, and the
     * hostName that setTaskStatus publishes is this value.
     */
    public void setTxDate(String txDate) {
        this.hostName = txDate;
    }

    private String timeZone = "";

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    private String frequencyUid = "";

    public String getFrequencyUid() {
        return frequencyUid;
    }

    public void setFrequencyUid(String frequencyUid) {
        this.frequencyUid = frequencyUid;
    }

    private int timeWindowBegin;

    public int getTimeWindowBegin() {
        return timeWindowBegin;
    }

    public void setTimeWindowBegin(int timeWindowBegin) {
        this.timeWindowBegin = timeWindowBegin;
    }

    private int timeWindowEnd;

    public int getTimeWindowEnd() {
        return timeWindowEnd;
    }

    public void setTimeWindowEnd(int timeWindowEnd) {
        this.timeWindowEnd = timeWindowEnd;
    }

    /**
     * A one-based index into stepList that getResumeStep uses; 0 means no rerun.
     */
    private int rerunStep;

    public int getRerunStep() {
        return rerunStep;
    }

    public void setRerunStep(int rerunStep) {
        this.rerunStep = rerunStep;
    }

    private String rerunStepUID = "";

    public String getRerunStepUID() {
        return rerunStepUID;
    }

    public void setRerunStepUID(String rerunStepUID) {
        this.rerunStepUID = rerunStepUID;
    }

    private int weight;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    private int weightLimit;

    public int getWeightLimit() {
        return weightLimit;
    }

    public void setWeightLimit(int weightLimit) {
        this.weightLimit = weightLimit;
    }

    /**
     * getPreviousTaskKey and getPreviousTaskFilter also return this field.
     */
    private int woid;

    public int getWoid() {
        return woid;
    }

    public void setWoid(int woid) {
        this.woid = woid;
    }

    private String serviceWindowId = "";

    public String getServiceWindowId() {
        return serviceWindowId;
    }

    public void setServiceWindowId(String serviceWindowId) {
        this.serviceWindowId = serviceWindowId;
    }

    private String affinity = "";

    public String getAffinity() {
        return affinity;
    }

    public void setAffinity(String affinity) {
        this.affinity = affinity;
    }

    private String reservationConstraint = "";

    public String getReservationConstraint() {
        return reservationConstraint;
    }

    public void setReservationConstraint(String reservationConstraint) {
        this.reservationConstraint = reservationConstraint;
    }

    private String subRackConstraint = "";

    public String getSubRackConstraint() {
        return subRackConstraint;
    }

    public void setSubRackConstraint(String subRackConstraint) {
        this.subRackConstraint = subRackConstraint;
    }

    private String redirectObject = "";

    public String getRedirectObject() {
        return redirectObject;
    }

    public void setRedirectObject(String redirectObject) {
        this.redirectObject = redirectObject;
    }

    private String xmlData = "";

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    private String downstream = "";

    public String getDownstream() {
        return downstream;
    }

    public void setDownstream(String downstream) {
        this.downstream = downstream;
    }

    private boolean mutexActive;

    public boolean isMutexActive() {
        return mutexActive;
    }

    public void setMutexActive(boolean mutexActive) {
        this.mutexActive = mutexActive;
    }

    private boolean mutexJobActive;

    public boolean isMutexJobActive() {
        return mutexJobActive;
    }

    public void setMutexJobActive(boolean mutexJobActive) {
        this.mutexJobActive = mutexJobActive;
    }

    private String taskJobLogUID = "";

    public String getTaskJobLogUID() {
        return taskJobLogUID;
    }

    public void setTaskJobLogUID(String taskJobLogUID) {
        this.taskJobLogUID = taskJobLogUID;
    }

    private int lastStepSeq;

    public int getLastStepSeq() {
        return lastStepSeq;
    }

    public void setLastStepSeq(int lastStepSeq) {
        this.lastStepSeq = lastStepSeq;
    }

    private boolean halted;

    public boolean isHalted() {
        return halted;
    }

    public void setHalted(boolean halted) {
        this.halted = halted;
    }

    private int runIndex;

    public int getRunIndex() {
        return runIndex;
    }

    public void setRunIndex(int runIndex) {
        this.runIndex = runIndex;
    }

    /**
     * Any non-zero value makes isError true whatever taskStatus is.
     */
    private int errorFlag;

    public int getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(int errorFlag) {
        this.errorFlag = errorFlag;
    }

    /**
     * Together with the public started flag, this decides isDispatched.
     */
    private boolean queuedOnAgent;

    public boolean isQueuedOnAgent() {
        return queuedOnAgent;
    }

    public void setQueuedOnAgent(boolean queuedOnAgent) {
        this.queuedOnAgent = queuedOnAgent;
    }

    private String triggerId = "";

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    private String runFlag = "";

    public String getRunFlag() {
        return runFlag;
    }

    public void setRunFlag(String runFlag) {
        this.runFlag = runFlag;
    }

    private String confirmStatus = "";

    public String getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    /**
     * A non-empty value makes isChildTask true and makes getOriginTaskUid return it.
     */
    private String parentTaskUid = "";

    public String getParentTaskUid() {
        return parentTaskUid;
    }

    public void setParentTaskUid(String parentTaskUid) {
        this.parentTaskUid = parentTaskUid;
    }

    public String getParentTaskCtrlId() {
        return parentTaskUid;
    }

    private String upstreamTaskUid = "";

    public String getUpstreamTaskUid() {
        return upstreamTaskUid;
    }

    public void setUpstreamTaskUid(String upstreamTaskUid) {
        this.upstreamTaskUid = upstreamTaskUid;
    }

    private String upstreamStatus = "";

    public String getUpstreamStatus() {
        return upstreamStatus;
    }

    public void setUpstreamStatus(String upstreamStatus) {
        this.upstreamStatus = upstreamStatus;
    }

    public int getPreviousTaskKey() {
        return woid;
    }

    public int getPreviousTaskFilter() {
        return woid;
    }

    private boolean virtualAgentTask;

    public boolean isVirtualAgentTask() {
        return virtualAgentTask;
    }

    public void setVirtualAgentTask(boolean virtualAgentTask) {
        this.virtualAgentTask = virtualAgentTask;
    }

    private boolean critical;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Status R only, so a task marked by markStarted but not yet at R is not running.
     */
    public boolean isRunning() {
        return isTaskStatusR();
    }

    /**
     * True for status E, or for any status when errorFlag is non-zero, so a task with status S and
     * errorFlag 1 is still an error.
     */
    public boolean isError() {
        return isTaskStatusE() || errorFlag != 0;
    }

    /** Success, error, terminated or excluded: the task has run to its end. */
    public boolean isFinished() {
        return "S".equals(taskStatus) || "E".equals(taskStatus) || "T".equals(taskStatus) || "X".equals(taskStatus);
    }

    public boolean isQueued() {
        return isJcsStatusQ();
    }

    /** Handed to an agent: queued there, or its run has begun. */
    public boolean isDispatched() {
        return queuedOnAgent || started;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunStarted() {
        return started;
    }

    /**
     * Once set, isDispatched is true whatever queuedOnAgent holds; only a direct assignment to the
     * public started field clears it again.
     */
    public void markStarted() {
        this.started = true;
    }

    /** Running without an agent to report on it. */
    public boolean isLost() {
        return isRunning() && agent == null;
    }

    public boolean isStopping() {
        return cancelRequested;
    }

    public boolean isRemoved() {
        return deleted;
    }

    /**
     * True when maxAttempts is above 0, whether it was set by setMaxAttempts or by setRetryCount.
     */
    public boolean isRetry() {
        return retryCount() > 0;
    }

    private int retryCount() {
        return maxAttempts;
    }

    /**
     * A null, which setRetryable can store, reads as false.
     */
    public boolean isRetryable() {
        return retryable != null && retryable.booleanValue();
    }

    /**
     * True for any rerunStep above 0, even one past the end of stepList, where getResumeStep falls
     * back to the first step.
     */
    public boolean isRerun() {
        return rerunStep > 0;
    }

    public boolean isFlowTask() {
        return isJobTypeX();
    }

    public boolean isEventTask() {
        return isJobTypeY();
    }

    public boolean isDagTask() {
        return isJobTypeD();
    }

    /** A job of a flow or of a DAG, started by its parent task. */
    public boolean isSubTask() {
        return isJobTypeX() || isJobTypeY();
    }

    public boolean isChildTask() {
        return parentTaskUid != null && parentTaskUid.length() > 0;
    }

    /**
     * A null or empty upstreamTaskUid means no link; hasUpstreamDependency returns the same
     * answer.
     */
    public boolean isLinkedTask() {
        return upstreamTaskUid != null && upstreamTaskUid.length() > 0;
    }

    public boolean hasUpstreamDependency() {
        return isLinkedTask();
    }

    /**
     * True only when dependencyCount is positive; 0 and negative values both mean none.
     */
    public boolean hasDependents() {
        return dependencyCount > 0;
    }

    public boolean hasWaitingTimeout() {
        return isTimedOut();
    }

    public boolean isTimedOutFlag() {
        return isTimedOut();
    }

    public boolean isCheckRequested() {
        return isCheckDue();
    }

    /** A job that waits for an operator's confirmation before it runs (status 20, confirmed 21). */
    public boolean needsConfirm() {
        return "20".equals(confirmStatus);
    }

    /**
     * A null or empty parentTaskUid counts as no parent, so the task's own UID is returned.
     */
    public String getOriginTaskUid() {
        return isChildTask() ? parentTaskUid : taskUid;
    }

    /**
     * Returns null for a missing or empty step list. Labels are not checked, so a step labelled
     * "0" can be returned here.
     */
    public JCSJobStep getFirstStep() {
        if (stepList == null || stepList.size() == 0)
            return null;
        return stepList.getStep(0);
    }

    /** The step a rerun starts from (rerunStep counts from 1); the first step otherwise. */
    public JCSJobStep getResumeStep() {
        // With rerunStep 3 on five steps this is index 2; rerunStep 6 or 0 falls back to the first
        // step.
        if (rerunStep > 0 && stepList != null && rerunStep <= stepList.size())
            return stepList.getStep(rerunStep - 1);
        return getFirstStep();
    }

    public JCSJobStep getPreviousStep() {
        return previousStep();
    }
}
