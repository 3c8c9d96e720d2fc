package com.lanmeren.jcs.server.worker;
import com.lanmeren.jcs.server.dependency.JCSDependencyException;
import com.lanmeren.jcs.server.dependency.JobDependencyCheck;
import com.lanmeren.jcs.server.dispatcher.FileItem;
import com.lanmeren.jcs.server.dispatcher.JCSDataFormatException;
import com.lanmeren.jcs.server.dispatcher.JCSJobStep;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXML;
import com.lanmeren.jcs.server.dispatcher.TrinityJCSXMLGenerator;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.notification.NoticeManager;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOJobSourceMetaTable;
import com.lanmeren.jcs.server.repository.VOJobTargetMetaTable;
import com.lanmeren.jcs.server.stream.JobStream;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;
import com.lanmeren.jcs.server.worker.mutex.MutexManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the execution lifecycle of a single JCS job — dependency checking,
 * agent dispatch, status update and notification.
 */
public class JCSWorkerJob {

    /**
     * Read when the object is built. A missing or non-numeric property makes construction fail
     * with NumberFormatException.
     */
    private final int checkStatusTime = Integer.valueOf(PropertyReader.getProperty("JCSSERVER_JOBDISPATCH_CHECKSTATUSTIME"));
    private final String useClearCmd = PropertyReader.getProperty("USE_CLEAR_CMD2");
    private String message = "";
    private TaskBaseObject task = null;

    private JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();

    /**
     * Finalises a task that ended with an error: closes it, or schedules a retry.
     */
    private void dispatchFailedTask() {

        //Remove the task from agent and update its status.
        JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getCode(), task.getLabel(), task.getJobAndFlowUid());
        // Waiting tasks and coordinators are woken only after the agent has released this task, so
        // they see its slot as free.
        this.releaseResources();
        boolean retry = (task.isJobTypeX() || task.isJobTypeY()) && task.isSuspended() && "1".equals(task.job.getAutoRetry());

        boolean retry2 = true;
        if (task.isExecutable() && !(task.isJobTypeX()) && !(task.isJobTypeY()) && "1".equals(task.job.getAutoRetry())) {
            retry2 = true;
        } else {
            retry2 = false;
        }

        boolean canRetry = false;
        // executionCount -2 is set only by retry mode "2" in processRetryTask. In that mode
        // another retry is allowed only if the failure happened at step index 0; a failure at any
        // later step ends the task as 'E'.
        if (task.getExecutionCount() != -2 && !"2".equals(task.job.getRetryMode())) {
            canRetry = retry || retry2;
        } else if (task.getCurrentStepIndex() == 0) {
            canRetry = retry || retry2;
        }

        //If can't retry, set the job as 'E'.
        if (!canRetry) {
            task.setChecked(true);
            task.setJcsStatus("N");
            task.setTaskStatus("E");
            task.setEndToNow();
            dbUtil.updateTaskJobLogEnd(task, "E", task.stepCount, task.getElapsedSeconds());
            dbUtil.updateTask(task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(), task.getStartDate(), task.getStartTime(), task.getEndDate(), task.getEndTime(), task.getTaskMessage());

            // The 'E' notice on this path goes out only when no retry has been attempted yet.
            // After retries it is skipped here, while the max-retry branch below always notifies.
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

        if (task.getMaxAttempts() >= task.job.getMaxRetry()) {
            //It has reached the max attempt count, set it to 'E'
            task.setChecked(true);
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
            // 'X' parks the task for processRetryTask. The job log is still ended as 'E' so the
            // failed attempt stays recorded. 'X' is announced only on the first failure, and 'V'
            // on every retry.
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

    private void dispatchTerminatedTask() {
        //Remove the task from agent and update its status.
        JCSAgentManager.getInstance().releaseTask(task.getTaskUid(), task.getAgent().getCode(), task.getLabel(), task.getJobAndFlowUid());
        this.releaseResources();

        // Unlike dispatchFailedTask, termination ignores retry mode and step index, and does not
        // mark the task dirty.
        boolean retry = false;
        if ((task.isJobTypeX() || task.isJobTypeY()) && (task.isSuspended()) && "1".equals(task.job.getAutoRetry())) {
            retry = true;
        }
        if (task.isExecutable() && !(task.isJobTypeX()) && !(task.isJobTypeY()) && "1".equals(task.job.getAutoRetry())) {
            retry = true;
        }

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

    private void processPendingTask() {
        JCSLog.log(1, this.getClass(), this.describeJob() + " process pending task: " + this.task.getTaskDescription());

        if (task.isPhaseStart1()) {
            if (task.isPhaseMatched()) {
                dbUtil.updateTaskStatusReason(task.getTaskUid(), task.getJcsStatus(), "S", "");
                task.setTaskStatus("S");
                task.setChecked(true);
                // Downstream tasks are created only for active tasks. Upstream is signalled either
                // way once the phase matches.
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
            // A task with no cached last step loads it from the step log before it is queued to an
            // agent.
            if (task.getLastStep() == null) {
                dbUtil.findTaskLastStepLog(task);
                task.setLastStep(task.getPreviousStep());
            }

            task.setClosed(true);
            task.setTaskStatus("W");
            dbUtil.changeTaskStatus(task.getTaskUid(), "W");
            // A cancel request keeps the task on the waiting list instead of reserving it on an
            // agent, though it is already saved as 'W'.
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
        SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar today = Calendar.getInstance();
        Date todayDate = today.getTime();
        // Task reach the maximum attempts !!
        if (task.getMaxAttempts() >= task.job.getMaxRetry()) {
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
        // The elapsed time is in seconds and the retry interval in minutes, and the comparison is
        // strict. An interval of 5 needs more than 300 seconds since the task ended.
        long minInterval = (todayDate.getTime() - endDate.getTime()) / 1000;
        // Whether task could be retry
        if (minInterval > task.job.getRetryInterval() * 60) {
            // The task reach retry interval, retry task !!
            task.setJcsStatus("N");
            task.setTaskStatus("W");
            // maxAttempts is raised only here. Both dispatch methods compare it with maxRetry, and
            // treat 0 as "first run" when deciding whether to send the first 'E', 'T' or 'X'
            // notice.
            task.setMaxAttempts(task.getMaxAttempts() + 1);
            // Retry mode "0" restarts from step 0 with a zero execution count. "1" and "2" keep
            // the step index and mark the count as -1 or -2. Any other mode leaves both unchanged.
            if ("0".equals(task.job.getRetryMode())) {
                task.setCurrentStepIndex(0);
                task.setExecutionCount(0);
            } else if ("1".equals(task.job.getRetryMode())) {
                task.setExecutionCount(-1);
            } else if ("2".equals(task.job.getRetryMode())) {
                task.setExecutionCount(-2);
            }
            // Clearing the last step makes processPendingTask reload it from the step log before
            // the task is handed back to an agent.
            task.setLastStep(null);
            dbUtil.updateTaskRetry(task.getTaskUid(),
                    "W", task.getPendingCount(),
                    task.getExecutionCount(), task.getMaxAttempts(), "");
            //Set approved in order to let task continue to next process.
            task.setApproved(true);
        } else {
            TaskQueueManager.getInstance().addToWaitingSleepList(task);
        }

    }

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
        if (metatableMap.get("hasMeta") != null) {
            if ("true".equalsIgnoreCase((String) metatableMap.get("hasMeta"))) {
                String reason = "";
                String type = (String)metatableMap.get("type");
                String samejobname = (String)metatableMap.get("jobname");
                String sametablename = (String)metatableMap.get("tablename");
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
            // There is a conflict when another task reads a table this job writes, or, in the next
            // loop, writes a table this job reads. The first named match wins.
            for (VOJobSourceMetaTable sourceTable : sourceTableList) {
                if (targetTableSet.contains(sourceTable.getTableName())) {
                    metatableMap.put("hasMeta", "true");
                    metatableMap.put("type", "VOJobSourceMetaTable");
                    metatableMap.put("metatableuid", sourceTable.getTableName());
                    metatableMap.put("jobuid", sourceTable.getSchemaName());
                    String tableName = dbUtil.getMetaTableName(sourceTable.getTableName(), sourceTable.getRemarks());
                    if (tableName == null || tableName.trim().isEmpty()) {
                        // A match whose table name is blank is skipped, but hasMeta stays "true".
                        // If no later match is found, the caller still blocks, with null job and
                        // table names in its reason.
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
                    metatableMap.put("type", "VOJobSourceMetaTable");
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
        JCSLog.logTask(1, task.getTaskUid(), this.getClass(), "Stop Task[" + task.getTaskUid() + "] because " + throwable.getMessage());
        //Need to take care when task was not started before
        if (task.getStartDate() == 0) {
            task.setStartDate(SystemDataGenerator.todayDate());
            task.setStartTime(SystemDataGenerator.currentTime());
        }
        task.setEndToNow();
        String exceptionStackTrace = JCSLog.stackTraceOf(throwable);
        SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar today = Calendar.getInstance();
        String stamp = "[" + fd.format(today.getTime()) + "]";
        // This local message shadows the field. It is the stored task message, prefixed with a
        // minute-precision timestamp.
        String message = stamp + exceptionStackTrace;

        task.setJcsStatus("N");
        task.setTaskStatus("E");
        dbUtil.updateTask(
                task.getTaskUid(), task.getJcsStatus(), task.getTaskStatus(),
                task.getStartDate(), task.getStartTime(),
                task.getEndDate(), task.getEndTime(), message);
        //Coordinator part.
        MutexManager mM = MutexManager.getInstance();
        // The mutex channel is opened only after the error status is saved.
        mM.openMutexChannel(task);
    }

    /**
     * True means pass,False means block
     *
     * @return
     * @throws JCSDependencyException
     */
    private boolean waitForJobDependencies() throws JCSDependencyException {
        String jobuid = task.getJobAndFlowUid();
        String unusedEntityName = "";
        String unusedCategoryName = "";
        
        
        String jobName = task.job.getJobName();

        Map entityCategoryResult = ResourceManager.getInstance().getCategoryInfo(task.job.getCategoryUid());
        if (entityCategoryResult != null) {
            unusedEntityName = (String) entityCategoryResult.get("entityname");
            unusedCategoryName = (String) entityCategoryResult.get("categoryname");
            // When category info exists, the dependency check receives the name as
            // "entity::category.job".
            jobName = unusedEntityName+"::"+unusedCategoryName+"."+jobName;
        }
        
        JCSLog.log(3, this.getClass(), this.describeJob() + " Start job check:job dependency.");
        // expired is reset before each check and set true only when a dependency blocks. Queue
        // time and owner are recorded before the exception. The method never returns false.
        task.expired = false;

        StringBuffer message = new StringBuffer();
        StringBuilder owner = new StringBuilder();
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
        // This loop waits without limit, polling every 2 seconds, until a connected handle is
        // obtained. An interrupt is only logged, and the loop keeps polling.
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
            JobDependencyCheck checkDep = new JobDependencyCheck();

            // Retryable tasks skip the synchronized-dependency check. On a block, the statement is
            // closed before throwing, and the connection is released in the finally block either
            // way.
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
        int slotStart = task.getSlotStart();
        int slotEnd = task.getSlotEnd();
        StringBuffer sStart = new StringBuffer();
        StringBuffer Send = new StringBuffer();
        // 90 minutes becomes "01:30".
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
        int currentTime = hour * 60 + minute;

		/*
         * if end time < begin time, the window runs over midnight
         */
        if (slotEnd < slotStart) {
            if (currentTime < slotStart && currentTime > slotEnd) {
                JCSLog.logTask(4, task.getTaskUid(), this.getClass(), "Time window range is " + slotStart + "~" + slotEnd + " by give now is " + currentTime + ". ");
                return false;
            }
        } else {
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

    private boolean checkReceivedFiles() throws AgentCommException {
        //Task starts from the beginning: clean the receive file log
        if (task.dependencyMet == true && task.getExecutionCount() == 0) {
            dbUtil.cleanReceiveFileLog(task.getTaskUid(), task.job.getJobUid(), task.job.getFileSourceUid());
            return true;
        }
        
        if (dbUtil.checkIfFileSourceExistInReceiveFileLog(task.getTaskUid(), task.job.getJobUid(), task.job.getFileSourceUid())) {
            
            List<FileItem> samefiles = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());

            List<FileItem> items = new ArrayList<FileItem>();
            TrinityJCSXML jcsxml = null;
            jcsxml = buildFileSourceXml();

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

                // One trailing separator is removed from each path before the suffix test. Files
                // whose path does not end with the defined source are still outside it and must be
                // moved.
                if (!fileSource.endsWith(defineFileSource1)) {
                    items.add(fileitem);
                }
            }

            //Really files received
            if (items.size() > 0) {
                //Ask agent to move files
                jcsxml.setFilePath(jcsxml.getFileSource());
                jcsxml.setFileItems(items);
                jcsxml.setAction("move");
                jcsxml.setAgentHost(task.agentHost);
                jcsxml.setParameters(task.paramMap);
                jcsxml.setCommand("dorerun");
                // After a move request the source is reported as not ready, so the check repeats
                // on a later pass.
                moveFiles(jcsxml);
                task.items = dbUtil.getReceiveFileLog(task.getTaskUid(), task.job.getJobUid());

                return false;//return false means file source is not ready at this time
            } else {
                task.items = samefiles;
                // True means ready. That happens only when no entry exists or the entry list is
                // empty; any remaining received file keeps the task waiting.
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
        TrinityJCSXML jcsxml = buildFileSourceXml();
        if ("true".equals(jcsxml.getReceiveFlag())) {
            task.receiveFlag = true;
        }
        JCSLog.logTask(2, task.getTaskUid(), this.getClass(), "Started handling File Receiving.");
        Calendar calendar = SystemDataGenerator.now();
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
        if (!task.isJobTypeX() && !task.isJobTypeY()) {
            // Job types X and Y log the file-receiving step under the origin task, and other types
            // under their own task. The step always uses index 0 and the file source uid.
            stepLogUid = dbUtil.upsertTaskStepLog(task.getTaskUid(), step, task.getPendingCount(), task.fromDate, task.fromTime, "R");
        } else {
            stepLogUid = dbUtil.upsertTaskStepLog(task.getOriginTaskUid(), step, task.getPendingCount(), task.fromDate, task.fromTime, "R");
        }
        task.stepLogUid = stepLogUid;
        task.setCurrentStepIndex(0);
        try {
            // Only an exact "+OK" (after trimming) counts as acceptance. The status becomes 'R'
            // only after it.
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

        if (ainfo.getInfoXml() != null && ainfo.getInfoXml().length() > 1) {
            try {
                XMLDataUtility xmlUtility = new XMLDataUtility();
                HashMap agentTempInfoMap = xmlUtility.parseToMap(ainfo.getInfoXml());
                // The lower-case "encoding" key takes precedence. A value must be longer than one
                // character to be used. A null pointer while parsing is logged, and the map is
                // returned without ENCODING.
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
        // The agent is switched off by code; its name is used only in the log line.
        JCSAgentManager.getInstance().setAgentActive(agentCode, false);
    }

}
