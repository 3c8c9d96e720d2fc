package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.dispatcher.JobDispatcherTaskBuffer;
import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.DataStoreSingleton;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.repository.JDBCConnectionFactory;
import com.lanmeren.jcs.server.repository.JDBCPostgreSQL;
import com.lanmeren.jcs.server.repository.VOFrequency;
import com.lanmeren.jcs.server.repository.VOFrequencyList;
import com.lanmeren.jcs.server.repository.VOJob;
import com.lanmeren.jcs.server.repository.VOJobCategory;
import com.lanmeren.jcs.server.repository.VOJobDAG;
import com.lanmeren.jcs.server.repository.VOJobExecution;
import com.lanmeren.jcs.server.repository.VOJobFlow;
import com.lanmeren.jcs.server.schedule.jobexecution.pattern.DateRuleHandler;
import com.lanmeren.jcs.server.utility.AliasUtility;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.ScheduleStatusUtil;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.SystemDataGenerator;
import com.lanmeren.jcs.server.utility.XMLDataUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Schedule service is the key to generate JCS task.
 */
public class JobScheduleService implements Runnable {

    /**
     * Wall-clock start of the current scheduling pass; each pass resets it and subtracts it from a
     * later reading to log how many milliseconds writing the tasks took.
     */
    private Calendar runStartTime;
    /**
     * Rows bound by insertTasks during the current pass, downstream tasks included; reset to zero
     * at the start of every pass and only reported in the timing log.
     */
    private int taskCount;

    /**
     * Used by every method; initDatabase creates it before the loop, and run() calls
     * releaseConnection at the end of each pass, so all queries of one pass go through the
     * connection the access object supplies for that pass.
     */
    protected JDBCAccess database;
    /**
     * Day of the year on which the daily branch of runBatchSchedule last ran runEodBatch; -1 means
     * none yet, and the catch-up branch does not set it.
     */
    private int lastDayOfYear = -1;
    /**
     * VOFrequency rows rebuilt on every loadScheduleData call; findFrequencyMeetRequirement2 walks
     * them in query order.
     */
    private List frequencies = new ArrayList();
    /**
     * Frequency UID to the list of its VOFrequencyList rows; a frequency with no usable list rows
     * has no key, which makes createTasksForFrequency return at once.
     */
    private Map frequencyListsByFrequency = new HashMap();

    /**
     * Aliased job definitions; null until the first reloadJobDefinitions, then replaced by a new
     * list whenever the definition version grows.
     */
    private List jobs = null;
    /**
     * Job UID to its position in jobs; positions are only valid for the list they were built from,
     * so the map is rebuilt every time jobs is replaced.
     */
    private Map jobIndexByUID = new HashMap();

    /**
     * Category UID to VOJobCategory, taken from DataStoreSingleton; lookups use each entity's
     * getCategoryUID, and a missing entry makes that entity unschedulable.
     */
    private Map jobCategories = null;

    /**
     * Flows and DAGs follow the same null-until-loaded rule as jobs; DAGs are only loaded while
     * SystemContext.encryptionEnabled is set.
     */
    private List jobFlows = null;
    private List jobDAGs = null;
    /**
     * Positions in jobFlows and jobDAGs by UID, rebuilt whenever those lists are replaced.
     */
    private Map jobFlowIndexByUID = new HashMap();
    private Map jobDAGIndexByUID = new HashMap();
    /**
     * Only used to print task times in log messages, at minute precision.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
    /**
     * Visited set for the recursive downstream walk; it is cleared and seeded with the root UID
     * before each root task, so every downstream UID gets at most one task per root and cycles in
     * JobStream come to an end.
     */
    private Set processedJobUIDs = new HashSet();

    /**
     * Execution rules loaded by loadScheduleData or loadBatchJobExecutions; each load clears it
     * first.
     */
    private List jobExecutions = new ArrayList();

    /**
     * Keys of the form type:UID:taskdate:tasktime with type J, F or D. loadExistingTaskKeys fills
     * it from Task and PreTask, the write methods add each key they accept, and run() clears it
     * after every pass; a time whose key is present gets no second task.
     */
    private Set existingTaskKeys = new HashSet();

    /**
     * Attribute names looked up in an entity's XMLData: skipmissingtask keeps only the latest due
     * time, and applycompletedtask skips a time while an earlier task of the same entity is still
     * in one of the listed statuses.
     */
    private final String skipMissingTaskKey = "skipmissingtask";
    private final String applyCompletedTaskKey = "applycompletedtask";

    /**
     * Read once when the object is built, so a later change to the properties has no effect on a
     * running service. Task and start times are only accepted as two-digit HH:mm, and the sysdate
     * mode is a day offset that counts as 0 when it does not parse.
     */
    private String eodBatchTaskTime = PropertyReader.getProperty("EOD_BATCH_TASK_TIME");
    private String eodBatchStartTime = PropertyReader.getProperty("EOD_BATCH_START_TIME");
    private String eodBatchSysdateMode = PropertyReader.getProperty("EOD_BATCH_SYSDATE_MODE");
    /**
     * Pattern used to parse the online and offline date times of jobs, flows and DAGs.
     */
    private String dateTimePattern = "yyyy-MM-dd HH:mm";

    /**
     * Update times of the loaded definitions; -1 before the first load, so any real update time
     * counts as newer.
     */
    private long jobVersion = -1;
    private long jobFlowVersion = -1;
    private long jobDAGVersion = -1;
    private long jobCategoryVersion = -1;

    /**
     * Fallback base time for execution rules with no last check; runScheduledJobs sets it to now
     * and runEodBatch to one day before the batch window start, both before any execution lookup
     * that may clone it.
     */
    private Calendar scheduleBaseTime = null;

    /**
     * True until the first runBatchSchedule call ends; while true, execution rules without a
     * usable last check start from the window start instead of scheduleBaseTime.
     */
    private boolean firstRun = true;

    /**
     * The staging tables are probed once per process; after that the ensure methods empty them
     * instead.
     */
    private boolean preTaskTableChecked = false;

    private boolean preTaskDependencyTableChecked = false;

    /**
     * Set by requestBatch and consumed by runBatchSchedule, which then runs its catch-up branch
     * once.
     */
    private boolean batchRequested = false;

    /**
     * Clock minute of the last pass; both schedule modes skip work while the minute is unchanged,
     * and waitForNextMinute sleeps until it changes.
     */
    private int lastMinute = -1;

    /**
     * Exposed through isPaused; true while either suspend flag holds the loop in its one-second
     * wait.
     */
    private boolean paused = false;

    /**
     * Thread body: waits for SystemContext.notifyEnabled, then repeats passes while
     * SystemContext.loggingEnabled holds. Each pass waits for a new minute once scheduling has
     * started, waits for the database, prepares the staging tables, runs the staged switch, logs
     * any failure without leaving the loop, releases the connection, clears the task keys and
     * sleeps five seconds. The loop ends when loggingEnabled turns false or when runBatchSchedule
     * returns false.
     */
    @Override
    public void run() {
        // The access object must exist before waitForDatabase or any stage touches database.
        initDatabase();

        JCSLog.notice(getClass(), "Job Schedule service started.");
        JCSLog.notice(getClass(), "Waiting for DataStore initialize ready...");
        // An interrupt during this wait ends the thread before any scheduling; once the flag is
        // set this wait is never repeated.
        while (!SystemContext.notifyEnabled) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                JCSLog.notice(getClass(), "Terminate in waiting SystemContext.DATASTORE_INIT_READY.");
                return;
            }
        }
        JCSLog.notice(getClass(), "DataStore is ready. Job Schedule service is going to run.");

        boolean firstLoop = true;

        scheduleLoop:
        while (SystemContext.loggingEnabled) {

            // While suspended nothing is scheduled and no connection is taken; polling every
            // second lets the loop resume within about a second of both flags clearing.
            if (SystemContext.suspendAll || SystemContext.suspendSchedule) {
                paused = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                continue;
            }

            paused = false;

            // firstLoop is only cleared when the schedule-start stage runs, so passes that resume
            // at a later stage, or match no stage, skip this wait.
            if (firstLoop == false) {
                // Wait until the next minute before scheduling again
                waitForNextMinute();
            }

            try {
                // Blocks until the access object reports a connection or the service is shutting
                // down.
                waitForDatabase();
                // On the first call these probe and create the staging tables without emptying
                // them, so rows left in PreTask and PreTaskDependencyRule by an earlier process
                // are still there for a resumed merge stage; every later call truncates both
                // tables before scheduling.
                ensurePreTaskTable();
                ensurePreTaskDependencyRuleTable();

                // Each stage falls through to the following ones
                switch (ScheduleStatusUtil.readStatus()) {
                // The case picked by readStatus is where work starts; with no break between cases
                // every later stage also runs. Example: a status of STATUS_MERGE_START copies the
                // staging tables into Task and TaskDependencyRule, marks merge done, empties the
                // staging tables and marks schedule done, without generating new tasks. A status
                // matching no case runs nothing but still reaches clearStatus.
                case ScheduleStatusUtil.STATUS_SCHEDULE_START:
                    ScheduleStatusUtil.markScheduleStart();
                    firstLoop = false;

                    // runBatchSchedule returns false only for an illegal batch time setting; the
                    // labelled break leaves the loop, and the finally block still releases the
                    // connection before finishDatabase.
                    if (SystemContext.readOnlyMode) {
                        // EOD batch schedule, the service stops on an illegal batch time setting
                        if (!runBatchSchedule()) {
                            break scheduleLoop;
                        }
                    } else {
                        runScheduledJobs();
                    }
                    // Major dependency rules are pruned while the new rules are still in staging,
                    // before they are copied into TaskDependencyRule.
                    cleanupPreTaskDependencies();

                case ScheduleStatusUtil.STATUS_MERGE_START:
                    // Rules are copied before tasks; both copies take every staged row, which is
                    // why the truncate stage has to follow them.
                    ScheduleStatusUtil.markMergeStart();
                    mergePreTaskDependencyRules();
                    mergePreTasks();

                case ScheduleStatusUtil.STATUS_MERGE_DONE:
                    ScheduleStatusUtil.markMergeDone();

                case ScheduleStatusUtil.STATUS_TRUNCATE_START:
                    ScheduleStatusUtil.markTruncateStart();
                    // Emptying the staging tables after the copy keeps the next merge from
                    // inserting the same rows into Task a second time.
                    truncatePreTasks();
                    truncatePreTaskDependencyRules();

                case ScheduleStatusUtil.STATUS_SCHEDULE_DONE:
                    ScheduleStatusUtil.markScheduleDone();
                    break;

                default:
                    break;
                }

                // Runs only when no exception left the switch; after a failure the status is left
                // as the stages marked it.
                ScheduleStatusUtil.clearStatus();
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
                SQLException nextSQLEx = e.getNextException();
                if (nextSQLEx != null) {
                    JCSLog.exception(getClass(), nextSQLEx);
                }
            } catch (Exception e) {
                JCSLog.exception(getClass(), e);
            } catch (Throwable t) {
                // Catching Throwable keeps one failed pass, even one ending in an Error, from
                // stopping the thread; the next pass starts over.
                JCSLog.exception(getClass(), t);
            } finally {
                releaseConnection();
            }

            // Keys are only valid for one pass; the next pass reloads them from Task and PreTask.
            existingTaskKeys.clear();

            // Do stand by loop every 5 seconds
            try {
                // Fixed pause between passes on top of the minute wait; interrupts are ignored.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        }

        // Reached only once the loop has ended, either by shutdown or by the labelled break.
        finishDatabase();

        JCSLog.notice(getClass(), "Job Schedule service was stopped.");
    }

    /**
     * True when the access object reports a live connection; only waitForDatabase calls it.
     */
    private boolean checkConnection() {
        if (!database.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Closes the connection used by the finished pass; returns true unconditionally.
     */
    private boolean releaseConnection() {
        database.closeConnection();
        return true;
    }

    /**
     * Calls isValid on the access object at shutdown and discards its result; returns true
     * unconditionally.
     */
    private boolean finishDatabase() {
        database.isValid();
        return true;
    }

    /**
     * Adds a row to standbyfreqqueue only while SystemContext.autoStart is set and does nothing
     * otherwise. Callers pass type "2" with a frequency UID after one frequency, and "0", "1" or
     * "2" with an empty UID after a whole pass; the time stored is the formatted scheduleEndTime.
     */
    private void insertStandbyFrequencyQueue(String type,
                                             Calendar scheduleEndTime,
                                             String frequencyUid) {
        String timeString = CalendarUtil.formatCalendar(scheduleEndTime);

        if (SystemContext.autoStart) {
            String sql = "INSERT INTO standbyfreqqueue (optype, objid, lastcheckdatetime) " +
                    " VALUES ('" + type + "', '" + frequencyUid + "', '" + timeString + "')";
            JCSLog.debug(sql);
            database.executeUpdate(sql);
        }
    }

    /**
     * Records scheduleEndTime as the frequency's last check without moving a later stored time
     * backwards. With SystemContext.autoStart it works on frequencyschedule, treating a missing,
     * null or empty value as unset and inserting a row when the update touches none; otherwise it
     * updates LastCheckDateTime on the Frequency row itself. Example: stored 10:05 and end 10:03
     * leave the value alone; stored 10:01 and end 10:03 make it 10:03.
     */
    protected void updateFrequencyLastCheck(String frequencyUID, Calendar scheduleEndTime) throws SQLException {
        if (SystemContext.autoStart) {
            String timeString = CalendarUtil.formatCalendar(scheduleEndTime);
            String sql = "SELECT lastcheckdatetime FROM frequencyschedule WHERE frequencyuid = '" + frequencyUID + "'";
            ResultSet rs = database.executeQuery(sql);
            // Only a non-empty stored value is compared; a null or empty one goes to the
            // update-or-insert branch below.
            if (rs.next() && rs.getString(1) != null && !"".equals(rs.getString(1))) {
                Calendar dbSchTime = CalendarUtil.parseCalendar(rs.getString(1).trim());
                if (dbSchTime != null && dbSchTime.after(scheduleEndTime)) {
                    // A later time is already recorded
                    return;
                }
                // The stored time is not later, so it is overwritten; the row is known to exist
                // because the select returned it.
                sql = "UPDATE frequencyschedule SET lastcheckdatetime = '" + timeString + "' WHERE frequencyuid = '" + frequencyUID + "'";
                database.executeUpdateCount(sql);
            } else {
                sql = "UPDATE frequencyschedule SET lastcheckdatetime = '" + timeString + "' WHERE frequencyuid = '" + frequencyUID + "'";
                // An update count of 0 means the frequency has no frequencyschedule row yet, so
                // one is inserted with the same time.
                if (database.executeUpdateCount(sql) == 0) {
                    // This frequency has no schedule row yet, insert it
                    sql = "INSERT INTO frequencyschedule (frequencyuid, lastcheckdatetime) " +
                            " VALUES ('" + frequencyUID + "', '" + timeString + "')";
                    database.executeUpdate(sql);
                }
            }
        } else {
            // Without autoStart the time lives on the Frequency row; a missing row makes the
            // update below change nothing.
            ResultSet rs = database.executeQuery("SELECT LastCheckDateTime FROM Frequency WHERE FrequencyUID = '" + frequencyUID + "'");
            if (rs.next() && rs.getString(1) != null) {
                Calendar dbSchTime = CalendarUtil.parseCalendar(rs.getString(1).trim());
                if (dbSchTime != null && dbSchTime.after(scheduleEndTime)) {
                    // A later time is already recorded
                    return;
                }
            }
            database.executeUpdate("UPDATE Frequency SET LastCheckDateTime = '" + CalendarUtil.formatCalendar(scheduleEndTime) + "' where FrequencyUID = '" + frequencyUID + "'");
            // Update standby queue
            insertStandbyFrequencyQueue("2", scheduleEndTime, frequencyUID);
            JCSLog.trace(4, getClass(), "Updated Last Check Date and Check Time, Frequency[" + frequencyUID + "] to " + CalendarUtil.formatCalendar(scheduleEndTime) + ".");
        }
    }

    /**
     * Moves every frequencyschedule row whose stored time is missing or earlier up to
     * scheduleEndTime in one statement; later times stay. The comparison is done on strings in the
     * database, so it follows time order only as far as CalendarUtil.formatCalendar writes the
     * larger fields first with fixed widths.
     */
    private void updateFrequencyScheduleLastCheck(Calendar scheduleEndTime) {
        String timeString = CalendarUtil.formatCalendar(scheduleEndTime);
        String sql = "UPDATE frequencyschedule SET lastcheckdatetime = '" + timeString + "' WHERE lastcheckdatetime < '" + timeString + "' OR lastcheckdatetime IS NULL";
        JCSLog.debug(sql);
        database.executeUpdateCount(sql);
    }

    /**
     * Finds the due times of one frequency between scheduleStartTime and scheduleEndTime and
     * writes tasks for the active jobs, flows and, with SystemContext.encryptionEnabled, DAGs tied
     * to it. Each VOFrequencyList row becomes a JCSCalendar whose matches in the window, minus the
     * frequency's exclusion periods, form that row's time list; writeTasks then creates one task
     * per entity and distinct time.
     */
    public void createTasksForFrequency(String frequencyUID,
                                        String frequencyName,
                                        Calendar scheduleStartTime,
                                        Calendar scheduleEndTime) throws SQLException {
        JCSLog.trace(4, getClass(), "Find FrequencyList that meets Frequency "
            + frequencyName + " [" + frequencyUID + "].");

        // Scheduled times of each frequency list
        Map scheduleList = new HashMap();

        // Last scheduled time, used by the skip-missing-task mode
        Map lastScheduleList = new HashMap();

        // No list rows were loaded for this frequency, for example because none fell inside the
        // working calendar window of loadScheduleData, so there is nothing to match.
        if (frequencyListsByFrequency == null || frequencyListsByFrequency.isEmpty() || !frequencyListsByFrequency.containsKey(frequencyUID)) {
            return;
        }

        List jobsMatchingFreq = findJobsByFrequency(frequencyUID);
        List flowsMatchingFreq = findFlowsByFrequency(frequencyUID);
        // Stays null unless DAGs are enabled; writeTasks checks both the flag and the null.
        List dagsMatchingFreq = null;
        if (SystemContext.encryptionEnabled) {
            dagsMatchingFreq = findDAGsByFrequency(frequencyUID);
        }

        VOFrequencyList lastFiredFrequencyList = null;
        List lastCheckTime = new ArrayList();

        // Loaded once per frequency and applied to the time list of every row below.
        List exclusionPeriods = ExclusionFrequency.getExclusionPeriods(database, frequencyUID);

        Iterator it = ((List) frequencyListsByFrequency.get(frequencyUID)).iterator();
        while (it.hasNext()) {
            VOFrequencyList frequencyList = (VOFrequencyList) it.next();
            try {
                // A row whose JCSCalendar cannot be built or matched is logged and left out of
                // scheduleList, while the other rows still count.
                List calendars = JCSCalendar.fromFrequencyList(frequencyList).findMatches(scheduleStartTime, scheduleEndTime);
                ExclusionFrequency.removeExcludedTimes(exclusionPeriods, calendars);
                scheduleList.put(frequencyList, calendars);
                if (!calendars.isEmpty()) {
                    // subList keeps only the latest match of this row as a one-element view; with
                    // several rows, the value left at the end comes from the last row in iteration
                    // order that had any match.
                    lastCheckTime = calendars.subList(calendars.size() - 1, calendars.size());
                }
                // Set for every row that did not throw, empty or not, so the key of
                // lastScheduleList is the last row iterated while its value may come from an
                // earlier row.
                lastFiredFrequencyList = frequencyList;
            } catch (JCSCalendarException ex) {
                JCSLog.exception(getClass(), ex);
            }
        }

        // scheduleList is empty only when there were no rows or every row threw; rows with no
        // matching times still make it non-empty.
        if (!scheduleList.isEmpty()) {
            lastScheduleList.put(lastFiredFrequencyList, lastCheckTime);
            // The calendar work above runs even when nothing is tied to the frequency; with no
            // job, flow or DAG nothing is written.
            if (jobsMatchingFreq.isEmpty() && flowsMatchingFreq.isEmpty()) {
                if (dagsMatchingFreq == null || dagsMatchingFreq.isEmpty()) {
                    // No job, flow or DAG is triggered by the frequency
                    return;
                }
            }

            String logInfo = frequencyName
                            + "[" + frequencyUID + "]. "
                            + timeFormat.format(scheduleStartTime.getTime())
                            + " - "
                            + timeFormat.format(scheduleEndTime.getTime());
            JCSLog.trace(4, getClass(), logInfo);
            // Collections.sort uses the elements' natural order, so VOJob has to implement
            // Comparable; job tasks are queued in that order.
            Collections.sort(jobsMatchingFreq);
            writeTasks(jobsMatchingFreq, flowsMatchingFreq, dagsMatchingFreq, frequencyUID,
                       scheduleList, lastScheduleList, scheduleEndTime);
        }
    }

    /**
     * Filters the loaded jobs to those tied to frequencyUID and able to run: a non-blank frequency
     * equal ignoring case, Activate exactly "1", and a category present in jobCategories whose UID
     * matches ignoring case and whose activate value is "1". A missing or empty jobs list gives an
     * empty result.
     */
    private List findJobsByFrequency(String frequencyUID) {
        JCSLog.trace(4, getClass(), "Find Job that meets Frequency["
            + frequencyUID + "].");
        List results = new ArrayList();
        if (jobs == null || jobs.isEmpty()) {
            JCSLog.trace(4, getClass(), "Found " + results.size() + " job(s) that meets Frequency[" + frequencyUID + "].");
            return results;
        }

        for (Iterator iter = jobs.iterator(); iter.hasNext();) {
            VOJob job = (VOJob) iter.next();
            String freqUID = job.getFrequencyUID();
            String activate = job.getActivate();
            String categoryUid = job.getCategoryUID();
            // A blank frequency never matches here; loadScheduleData loads execution rules for
            // such jobs instead.
            if (freqUID == null || "".equals(freqUID.trim())) {
                // Job does not have a frequency associated with
                continue;
            }
            // Any value other than exactly "1", null included, counts as inactive.
            if (activate == null || !"1".equals(activate)) {
                JCSLog.trace(4, getClass(), "Job ["
                    + job.getJobUID() + "] is inactivate.");
                continue;
            }
            if (!freqUID.equalsIgnoreCase(frequencyUID)) {
                continue;
            }
            // The category is looked up only after the cheaper field checks; a category UID with
            // no entry skips the job.
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(categoryUid);
            if (jobCategory == null) {
                continue;
            }
            String categoryActive = jobCategory.getActivate();
            String categoryUid2 = jobCategory.getCategoryUID();
            // A null on either side would make the equality test below unusable, so such jobs are
            // skipped.
            if (categoryUid == null || categoryUid2 == null || categoryActive == null) {
                continue;
            }
            if (categoryUid.equalsIgnoreCase(categoryUid2) && "1".equalsIgnoreCase(categoryActive)) {
                results.add(job);
            }
        }

        JCSLog.trace(4, getClass(), "Found " + results.size() + " job(s) that meets Frequency[" + frequencyUID + "].");
        return results;
    }

    /**
     * Same filter as for jobs but over jobFlows, except that only a null frequency is rejected
     * before the equality test; returns an empty list when no flows are loaded.
     */
    private List findFlowsByFrequency(String frequencyUID) {
        JCSLog.trace(4, getClass(), "Find flow that meets Frequency["
            + frequencyUID + "].");
        List results = new ArrayList();
        if (jobFlows == null || jobFlows.isEmpty()) {
            JCSLog.trace(4, getClass(), "Found " + results.size() + " flow(s) that meets Frequency[" + frequencyUID + "].");
            return results;
        }

        for (Iterator iter = jobFlows.iterator(); iter.hasNext();) {
            VOJobFlow jobFlow = (VOJobFlow) iter.next();
            String freqUID = jobFlow.getFrequencyUID();
            String activate = jobFlow.getActivate();
            String categoryUid = jobFlow.getCategoryUID();

            if (freqUID == null || !freqUID.equalsIgnoreCase(frequencyUID)) {
                continue;
            }
            // equalsIgnoreCase on the literal treats a null activate value as inactive.
            if (!"1".equalsIgnoreCase(activate)) {
                continue;
            }
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(categoryUid);
            if (jobCategory == null) {
                continue;
            }
            String categoryActive = jobCategory.getActivate();
            String categoryUid2 = jobCategory.getCategoryUID();
            if (categoryUid == null || categoryUid2 == null || categoryActive == null) {
                continue;
            }
            if (categoryUid.equalsIgnoreCase(categoryUid2) && "1".equalsIgnoreCase(categoryActive)) {
                results.add(jobFlow);
            }
        }
        JCSLog.trace(4, getClass(), "Found " + results.size() + " flow(s) that meets Frequency[" + frequencyUID + "].");
        return results;
    }

    /**
     * Same filter over jobDAGs; only called while SystemContext.encryptionEnabled is set.
     */
    private List findDAGsByFrequency(String frequencyUID) {
        JCSLog.trace(4, getClass(), "Find DAG that meets Frequency["
            + frequencyUID + "].");
        List results = new ArrayList();
        if (jobDAGs == null || jobDAGs.isEmpty()) {
            JCSLog.trace(4, getClass(), "Found " + results.size() + " DAG(s) that meets Frequency[" + frequencyUID + "].");
            return results;
        }

        for (Iterator iter = jobDAGs.iterator(); iter.hasNext();) {
            VOJobDAG jobDag = (VOJobDAG) iter.next();
            String freqUID = jobDag.getFrequencyUID();
            String activate = jobDag.getActivate();
            String categoryUid = jobDag.getCategoryUID();

            if (freqUID == null || !freqUID.equalsIgnoreCase(frequencyUID)) {
                continue;
            }
            if (!"1".equalsIgnoreCase(activate)) {
                continue;
            }
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(categoryUid);
            if (jobCategory == null) {
                continue;
            }
            String categoryActive = jobCategory.getActivate();
            String categoryUid2 = jobCategory.getCategoryUID();
            if (categoryUid == null || categoryUid2 == null || categoryActive == null) {
                continue;
            }
            if (categoryUid.equalsIgnoreCase(categoryUid2) && "1".equalsIgnoreCase(categoryActive)) {
                results.add(jobDag);
            }
        }
        JCSLog.trace(4, getClass(), "Found " + results.size() + " DAG(s) that meets Frequency[" + frequencyUID + "].");
        return results;
    }

    /**
     * Runs one of the earlier-task queries and reports whether it returned a row. Two varargs
     * values fill parameters 3 and 4, three fill 3 to 5; callers pass date, date, time, so the
     * query matches TaskDate before the date, or the same date with an earlier TaskTime. Example:
     * for date D at 10:00 a queued task on D at 09:00 or on any day before D counts. Any
     * SQLException is logged and reported as no task; the statement stays open for reuse and only
     * the result set is closed.
     */
    private boolean existsTask(PreparedStatement stm, String tasktype, String jobandflowuid, int... nextTaskDates) {
        ResultSet rs = null;
        try {
            stm.setString(1, tasktype);
            stm.setString(2, jobandflowuid);
            if (nextTaskDates.length == 2) {
                stm.setInt(3, nextTaskDates[0]);
                stm.setInt(4, nextTaskDates[1]);
            } else if (nextTaskDates.length == 3) {
                stm.setInt(3, nextTaskDates[0]);
                stm.setInt(4, nextTaskDates[1]);
                stm.setInt(5, nextTaskDates[2]);
            }
            rs = stm.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            JCSLog.exception(getClass(), e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                }
            }
        }
        return false;
    }

    /**
     * Builds the task rows for one frequency firing and stores them. For every job, then flow,
     * then DAG it walks the time lists of the chosen map, drops excluded, repeated, out-of-window
     * and already-existing times, computes TXDate, registers a new task UID with
     * JobDispatcherTaskBuffer and queues a row map; in batch mode with throttling it also queues
     * downstream tasks. All rows are written only at the end, so nothing reaches PreTask when an
     * exception leaves earlier.
     */
    private void writeTasks(List jobsMatchingFreq,
                            List flowsMatchingFreq,
                            List dagsMatchingFreq,
                            String frequencyUID,
                            Map scheduledList,
                            Map lastScheduledList,
                            Calendar scheduleEndTime)
        throws SQLException {

        XMLDataUtility xmlUtility = new XMLDataUtility();
        Iterator itJob = jobsMatchingFreq.iterator();
        JCSLog.trace(4, getClass(), "Writing " + jobsMatchingFreq.size()
            + " job(s) to Task table with FrequencyList size "
            + scheduledList.size() + ".");

        // Both queries are prepared once and reused for every entity and time; they look for a
        // task of the same type and UID still in one of the listed statuses at an earlier date and
        // time.
        Connection conn = database.getConnection();
        // Tasks or pretasks queued or running which started earlier than the current task
        PreparedStatement findMinorTasks = conn.prepareStatement("SELECT 1 FROM Task WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");
        PreparedStatement findMinorPreTasks = conn.prepareStatement("SELECT 1 FROM PreTask WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");

        // Per-entity set of times already handled; it is cleared for each entity, so two list rows
        // firing at the same minute give one task, not two.
        Set taskHour = new HashSet();
        // insertJobs only gets rows for tasks of type J, so dependency rules are copied for job
        // tasks and never for flow or DAG tasks.
        List insertTasks = new ArrayList();
        List insertJobs = new ArrayList();
        while (itJob.hasNext()) {
            VOJob job = (VOJob) itJob.next();
            // Built per job; its isExcluded result decides for each time whether the job is
            // skipped.
            ExclusionJob ec = new ExclusionJob(job.getJobUID(), database);
            HashMap attr = xmlUtility.parseAttributes(job.getXMLData());
            Map taskTimes;
            // The skip-missing mode does not apply in batch mode, where every due time of the
            // window gets a task.
            if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
                // Only create task for the last frequency time
                taskTimes = lastScheduledList;
            } else {
                taskTimes = scheduledList;
            }

            // The stored TXDate row is read once per job and reused for every time of that job.
            Calendar txDateColumn = getTxDate(job.getJobUID(), "J");
            taskHour.clear();
            Iterator it = taskTimes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                Iterator itList = ((List) entry.getValue()).iterator();
                while (itList.hasNext()) {
                    Calendar taskCalendar = (Calendar) itList.next();

                    if (ec.isExcluded(taskCalendar)) {
                        JCSLog.trace(2, getClass(), "Job is excluded [" + job.getJobUID() + "].");
                        continue;
                    }

                    // Calendar equality compares the instant and the calendar settings, so the
                    // same minute coming from two list rows counts once.
                    if (taskHour.contains(taskCalendar)) {
                        continue;
                    }
                    taskHour.add(taskCalendar);

                    int nextTaskDate = SystemDataGenerator.toDateInt(taskCalendar);
                    int nextTaskTime = SystemDataGenerator.toTimeInt(taskCalendar);
                    // Parsed again for every time; a null parse result leaves that side unbounded.
                    Calendar onLineTime = SystemDataGenerator.parseCalendar(job.getOnlineDateTime(), dateTimePattern);
                    Calendar offLineTime = SystemDataGenerator.parseCalendar(job.getOfflineDateTime(), dateTimePattern);
                    // Stretches the offline minute to its last second. Example: offline 18:30
                    // becomes 18:30:59, so a task at 18:30 still passes and one at 18:31 is
                    // dropped.
                    if (offLineTime != null) {
                        offLineTime.add(Calendar.MINUTE, 1);
                        offLineTime.add(Calendar.SECOND, -1);
                    }
                    // A time exactly at the online minute is kept, because only times strictly
                    // before it are dropped.
                    if (onLineTime != null && taskCalendar.before(onLineTime)) {
                        JCSLog.trace(4, getClass(), "Job task datetime before online datetime [" + job.getJobUID() + "].");
                        continue;
                    }
                    if (offLineTime != null && taskCalendar.after(offLineTime)) {
                        JCSLog.trace(4, getClass(), "Job task datetime after offline datetime [" + job.getJobUID() + "].");
                        continue;
                    }

                    // Create the task key to be unique in current window
                    String taskKey = "J:" + job.getJobUID() + ":" + nextTaskDate + ":" + nextTaskTime;
                    String cateName = "";
                    VOJobCategory jobCate = (VOJobCategory) jobCategories.get(job.getCategoryUID());
                    if (jobCate != null) {
                        cateName = jobCate.getCategoryName();
                    }
                    // A present key means a task with the same type, UID, date and time is already
                    // in Task or PreTask, or was accepted earlier in this pass.
                    if (existingTaskKeys.contains(taskKey)) {
                        JCSLog.info(getClass(), "The job with same task date time exist, "
                                 + "[" + cateName + "." + job.getJobName() + "]" + timeFormat.format(taskCalendar.getTime()));
                        continue;
                    }

                    // Apply completed task mode: wait while an earlier task is queued or running
                    if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                            && (existsTask(findMinorPreTasks, "J", job.getJobUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                                || existsTask(findMinorTasks, "J", job.getJobUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                        // PreTask is checked first and Task only when that finds nothing; no key
                        // is recorded for a time skipped here.
                        continue;
                    }

                    // Recorded before the row is built, so later list rows and later frequencies
                    // in the same pass cannot add the same task.
                    existingTaskKeys.add(taskKey);

                    Calendar createTime = null;
                    // In batch mode the creation time used for TXDate is the window end, not the
                    // task time. When the window does not end at 23:59 it moves back a day, then
                    // shifts by the sysdate mode in days. Example: a window from 17:00 to 16:59:59
                    // next day gives the day the window began; a window from 00:00 to 23:59:59
                    // keeps its own day; sysdate mode 1 then adds one day.
                    if (SystemContext.readOnlyMode) {
                        createTime = (Calendar) scheduleEndTime.clone();
                        if (createTime.get(Calendar.HOUR_OF_DAY) != 23 || createTime.get(Calendar.MINUTE) != 59) {
                            createTime.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        int sysdate = 0;
                        try {
                            // Integer.parseInt throws NumberFormatException for null as well, so a
                            // missing property leaves the offset at 0.
                            sysdate = Integer.parseInt(eodBatchSysdateMode);
                        } catch (NumberFormatException e) {}
                        createTime.add(Calendar.DAY_OF_MONTH, sysdate);
                    } else {
                        createTime = taskCalendar;
                    }

                    String txDate = SystemDataGenerator.generateTxDate(createTime, txDateColumn,
                            job.getTxDateType(), job.getTxDateValue(), job.getJobUID(), database);

                    // The UID is registered with the dispatcher buffer at once, before the row is
                    // inserted into PreTask.
                    String taskUID = UUID.randomUUID().toString();
                    JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

                    // Rerun modes "0", "1" and "2" map to 0, -1 and -2; any other value, null
                    // included, keeps -1.
                    Integer rerunStep = -1;
                    if ("0".equalsIgnoreCase(job.getRerunMode())) {
                        rerunStep = 0;
                    } else if ("1".equalsIgnoreCase(job.getRerunMode())) {
                        rerunStep = -1;
                    } else if ("2".equalsIgnoreCase(job.getRerunMode())) {
                        rerunStep = -2;
                    }

                    JCSLog.info(getClass(), "Inserted job task " + cateName + "." + job.getJobName()
                             + "[" + taskUID + "] " + timeFormat.format(taskCalendar.getTime()));

                    // Keys must match the names insertTasks reads; optional keys are only filled
                    // under the same SystemContext flags that add their columns in
                    // buildInsertPreTaskSql, and absent ones are bound as NULL.
                    Map taskMap = new HashMap();
                    taskMap.put("TaskUID", taskUID);
                    taskMap.put("RunningCount", 0);
                    taskMap.put("TaskType", "J");
                    taskMap.put("RerunStep", rerunStep);
                    taskMap.put("JobAndFlowUID", job.getJobUID());
                    taskMap.put("FrequencyUID", job.getFrequencyUID());
                    taskMap.put("TaskDate", nextTaskDate);
                    taskMap.put("TaskTime", nextTaskTime);
                    taskMap.put("JCSStatus", "Q");
                    taskMap.put("TaskStatus", "W");
                    taskMap.put("TXDate", txDate);
                    taskMap.put("ByPassError", job.getByPassError());
                    // With throttling, a root task gets DownStream "0" in batch mode and "1"
                    // otherwise; the four flow columns are only filled when
                    // SystemContext.dataStoreReady is also set.
                    if (SystemContext.throttleEnabled) {
                        if (SystemContext.readOnlyMode) {
                            taskMap.put("DownStream", "0");
                        } else {
                            taskMap.put("DownStream", "1");
                        }
                        taskMap.put("UpstreamUID", "");
                        taskMap.put("UpstreamStatus", "0");
                        if (SystemContext.dataStoreReady) {
                            taskMap.put("FlowTaskUID", "");
                            taskMap.put("FlowUID", "");
                            taskMap.put("FlowLevel", 0);
                            taskMap.put("FlowDependency", "1");
                        }
                    } else {
                        taskMap.put("DownStream", "1");
                    }
                    if (SystemContext.cacheEnabled) {
                        taskMap.put("XMLData", "");
                    }
                    if (SystemContext.monitorEnabled) {
                        taskMap.put("Priority", job.getPriority());
                        taskMap.put("TimeWindowBegin", job.getTimeWindowBegin());
                        taskMap.put("TimeWindowEnd", job.getTimeWindowEnd());
                    }
                    if (SystemContext.autoReconnect) {
                        // Confirm job "Y" maps to "10", "Z" to "20" and anything else to "00"; job
                        // tasks from this path are the only root tasks here that carry the column.
                        if ("Y".equalsIgnoreCase(job.getConfirmJob())) {
                            taskMap.put("ConfirmJob", "10");
                        } else if ("Z".equalsIgnoreCase(job.getConfirmJob())) {
                            taskMap.put("ConfirmJob", "20");
                        } else {
                            taskMap.put("ConfirmJob", "00");
                        }
                    }

                    // Task rows and dependency rows go into separate lists and are written in bulk
                    // after all entities.
                    insertTasks.add(taskMap);

                    Map taskJob = new HashMap();
                    taskJob.put("TaskUID", taskUID);
                    taskJob.put("JobUID", job.getJobUID());

                    insertJobs.add(taskJob);

                    // Create downstream tasks
                    if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                        // Downstream tasks share the root's date, time and TXDate and are added to
                        // the same lists, so they are written in the same batch as the root.
                        this.processedJobUIDs.clear();
                        this.processedJobUIDs.add(job.getJobUID());
                        writeDownstreamTasks(job.getJobUID(), taskUID, nextTaskDate, nextTaskTime,
                                txDate, insertTasks, insertJobs);
                    }
                }
                // Logs the size of this row's whole time list, which counts every time before the
                // filters above.
                JCSLog.trace(4, getClass(), "Frequency UID, " + frequencyUID + " : Frequency List (Calendar), "
                    + CalendarUtil.formatFrequencyList((VOFrequencyList) entry.getKey())
                    + " + Job, " + job.getJobUID() + " = " + ((List) entry.getValue()).size() + " times of task(s).");
            }
        }

        JCSLog.trace(4, getClass(), "Writing " + flowsMatchingFreq.size()
            + " flow(s) to Task table with FrequencyList size "
            + scheduledList.size() + ".");
        // The flow pass repeats the job pass with these differences: RerunStep is always 0, there
        // is no XMLData, priority or confirm column, and no dependency rows are queued for the
        // flow itself.
        Iterator itFlow = flowsMatchingFreq.iterator();
        // Set per flow only while SystemContext.primaryMode is set; while it stays null no flow
        // time counts as excluded.
        ExclusionJobFlow ef = null;
        while (itFlow.hasNext()) {
            VOJobFlow jobFlow = (VOJobFlow) itFlow.next();
            HashMap attr = xmlUtility.parseAttributes(jobFlow.getXMLData());
            Map taskTimes;
            if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
                // Only create task for the last frequency time
                taskTimes = lastScheduledList;
            } else {
                taskTimes = scheduledList;
            }

            if (SystemContext.primaryMode) {
                ef = new ExclusionJobFlow(jobFlow.getJobFlowUID(), database);
            }

            // Reset per flow because taskHour is shared with the job pass above.
            taskHour.clear();
            Iterator it = taskTimes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                Iterator iList = ((List) entry.getValue()).iterator();
                while (iList.hasNext()) {
                    Calendar taskCalendar = (Calendar) iList.next();

                    if (ef != null && ef.isExcluded(taskCalendar)) {
                        JCSLog.trace(2, getClass(), "Flow is excluded [" + jobFlow.getJobFlowUID() + "].");
                        continue;
                    }

                    if (taskHour.contains(taskCalendar)) {
                        continue;
                    }
                    taskHour.add(taskCalendar);

                    int nextTaskDate = SystemDataGenerator.toDateInt(taskCalendar);
                    int nextTaskTime = SystemDataGenerator.toTimeInt(taskCalendar);
                    Calendar onLineTime = SystemDataGenerator.parseCalendar(jobFlow.getOnlineDateTime(), dateTimePattern);
                    Calendar offLineTime = SystemDataGenerator.parseCalendar(jobFlow.getOfflineDateTime(), dateTimePattern);
                    if (offLineTime != null) {
                        offLineTime.add(Calendar.MINUTE, 1);
                        offLineTime.add(Calendar.SECOND, -1);
                    }
                    if (onLineTime != null && taskCalendar.before(onLineTime)) {
                        JCSLog.trace(4, getClass(), "Flow task datetime before online datetime [" + jobFlow.getJobFlowUID() + "].");
                        continue;
                    }
                    if (offLineTime != null && taskCalendar.after(offLineTime)) {
                        JCSLog.trace(4, getClass(), "Flow task datetime after offline datetime [" + jobFlow.getJobFlowUID() + "].");
                        continue;
                    }

                    // Create the task key to be unique in current window
                    String taskKey = "F:" + jobFlow.getJobFlowUID() + ":" + nextTaskDate + ":" + nextTaskTime;
                    // Flow keys use the prefix F, matching the TaskType F rows loaded from the
                    // tables.
                    if (existingTaskKeys.contains(taskKey)) {
                        JCSLog.info(getClass(), "The flow with same task date time exist, "
                                 + "[" + jobFlow.getJobFlowName() + "]" + timeFormat.format(taskCalendar.getTime()));
                        continue;
                    }

                    // Same earlier-task check as for jobs, with type F.
                    if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                            && (existsTask(findMinorPreTasks, "F", jobFlow.getJobFlowUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                                || existsTask(findMinorTasks, "F", jobFlow.getJobFlowUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                        continue;
                    }

                    existingTaskKeys.add(taskKey);

                    Calendar createTime = null;
                    // Same batch-mode creation time rule as for jobs.
                    if (SystemContext.readOnlyMode) {
                        createTime = (Calendar) scheduleEndTime.clone();
                        if (createTime.get(Calendar.HOUR_OF_DAY) != 23 || createTime.get(Calendar.MINUTE) != 59) {
                            createTime.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        int sysdate = 0;
                        try {
                            sysdate = Integer.parseInt(eodBatchSysdateMode);
                        } catch (NumberFormatException e) {}
                        createTime.add(Calendar.DAY_OF_MONTH, sysdate);
                    } else {
                        createTime = taskCalendar;
                    }

                    // The flow's stored TXDate row is read again for every time, where jobs read
                    // theirs once per entity.
                    String txDate = SystemDataGenerator.generateTxDate(createTime, getTxDate(jobFlow.getJobFlowUID(), "F"),
                            jobFlow.getTxDateType(), jobFlow.getTxDateValue(), jobFlow.getJobFlowUID(), database);

                    String taskUID = UUID.randomUUID().toString();
                    JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

                    JCSLog.message(getClass(), "Inserted flow task " + jobFlow.getJobFlowName() + "["
                        + taskUID + "] " + timeFormat.format(taskCalendar.getTime()), false);

                    Map taskMap = new HashMap();
                    taskMap.put("TaskUID", taskUID);
                    taskMap.put("RunningCount", 0);
                    taskMap.put("TaskType", "F");
                    taskMap.put("RerunStep", 0);
                    taskMap.put("JobAndFlowUID", jobFlow.getJobFlowUID());
                    taskMap.put("FrequencyUID", jobFlow.getFrequencyUID());
                    taskMap.put("TaskDate", nextTaskDate);
                    taskMap.put("TaskTime", nextTaskTime);
                    taskMap.put("JCSStatus", "Q");
                    taskMap.put("TaskStatus", "W");
                    taskMap.put("TXDate", txDate);
                    taskMap.put("ByPassError", jobFlow.getByPassError());
                    if (SystemContext.throttleEnabled) {
                        if (SystemContext.readOnlyMode) {
                            taskMap.put("DownStream", "0");
                        } else {
                            taskMap.put("DownStream", "1");
                        }
                        taskMap.put("UpstreamUID", "");
                        taskMap.put("UpstreamStatus", "0");
                        if (SystemContext.dataStoreReady) {
                            taskMap.put("FlowTaskUID", "");
                            taskMap.put("FlowUID", "");
                            taskMap.put("FlowLevel", 0);
                            taskMap.put("FlowDependency", "1");
                        }
                    } else {
                        taskMap.put("DownStream", "1");
                    }

                    insertTasks.add(taskMap);

                    // Create downstream tasks for this flow
                    if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                        // Same downstream expansion as for jobs, rooted at the flow UID.
                        this.processedJobUIDs.clear();
                        this.processedJobUIDs.add(jobFlow.getJobFlowUID());
                        writeDownstreamTasks(jobFlow.getJobFlowUID(), taskUID, nextTaskDate, nextTaskTime, txDate, insertTasks, insertJobs);
                    }
                }
                JCSLog.trace(4, getClass(), "Frequency UID, " + frequencyUID + " : Frequency List (Calendar), "
                        + CalendarUtil.formatFrequencyList((VOFrequencyList) entry.getKey())
                        + " + Flow, " + jobFlow.getJobFlowUID() + " = " + ((List) entry.getValue()).size() + " times of task(s).");
            }
        }

        // DAG tasks are written only when DAGs are enabled and were looked up; the pass mirrors
        // the flow pass with the prefix D, and exclusions are only built while
        // SystemContext.licenseValid is set.
        if (SystemContext.encryptionEnabled && dagsMatchingFreq != null) {
            JCSLog.trace(4, getClass(), "Writing " + dagsMatchingFreq.size()
                    + " DAG(s) to Task table with FrequencyList size "
                    + scheduledList.size() + ".");
            Iterator itDag = dagsMatchingFreq.iterator();
            ExclusionJobDAG ed = null;
            while (itDag.hasNext()) {
                VOJobDAG jobDag = (VOJobDAG) itDag.next();
                HashMap attr = xmlUtility.parseAttributes(jobDag.getXMLData());
                Map taskTimes;
                if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
                    // Only create task for the last frequency time
                    taskTimes = lastScheduledList;
                } else {
                    taskTimes = scheduledList;
                }

                if (SystemContext.licenseValid) {
                    ed = new ExclusionJobDAG(jobDag.getJobDAGUID(), database);
                }

                taskHour.clear();
                Iterator it = taskTimes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();

                    Iterator iList = ((List) entry.getValue()).iterator();
                    while (iList.hasNext()) {
                        Calendar taskCalendar = (Calendar) iList.next();

                        if (ed != null && ed.isExcluded(taskCalendar)) {
                            JCSLog.trace(2, getClass(), "JobDAG is excluded [" + jobDag.getJobDAGUID() + "].");
                            continue;
                        }

                        if (taskHour.contains(taskCalendar)) {
                            continue;
                        }
                        taskHour.add(taskCalendar);

                        int nextTaskDate = SystemDataGenerator.toDateInt(taskCalendar);
                        int nextTaskTime = SystemDataGenerator.toTimeInt(taskCalendar);
                        Calendar onLineTime = SystemDataGenerator.parseCalendar(jobDag.getOnlineDateTime(), dateTimePattern);
                        Calendar offLineTime = SystemDataGenerator.parseCalendar(jobDag.getOfflineDateTime(), dateTimePattern);
                        if (offLineTime != null) {
                            offLineTime.add(Calendar.MINUTE, 1);
                            offLineTime.add(Calendar.SECOND, -1);
                        }
                        if (onLineTime != null && taskCalendar.before(onLineTime)) {
                            JCSLog.trace(4, getClass(), "JobDAG task datetime before online datetime [" + jobDag.getJobDAGUID() + "].");
                            continue;
                        }
                        if (offLineTime != null && taskCalendar.after(offLineTime)) {
                            JCSLog.trace(4, getClass(), "JobDAG task datetime after offline datetime [" + jobDag.getJobDAGUID() + "].");
                            continue;
                        }

                        // Create the task key to be unique in current window
                        String taskKey = "D:" + jobDag.getJobDAGUID() + ":" + nextTaskDate + ":" + nextTaskTime;
                        if (existingTaskKeys.contains(taskKey)) {
                            JCSLog.info(getClass(), "The JobDAG with same task date time exist, "
                                     + "[" + jobDag.getJobDAGName() + "]" + timeFormat.format(taskCalendar.getTime()));
                            continue;
                        }

                        if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                                && (existsTask(findMinorPreTasks, "D", jobDag.getJobDAGUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                                    || existsTask(findMinorTasks, "D", jobDag.getJobDAGUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                            continue;
                        }

                        existingTaskKeys.add(taskKey);

                        Calendar createTime = null;
                        if (SystemContext.readOnlyMode) {
                            createTime = (Calendar) scheduleEndTime.clone();
                            if (createTime.get(Calendar.HOUR_OF_DAY) != 23 || createTime.get(Calendar.MINUTE) != 59) {
                                createTime.add(Calendar.DAY_OF_MONTH, -1);
                            }
                            int sysdate = 0;
                            try {
                                sysdate = Integer.parseInt(eodBatchSysdateMode);
                            } catch (NumberFormatException e) {}
                            createTime.add(Calendar.DAY_OF_MONTH, sysdate);
                        } else {
                            createTime = taskCalendar;
                        }

                        String txDate = SystemDataGenerator.generateTxDate(createTime, getTxDate(jobDag.getJobDAGUID(), "D"),
                                jobDag.getTxDateType(), jobDag.getTxDateValue(), jobDag.getJobDAGUID(), database);

                        String taskUID = UUID.randomUUID().toString();
                        JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

                        JCSLog.message(getClass(), "Inserted DAG task " + jobDag.getJobDAGName() + "["
                            + taskUID + "] " + timeFormat.format(taskCalendar.getTime()), false);

                        Map taskMap = new HashMap();
                        taskMap.put("TaskUID", taskUID);
                        taskMap.put("RunningCount", 0);
                        taskMap.put("TaskType", "D");
                        taskMap.put("RerunStep", 0);
                        taskMap.put("JobAndFlowUID", jobDag.getJobDAGUID());
                        taskMap.put("FrequencyUID", jobDag.getFrequencyUID());
                        taskMap.put("TaskDate", nextTaskDate);
                        taskMap.put("TaskTime", nextTaskTime);
                        taskMap.put("JCSStatus", "Q");
                        taskMap.put("TaskStatus", "W");
                        taskMap.put("TXDate", txDate);
                        taskMap.put("ByPassError", jobDag.getByPassError());
                        if (SystemContext.throttleEnabled) {
                            if (SystemContext.readOnlyMode) {
                                taskMap.put("DownStream", "0");
                            } else {
                                taskMap.put("DownStream", "1");
                            }
                            taskMap.put("UpstreamUID", "");
                            taskMap.put("UpstreamStatus", "0");
                            if (SystemContext.dataStoreReady) {
                                taskMap.put("FlowTaskUID", "");
                                taskMap.put("FlowUID", "");
                                taskMap.put("FlowLevel", 0);
                                taskMap.put("FlowDependency", "1");
                            }
                        } else {
                            taskMap.put("DownStream", "1");
                        }

                        insertTasks.add(taskMap);

                        // Create downstream tasks for this JobDAG
                        if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                            this.processedJobUIDs.clear();
                            this.processedJobUIDs.add(jobDag.getJobDAGUID());
                            writeDownstreamTasks(jobDag.getJobDAGUID(), taskUID, nextTaskDate, nextTaskTime, txDate, insertTasks, insertJobs);
                        }
                    }
                    JCSLog.trace(4, getClass(), "Frequency UID, " + frequencyUID + " : Frequency List (Calendar), "
                            + CalendarUtil.formatFrequencyList((VOFrequencyList) entry.getKey())
                            + " + DAG, " + jobDag.getJobDAGUID() + " = " + ((List) entry.getValue()).size() + " times of task(s).");
                }
            }
        }

        // The statements are closed before the writes; insertTasks and insertTaskDependencies
        // prepare their own.
        findMinorTasks.close();
        findMinorPreTasks.close();
        // Tasks go in before their dependency rows; both land in the staging tables and reach Task
        // and TaskDependencyRule only in the merge stage of run().
        insertTasks(insertTasks);
        insertTaskDependencies(insertJobs);
    }

    /**
     * Recursively queues tasks for everything JobStream lists as downstream of upSteamUID, all at
     * the root's date and time. Three queries collect active downstream jobs, flows and, with DAGs
     * enabled, DAGs together with a synchronisation flag; the UIDs are resolved through the index
     * maps, and each one not yet in processedJobUIDs gets one task followed by its own recursive
     * expansion.
     */
    private void writeDownstreamTasks(String upSteamUID, String taskUID,
                                      int nextTaskDate, int nextTaskTime,
                                      String txDate,
                                      List taskTable,
                                      List taskDependTable) {
        // Downstream jobs, flows and DAGs that depend on the upstream
        Map jobs = new LinkedHashMap();
        Map flows = new LinkedHashMap();
        Map dags = new LinkedHashMap();

        Map jobStreamActivate = new LinkedHashMap();
        Map flowStreamActivate = new LinkedHashMap();
        Map dagStreamActivate = new LinkedHashMap();

        // Find JobStream
        try {
            // Only JobStream rows naming this upstream survive the WHERE clause; JobActivate is
            // the downstream job's own Activate, and a null there counts as inactive.
            ResultSet rs = database.executeQuery("SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate AS JobActivate FROM JobStream A RIGHT JOIN Job B ON B.JobUID = A.StreamJobUID WHERE A.JobUID='"
                    + upSteamUID + "'");
            while (rs.next()) {
                String streamJobUID = rs.getString("StreamJobUID");
                String activate = rs.getString("Activate");
                String jobActivate = rs.getString("JobActivate");
                String sync = rs.getString("Synchronized");
                if (jobActivate == null) {
                    jobActivate = "0";
                }
                // Only the first character of Synchronized is read; a digit becomes the flag,
                // anything else leaves 0. Example: "3" sets bit 1 (UpstreamSync "1") and bit 2
                // (TXDate recomputed), while "2" only recomputes TXDate.
                int flag = 0;
                if (sync != null) {
                    char ch = sync.charAt(0);
                    if (ch >= '0' && ch <= '9') {
                        flag = ch - '0';
                    }
                }
                // Both the stream link and the downstream entity must be active "1" for a task to
                // be made.
                if ("1".equalsIgnoreCase(activate) && "1".equalsIgnoreCase(jobActivate)) {
                    jobStreamActivate.put(streamJobUID, flag);
                }
            }
        } catch (SQLException e) {
            JCSLog.exception(getClass(), e);
        }

        // Find FlowStream
        try {
            // Same lookup against JobFlow for downstream flows; a UID naming both a job and a flow
            // is found by both queries.
            ResultSet rs = database.executeQuery("SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate AS JobActivate FROM JobStream A RIGHT JOIN JobFlow B ON B.JobFlowUID= A.StreamJobUID WHERE A.JobUID='"
                    + upSteamUID + "'");
            while (rs.next()) {
                String streamJobUID = rs.getString("StreamJobUID");
                String activate = rs.getString("Activate");
                String jobActivate = rs.getString("JobActivate");
                String sync = rs.getString("Synchronized");
                if (jobActivate == null) {
                    jobActivate = "0";
                }
                int flag = 0;
                if (sync != null) {
                    char ch = sync.charAt(0);
                    if (ch >= '0' && ch <= '9') {
                        flag = ch - '0';
                    }
                }
                if ("1".equalsIgnoreCase(activate) && "1".equalsIgnoreCase(jobActivate)) {
                    flowStreamActivate.put(streamJobUID, flag);
                }
            }
        } catch (SQLException e) {
            JCSLog.exception(getClass(), e);
        }

        if (SystemContext.encryptionEnabled) {
            // Find DAGStream
            try {
                // Downstream DAGs are only looked up while DAGs are enabled.
                ResultSet rs = database.executeQuery("SELECT A.StreamJobUID, A.Activate AS Activate, A.Synchronized, B.Activate AS JobActivate FROM JobStream A RIGHT JOIN JobDAG B ON B.JobDAGUID= A.StreamJobUID WHERE A.JobUID='"
                        + upSteamUID + "'");
                while (rs.next()) {
                    String streamJobUID = rs.getString("StreamJobUID");
                    String activate = rs.getString("Activate");
                    String jobActivate = rs.getString("JobActivate");
                    String sync = rs.getString("Synchronized");
                    if (jobActivate == null) {
                        jobActivate = "0";
                    }
                    int flag = 0;
                    if (sync != null) {
                        char ch = sync.charAt(0);
                        if (ch >= '0' && ch <= '9') {
                            flag = ch - '0';
                        }
                    }
                    if ("1".equalsIgnoreCase(activate) && "1".equalsIgnoreCase(jobActivate)) {
                        dagStreamActivate.put(streamJobUID, flag);
                    }
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        // Downstream UIDs missing from the loaded lists are dropped; LinkedHashMap keeps the
        // query's row order for the tasks made below.
        for (Iterator it = jobStreamActivate.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            String id = (String) entry.getKey();
            Integer row = (Integer) jobIndexByUID.get(id);
            if (row != null) {
                jobs.put((VOJob) this.jobs.get(row), (Integer) jobStreamActivate.get(id));
            }
        }

        for (Iterator it = flowStreamActivate.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            String id = (String) entry.getKey();
            Integer ifs = (Integer) jobFlowIndexByUID.get(id);
            if (ifs != null) {
                flows.put((VOJobFlow) this.jobFlows.get(ifs), (Integer) flowStreamActivate.get(id));
            }
        }

        if (SystemContext.encryptionEnabled) {
            for (Iterator it = dagStreamActivate.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();

                String id = (String) entry.getKey();
                Integer idag = (Integer) jobDAGIndexByUID.get(id);
                if (idag != null) {
                    dags.put((VOJobDAG) this.jobDAGs.get(idag), (Integer) dagStreamActivate.get(id));
                }
            }
        }

        // Depth-first: each downstream job's own downstream entities are queued right after it,
        // before its next sibling.
        for (Iterator it = jobs.keySet().iterator(); it.hasNext();) {
            VOJob job = (VOJob) it.next();

            // Loop prevent mechanism
            if (processedJobUIDs.contains(job.getJobUID())) {
                continue;
            }
            // Marked before recursing, so a cycle that leads back to this job stops at the check
            // above.
            processedJobUIDs.add(job.getJobUID());

            String taskUid = UUID.randomUUID().toString();
            JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUid);

            Integer rerunStep = -1;
            if ("0".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = 0;
            } else if ("1".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = -1;
            } else if ("2".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = -2;
            }

            // Starts from the upstream's TXDate; bit 2 of the flag instead derives it from the
            // task date with this job's own TXDate settings.
            String txDate2 = txDate;
            int flag = (Integer) jobStreamActivate.get(job.getJobUID());
            boolean syncLastDay = (flag & 2) == 2;
            String upSync = ((flag & 1) == 1) ? "1" : "0";
            if (syncLastDay) {
                // TXDate follows the downstream's own settings from the task date
                Calendar txDateColumn = getTxDate(job.getJobUID(), "J");
                // parseCalendar with yyyyMMdd reads nextTaskDate as a date; the flow and DAG
                // branches below use parseDate for the same value.
                txDate2 = SystemDataGenerator.generateTxDate(SystemDataGenerator.parseCalendar(Integer.toString(nextTaskDate), "yyyyMMdd"),
                        txDateColumn, job.getTxDateType(), job.getTxDateValue(), job.getJobUID(), database);
            }

            JCSLog.info(getClass(), "Inserted downstream job task " + job.getJobName() + "[" + taskUid + "] ");

            Map taskMap = new HashMap();
            taskMap.put("TaskUID", taskUid);
            taskMap.put("RunningCount", 0);
            taskMap.put("TaskType", "J");
            taskMap.put("RerunStep", rerunStep);
            taskMap.put("JobAndFlowUID", job.getJobUID());
            // The marker FrequencyUID sets these rows apart from frequency and execution tasks.
            taskMap.put("FrequencyUID", "*JobStream*");
            taskMap.put("TaskDate", nextTaskDate);
            taskMap.put("TaskTime", nextTaskTime);
            taskMap.put("JCSStatus", "Q");
            taskMap.put("TaskStatus", "W");
            taskMap.put("TXDate", txDate2);
            taskMap.put("ByPassError", job.getByPassError());
            // With throttling, downstream rows always get DownStream "0" and the upstream UID; the
            // flow columns and ConfirmJob are never set here, so insertTasks binds them as NULL
            // when their flags are on.
            if (SystemContext.throttleEnabled) {
                taskMap.put("DownStream", "0");
                taskMap.put("UpstreamUID", upSteamUID);
                taskMap.put("UpstreamStatus", "0");
            } else {
                taskMap.put("DownStream", "1");
            }
            if (SystemContext.cacheEnabled) {
                taskMap.put("XMLData", "");
            }
            if (SystemContext.monitorEnabled) {
                taskMap.put("Priority", job.getPriority());
                taskMap.put("TimeWindowBegin", job.getTimeWindowBegin());
                taskMap.put("TimeWindowEnd", job.getTimeWindowEnd());
            }
            // UpstreamSync comes from bit 1 of the flag and is only stored when
            // SystemContext.alertEnabled adds its column.
            if (SystemContext.alertEnabled) {
                taskMap.put("UpstreamSync", upSync);
            }

            taskTable.add(taskMap);

            Map taskJob = new HashMap();
            taskJob.put("TaskUID", taskUid);
            taskJob.put("JobUID", job.getJobUID());

            // Downstream jobs get dependency rows like root jobs do; downstream flows and DAGs
            // below do not.
            taskDependTable.add(taskJob);

            // The child is expanded with its own UID and its possibly recomputed TXDate, so that
            // TXDate carries on to its own downstream entities.
            writeDownstreamTasks(job.getJobUID(), taskUid, nextTaskDate, nextTaskTime, txDate2, taskTable, taskDependTable);
        }

        // Downstream flows follow the job pattern with RerunStep 0 and no priority columns.
        for (Iterator it = flows.keySet().iterator(); it.hasNext();) {
            VOJobFlow jobFlow = (VOJobFlow) it.next();

            // Loop prevent mechanism
            if (processedJobUIDs.contains(jobFlow.getJobFlowUID())) {
                continue;
            }
            processedJobUIDs.add(jobFlow.getJobFlowUID());

            String taskUid = UUID.randomUUID().toString();
            JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUid);

            Integer rerunStep = 0;

            String txDate2 = txDate;
            int flag = (Integer) flowStreamActivate.get(jobFlow.getJobFlowUID());
            boolean syncLastDay = (flag & 2) == 2;
            String upSync = ((flag & 1) == 1) ? "1" : "0";
            if (syncLastDay) {
                Calendar txDateColumn = getTxDate(jobFlow.getJobFlowUID(), "F");
                txDate2 = SystemDataGenerator.generateTxDate(SystemDataGenerator.parseDate(Integer.toString(nextTaskDate)),
                        txDateColumn, jobFlow.getTxDateType(), jobFlow.getTxDateValue(), jobFlow.getJobFlowUID(), database);
            }

            JCSLog.info(getClass(), "Inserted downstream job task " + jobFlow.getJobFlowName() + "[" + taskUid + "] ");

            Map taskMap = new HashMap();
            taskMap.put("TaskUID", taskUid);
            taskMap.put("RunningCount", 0);
            taskMap.put("TaskType", "F");
            taskMap.put("RerunStep", rerunStep);
            taskMap.put("JobAndFlowUID", jobFlow.getJobFlowUID());
            taskMap.put("FrequencyUID", "*JobStream*");
            taskMap.put("TaskDate", nextTaskDate);
            taskMap.put("TaskTime", nextTaskTime);
            taskMap.put("JCSStatus", "Q");
            taskMap.put("TaskStatus", "W");
            taskMap.put("TXDate", txDate2);
            taskMap.put("ByPassError", jobFlow.getByPassError());
            if (SystemContext.throttleEnabled) {
                taskMap.put("DownStream", "0");
                taskMap.put("UpstreamUID", upSteamUID);
                taskMap.put("UpstreamStatus", "0");
            } else {
                taskMap.put("DownStream", "1");
            }
            if (SystemContext.cacheEnabled) {
                taskMap.put("XMLData", "");
            }
            if (SystemContext.alertEnabled) {
                taskMap.put("UpstreamSync", upSync);
            }

            taskTable.add(taskMap);

            writeDownstreamTasks(jobFlow.getJobFlowUID(), taskUid, nextTaskDate, nextTaskTime, txDate2, taskTable, taskDependTable);
        }

        // Downstream DAGs follow the flow pattern, only while DAGs are enabled.
        if (SystemContext.encryptionEnabled) {
            for (Iterator it = dags.keySet().iterator(); it.hasNext();) {
                VOJobDAG jobDag = (VOJobDAG) it.next();

                // Loop prevent mechanism
                if (processedJobUIDs.contains(jobDag.getJobDAGUID())) {
                    continue;
                }
                processedJobUIDs.add(jobDag.getJobDAGUID());

                String taskUid = UUID.randomUUID().toString();
                JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUid);

                Integer rerunStep = 0;

                String txDate2 = txDate;
                int flag = (Integer) dagStreamActivate.get(jobDag.getJobDAGUID());
                boolean syncLastDay = (flag & 2) == 2;
                String upSync = ((flag & 1) == 1) ? "1" : "0";
                if (syncLastDay) {
                    Calendar txDateColumn = getTxDate(jobDag.getJobDAGUID(), "D");
                    txDate2 = SystemDataGenerator.generateTxDate(SystemDataGenerator.parseDate(Integer.toString(nextTaskDate)),
                            txDateColumn, jobDag.getTxDateType(), jobDag.getTxDateValue(), jobDag.getJobDAGUID(), database);
                }

                JCSLog.info(getClass(), "Inserted downstream job task " + jobDag.getJobDAGName() + "[" + taskUid + "] ");

                Map taskMap = new HashMap();
                taskMap.put("TaskUID", taskUid);
                taskMap.put("RunningCount", 0);
                taskMap.put("TaskType", "D");
                taskMap.put("RerunStep", rerunStep);
                taskMap.put("JobAndFlowUID", jobDag.getJobDAGUID());
                taskMap.put("FrequencyUID", "*JobStream*");
                taskMap.put("TaskDate", nextTaskDate);
                taskMap.put("TaskTime", nextTaskTime);
                taskMap.put("JCSStatus", "Q");
                taskMap.put("TaskStatus", "W");
                taskMap.put("TXDate", txDate2);
                taskMap.put("ByPassError", jobDag.getByPassError());
                if (SystemContext.throttleEnabled) {
                    taskMap.put("DownStream", "0");
                    taskMap.put("UpstreamUID", upSteamUID);
                    taskMap.put("UpstreamStatus", "0");
                } else {
                    taskMap.put("DownStream", "1");
                }
                if (SystemContext.cacheEnabled) {
                    taskMap.put("XMLData", "");
                }
                if (SystemContext.alertEnabled) {
                    taskMap.put("UpstreamSync", upSync);
                }

                taskTable.add(taskMap);

                writeDownstreamTasks(jobDag.getJobDAGUID(), taskUid, nextTaskDate, nextTaskTime, txDate2, taskTable, taskDependTable);
            }
        }
    }

    /**
     * Reads the TXDate column of the stored TXDate row of a job (J), flow (F) or DAG (D) and hands
     * it to SystemDataGenerator.parseDate; with no row, another type or a query error, the empty
     * string is handed over instead. A query error is logged.
     */
    private Calendar getTxDate(String jobandflowuid, String taskType) {
        String txDate = "";

        String sql = null;
        if ("J".equalsIgnoreCase(taskType)) {
            sql = "SELECT * FROM JobTxDate WHERE JobUID = '" + jobandflowuid + "'";
        } else if ("F".equalsIgnoreCase(taskType)) {
            sql = "SELECT * FROM JobFlowTxDate WHERE JobFlowUID = '" + jobandflowuid + "'";
        } else if ("D".equalsIgnoreCase(taskType)) {
            sql = "SELECT * FROM JobDAGTxDate WHERE JobDAGUID = '" + jobandflowuid + "'";
        }

        if (sql != null) {
            ResultSet rs = database.executeQuery(sql);
            try {
                if (rs.next()) {
                    txDate = rs.getString("TXDate");
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
        return SystemDataGenerator.parseDate(txDate);
    }

    /**
     * Walks every loaded frequency, creates tasks for the active ones from their last check up to
     * scheduleEndTime, then records scheduleEndTime as the new last check. Inactive frequencies
     * still have their last check moved forward, so a frequency reactivated later starts from a
     * recent base and does not create the times it missed; frequencies left by the continue
     * statements below keep their old value.
     */
    private void findFrequencyMeetRequirement2(Calendar scheduleEndTime)
        throws SQLException {
        JCSLog.debug("findFrequencyMeetRequirement() with arg1='" + CalendarUtil.formatCalendar(scheduleEndTime));
        if (frequencies == null || frequencies.isEmpty()) {
            return;
        }
        Iterator ite = frequencies.iterator();
        JCSLog.trace(2, getClass(), "Found " + frequencies.size() + " row(s) of Frequency data meet time requirement.");
        while (ite.hasNext()) {
            VOFrequency frequency = (VOFrequency) ite.next();
            if ("1".equalsIgnoreCase(frequency.getActivate())) {
                // Active frequency
                if ("0".equals(frequency.getWCActivate())) {
                    // A working calendar marked "0" skips the frequency entirely, including the
                    // last check update below; WCActivate is only loaded with
                    // SystemContext.compressionEnabled, and null does not count as "0".
                    JCSLog.trace(4, getClass(), "Frequency [" + frequency.getFrequencyName() + "] Working Calendar ["
                    + frequency.getWCalendarName() + "] is inactivate.");
                    continue;
                }
                String lastCheckDateTime = frequency.getLastCheckDateTime();
                JCSLog.trace(4, getClass(), "Checking Frequency [" + frequency.getFrequencyName() + "] LastCheckDateTime="
                    + lastCheckDateTime);
                JCSLog.debug("Checking Frequency [" + frequency.getFrequencyName() + "] LastCheckDateTime="
                        + lastCheckDateTime);
                Calendar baseTime = null;
                // Only values longer than 10 characters are parsed. A null value skips the
                // frequency without touching its last check, while a short non-null value gives no
                // base time, so no tasks are made but the last check is still moved.
                if (lastCheckDateTime != null && lastCheckDateTime.trim().length() > 10) {
                    baseTime = CalendarUtil.parseCalendar(lastCheckDateTime.trim());
                } else if (lastCheckDateTime == null) {
                    // The last scheduled time is unknown, ignore it
                    continue;
                }
                if (baseTime != null && scheduleEndTime != null) {
                    String content = "System Calendar is " + scheduleEndTime.getTimeInMillis()
                                    + ". Frequency Calendar is "
                                    + baseTime.getTimeInMillis() + ".";
                    JCSLog.trace(4, getClass(), content);
                }

                // Tasks are created only when the end is not before the base; a clone is passed so
                // the callee cannot change the end time that updateFrequencyLastCheck receives
                // afterwards.
                if (baseTime != null && (scheduleEndTime.getTimeInMillis() - baseTime.getTimeInMillis()) >= 0) {
                    createTasksForFrequency(frequency.getFrequencyUID(), frequency.getFrequencyName(), baseTime,
                            (Calendar) scheduleEndTime.clone());
                }
            }

            // Update last check time for the frequency
            updateFrequencyLastCheck(frequency.getFrequencyUID(), scheduleEndTime);
        }
    }

    /**
     * Normal-mode execution check: the window collapses to the single instant now, so base times
     * come from each rule's last check.
     */
    private void findExecutionsAt(Calendar nowCalendar) {
        findExecutionMeetRequirement(nowCalendar, nowCalendar);
    }

    /**
     * Turns non-continuous job execution rules into task times between each rule's base time and
     * nowCalendar, then writes them. A rule is skipped unless it, its working calendar, the entity
     * it names and that entity's category are all active; the days come from DateRuleHandler over
     * the working or off days, and each day's start times from ApplyTimeRule. The calendar cache
     * lives for one call, so each calendar's rows are read once per pass.
     */
    protected void findExecutionMeetRequirement(Calendar scheduleStartTime, Calendar scheduleEndTime) {
        // Temporary cache of working calendar day lists
        Map cachedCalendar = new HashMap();
        String info = "findExecMeetReq() with arg1='"
                + CalendarUtil.formatCalendar(scheduleStartTime)
                + "',  arg2='"
                + CalendarUtil.formatCalendar(scheduleEndTime) + "'";
        JCSLog.trace(2, getClass(), info);
        JCSLog.debug(info);
        if (jobExecutions == null || jobExecutions.isEmpty()) {
            return;
        }
        Iterator it = jobExecutions.iterator();
        JCSLog.trace(2, getClass(), "Found " + jobExecutions.size() + " row(s) of JobExecution data meet time requirement.");

        XMLDataUtility xmlUtility = new XMLDataUtility();
        List taskSchedule = new ArrayList();

        while (it.hasNext()) {
            try {
                // nowCalendar is the upper bound for task times and the value later written as the
                // rule's last check; it comes from the start argument, which runEodBatch fills
                // with its window end.
                Calendar nowCalendar = (Calendar) scheduleStartTime.clone();
                boolean updateLastCheckTime = false;

                taskSchedule.clear();
                VOJobExecution jobExecution = (VOJobExecution) it.next();

                String content = "Check execution UID=" + jobExecution.getJobUID();
                JCSLog.trace(4, getClass(), content);

                // Rules of execution type 3 are skipped here without a last check update;
                // findContinuousExecutionMeetRequirement handles them.
                if ("3".equals(jobExecution.getExecutionType())) {
                    // Continuous jobs are scheduled separately
                    continue;
                }

                // Explicitly inactive rules and calendars are skipped without a last check update;
                // null values fall past the next test and only get the last check update at the
                // end.
                if ("0".equals(jobExecution.getActivate())) {
                    JCSLog.trace(4, getClass(), "Job execution ["
                        + jobExecution.getJobUID() + "] is inactivate.");
                    continue;
                }

                if ("0".equals(jobExecution.getWActivate())) {
                    JCSLog.trace(4, getClass(), "Job execution ["
                        + jobExecution.getJobUID() + "] Working Calendar ["
                        + jobExecution.getWActivate() + "] is inactivate.");
                    continue;
                }

                if ("1".equals(jobExecution.getActivate()) && "1".equals(jobExecution.getWActivate())) {
                    VOJob job = null;
                    VOJobFlow jobFlow = null;
                    VOJobDAG jobDag = null;
                    // The same UID is looked up as job, flow and DAG; when it names more than one,
                    // tasks are written for each, and an inactive one among them skips the whole
                    // rule after moving its last check.
                    if (jobIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobIndexByUID.get(jobExecution.getJobUID())).intValue();
                        job = (VOJob) jobs.get(index);
                        if (!"1".equals(job.getActivate())) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "Job " + job.getJobName() + " UID=" + jobExecution.getJobUID() + " is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }
                    if (jobFlowIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobFlowIndexByUID.get(jobExecution.getJobUID())).intValue();
                        jobFlow = (VOJobFlow) jobFlows.get(index);
                        if (!"1".equals(jobFlow.getActivate())) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "Flow " + jobFlow.getJobFlowName() + " UID=" + jobExecution.getJobUID() + " is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }
                    if (SystemContext.encryptionEnabled && jobDAGIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobDAGIndexByUID.get(jobExecution.getJobUID())).intValue();
                        jobDag = (VOJobDAG) jobDAGs.get(index);
                        if (!"1".equals(jobDag.getActivate())) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "DAG " + jobDag.getJobDAGName() + " UID=" + jobExecution.getJobUID() + " is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }
                    // Rules whose entities are all unknown, or whose DAG is not looked up because
                    // DAGs are disabled, still have their last check moved before being skipped.
                    if (job == null && jobFlow == null && jobDag == null) {
                        updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                        content = "Execution UID=" + jobExecution.getJobUID() + " has no job/flow/dag definition, skip it.";
                        JCSLog.trace(2, getClass(), content);
                        continue;
                    }
                    if (job != null) {
                        VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(job.getCategoryUID());
                        if (jobCategory == null) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "JobExecution UID=" + jobExecution.getJobUID() + " has no category definition, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                        String categoryActive = jobCategory.getActivate();
                        // Unlike the frequency path, any category value other than null or "0"
                        // counts as active here.
                        if (categoryActive == null || "0".equals(categoryActive)) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "JobExecution UID=" + jobExecution.getJobUID() + " category is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }
                    if (jobFlow != null) {
                        VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(jobFlow.getCategoryUID());
                        if (jobCategory == null) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "FlowExecution UID=" + jobExecution.getJobUID() + " has no category definition, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                        String categoryActive = jobCategory.getActivate();
                        if (categoryActive == null || "0".equals(categoryActive)) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "FlowExecution UID=" + jobExecution.getJobUID() + " category is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }
                    if (jobDag != null) {
                        VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(jobDag.getCategoryUID());
                        if (jobCategory == null) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "DAGExecution UID=" + jobExecution.getJobUID() + " has no category definition, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                        String categoryActive = jobCategory.getActivate();
                        if (categoryActive == null || "0".equals(categoryActive)) {
                            updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, false);
                            content = "DAGExecution UID=" + jobExecution.getJobUID() + " category is inactivate, skip it.";
                            JCSLog.trace(2, getClass(), content);
                            continue;
                        }
                    }

                    // Base schedule time
                    Calendar baseScheduleTime = null;
                    String lastCheckDateTime = jobExecution.getLastCheckDateTime();
                    // A stored last check longer than 10 characters is parsed, falling back to the
                    // window start when it does not parse. Otherwise && binds before ||: on the
                    // first run the window start is used; a short non-empty value outside the
                    // first run leaves the base null and no task is made; a null or empty value
                    // outside the first run copies scheduleBaseTime, which the caller must have
                    // set.
                    if (lastCheckDateTime != null && lastCheckDateTime.trim().length() > 10) {
                        baseScheduleTime = CalendarUtil.parseCalendar(lastCheckDateTime.trim());
                        if (baseScheduleTime == null) {
                            baseScheduleTime = (Calendar) scheduleStartTime.clone();
                        }
                    } else if (lastCheckDateTime != null && !"".equals(lastCheckDateTime) || firstRun) {
                        if (firstRun) {
                            baseScheduleTime = (Calendar) scheduleStartTime.clone();
                        }
                    } else {
                        baseScheduleTime = (Calendar) scheduleBaseTime.clone();
                    }
                    JCSLog.debug("LastCheckDateTime=" + lastCheckDateTime
                            + ", ScheduleEndTime=" + CalendarUtil.formatCalendar(scheduleStartTime));

                    // apply date rule XML:   <root><applydaterule>0</applydaterule></root>
                    String applyDateRuleXml = jobExecution.getApplyDateRule();
                    // The value "1" keeps the working calendar days as they are; any other value,
                    // null included, switches to the calendar's off days below.
                    String applyDate = xmlUtility.parseAttributes(applyDateRuleXml).get("applydaterule");

                    String wCalendarUid = jobExecution.getWCalendarUID();
                    // Without a working calendar UID the rule is logged as an error and skipped,
                    // also without a last check update.
                    if (wCalendarUid == null || "".equals(wCalendarUid.trim())) {
                        // WorkingCalendar UID must be set
                        content = "JobExecution has no working calendar, JobUID=" + jobExecution.getJobUID();
                        JCSLog.error(getClass(), content);
                        JCSLog.info(getClass(), content);
                        continue;
                    }
                    String holidayUid = jobExecution.getHolidayUID();
                    int conflictRule = 0;
                    // A missing or non-numeric conflict rule counts as 0; Integer.valueOf(null)
                    // throws NumberFormatException too, so null lands here.
                    try {
                        conflictRule = Integer.valueOf(jobExecution.getConflictRule());
                    } catch (NumberFormatException e) {
                        // ignore it
                    }

                    // Holiday list
                    List holidays;
                    // Holiday and working calendars share cachedCalendar because both are read
                    // from workingcalendarlist by UID; a blank holiday UID gives null holidays.
                    if (holidayUid != null && !holidayUid.trim().isEmpty()) {
                        if (!cachedCalendar.containsKey(holidayUid)) {
                            holidays = new ArrayList();
                            ResultSet rs = database.executeQuery("SELECT * FROM workingcalendarlist  WHERE wcalendaruid = '" + holidayUid
                                    + "' ORDER BY yearnum, monthnum, daynum");
                            while (rs.next()) {
                                String year = String.valueOf(rs.getInt("YearNum"));
                                String month = String.valueOf(rs.getInt("MonthNum"));
                                String day = String.valueOf(rs.getInt("DayNum"));
                                // Zero padding builds yyyyMMdd strings that match those built from
                                // Calendar below. Example: year Y, month 3, day 7 become Y
                                // followed by "03" and "07".
                                if (month.length() == 1) {
                                    month = "0" + month;
                                }
                                if (day.length() == 1) {
                                    day = "0" + day;
                                }
                                holidays.add(year + month + day);
                            }
                            cachedCalendar.put(holidayUid, holidays);
                        } else {
                            holidays = (List) cachedCalendar.get(holidayUid);
                        }
                    } else {
                        holidays = null;
                    }

                    // system day needs no working calendar
                    boolean isSystemDay = "SYSTEMDAY".equals(wCalendarUid.trim());
                    List workingCalendar = new ArrayList();
                    if (wCalendarUid != null && !isSystemDay) {
                        if (!cachedCalendar.containsKey(wCalendarUid)) {
                            workingCalendar = new ArrayList();
                            ResultSet rs = database.executeQuery("SELECT * FROM workingcalendarlist  WHERE wcalendaruid = '" + wCalendarUid
                                    + "' ORDER BY yearnum, monthnum, daynum");
                            while (rs.next()) {
                                String year = rs.getInt("YearNum") + "";
                                String month = rs.getInt("MonthNum") + "";
                                String day = rs.getInt("DayNum") + "";
                                if (month.length() == 1) {
                                    month = "0" + month;
                                }
                                if (day.length() == 1) {
                                    day = "0" + day;
                                }
                                workingCalendar.add(year + month + day);
                            }
                            cachedCalendar.put(wCalendarUid, workingCalendar);
                        } else {
                            workingCalendar = (List) cachedCalendar.get(wCalendarUid);
                        }

                        // Off-day mode: builds every day of nowCalendar's year and removes the
                        // working days. lastDay is moved to the first day of the next year so the
                        // loop includes the last day; the cached list is left intact because
                        // removeAll runs on the new list.
                        if (!"1".equals(applyDate)) {
                            // Use the off days of the year instead of the working days
                            Calendar firstDay = (Calendar) nowCalendar.clone();
                            firstDay.set(Calendar.MONTH, Calendar.JANUARY);
                            firstDay.set(Calendar.DAY_OF_MONTH, 1);

                            Calendar lastDay = (Calendar) firstDay.clone();
                            lastDay.set(Calendar.MONTH, Calendar.DECEMBER);
                            lastDay.set(Calendar.DAY_OF_MONTH, 31);
                            lastDay.add(Calendar.DAY_OF_YEAR, 1);

                            List offDays = new ArrayList();
                            GregorianCalendar cal = new GregorianCalendar();
                            cal.setTime(firstDay.getTime());
                            while (cal.before(lastDay)) {
                                String year = String.valueOf(cal.get(Calendar.YEAR));
                                String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                                String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                                if (month.length() == 1) {
                                    month = "0" + month;
                                }
                                if (day.length() == 1) {
                                    day = "0" + day;
                                }
                                offDays.add(year + month + day);
                                cal.add(Calendar.DAY_OF_YEAR, 1);
                            }

                            offDays.removeAll(workingCalendar);
                            workingCalendar = offDays;
                        }
                    }

                    String jobTriggerStartDate = null;
                    String jobTriggerEndDate = null;
                    if (job != null) {
                        jobTriggerStartDate = job.getOnlineDateTime();
                        jobTriggerEndDate = job.getOfflineDateTime();
                    } else if (jobFlow != null) {
                        jobTriggerStartDate = jobFlow.getOnlineDateTime();
                        jobTriggerEndDate = jobFlow.getOfflineDateTime();
                    } else if (jobDag != null) {
                        jobTriggerStartDate = jobDag.getOnlineDateTime();
                        jobTriggerEndDate = jobDag.getOfflineDateTime();
                    }

                    // Without an online time the lower bound is the first day of the end time's
                    // year, or the first day of the previous December when the end falls in
                    // January, so early-January passes still reach late-December days.
                    Date triggerStartDate;
                    if (jobTriggerStartDate != null && jobTriggerStartDate.length() != 0) {
                        triggerStartDate = SystemDataGenerator.parseCalendar(jobTriggerStartDate, dateTimePattern).getTime();
                    } else {
                        Calendar calendar = (Calendar) scheduleEndTime.clone();
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        if (scheduleEndTime.get(Calendar.MONTH) == Calendar.JANUARY) {
                            calendar.add(Calendar.MONTH, -1);
                        }
                        triggerStartDate = calendar.getTime();
                    }

                    // Without an offline time the upper bound is the last day of nowCalendar's
                    // year, pushed 31 days on while the wall clock is in December so the following
                    // January is covered.
                    Date triggerEndDate;
                    if (jobTriggerEndDate != null && jobTriggerEndDate.length() != 0) {
                        triggerEndDate = SystemDataGenerator.parseCalendar(jobTriggerEndDate, dateTimePattern).getTime();
                    } else {
                        Calendar calendar = (Calendar) nowCalendar.clone();
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, 31);
                        if (Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER) {
                            calendar.add(Calendar.DAY_OF_YEAR, 31);
                        }
                        triggerEndDate = calendar.getTime();
                    }

                    // getOccurrences yields the Date values walked below; the calendar days,
                    // holidays, conflict rule, bounds, base time and date rule XML are handed to
                    // DateRuleHandler as they are.
                    Set dates = new DateRuleHandler(isSystemDay,
                                                    workingCalendar,
                                                    holidays,
                                                    conflictRule,
                                                    triggerStartDate,
                                                    triggerEndDate,
                                                    baseScheduleTime,
                                                    scheduleStartTime,
                                                    applyDateRuleXml).getOccurrences();

                    // One Calendar is reused for every date; setTime replaces its instant, and the
                    // clones below keep each task time a separate object.
                    Calendar handler = Calendar.getInstance();
                    // Dates are only examined when the base is before now; days are compared
                    // without their time, so both the base day and today pass.
                    if (baseScheduleTime != null && baseScheduleTime.before(nowCalendar)) {
                        for (Iterator jobExecIt = dates.iterator(); jobExecIt.hasNext();) {
                            handler.setTime((Date) jobExecIt.next());
                            if (!isAfterDate(handler, baseScheduleTime) || !isBeforeDate(handler, nowCalendar)) {
                                continue;
                            }

                            // Apply the time rules on the matched date
                            for (Iterator timeRangeIt = xmlUtility.parseTimeRanges(jobExecution.getApplyTimeRule()).iterator(); timeRangeIt.hasNext();) {
                                Map timeRange = (Map) timeRangeIt.next();
                                if ("3".equals(jobExecution.getExecutionType())) {
                                    continue;
                                }

                                // starttime is split at the colon into hour and minute; seconds
                                // and milliseconds are then zeroed so the time compares as a whole
                                // minute.
                                String[] start = ((String) timeRange.get("starttime")).split(":");
                                int hour = Integer.parseInt(start[0]);
                                int minute = Integer.parseInt(start[1]);

                                Calendar taskTime = (Calendar) handler.clone();
                                taskTime.set(Calendar.HOUR_OF_DAY, hour);
                                taskTime.set(Calendar.MINUTE, minute);
                                taskTime.set(Calendar.SECOND, 0);
                                taskTime.set(Calendar.MILLISECOND, 0);

                                // Strictly between base and now, so a minute already covered by
                                // the last check is not scheduled twice. Example: base 10:00 and
                                // now 10:01:00.001, after runScheduledJobs sets the millisecond to
                                // 1; a 10:01 start gives 10:01:00.000, which is before now and
                                // fires in this pass, while 10:00 does not.
                                if (baseScheduleTime.before(taskTime)
                                        && taskTime.before(nowCalendar)
                                        && isWithinScheduleRange(taskTime, jobTriggerStartDate, jobTriggerEndDate)) {
                                    taskSchedule.add(taskTime);
                                }
                            }
                        }
                    }

                    // write tasks into database
                    if (!taskSchedule.isEmpty()) {
                        // A UID naming more than one entity gets tasks for each, from the same
                        // list.
                        if (job != null) {
                            writeJobTasks(job, taskSchedule, jobExecution.getExecutionType(), scheduleEndTime);
                        }
                        if (jobFlow != null) {
                            writeFlowTasks(jobFlow, taskSchedule, jobExecution.getExecutionType(), scheduleEndTime);
                        }
                        if (jobDag != null) {
                            writeDAGTasks(jobDag, taskSchedule, jobExecution.getExecutionType(), scheduleEndTime);
                        }
                    }
                }

                // The last check becomes nowCalendar once the tasks are written; force is false,
                // so a later stored time is kept.
                updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, updateLastCheckTime);
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
    }

    /**
     * Schedules continuous rules (execution type 3): at most one run at the window end, and only
     * when no task of the UID in Task is unfinished, the end lies inside one of the rule's time
     * ranges on a valid day, and, when the last finished task ended inside that range, at least
     * the range interval has passed since that end.
     */
    protected void findContinuousExecutionMeetRequirement(Calendar scheduleStartTime, Calendar scheduleEndTime) {
        // Temporary cache of working calendar day lists
        Map cachedCalendar = new HashMap();
        String info = "findExecMeetReqContinus() with arg1='"
            + CalendarUtil.formatCalendar(scheduleStartTime) + "',  arg2='"
            + CalendarUtil.formatCalendar(scheduleEndTime) + "'";
        JCSLog.trace(2, getClass(), info);
        JCSLog.debug(info);
        if (jobExecutions == null || jobExecutions.isEmpty()) {
            return;
        }
        Iterator it = jobExecutions.iterator();
        JCSLog.trace(2, getClass(), "Found " + jobExecutions.size()
            + " row(s) of JobExecution data meet time requirement.");

        XMLDataUtility xmlUtility = new XMLDataUtility();
        List continusTaskSchedule = new ArrayList();

        while (it.hasNext()) {
            try {
                // Here nowCalendar is the window end, and that exact object becomes the task time.
                Calendar nowCalendar = (Calendar) scheduleEndTime.clone();
                boolean updateLastCheckTime = false;

                continusTaskSchedule.clear();
                VOJobExecution jobExecution = (VOJobExecution) it.next();

                // only check continuous job here
                if (!"3".equals(jobExecution.getExecutionType())) {
                    continue;
                }

                if ("1".equals(jobExecution.getActivate()) && "1".equals(jobExecution.getWActivate())) {
                    VOJob job = null;
                    VOJobFlow jobFlow = null;
                    VOJobDAG jobDag = null;

                    if (jobIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobIndexByUID.get(jobExecution.getJobUID())).intValue();
                        job = (VOJob) jobs.get(index);
                        // Inactive entities are skipped without a last check update, unlike the
                        // non-continuous path.
                        if (!"1".equals(job.getActivate())) {
                            continue;
                        }

                        JCSLog.trace(4, getClass(), "check continuous job = " + job.getJobName());
                    }

                    if (jobFlowIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobFlowIndexByUID.get(jobExecution.getJobUID())).intValue();
                        jobFlow = (VOJobFlow) jobFlows.get(index);
                        if (!"1".equals(jobFlow.getActivate())) {
                            continue;
                        }

                        JCSLog.trace(4, getClass(), "check continuous flow = " + jobFlow.getJobFlowName());
                    }

                    if (SystemContext.encryptionEnabled && jobDAGIndexByUID.get(jobExecution.getJobUID()) != null) {
                        int index = ((Integer) jobDAGIndexByUID.get(jobExecution.getJobUID())).intValue();
                        jobDag = (VOJobDAG) jobDAGs.get(index);
                        if (!"1".equals(jobDag.getActivate())) {
                            continue;
                        }

                        JCSLog.trace(4, getClass(), "check continuous DAG = " + jobDag.getJobDAGName());
                    }

                    // Also false when the UID names no known entity, so unknown rules are skipped
                    // here.
                    if (!isCategoryActive(job, jobFlow, jobDag)) {
                        continue;
                    }

                    String jobTriggerStartDate = null;
                    String jobTriggerEndDate = null;

                    if (job != null) {
                        jobTriggerStartDate = job.getOnlineDateTime();
                        jobTriggerEndDate = job.getOfflineDateTime();
                    } else if (jobFlow != null) {
                        jobTriggerStartDate = jobFlow.getOnlineDateTime();
                        jobTriggerEndDate = jobFlow.getOfflineDateTime();
                    } else if (jobDag != null) {
                        jobTriggerStartDate = jobDag.getOnlineDateTime();
                        jobTriggerEndDate = jobDag.getOfflineDateTime();
                    }

                    Calendar baseScheduleTime = null;
                    String lastCheckDateTime = jobExecution.getLastCheckDateTime();
                    if (lastCheckDateTime != null && lastCheckDateTime.trim().length() > 10) {
                        baseScheduleTime = CalendarUtil.parseCalendar(lastCheckDateTime.trim());
                        if (baseScheduleTime == null) {
                            baseScheduleTime = (Calendar) scheduleStartTime.clone();
                        }
                    } else if (lastCheckDateTime != null && !"".equals(lastCheckDateTime) || firstRun) {
                        if (firstRun) {
                            baseScheduleTime = (Calendar) scheduleStartTime.clone();
                        }
                    } else {
                        baseScheduleTime = (Calendar) scheduleBaseTime.clone();
                    }

                    // Working days, holidays and bounds come from findExecutionDates, which shares
                    // cachedCalendar across the rules of this call.
                    Set dates = findExecutionDates(jobExecution, cachedCalendar, nowCalendar, scheduleStartTime, scheduleEndTime,
                                                   baseScheduleTime, jobTriggerStartDate, jobTriggerEndDate);

                    // Before any time range is looked at, the rule is dropped for this pass if
                    // Task holds a J, F or D task of the UID with jcsstatus L or a taskstatus
                    // outside S, E and T; PreTask is not checked.
                    if (baseScheduleTime != null && baseScheduleTime.before(nowCalendar)) {
                        // 1. skip when a task of this job is not finished yet
                        if (database.executeQuery("SELECT 1 FROM task  WHERE tasktype IN ('J', 'F', 'D') AND jobandflowuid = '"
                                + jobExecution.getJobUID() + "' AND (jcsstatus = 'L' OR taskstatus NOT IN ('S', 'E', 'T'))").next()) {
                            JCSLog.trace(4, getClass(), "has non-finished task existing, skip it");
                            continue;
                        }
                        // 2. find the time of the last task done
                        Calendar lastDoneSchedule = null;
                        // The newest finished task by task date and time gives the end date and
                        // time the interval is counted from; LIMIT 1 keeps only that row.
                        ResultSet rs = database.executeQuery("SELECT EndDate, EndTime FROM task  WHERE tasktype IN ('J', 'F', 'D') AND jobandflowuid = '"
                                + jobExecution.getJobUID()
                                + "' AND taskstatus IN ('S', 'E', 'T') ORDER BY taskdate desc, tasktime desc LIMIT 1");
                        if (rs.next()) {
                            lastDoneSchedule = CalendarUtil.calendarFromDateTimeInts(rs.getInt(1), rs.getInt(2));
                        }

                        for (Iterator jobExecIt = dates.iterator(); jobExecIt.hasNext();) {
                            Calendar handler = (Calendar) nowCalendar.clone();
                            handler.setTime((Date) jobExecIt.next());

                            // Only dates from the base day to today are considered.
                            if (!isAfterDate(handler, baseScheduleTime) || !isBeforeDate(handler, nowCalendar)) {
                                continue;
                            }

                            for (Iterator timeRangeIt = xmlUtility.parseTimeRanges(jobExecution.getApplyTimeRule()).iterator(); timeRangeIt.hasNext();) {
                                Map timeRange = (Map) timeRangeIt.next();
                                if (!"3".equals(jobExecution.getExecutionType())) {
                                    String[] start = ((String) timeRange.get("starttime")).split(":");
                                    int hour = Integer.parseInt(start[0]);
                                    int minute = Integer.parseInt(start[1]);
                                    Calendar taskTime = (Calendar) handler.clone();
                                    taskTime.set(Calendar.HOUR_OF_DAY, hour);
                                    taskTime.set(Calendar.MINUTE, minute);
                                    if (baseScheduleTime.before(taskTime) && taskTime.before(nowCalendar)
                                            && isWithinScheduleRange(taskTime, jobTriggerStartDate, jobTriggerEndDate)) {
                                        continusTaskSchedule.add(taskTime);
                                    }
                                    continue;
                                }

                                // continuous job
                                String[] start = ((String) timeRange.get("starttime")).split(":");
                                int hour = Integer.parseInt(start[0]);
                                int minute = Integer.parseInt(start[1]);

                                String[] end = ((String) timeRange.get("endtime")).split(":");
                                int endhour = Integer.parseInt(end[0]);
                                int endminute = Integer.parseInt(end[1]);

                                // interval is a number of minutes added to the last end time.
                                int interval = Integer.parseInt((String) timeRange.get("interval"));

                                Calendar startDate = (Calendar) handler.clone();
                                startDate.set(Calendar.HOUR_OF_DAY, hour);
                                startDate.set(Calendar.MINUTE, minute);

                                Calendar endDate = (Calendar) handler.clone();
                                endDate.set(Calendar.HOUR_OF_DAY, endhour);
                                endDate.set(Calendar.MINUTE, endminute);

                                // The last finished run ended within this range, so the next run
                                // waits for the interval. Example: range 09:00 to 17:00, interval
                                // 30, last end 10:10; the shifted time is 10:40, so a pass at
                                // 10:35 makes nothing and one at 10:45 makes a task.
                                // lastDoneSchedule is shifted in place.
                                if (lastDoneSchedule != null && !startDate.after(lastDoneSchedule) && !endDate.before(lastDoneSchedule)) {
                                    // The last run lies in this time range, wait for the interval after it
                                    lastDoneSchedule.add(Calendar.MINUTE, interval);
                                    // The range must have started before now and not yet ended,
                                    // and now must fall inside the online and offline bounds.
                                    if (baseScheduleTime.before(nowCalendar)
                                            && startDate.before(nowCalendar)
                                            && (endDate.after(nowCalendar) || endDate.equals(nowCalendar))
                                            && lastDoneSchedule.before(nowCalendar)
                                            && isWithinScheduleRange(nowCalendar, jobTriggerStartDate, jobTriggerEndDate)) {
                                        continusTaskSchedule.add(nowCalendar);
                                        JCSLog.trace(4, getClass(), "continuous job time 2.");
                                        // At most one task per date: break leaves the range loop,
                                        // and the same nowCalendar added again for another date is
                                        // dropped by writeJobTasks through the task key.
                                        break;
                                    }
                                    continue;
                                }

                                // No finished run inside this range, so the entity runs as soon as
                                // the range is open.
                                if (baseScheduleTime.before(nowCalendar)
                                        && startDate.before(nowCalendar)
                                        && (endDate.after(nowCalendar) || endDate.equals(nowCalendar))
                                        && isWithinScheduleRange(nowCalendar, jobTriggerStartDate, jobTriggerEndDate)) {
                                    continusTaskSchedule.add(nowCalendar);
                                    JCSLog.trace(4, getClass(), "continuous job time 1.");
                                    break;
                                }
                            }
                        }
                    }

                    // scheduleEndTime is passed as null, so in batch mode the write methods use
                    // the current time for TXDate.
                    if (continusTaskSchedule.size() > 0) {
                        if (job != null) {
                            writeJobTasks(job, continusTaskSchedule, jobExecution.getExecutionType(), null);
                        }
                        if (jobFlow != null) {
                            writeFlowTasks(jobFlow, continusTaskSchedule, jobExecution.getExecutionType(), null);
                        }
                        if (jobDag != null) {
                            writeDAGTasks(jobDag, continusTaskSchedule, jobExecution.getExecutionType(), null);
                        }
                    }
                }
                // Reached for rules failing the activate test above as well, but not through any
                // of the continue paths.
                updateJobExecutionLastCheck(jobExecution.getJobUID(), nowCalendar, updateLastCheckTime);
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
    }

    // True when the date of alpha is on or before the date of beta
    private boolean isBeforeDate(Calendar alpha, Calendar beta) {
        // Times of day are ignored: 23:59 and 00:01 of the same day are each on or before the
        // other.
        if (alpha.get(Calendar.YEAR) < beta.get(Calendar.YEAR)) {
            return true;
        } else if (alpha.get(Calendar.YEAR) == beta.get(Calendar.YEAR) && alpha.get(Calendar.MONTH) < beta.get(Calendar.MONTH)) {
            return true;
        } else if (alpha.get(Calendar.YEAR) == beta.get(Calendar.YEAR) && alpha.get(Calendar.MONTH) == beta.get(Calendar.MONTH)
                && alpha.get(Calendar.DAY_OF_MONTH) <= beta.get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }

    // True when the date of alpha is on or after the date of beta
    private boolean isAfterDate(Calendar alpha, Calendar beta) {
        // Days only, as in isBeforeDate; two times on the same day make both methods return true.
        if (alpha.get(Calendar.YEAR) > beta.get(Calendar.YEAR)) {
            return true;
        } else if (alpha.get(Calendar.YEAR) == beta.get(Calendar.YEAR) && alpha.get(Calendar.MONTH) > beta.get(Calendar.MONTH)) {
            return true;
        } else if (alpha.get(Calendar.YEAR) == beta.get(Calendar.YEAR) && alpha.get(Calendar.MONTH) == beta.get(Calendar.MONTH)
                && alpha.get(Calendar.DAY_OF_MONTH) >= beta.get(Calendar.DAY_OF_MONTH)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests whether a time lies strictly after the online time and before the minute that follows
     * the offline time. Example: online 08:00 and offline 18:30; a task at 08:00 fails, 08:01
     * passes, 18:30:59 passes and 18:31 fails. A bound whose string parses to null is not applied.
     */
    private boolean isWithinScheduleRange(Calendar startDate, String jobTriggerStartDate, String jobTriggerEndDate) {
        Calendar startTime = SystemDataGenerator.parseCalendar(jobTriggerStartDate, dateTimePattern);
        Calendar endTime = SystemDataGenerator.parseCalendar(jobTriggerEndDate, dateTimePattern);
        if (endTime != null) {
            // The end minute is included
            endTime.add(Calendar.MINUTE, 1);
        }
        return !((startTime != null && !startDate.after(startTime))
               || (endTime != null && !startDate.before(endTime)));
    }

    /**
     * Writes tasks for one job from a list of execution times, mirroring the job part of
     * writeTasks: key and earlier-task checks, TXDate, dispatcher registration, PreTask row,
     * dependency rows and, in batch mode with throttling, downstream tasks. FrequencyUID records
     * the execution type as *JobExecution<type>*. An empty list returns before any statement is
     * prepared.
     */
    private void writeJobTasks(VOJob job, List taskSchedule,
                               String executionType, Calendar scheduleEndTime)
        throws SQLException {
        if (taskSchedule == null || taskSchedule.isEmpty()) {
            return;
        }
        Connection conn = database.getConnection();
        // Tasks or pretasks queued or running which started earlier than the current task
        PreparedStatement findMinorTasks = conn.prepareStatement("SELECT 1 FROM Task WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");
        PreparedStatement findMinorPreTasks = conn.prepareStatement("SELECT 1 FROM PreTask WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");

        // Read once per call; every time in the list uses the same stored TXDate row.
        Calendar txDate = getTxDate(job.getJobUID(), "J");

        HashMap attr = new XMLDataUtility().parseAttributes(job.getXMLData());
        // Keeps only the last time and does so in the caller's list, so writeFlowTasks and
        // writeDAGTasks called afterwards with the same list also see just that time.
        if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
            // Only create task for the last schedule time
            Calendar currentCal = (Calendar) taskSchedule.get(taskSchedule.size() - 1);
            taskSchedule.clear();
            taskSchedule.add(currentCal);
        }

        List insertTasks = new ArrayList();
        List insertJobs = new ArrayList();
        for (Iterator itTask = taskSchedule.iterator(); itTask.hasNext();) {
            Calendar currentDate = (Calendar) itTask.next();

            int nextTaskDate = SystemDataGenerator.toDateInt(currentDate);
            int nextTaskTime = SystemDataGenerator.toTimeInt(currentDate);

            // Create the task key to be unique in current window
            String taskKey = "J:" + job.getJobUID() + ":" + nextTaskDate + ":" + nextTaskTime;
            String cateName = "";
            VOJobCategory jobCate = (VOJobCategory) jobCategories.get(job.getCategoryUID());
            if (jobCate != null) {
                cateName = jobCate.getCategoryName();
            }
            // The key check also catches a time that writeJobTasks accepted earlier in the same
            // pass, such as the repeated continuous times.
            if (existingTaskKeys.contains(taskKey)) {
                JCSLog.info(getClass(), "The job with same task date time exist, "
                                     + "[" + cateName + "." + job.getJobName() + "]" + timeFormat.format(currentDate.getTime()));
                continue;
            }

            // Apply completed task mode: wait while an earlier task is queued or running
            if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                    && (existsTask(findMinorPreTasks, "J", job.getJobUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                        || existsTask(findMinorTasks, "J", job.getJobUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                continue;
            }

            // Recorded only after the earlier-task check passes, so a skipped time leaves no key.
            existingTaskKeys.add(taskKey);

            Calendar createTime = null;
            // Batch-mode creation time is the window end, or now when none is given, shifted by
            // the sysdate mode; unlike writeTasks there is no 23:59 adjustment.
            if (SystemContext.readOnlyMode) {
                if (scheduleEndTime == null) {
                    createTime = Calendar.getInstance();
                } else {
                    createTime = (Calendar) scheduleEndTime.clone();
                }
                int sysdate = 0;
                try {
                    sysdate = Integer.parseInt(eodBatchSysdateMode);
                } catch (NumberFormatException e) {}
                createTime.add(Calendar.DAY_OF_MONTH, sysdate);
            } else {
                createTime = currentDate;
            }

            String txDate2 = SystemDataGenerator.generateTxDate(createTime, txDate,
                    job.getTxDateType(), job.getTxDateValue(), job.getJobUID(), database);

            String taskUID = UUID.randomUUID().toString();
            JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

            Integer rerunStep = -1;
            if ("0".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = 0;
            } else if ("1".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = -1;
            } else if ("2".equalsIgnoreCase(job.getRerunMode())) {
                rerunStep = -2;
            }

            JCSLog.info(getClass(), "Inserted job task " + cateName + "." + job.getJobName()
                     + "[" + taskUID + "] " + timeFormat.format(currentDate.getTime()));

            Map taskMap = new HashMap();
            taskMap.put("TaskUID", taskUID);
            taskMap.put("RunningCount", 0);
            taskMap.put("TaskType", "J");
            taskMap.put("RerunStep", rerunStep);
            taskMap.put("JobAndFlowUID", job.getJobUID());
            // ConfirmJob is not set on this path, so it is bound as NULL when
            // SystemContext.autoReconnect adds the column.
            taskMap.put("FrequencyUID", "*JobExecution" + executionType + "*");
            taskMap.put("TaskDate", nextTaskDate);
            taskMap.put("TaskTime", nextTaskTime);
            taskMap.put("JCSStatus", "Q");
            taskMap.put("TaskStatus", "W");
            taskMap.put("TXDate", txDate2);
            taskMap.put("ByPassError", job.getByPassError());
            if (SystemContext.throttleEnabled) {
                if (SystemContext.readOnlyMode) {
                    taskMap.put("DownStream", "0");
                } else {
                    taskMap.put("DownStream", "1");
                }
                taskMap.put("UpstreamUID", "");
                taskMap.put("UpstreamStatus", "0");
                if (SystemContext.dataStoreReady) {
                    taskMap.put("FlowTaskUID", "");
                    taskMap.put("FlowUID", "");
                    taskMap.put("FlowLevel", 0);
                    taskMap.put("FlowDependency", "1");
                }
            } else {
                taskMap.put("DownStream", "1");
            }
            if (SystemContext.cacheEnabled) {
                taskMap.put("XMLData", "");
            }
            if (SystemContext.monitorEnabled) {
                taskMap.put("Priority", job.getPriority());
                taskMap.put("TimeWindowBegin", job.getTimeWindowBegin());
                taskMap.put("TimeWindowEnd", job.getTimeWindowEnd());
            }

            insertTasks.add(taskMap);

            Map taskJob = new HashMap();
            taskJob.put("TaskUID", taskUID);
            taskJob.put("JobUID", job.getJobUID());

            insertJobs.add(taskJob);

            // Create downstream tasks
            if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                // Same downstream expansion as in writeTasks, with this task's date, time and
                // TXDate.
                this.processedJobUIDs.clear();
                this.processedJobUIDs.add(job.getJobUID());
                writeDownstreamTasks(job.getJobUID(), taskUID, nextTaskDate, nextTaskTime,
                        txDate2, insertTasks, insertJobs);
            }
        }
        findMinorTasks.close();
        findMinorPreTasks.close();
        // Task rows go in before the dependency rows, both into the staging tables.
        insertTasks(insertTasks);
        insertTaskDependencies(insertJobs);
    }

    /**
     * Flow counterpart of writeJobTasks: RerunStep 0, no priority or confirm columns, and only
     * downstream jobs add dependency rows.
     */
    private void writeFlowTasks(VOJobFlow jobFlow, List taskSchedule,
                                String executionType, Calendar scheduleEndTime)
        throws SQLException {

        if (taskSchedule == null || taskSchedule.isEmpty()) {
            return;
        }
        Connection conn = database.getConnection();
        // Tasks or pretasks queued or running which started earlier than the current task
        PreparedStatement findMinorTasks = conn.prepareStatement("SELECT 1 FROM Task WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");
        PreparedStatement findMinorPreTasks = conn.prepareStatement("SELECT 1 FROM PreTask WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");

        Calendar txDate = getTxDate(jobFlow.getJobFlowUID(), "F");

        HashMap attr = new XMLDataUtility().parseAttributes(jobFlow.getXMLData());
        // Trims the caller's list in place, as writeJobTasks does.
        if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
            // Only create task for the last schedule time
            Calendar currentCal = (Calendar) taskSchedule.get(taskSchedule.size() - 1);
            taskSchedule.clear();
            taskSchedule.add(currentCal);
        }

        List insertTasks = new ArrayList();
        List insertJobs = new ArrayList();
        for (Iterator iTask = taskSchedule.iterator(); iTask.hasNext();) {
            Calendar currentDate = (Calendar) iTask.next();

            int nextTaskDate = SystemDataGenerator.toDateInt(currentDate);
            int nextTaskTime = SystemDataGenerator.toTimeInt(currentDate);

            // Create the task key to be unique in current window
            String taskKey = "F:" + jobFlow.getJobFlowUID() + ":" + nextTaskDate + ":" + nextTaskTime;
            if (existingTaskKeys.contains(taskKey)) {
                JCSLog.info(getClass(), "The flow with same task date time exist, "
                                     + "[" + jobFlow.getJobFlowName() + "]" + timeFormat.format(currentDate.getTime()));
                continue;
            }

            // Same earlier-task check with type F.
            if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                    && (existsTask(findMinorPreTasks, "F", jobFlow.getJobFlowUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                        || existsTask(findMinorTasks, "F", jobFlow.getJobFlowUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                continue;
            }

            existingTaskKeys.add(taskKey);

            Calendar createTime = null;
            if (SystemContext.readOnlyMode) {
                if (scheduleEndTime == null) {
                    createTime = Calendar.getInstance();
                } else {
                    createTime = (Calendar) scheduleEndTime.clone();
                }
                int sysdate = 0;
                try {
                    sysdate = Integer.parseInt(eodBatchSysdateMode);
                } catch (NumberFormatException e) {}
                createTime.add(Calendar.DAY_OF_MONTH, sysdate);
            } else {
                createTime = currentDate;
            }

            String txDate2 = SystemDataGenerator.generateTxDate(createTime, txDate,
                    jobFlow.getTxDateType(), jobFlow.getTxDateValue(), jobFlow.getJobFlowUID(), database);

            String cateName = "";
            VOJobCategory jobCate = (VOJobCategory) jobCategories.get(jobFlow.getCategoryUID());
            if (jobCate != null) {
                cateName = jobCate.getCategoryName();
            }

            String taskUID = UUID.randomUUID().toString();
            JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

            JCSLog.message(getClass(), "Inserted flow task " + cateName + "." + jobFlow.getJobFlowName() + "["
                + taskUID + "] " + timeFormat.format(currentDate.getTime()), false);

            Map taskMap = new HashMap();
            taskMap.put("TaskUID", taskUID);
            taskMap.put("RunningCount", 0);
            taskMap.put("TaskType", "F");
            taskMap.put("RerunStep", 0);
            taskMap.put("JobAndFlowUID", jobFlow.getJobFlowUID());
            taskMap.put("FrequencyUID", "*JobExecution" + executionType + "*");
            taskMap.put("TaskDate", nextTaskDate);
            taskMap.put("TaskTime", nextTaskTime);
            taskMap.put("JCSStatus", "Q");
            taskMap.put("TaskStatus", "W");
            taskMap.put("TXDate", txDate2);
            taskMap.put("ByPassError", jobFlow.getByPassError());
            if (SystemContext.throttleEnabled) {
                if (SystemContext.readOnlyMode) {
                    taskMap.put("DownStream", "0");
                } else {
                    taskMap.put("DownStream", "1");
                }
                taskMap.put("UpstreamUID", "");
                taskMap.put("UpstreamStatus", "0");
                if (SystemContext.dataStoreReady) {
                    taskMap.put("FlowTaskUID", "");
                    taskMap.put("FlowUID", "");
                    taskMap.put("FlowLevel", 0);
                    taskMap.put("FlowDependency", "1");
                }
            } else {
                taskMap.put("DownStream", "1");
            }

            insertTasks.add(taskMap);

            // Create downstream tasks for this flow
            if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                this.processedJobUIDs.clear();
                this.processedJobUIDs.add(jobFlow.getJobFlowUID());
                writeDownstreamTasks(jobFlow.getJobFlowUID(), taskUID, nextTaskDate, nextTaskTime, txDate2, insertTasks, insertJobs);
            }
        }
        findMinorTasks.close();
        findMinorPreTasks.close();
        insertTasks(insertTasks);
        insertTaskDependencies(insertJobs);
    }

    /**
     * DAG counterpart of writeFlowTasks, using type D and the DAG's own stored TXDate row.
     */
    private void writeDAGTasks(VOJobDAG jobDag, List taskSchedule,
                                String executionType, Calendar scheduleEndTime)
        throws SQLException {

        if (taskSchedule == null || taskSchedule.isEmpty()) {
            return;
        }
        Connection conn = database.getConnection();
        // Tasks or pretasks queued or running which started earlier than the current task
        PreparedStatement findMinorTasks = conn.prepareStatement("SELECT 1 FROM Task WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");
        PreparedStatement findMinorPreTasks = conn.prepareStatement("SELECT 1 FROM PreTask WHERE TaskType = ? AND JobAndFlowUID = ? AND ((JCSStatus IN ('Q', 'S') OR TaskStatus IN ('W', 'R'))) AND (TaskDate < ? OR (TaskDate = ? AND TaskTime < ?))");

        Calendar txDate = getTxDate(jobDag.getJobDAGUID(), "D");

        HashMap attr = new XMLDataUtility().parseAttributes(jobDag.getXMLData());
        if ("true".equals(attr.get(skipMissingTaskKey)) && !SystemContext.readOnlyMode) {
            // Only create task for the last schedule time
            Calendar currentCal = (Calendar) taskSchedule.get(taskSchedule.size() - 1);
            taskSchedule.clear();
            taskSchedule.add(currentCal);
        }

        List insertTasks = new ArrayList();
        List insertJobs = new ArrayList();
        for (Iterator iTask = taskSchedule.iterator(); iTask.hasNext();) {
            Calendar currentDate = (Calendar) iTask.next();

            int nextTaskDate = SystemDataGenerator.toDateInt(currentDate);
            int nextTaskTime = SystemDataGenerator.toTimeInt(currentDate);

            // Create the task key to be unique in current window
            String taskKey = "D:" + jobDag.getJobDAGUID() + ":" + nextTaskDate + ":" + nextTaskTime;
            if (existingTaskKeys.contains(taskKey)) {
                JCSLog.info(getClass(), "The JobDAG with same task date time exist, "
                                     + "[" + jobDag.getJobDAGName() + "]" + timeFormat.format(currentDate.getTime()));
                continue;
            }

            if ("true".equals(attr.get(applyCompletedTaskKey)) && !SystemContext.readOnlyMode
                    && (existsTask(findMinorPreTasks, "D", jobDag.getJobDAGUID(), nextTaskDate, nextTaskDate, nextTaskTime)
                        || existsTask(findMinorTasks, "D", jobDag.getJobDAGUID(), nextTaskDate, nextTaskDate, nextTaskTime))) {
                continue;
            }

            existingTaskKeys.add(taskKey);

            Calendar createTime = null;
            if (SystemContext.readOnlyMode) {
                if (scheduleEndTime == null) {
                    createTime = Calendar.getInstance();
                } else {
                    createTime = (Calendar) scheduleEndTime.clone();
                }
                int sysdate = 0;
                try {
                    sysdate = Integer.parseInt(eodBatchSysdateMode);
                } catch (NumberFormatException e) {}
                createTime.add(Calendar.DAY_OF_MONTH, sysdate);
            } else {
                createTime = currentDate;
            }

            String txDate2 = SystemDataGenerator.generateTxDate(createTime, txDate,
                    jobDag.getTxDateType(), jobDag.getTxDateValue(), jobDag.getJobDAGUID(), database);

            String cateName = "";
            VOJobCategory jobCate = (VOJobCategory) jobCategories.get(jobDag.getCategoryUID());
            if (jobCate != null) {
                cateName = jobCate.getCategoryName();
            }

            String taskUID = UUID.randomUUID().toString();
            JobDispatcherTaskBuffer.getInstance().addTaskUID(taskUID);

            JCSLog.message(getClass(), "Inserted DAG task " + cateName + "." + jobDag.getJobDAGName() + "["
                + taskUID + "] " + timeFormat.format(currentDate.getTime()), false);

            Map taskMap = new HashMap();
            taskMap.put("TaskUID", taskUID);
            taskMap.put("RunningCount", 0);
            taskMap.put("TaskType", "D");
            taskMap.put("RerunStep", 0);
            taskMap.put("JobAndFlowUID", jobDag.getJobDAGUID());
            taskMap.put("FrequencyUID", "*JobExecution" + executionType + "*");
            taskMap.put("TaskDate", nextTaskDate);
            taskMap.put("TaskTime", nextTaskTime);
            taskMap.put("JCSStatus", "Q");
            taskMap.put("TaskStatus", "W");
            taskMap.put("TXDate", txDate2);
            taskMap.put("ByPassError", jobDag.getByPassError());
            if (SystemContext.throttleEnabled) {
                if (SystemContext.readOnlyMode) {
                    taskMap.put("DownStream", "0");
                } else {
                    taskMap.put("DownStream", "1");
                }
                taskMap.put("UpstreamUID", "");
                taskMap.put("UpstreamStatus", "0");
                if (SystemContext.dataStoreReady) {
                    taskMap.put("FlowTaskUID", "");
                    taskMap.put("FlowUID", "");
                    taskMap.put("FlowLevel", 0);
                    taskMap.put("FlowDependency", "1");
                }
            } else {
                taskMap.put("DownStream", "1");
            }

            insertTasks.add(taskMap);

            // Create downstream tasks for this JobDAG
            if (SystemContext.throttleEnabled && SystemContext.readOnlyMode) {
                this.processedJobUIDs.clear();
                this.processedJobUIDs.add(jobDag.getJobDAGUID());
                writeDownstreamTasks(jobDag.getJobDAGUID(), taskUID, nextTaskDate, nextTaskTime, txDate2, insertTasks, insertJobs);
            }
        }
        findMinorTasks.close();
        findMinorPreTasks.close();

        insertTasks(insertTasks);
        insertTaskDependencies(insertJobs);
    }

    /**
     * Stores scheduleEndTime as the execution rule's last check. With SystemContext.autoStart it
     * uses jobexecutionschedule: an absent, null or empty value is set by update, or by an insert
     * with an empty LastDoneDateTime when no row exists; with force false an existing value is
     * replaced only when it is not later. Without autoStart it updates JobExecution, where force
     * skips the later-time comparison.
     */
    protected void updateJobExecutionLastCheck(String jobUID, Calendar scheduleEndTime, boolean force) throws SQLException {
        if (SystemContext.autoStart) {
            String timeString = CalendarUtil.formatCalendar(scheduleEndTime);
            ResultSet rs = database.executeQuery("SELECT lastcheckdatetime FROM jobexecutionschedule WHERE jobuid = '" + jobUID + "'");
            if (!rs.next() || rs.getString(1) == null || rs.getString(1).equals("")) {
                // An update count of 0 means the rule has no schedule row yet, so one is inserted
                // with the same time.
                if (database.executePreparedUpdate("UPDATE jobexecutionschedule SET lastcheckdatetime = ? WHERE jobuid = ?", timeString, jobUID) == 0) {
                    database.executeParameterized("INSERT INTO jobexecutionschedule (jobuid, lastcheckdatetime, lastdonedatetime)  VALUES (?, ?, '')",
                            Arrays.asList(new Object[]{jobUID, timeString}));
                }
                return;
            }
            if (!force) {
                Calendar dbSchTime = CalendarUtil.parseCalendar(rs.getString(1).trim());
                if (dbSchTime != null && dbSchTime.after(scheduleEndTime)) {
                    // A later time is already recorded
                    return;
                }
                if (database.executePreparedUpdate("UPDATE jobexecutionschedule SET lastcheckdatetime = ? WHERE jobuid = ?", timeString, jobUID) == 0) {
                    database.executeParameterized("INSERT INTO jobexecutionschedule (jobuid, lastcheckdatetime, lastdonedatetime)  VALUES (?, ?, '')",
                            Arrays.asList(new Object[]{jobUID, timeString}));
                }
            }
        } else {
            if (!force) {
                ResultSet rs = database.executeQuery("SELECT LastCheckDateTime FROM JobExecution WHERE JobUID = '" + jobUID + "'");
                if (rs.next() && rs.getString(1) != null) {
                    Calendar dbSchTime = CalendarUtil.parseCalendar(rs.getString(1).trim());
                    if (dbSchTime != null && dbSchTime.after(scheduleEndTime)) {
                        // A later time is already recorded
                        return;
                    }
                }
            }
            // Parameters are bound through executeParameterized in the order of the placeholders:
            // time first, then UID.
            database.executeParameterized("UPDATE JobExecution SET LastCheckDateTime = ? WHERE JobUID = ?",
                    Arrays.asList(new Object[]{CalendarUtil.formatCalendar(scheduleEndTime), jobUID}));
            JCSLog.trace(4, getClass(),
                    "Updated Last Check Date Time, JobExecution[" + jobUID + "] to " + CalendarUtil.formatCalendar(scheduleEndTime) + ".");
        }
    }

    /**
     * Bulk forward move of last checks for non-continuous rules only, leaving continuous ones to
     * their own minute pass; used after an end-of-day batch.
     */
    private void updateJobScheduleLastCheck(Calendar scheduleEndTime) {
        String timeString = CalendarUtil.formatCalendar(scheduleEndTime);
        String sql = "UPDATE jobexecutionschedule SET lastcheckdatetime = '" + timeString + "' WHERE (lastcheckdatetime < '" + timeString
                + "' OR lastcheckdatetime IS NULL) AND jobuid IN (SELECT jobuid FROM jobExecution WHERE executiontype <> '3')";
        JCSLog.debug(sql);
        database.executeUpdateCount(sql);
    }

    // Continuous executions get the first time, the other executions the second one
    private void updateJobScheduleLastCheckSplit(Calendar continuousTime, Calendar scheduleEndTime) {
        String timeString = CalendarUtil.formatCalendar(continuousTime);
        // Uses PostgreSQL's UPDATE ... FROM join with jobexecution to split by execution type;
        // between batches the continuous rules get the current time and the rest the end of the
        // batch window.
        String sql = "UPDATE jobexecutionschedule jes SET lastcheckdatetime = '" + timeString
                + "' FROM jobexecution je WHERE (jes.lastcheckdatetime < '" + timeString
                + "' OR jes.lastcheckdatetime IS NULL) AND jes.jobuid = je.jobuid AND je.executiontype = '3'";
        JCSLog.debug(sql);
        database.executeUpdateCount(sql);
        String endTimeString = CalendarUtil.formatCalendar(scheduleEndTime);
        String sql2 = "UPDATE jobexecutionschedule jes SET lastcheckdatetime = '" + endTimeString
                + "' FROM jobexecution je WHERE (jes.lastcheckdatetime < '" + endTimeString
                + "' OR jes.lastcheckdatetime IS NULL) AND jes.jobuid = je.jobuid AND je.executiontype <> '3'";
        JCSLog.debug(sql2);
        database.executeUpdateCount(sql2);
    }

    /**
     * Moves every rule's last check forward, continuous or not; used by the once-a-minute mode,
     * which checks both kinds up to the same time in each pass.
     */
    private void updateAllJobScheduleLastCheck(Calendar scheduleEndTime) {
        String timeString = CalendarUtil.formatCalendar(scheduleEndTime);
        String sql = "UPDATE jobexecutionschedule SET lastcheckdatetime = '" + timeString + "' WHERE (lastcheckdatetime < '" + timeString
                + "' OR lastcheckdatetime IS NULL)";
        JCSLog.debug(sql);
        database.executeUpdateCount(sql);
    }

    /**
     * Category check for continuous rules: false when no entity is given, or when any given
     * entity's category is missing or has activate null or "0".
     */
    private boolean isCategoryActive(VOJob job, VOJobFlow jobFlow, VOJobDAG jobDag) {
        if (job == null && jobFlow == null && jobDag == null) {
            return false;
        }

        if (job != null) {
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(job.getCategoryUID());
            if (jobCategory == null) {
                JCSLog.trace(4, getClass(), "continuous job's category is not existing, skip it");
                return false;
            }
            String categoryActive = jobCategory.getActivate();
            if (categoryActive == null || "0".equals(categoryActive)) {
                JCSLog.trace(4, getClass(), "continuous job's category is inactive, skip it");
                return false;
            }
        }

        if (jobFlow != null) {
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(jobFlow.getCategoryUID());
            if (jobCategory == null) {
                JCSLog.trace(4, getClass(), "continuous flow's category is not existing, skip it");
                return false;
            }
            String categoryActive = jobCategory.getActivate();
            if (categoryActive == null || "0".equals(categoryActive)) {
                JCSLog.trace(4, getClass(), "continuous flow's category is inactive, skip it");
                return false;
            }
        }

        if (jobDag != null) {
            VOJobCategory jobCategory = (VOJobCategory) jobCategories.get(jobDag.getCategoryUID());
            if (jobCategory == null) {
                JCSLog.trace(4, getClass(), "continuous DAG category is not existing, skip it");
                return false;
            }
            String categoryActive = jobCategory.getActivate();
            if (categoryActive == null || "0".equals(categoryActive)) {
                JCSLog.trace(4, getClass(), "continuous DAG category is inactive, skip it");
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the dates on which a continuous rule applies, like the inline code of
     * findExecutionMeetRequirement, with two differences: in off-day mode it returns an empty set
     * when the working calendar has no day in nowCalendar's year, and the default upper bound is
     * the last day of scheduleEndTime's year without a December extension.
     */
    private Set findExecutionDates(VOJobExecution jobExecution, Map cachedCalendar,
            Calendar nowCalendar, Calendar scheduleStartTime, Calendar scheduleEndTime,
            Calendar baseScheduleTime, String jobTriggerStartDate, String jobTriggerEndDate) throws SQLException {
        List workingCalendar = null;

        XMLDataUtility xmlUtility = new XMLDataUtility();

        // apply date rule XML:   <root><applydaterule>0</applydaterule></root>
        String applyDateRuleXml = jobExecution.getApplyDateRule();
        String applyDate = xmlUtility.parseAttributes(applyDateRuleXml).get("applydaterule");

        String wCalendarUid = jobExecution.getWCalendarUID();
        String holidayUid = jobExecution.getHolidayUID();
        int conflictRule = 0;
        try {
            conflictRule = Integer.valueOf(jobExecution.getConflictRule());
        } catch (NumberFormatException e) {
            // ignore it
        }

        // Holiday list
        List holidays;
        if (holidayUid != null && !holidayUid.trim().isEmpty()) {
            if (!cachedCalendar.containsKey(holidayUid)) {
                holidays = new ArrayList();
                ResultSet rs = database.executeQuery("SELECT * FROM workingcalendarlist  WHERE wcalendaruid = '" + holidayUid
                        + "' ORDER BY yearnum, monthnum, daynum");
                while (rs.next()) {
                    String year = String.valueOf(rs.getInt("YearNum"));
                    String month = String.valueOf(rs.getInt("MonthNum"));
                    String day = String.valueOf(rs.getInt("DayNum"));
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    holidays.add(year + month + day);
                }
                cachedCalendar.put(holidayUid, holidays);
            } else {
                holidays = (List) cachedCalendar.get(holidayUid);
            }
        } else {
            holidays = null;
        }

        // system day needs no working calendar
        boolean isSystemDay = "SYSTEMDAY".equals(wCalendarUid.trim());
        if (wCalendarUid != null && !isSystemDay) {
            // Whether the working calendar has days in the current year
            boolean checkYearData = false;
            // checkYearData tells whether any working day falls in nowCalendar's year; for a
            // cached list it comes from a prefix match on the year, for a fresh list it is found
            // while the rows are read.
            if (cachedCalendar.containsKey(wCalendarUid)) {
                workingCalendar = (List) cachedCalendar.get(wCalendarUid);
                for (Iterator itWC = workingCalendar.iterator(); itWC.hasNext();) {
                    if (((String) itWC.next()).startsWith(String.valueOf(nowCalendar.get(Calendar.YEAR)))) {
                        checkYearData = true;
                        break;
                    }
                }
            } else {
                workingCalendar = new ArrayList();
                ResultSet rs = database.executeQuery("SELECT * FROM workingcalendarlist  WHERE wcalendaruid = '" + wCalendarUid
                        + "' ORDER BY yearnum, monthnum, daynum");
                while (rs.next()) {
                    String year = String.valueOf(rs.getInt("YearNum"));
                    String month = String.valueOf(rs.getInt("MonthNum"));
                    String day = String.valueOf(rs.getInt("DayNum"));
                    if (!checkYearData && year.equals(String.valueOf(nowCalendar.get(Calendar.YEAR)))) {
                        checkYearData = true;
                    }
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    workingCalendar.add(year + month + day);
                }
                cachedCalendar.put(wCalendarUid, workingCalendar);
            }

            if (!"1".equals(applyDate)) {
                // With no working day listed for the year the complement would be every day of it,
                // so no date is returned instead.
                if (!checkYearData) {
                    return new HashSet();
                }

                // Use the off days of the year instead of the working days
                Calendar firstDay = (Calendar) nowCalendar.clone();
                firstDay.set(Calendar.MONTH, Calendar.JANUARY);
                firstDay.set(Calendar.DAY_OF_MONTH, 1);

                Calendar lastDay = (Calendar) firstDay.clone();
                lastDay.set(Calendar.MONTH, Calendar.DECEMBER);
                lastDay.set(Calendar.DAY_OF_MONTH, 31);
                lastDay.add(Calendar.DAY_OF_YEAR, 1);

                List offDays = new ArrayList();
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(firstDay.getTime());
                while (cal.before(lastDay)) {
                    String year = String.valueOf(cal.get(Calendar.YEAR));
                    String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                    String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    offDays.add(year + month + day);
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
                offDays.removeAll(workingCalendar);
                workingCalendar = offDays;
            }
        }

        Date triggerStartDate;
        // Same default lower bound as the inline version: the first day of the year, or of the
        // previous December in January.
        if (jobTriggerStartDate != null && jobTriggerStartDate.length() != 0) {
            triggerStartDate = SystemDataGenerator.parseCalendar(jobTriggerStartDate, dateTimePattern).getTime();
        } else {
            Calendar calendar = (Calendar) scheduleEndTime.clone();
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (scheduleEndTime.get(Calendar.MONTH) == Calendar.JANUARY) {
                calendar.add(Calendar.MONTH, -1);
            }
            triggerStartDate = calendar.getTime();
        }

        Date triggerEndDate;
        if (jobTriggerEndDate != null && jobTriggerEndDate.length() != 0) {
            triggerEndDate = SystemDataGenerator.parseCalendar(jobTriggerEndDate, dateTimePattern).getTime();
        } else {
            Calendar calendar = (Calendar) scheduleEndTime.clone();
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DAY_OF_MONTH, 31);
            triggerEndDate = calendar.getTime();
        }

        return new DateRuleHandler(isSystemDay,
                                   workingCalendar,
                                   holidays,
                                   conflictRule,
                                   triggerStartDate,
                                   triggerEndDate,
                                   baseScheduleTime,
                                   scheduleStartTime,
                                   applyDateRuleXml).getOccurrences();
    }

    /**
     * Writes the queued task rows into PreTask with one prepared statement. Each map is bound in
     * the column order of buildInsertPreTaskSql under the same SystemContext flags, so the two
     * must change together; the base fields must be present because setInt unboxes them. Rows go
     * in batches of 1000, committed after each batch when auto-commit is off. Example: 2500 rows
     * give batches of 1000, 1000 and 500.
     */
    protected void insertTasks(List taskTable) throws SQLException {
        String sql = buildInsertPreTaskSql();
        JCSLog.trace(4, getClass(), sql);

        // Batch the inserts, executed every 1000 rows
        Connection conn = database.getConnection();
        PreparedStatement stm = conn.prepareStatement(sql);
        int count = 0;
        for (Iterator it = taskTable.iterator(); it.hasNext();) {
            Map taskMap = (Map) it.next();

            String taskUID = (String) taskMap.get("TaskUID");
            Integer runningCount = (Integer) taskMap.get("RunningCount");
            String taskType = (String) taskMap.get("TaskType");
            Integer rerunStep = (Integer) taskMap.get("RerunStep");
            String jobAndFlowUID = (String) taskMap.get("JobAndFlowUID");
            String frequencyUID = (String) taskMap.get("FrequencyUID");
            Integer taskDate = (Integer) taskMap.get("TaskDate");
            Integer taskTime = (Integer) taskMap.get("TaskTime");
            String jcsStatus = (String) taskMap.get("JCSStatus");
            String taskStatus = (String) taskMap.get("TaskStatus");
            String txDate = (String) taskMap.get("TXDate");
            String byPassError = (String) taskMap.get("ByPassError");
            String downStream = (String) taskMap.get("DownStream");
            String upstreamUid = (String) taskMap.get("UpstreamUID");
            String upstreamStatus = (String) taskMap.get("UpstreamStatus");
            String flowTaskUid = (String) taskMap.get("FlowTaskUID");
            String flowUid = (String) taskMap.get("FlowUID");
            Integer flowLevel = (Integer) taskMap.get("FlowLevel");
            String flowDependency = (String) taskMap.get("FlowDependency");
            String xmlData = (String) taskMap.get("XMLData");
            Integer priority = (Integer) taskMap.get("Priority");
            Integer timeWindowBegin = (Integer) taskMap.get("TimeWindowBegin");
            Integer timeWindowEnd = (Integer) taskMap.get("TimeWindowEnd");
            String confirmJob = (String) taskMap.get("ConfirmJob");
            String upstreamSync = (String) taskMap.get("UpstreamSync");

            // i tracks the next placeholder, so each optional column shifts the positions of those
            // after it.
            int i = 1;
            stm.setString(i++, taskUID);
            stm.setInt(i++, runningCount);
            stm.setString(i++, taskType);
            stm.setInt(i++, rerunStep);
            stm.setString(i++, jobAndFlowUID);
            stm.setString(i++, frequencyUID);
            stm.setInt(i++, taskDate);
            stm.setInt(i++, taskTime);
            stm.setString(i++, jcsStatus);
            stm.setString(i++, taskStatus);
            stm.setString(i++, txDate);
            stm.setString(i++, byPassError);
            stm.setString(i++, downStream);
            // The four flow placeholders exist only when throttling and
            // SystemContext.dataStoreReady are both on, as in the SQL builder.
            if (SystemContext.throttleEnabled) {
                if (upstreamUid != null) {
                    stm.setString(i++, upstreamUid);
                } else {
                    stm.setNull(i++, java.sql.Types.VARCHAR);
                }
                if (upstreamStatus != null) {
                    stm.setString(i++, upstreamStatus);
                } else {
                    stm.setNull(i++, java.sql.Types.VARCHAR);
                }
                if (SystemContext.dataStoreReady) {
                    if (flowTaskUid != null) {
                        stm.setString(i++, flowTaskUid);
                    } else {
                        stm.setNull(i++, java.sql.Types.VARCHAR);
                    }
                    if (flowUid != null) {
                        stm.setString(i++, flowUid);
                    } else {
                        stm.setNull(i++, java.sql.Types.VARCHAR);
                    }
                    if (flowLevel != null) {
                        stm.setInt(i++, flowLevel);
                    } else {
                        stm.setNull(i++, java.sql.Types.INTEGER);
                    }
                    if (flowDependency != null) {
                        stm.setString(i++, flowDependency);
                    } else {
                        stm.setNull(i++, java.sql.Types.VARCHAR);
                    }
                }
            }
            if (SystemContext.cacheEnabled) {
                if (xmlData != null) {
                    stm.setString(i++, xmlData);
                } else {
                    stm.setNull(i++, java.sql.Types.VARCHAR);
                }
            }
            if (SystemContext.monitorEnabled) {
                if (priority != null) {
                    stm.setInt(i++, priority);
                } else {
                    stm.setNull(i++, java.sql.Types.INTEGER);
                }
                if (timeWindowBegin != null) {
                    stm.setInt(i++, timeWindowBegin);
                } else {
                    stm.setNull(i++, java.sql.Types.INTEGER);
                }
                if (timeWindowEnd != null) {
                    stm.setInt(i++, timeWindowEnd);
                } else {
                    stm.setNull(i++, java.sql.Types.INTEGER);
                }
            }
            if (SystemContext.autoReconnect) {
                if (confirmJob != null) {
                    stm.setString(i++, confirmJob);
                } else {
                    stm.setNull(i++, java.sql.Types.VARCHAR);
                }
            }
            if (SystemContext.alertEnabled) {
                if (upstreamSync != null) {
                    stm.setString(i++, upstreamSync);
                } else {
                    stm.setNull(i++, java.sql.Types.VARCHAR);
                }
            }
            // Counted when bound, before the batch runs.
            taskCount++;

            stm.addBatch();
            if (++count >= 1000) {
                stm.executeBatch();
                count = 0;
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        }
        if (count != 0) {
            stm.executeBatch();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        }
        stm.close();
    }

    /**
     * Copies the active dependency rules of each queued job into PreTaskDependencyRule under the
     * new task UID; one map may add any number of rows, including none. Batched by 1000 like
     * insertTasks.
     */
    protected void insertTaskDependencies(List taskDependTable) throws SQLException {
        String sql = buildInsertPreTaskDependencySql();
        JCSLog.trace(4, getClass(), sql);

        Connection conn = database.getConnection();
        PreparedStatement stm = conn.prepareStatement(sql);
        int count = 0;
        for (Iterator it = taskDependTable.iterator(); it.hasNext();) {
            Map taskDepend = (Map) it.next();

            String taskUID = (String) taskDepend.get("TaskUID");
            String jobUID = (String) taskDepend.get("JobUID");

            stm.setString(1, taskUID);
            stm.setString(2, jobUID);

            stm.addBatch();
            if (++count >= 1000) {
                stm.executeBatch();
                count = 0;
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        }
        if (count != 0) {
            stm.executeBatch();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        }
        stm.close();
    }

    /**
     * Builds the PreTask insert: 13 base columns, then optional groups in this order: upstream
     * (2), flow (4, only with throttling), XMLData (1), priority and time window (3), ConfirmJob
     * (1) and UpstreamSync (1). Example: throttling and monitoring on, the rest off, give 13 + 2 +
     * 3 = 18 placeholders.
     */
    protected String buildInsertPreTaskSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO PreTask (");
        sb.append("TaskUID, RunningCount, TaskType, RerunStep, " +
                  "JobAndFlowUID, FrequencyUID, " +
                  "TaskDate, TaskTime, " +
                  "JCSStatus, TaskStatus, TXDate, " +
                  "ByPassError, DownStream");
        if (SystemContext.throttleEnabled) {
            sb.append(", UpstreamUID, UpstreamStatus");
            if (SystemContext.dataStoreReady) {
                sb.append(", FlowTaskUID, FlowUID, FlowLevel, " +
                        "FlowDependency");
            }
        }
        if (SystemContext.cacheEnabled) {
            sb.append(", XMLData");
        }
        if (SystemContext.monitorEnabled) {
            sb.append(", Priority, TimeWindowBegin, TimeWindowEnd");
        }
        if (SystemContext.autoReconnect) {
            sb.append(", ConfirmJob");
        }
        if (SystemContext.alertEnabled) {
            sb.append(", UpstreamSync");
        }
        sb.append(") values (?, ?, ?, ?, " +
                  "?, ?, " +
                  "?, ?, " +
                  "?, ?, ?, " +
                  "?, ?");
        if (SystemContext.throttleEnabled) {
            sb.append(", ?, ?");
            if (SystemContext.dataStoreReady) {
                sb.append(", ?, ?, ?, " +
                        "?");
            }
        }
        if (SystemContext.cacheEnabled) {
            sb.append(", ?");
        }
        if (SystemContext.monitorEnabled) {
            sb.append(", ?, ?, ?");
        }
        if (SystemContext.autoReconnect) {
            sb.append(", ?");
        }
        if (SystemContext.alertEnabled) {
            sb.append(", ?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * INSERT ... SELECT: parameter 1 is the new task UID written into every copied row, parameter
     * 2 the job whose active rules are copied.
     */
    private String buildInsertPreTaskDependencySql() {
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO PreTaskDependencyRule ");
        sb.append("(TaskUID, DepJobUID, Activate, Rule, Synchronized, Major) ");
        sb.append("SELECT ?, DepJobUID, Activate, Rule, Synchronized, Major FROM JobDependencyRule ");
        sb.append("WHERE JobUID = ? AND Activate = '1'");
        return sb.toString();
    }

    /**
     * Lets callers see whether the loop is holding in its suspend wait.
     */
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Makes the next runBatchSchedule call take the catch-up branch from the earliest last check,
     * even on a day already batched.
     */
    public void requestBatch() {
        batchRequested = true;
    }

    /**
     * Returns the earliest last check across frequencies and non-continuous execution rules, or
     * the current time when there is none, it is too short to parse, or the query fails. Values
     * are ordered as strings, and PostgreSQL sorts nulls last in ascending order, so a null comes
     * first only when every value is null.
     */
    private Calendar getEarliestLastCheck() {
        ResultSet rs = database.executeQuery("select lastcheckdatetime from frequencyschedule union select jes.lastcheckdatetime from jobexecutionschedule jes join jobexecution je on jes.jobuid = je.jobuid where je.executiontype <> '3' order by lastcheckdatetime limit 1");
        try {
            if (rs.next()) {
                String currentScheduleTime = rs.getString(1);
                if (currentScheduleTime != null && currentScheduleTime.trim().length() > 10) {
                    return CalendarUtil.parseCalendar(currentScheduleTime.trim());
                }
            }
        } catch (SQLException e) {
            JCSLog.exception(getClass(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        return Calendar.getInstance();
    }

    /**
     * Schedules one whole batch window for the day of now: from the batch start time until one
     * second before the same time the next day, every frequency and non-continuous execution time
     * in it gets a task. Last checks are then moved to the window end so later passes do not
     * repeat them.
     */
    protected void runEodBatch(Calendar now, Calendar today, Calendar yesterday, Calendar now1s,
                               int taskHour, int taskMinute,
                               int batchHour, int batchMinute) throws SQLException {
        Calendar scheduleTime = (Calendar) now.clone();
        scheduleTime.set(Calendar.SECOND, 1);
        lastMinute = now.get(Calendar.MINUTE);
        JCSLog.info(getClass(), "Batch schedule mode enter first time or EOD scheduling start.");
        JCSLog.debug("Batch schedule mode enter first time or EOD scheduling start.");
        // Before the task time the batch belongs to yesterday
        Calendar scheduleStartTime = calculateBatchStartTime(now, scheduleTime, taskHour, taskMinute, batchHour, batchMinute);

        // One second before the same time of the next day
        Calendar scheduleEndTime = calculateEndOfDay(scheduleStartTime);

        // Execution rules with no last check start one day before the window, so the whole window
        // is covered for them.
        scheduleBaseTime = (Calendar) scheduleStartTime.clone();
        scheduleBaseTime.add(Calendar.DAY_OF_MONTH, -1);

        runStartTime = Calendar.getInstance();
        taskCount = 0;

        String content = "Try to find scheduled job at <" + CalendarUtil.formatCalendar(now) + ">";
        JCSLog.info(getClass(), content);
        JCSLog.debug(content);

        // Definitions, frequencies and rules are loaded for the minute of now.
        loadScheduleData(scheduleTime);
        findFrequencyMeetRequirement2(scheduleEndTime);
        // The window end goes in as the start argument and now as the end, so nowCalendar inside
        // is the window end, task times run up to it, and the default lower date bound follows
        // now's year.
        findExecutionMeetRequirement(scheduleEndTime, now);

        Calendar now2 = Calendar.getInstance();
        content = "Job Schedule spent " + (now2.getTimeInMillis() - runStartTime.getTimeInMillis())
            + " miliseconds to write " + taskCount + " task(s).";
        JCSLog.info(getClass(), content);

        JCSLog.debug("LastMinute=" + lastMinute);
        // Update last check time to prevent late batch schedule
        updateFrequencyScheduleLastCheck(scheduleEndTime);
        updateJobScheduleLastCheck(scheduleEndTime);
        // Update last check time on standby queue
        insertStandbyFrequencyQueue("0", scheduleEndTime, "");
    }

    /**
     * Batch-mode entry, called once per loop pass; returns true except on an illegal time setting.
     * On the first run or after requestBatch it catches up every day from the earliest last check;
     * otherwise it runs the day's batch once the clock reaches EOD_BATCH_TASK_TIME, and before
     * that, or after the day's batch, it only schedules continuous rules once a minute.
     */
    protected boolean runBatchSchedule() throws SQLException {
        Calendar now = Calendar.getInstance();
        int batchHour = 0;
        int batchMin = 0;

        // Reload existing keys for job task duplication verification
        loadExistingTaskKeys();

        // Copy of now with the second set to 1, used as the window base and continuous start.
        Calendar now1s = (Calendar) now.clone();
        now1s.set(Calendar.SECOND, 1);
        Calendar today = (Calendar) now1s.clone();
        Calendar yesterday = null;

        // Both settings must be exactly two digits, a colon and two digits; anything else keeps
        // the defaults. Example: EOD_BATCH_TASK_TIME unset gives 00:00.
        if (eodBatchTaskTime != null && eodBatchTaskTime.matches("\\d{2}:\\d{2}")) {
            String[] taskTime = eodBatchTaskTime.split(":");
            if (taskTime == null || taskTime.length != 2) {
                JCSLog.error(getClass(), "EOD_BATCH_TASK_TIME in jcsserver.conf is illegal");
                return false;
            }
            batchHour = Integer.parseInt(taskTime[0]);
            batchMin = Integer.parseInt(taskTime[1]);
        }
        // The batch start time defaults to the task time
        int taskHour = batchHour;
        int taskMin = batchMin;
        // The task time decides when the batch runs; the start time only moves the window.
        // Example: task 18:30 with start 17:00 runs the batch once after 18:30 for the window
        // 17:00 to 16:59:59 next day; without a start time the window starts at 18:30.
        if (eodBatchStartTime != null && eodBatchStartTime.matches("\\d{2}:\\d{2}")) {
            String[] batchStartTime = eodBatchStartTime.split(":");
            if (batchStartTime == null || batchStartTime.length != 2) {
                JCSLog.error(getClass(), "EOD_BATCH_START_TIME in jcsserver.conf is illegal");
                return false;
            }
            batchHour = Integer.parseInt(batchStartTime[0]);
            batchMin = Integer.parseInt(batchStartTime[1]);
        }

        String infoLog = "Schedule Time Info:\n" +
                "lastDayNumber=" + lastDayOfYear + ", DAY_OF_YEAR=" + now.get(Calendar.DAY_OF_YEAR) + "\n" +
                "taskHour=" + taskHour + ", HOUR_OF_DAY=" + now.get(Calendar.HOUR_OF_DAY) + "\n" +
                "taskMin=" + taskMin + ", MINUTE=" + now.get(Calendar.MINUTE) + "\n" +
                "lastMin=" + lastMinute;
        JCSLog.debug(infoLog);

        // The first run and requestBatch go to the catch-up branch at the end; every other call
        // takes one of the two daily branches.
        if (!firstRun && !batchRequested) {
            // Between batches: taken when today's batch already ran or the clock is before the
            // task time. Example with task 18:30: at 18:29 only continuous rules run; the first
            // pass from 18:30 runs the batch and records the day; later that day continuous rules
            // run again; after midnight the day differs but the clock is before 18:30, so
            // continuous rules run until the next 18:30.
            if (lastDayOfYear != -1 && lastDayOfYear == now.get(Calendar.DAY_OF_YEAR)
                    || now.get(Calendar.HOUR_OF_DAY) <= taskHour
                        && (now.get(Calendar.HOUR_OF_DAY) != taskHour || now.get(Calendar.MINUTE) < taskMin)) {
                // Between the batches only continuous jobs are scheduled, once a minute
                int minute = now.get(Calendar.MINUTE);
                // Works once per clock minute, with the task keys reloaded from the tables.
                if (minute != lastMinute) {
                    loadExistingTaskKeys();

                    lastMinute = minute;

                    // The window end is only used to move the last checks of frequencies and
                    // non-continuous rules forward.
                    Calendar scheduleEndTime = calculateEndOfDay(
                            calculateBatchStartTime(now, now1s, taskHour, taskMin, batchHour, batchMin));

                    runStartTime = Calendar.getInstance();
                    taskCount = 0;

                    String content = "Try to find continuosjob at <" + CalendarUtil.formatCalendar(now) + ">";
                    JCSLog.info(getClass(), content);
                    JCSLog.debug(content);

                    loadBatchJobExecutions();
                    // now1s with second 1 is the start and now the end, so continuous tasks are
                    // timed at now.
                    findContinuousExecutionMeetRequirement(now1s, now);

                    Calendar now2 = Calendar.getInstance();
                    content = "Job Schedule spent " + (now2.getTimeInMillis() - runStartTime.getTimeInMillis())
                        + " miliseconds to write " + taskCount + " task(s).";
                    JCSLog.info(getClass(), content);

                    updateFrequencyScheduleLastCheck(scheduleEndTime);
                    // Continuous rules get now as their last check; the rest keep pace with the
                    // window end.
                    updateJobScheduleLastCheckSplit(now, scheduleEndTime);

                    insertStandbyFrequencyQueue("1", now, "");
                }
            } else {
                // The day's batch runs here and records the day, which sends the rest of the day
                // to the between-batches branch.
                runEodBatch(now, today, yesterday, now1s, taskHour, taskMin, batchHour, batchMin);

                lastDayOfYear = now.get(Calendar.DAY_OF_YEAR);
            }
        } else {
            // Catch up every day from the earliest last check time
            Calendar earliestLastCheck = getEarliestLastCheck();
            Calendar newNow = Calendar.getInstance();
            // A stored time later than now is replaced by now, so at least one batch runs.
            if (earliestLastCheck.after(now)) {
                earliestLastCheck = now;
            }
            // Runs the batch for each day from the earliest last check, advancing one day at a
            // time, and stops once the advanced time is no longer before newNow; the body runs at
            // least once. lastDayOfYear is not set here, so if the clock is past the task time the
            // next call also runs runEodBatch for today.
            do {
                runEodBatch(earliestLastCheck, today, yesterday, now1s, taskHour, taskMin, batchHour, batchMin);
                earliestLastCheck.add(Calendar.DAY_OF_YEAR, 1);
            } while (newNow.after(earliestLastCheck));
            firstRun = false;
            batchRequested = false;
        }

        firstRun = false;
        return true;
    }

    /**
     * Normal-mode pass, once per clock minute: loads definitions and rules, creates frequency
     * tasks up to now, execution tasks at now and continuous tasks at now, then moves every last
     * check to now and queues two standby rows.
     */
    protected void runScheduledJobs() throws SQLException {
        Calendar nowCalendar = Calendar.getInstance();
        // Millisecond 1 makes now later than any whole-minute task time in the current minute, so
        // a start time equal to this minute passes the strictly-before tests.
        nowCalendar.set(Calendar.MILLISECOND, 1);

        int minute = nowCalendar.get(Calendar.MINUTE);
        if (minute != lastMinute) {
            lastMinute = minute;

            // Reload existing keys for job task duplication verification
            loadExistingTaskKeys();

            runStartTime = Calendar.getInstance();
            taskCount = 0;

            // Execution rules without a last check use now as base, so they get nothing in this
            // pass and start from the next minute.
            scheduleBaseTime = (Calendar) nowCalendar.clone();

            String content = "Try to find scheduled job at <" + CalendarUtil.formatCalendar(nowCalendar) + ">";
            JCSLog.info(getClass(), content);
            JCSLog.debug(content);

            loadScheduleData(nowCalendar);
            findFrequencyMeetRequirement2(nowCalendar);
            findExecutionsAt(nowCalendar);
            findContinuousExecutionMeetRequirement(nowCalendar, nowCalendar);

            Calendar now2 = Calendar.getInstance();
            content = "Job Schedule spent " + (now2.getTimeInMillis() - runStartTime.getTimeInMillis())
                + " miliseconds to write " + taskCount + " task(s).";
            JCSLog.info(getClass(), content);

            runStartTime = (Calendar) now2.clone();
            // Update last check time to prevent late next schedule
            updateFrequencyScheduleLastCheck(nowCalendar);
            // Every execution rule, continuous or not, moves to now because both kinds were
            // checked up to now in this pass.
            updateAllJobScheduleLastCheck(nowCalendar);

            // Update last check time on standby queue
            insertStandbyFrequencyQueue("2", nowCalendar, "");
            insertStandbyFrequencyQueue("1", nowCalendar, "");
        }
    }

    /**
     * Picks the start of the batch window that contains now: before the day's task time the window
     * began at the batch start time yesterday, otherwise at the batch start time today. Seconds
     * are zeroed and milliseconds kept from now1s. Example with task 18:30 and start 17:00: at
     * 10:15 the start is yesterday 17:00:00, at 19:00 it is today 17:00:00.
     */
    private Calendar calculateBatchStartTime(Calendar now, Calendar now1s,
                                             int taskHour, int taskMinute,
                                             int batchHour, int batchMinute) {
        Calendar scheduleStartTime = null;

        // Reads as: hour before the task hour, or the same hour with an earlier minute.
        if (now.get(Calendar.HOUR_OF_DAY) <= taskHour
            && (now.get(Calendar.HOUR_OF_DAY) != taskHour || now.get(Calendar.MINUTE) < taskMinute)) {
            // Before the task time: the batch start time of yesterday
            scheduleStartTime = (Calendar) now1s.clone();
            scheduleStartTime.add(Calendar.DAY_OF_MONTH, -1);
            scheduleStartTime.set(Calendar.HOUR_OF_DAY, batchHour);
            scheduleStartTime.set(Calendar.MINUTE, batchMinute);
            scheduleStartTime.set(Calendar.SECOND, 0);
        } else {
            // The batch start time of today
            scheduleStartTime = (Calendar) now1s.clone();
            scheduleStartTime.set(Calendar.HOUR_OF_DAY, batchHour);
            scheduleStartTime.set(Calendar.MINUTE, batchMinute);
            scheduleStartTime.set(Calendar.SECOND, 0);
        }

        return scheduleStartTime;
    }

    /**
     * Returns one second before the same clock time on the next day. Example: 17:00:00 gives
     * 16:59:59 the next day and 00:00:00 gives 23:59:59 the same day, the case writeTasks keeps on
     * its own day.
     */
    private Calendar calculateEndOfDay(Calendar nearStart) {
        Calendar scheduleEndTime = (Calendar) nearStart.clone();
        scheduleEndTime.add(Calendar.DAY_OF_MONTH, 1);
        scheduleEndTime.add(Calendar.SECOND, -1);

        return scheduleEndTime;
    }

    /**
     * Reloads jobs from DataStoreSingleton when either the job update time or the general
     * definition update time is newer than jobVersion, and rebuilds jobIndexByUID to match. The
     * first load stores only the job update time, so a higher definition update time causes one
     * more reload on the next call.
     */
    private void reloadJobDefinitions() {
        DataStoreSingleton schema = DataStoreSingleton.getInstance();
        long updateTime1 = schema.getJobUpdateTime();

        if (jobs != null) {
            long updateTime2 = schema.getDefinitionUpdateTime();
            long updateTime = updateTime1;

            if (updateTime2 > updateTime) {
                updateTime = updateTime2;
            }
            if (updateTime > jobVersion) {
                jobVersion = updateTime;
                // The old list is the aliased copy built by toAliasJobs, so clearing it does not
                // touch the list held by DataStoreSingleton.
                jobs.clear();
                jobs = null;
                jobs = schema.getJobs();
                // Index positions refer to the aliased list, which keeps the source order.
                jobs = toAliasJobs(jobs);
                jobIndexByUID.clear();
                for (int i = 0; i < jobs.size(); i++) {
                    VOJob job = (VOJob) jobs.get(i);
                    jobIndexByUID.put(job.getJobUID(), i);
                }
                JCSLog.trace(2, getClass(), "Job definition changed, reload it.");
            } else {
                JCSLog.trace(4, getClass(), "Job definition unchanged.");
            }
        } else {
            jobVersion = updateTime1;
            jobs = schema.getJobs();
            jobs = toAliasJobs(jobs);
            jobIndexByUID.clear();
            for (int i = 0; i < jobs.size(); i++) {
                VOJob job = (VOJob) jobs.get(i);
                jobIndexByUID.put(job.getJobUID(), i);
            }
            JCSLog.trace(2, getClass(), "Job definition init reload.");
        }
    }

    /**
     * Categories depend on their own update time only; the general definition time is not
     * consulted.
     */
    private void reloadJobCategories() {
        DataStoreSingleton schema = DataStoreSingleton.getInstance();
        long updateTime = schema.getJobCategoryUpdateTime();

        if (jobCategories != null) {
            if (updateTime > jobCategoryVersion) {
                jobCategoryVersion = updateTime;
                jobCategories.clear();
                jobCategories = null;
                jobCategories = schema.getJobCategories();
                JCSLog.trace(2, getClass(), "JobCategory definition changed, reload it.");
            } else {
                JCSLog.trace(4, getClass(), "JobCategory definition unchanged.");
            }
        } else {
            jobCategoryVersion = updateTime;
            jobCategories = schema.getJobCategories();
            JCSLog.trace(2, getClass(), "JobCategory definition init reload.");
        }
    }

    /**
     * Same reload rule as for jobs, for flows and jobFlowIndexByUID.
     */
    private void reloadJobFlowDefinitions() {
        DataStoreSingleton schema = DataStoreSingleton.getInstance();
        long updateTime1 = schema.getJobFlowUpdateTime();

        if (jobFlows != null) {
            long updateTime2 = schema.getDefinitionUpdateTime();
            long updateTime = updateTime1;

            if (updateTime2 > updateTime) {
                updateTime = updateTime2;
            }
            if (updateTime > jobFlowVersion) {
                jobFlowVersion = updateTime;
                jobFlows.clear();
                jobFlows = null;
                jobFlows = schema.getJobFlows();
                jobFlows = toAliasJobFlows(jobFlows);
                jobFlowIndexByUID.clear();
                for (int i = 0; i < jobFlows.size(); i++) {
                    VOJobFlow jobFlow = (VOJobFlow) jobFlows.get(i);
                    jobFlowIndexByUID.put(jobFlow.getJobFlowUID(), i);
                }
                JCSLog.trace(2, getClass(), "JobCategory definition changed, reload it.");
            } else {
                JCSLog.trace(4, getClass(), "JobFlow definition unchanged.");
            }
        } else {
            jobFlowVersion = updateTime1;
            jobFlows = schema.getJobFlows();
            jobFlows = toAliasJobFlows(jobFlows);
            jobFlowIndexByUID.clear();
            for (int i = 0; i < jobFlows.size(); i++) {
                VOJobFlow jobFlow = (VOJobFlow) jobFlows.get(i);
                jobFlowIndexByUID.put(jobFlow.getJobFlowUID(), i);
            }
            JCSLog.trace(2, getClass(), "JobFlow definition init reload.");
        }
    }

    /**
     * Same reload rule for DAGs; only called while DAGs are enabled.
     */
    private void reloadJobDAGDefinitions() {
        DataStoreSingleton schema = DataStoreSingleton.getInstance();
        long updateTime1 = schema.getJobDAGUpdateTime();

        if (jobDAGs != null) {
            long updateTime2 = schema.getDefinitionUpdateTime();
            long updateTime = updateTime1;

            if (updateTime2 > updateTime) {
                updateTime = updateTime2;
            }
            if (updateTime > jobDAGVersion) {
                jobDAGVersion = updateTime;
                jobDAGs.clear();
                jobDAGs = null;
                jobDAGs = schema.getJobDAGs();
                jobDAGs = toAliasJobDAGs(jobDAGs);
                jobDAGIndexByUID.clear();
                for (int i = 0; i < jobDAGs.size(); i++) {
                    VOJobDAG jobDag = (VOJobDAG) jobDAGs.get(i);
                    jobDAGIndexByUID.put(jobDag.getJobDAGUID(), i);
                }
                JCSLog.trace(2, getClass(), "JobDAG definition changed, reload it.");
            } else {
                JCSLog.trace(4, getClass(), "JobDAG definition unchanged.");
            }
        } else {
            jobDAGVersion = updateTime1;
            jobDAGs = schema.getJobDAGs();
            jobDAGs = toAliasJobDAGs(jobDAGs);
            jobDAGIndexByUID.clear();
            for (int i = 0; i < jobDAGs.size(); i++) {
                VOJobDAG jobDag = (VOJobDAG) jobDAGs.get(i);
                jobDAGIndexByUID.put(jobDag.getJobDAGUID(), i);
            }
            JCSLog.trace(2, getClass(), "JobDAG definition init reload.");
        }
    }

    /**
     * Reloads everything a pass needs: frequencies with their last checks, their list rows inside
     * a three-month working calendar window, the job, category, flow and DAG definitions, and the
     * execution rules of entities without a frequency. Each part logs its own SQL errors and keeps
     * whatever it loaded; any other exception stops the load and is logged.
     */
    protected void loadScheduleData(Calendar time) {
        try {
            // Load frequency schedule list
            ResultSet rs = null;
            frequencies.clear();
            frequencyListsByFrequency.clear();
            jobExecutions.clear();
            try {
                StringBuffer sql = new StringBuffer();
                // With autoStart, last checks live in frequencyschedule and come through a LEFT
                // JOIN, so a frequency without a row gets null and is skipped by
                // findFrequencyMeetRequirement2.
                if (SystemContext.autoStart) {
                    sql.append("SELECT f.frequencyuid, f.frequencyname, f.description, f.activate, s.lastcheckdatetime");
                    // Working calendar columns are only selected under
                    // SystemContext.compressionEnabled; the getters below test the same flag.
                    if (SystemContext.compressionEnabled) {
                        sql.append(", f.bywcalendar, f.wcalendaruid, wc.wcalendarname, " +
                                "wc.description AS wcdescription, wc.activate AS wcactivate");
                    }
                    sql.append(" FROM Frequency f");
                    sql.append(" LEFT JOIN frequencyschedule s ON f.frequencyuid = s.frequencyuid");
                    if (SystemContext.compressionEnabled) {
                        sql.append(" LEFT JOIN WorkingCalendar wc ON f.wcalendaruid = wc.wcalendaruid");
                    }
                } else {
                    sql.append("SELECT f.frequencyuid, f.frequencyname, f.description, f.activate, f.lastcheckdatetime");
                    if (SystemContext.compressionEnabled) {
                        sql.append(", f.bywcalendar, f.wcalendaruid, wc.wcalendarname, " +
                                "wc.description AS wcdescription, wc.activate AS wcactivate");
                    }
                    sql.append(" FROM Frequency f");
                    if (SystemContext.compressionEnabled) {
                        sql.append(" LEFT JOIN WorkingCalendar wc ON f.wcalendaruid = wc.wcalendaruid");
                    }
                }
                rs = database.executeQuery(sql.toString());
                if (rs != null) {
                    while (rs.next()) {
                        VOFrequency frequency = new VOFrequency();
                        frequency.setFrequencyUID(rs.getString("FrequencyUID"));
                        frequency.setFrequencyName(rs.getString("FrequencyName"));
                        frequency.setDescription(rs.getString("Description"));
                        frequency.setActivate(rs.getString("Activate"));
                        frequency.setLastCheckDateTime(rs.getString("LastCheckDateTime"));
                        if (SystemContext.compressionEnabled) {
                            frequency.setByWCalendar(rs.getString("ByWCalendar"));
                            frequency.setWCalendarUID(rs.getString("WCalendarUID"));
                            frequency.setWcalendarName(rs.getString("WCalendarName"));
                            frequency.setWcDescription(rs.getString("WCDescription"));
                            frequency.setWcActivate(rs.getString("WCActivate"));
                        }
                        frequencies.add(frequency);
                    }
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                }
            }

            // Working calendar days are loaded for three months from the first day of the month
            Calendar calLoadFrequency = Calendar.getInstance();
            calLoadFrequency.setTime(time.getTime());
            calLoadFrequency.set(Calendar.DAY_OF_MONTH, 1);
            // yyyyMMdd integers for the first day of time's month and of the month three later.
            // Example: time in November of year Y gives Y1101 and (Y+1)0201.
            Integer beginDate = calLoadFrequency.get(Calendar.YEAR) * 10000
                    + (calLoadFrequency.get(Calendar.MONTH) + 1) * 100
                    + calLoadFrequency.get(Calendar.DAY_OF_MONTH);
            calLoadFrequency.add(Calendar.MONTH, 3);
            Integer endDate = calLoadFrequency.get(Calendar.YEAR) * 10000
                    + (calLoadFrequency.get(Calendar.MONTH) + 1) * 100
                    + calLoadFrequency.get(Calendar.DAY_OF_MONTH);
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT fl.frequencyuid, fl.seq, fl.yearnum, fl.monthnum, fl.daynum, fl.weekdaynum, fl.hour, fl.minute");
                if (SystemContext.compressionEnabled) {
                    sql.append(",f.bywcalendar, f.wcalendaruid, wcl.yearnum AS wcyearnum, wcl.monthnum AS wcmonthnum, wcl.daynum AS wcdaynum");
                }
                sql.append(" FROM FrequencyList fl");
                if (SystemContext.compressionEnabled) {
                    sql.append(" LEFT JOIN Frequency f ON fl.frequencyuid = f.frequencyuid");
                    sql.append(" LEFT JOIN WorkingCalendarList wcl ON f.wcalendaruid = wcl.wcalendaruid");
                    // A frequency with a working calendar keeps one row per calendar day in the
                    // window, compared through the database function f_getdate; frequencies with a
                    // null, blank or SYSTEMDAY calendar keep all their rows.
                    sql.append("  WHERE (f.wcalendaruid <> '' AND f_getdate(wcl.yearnum * 10000 + wcl.monthnum * 100 + wcl.daynum) >= f_getdate(" + beginDate
                            + ") AND f_getdate(wcl.yearnum * 10000 + wcl.monthnum * 100 + wcl.daynum) < f_getdate(" + endDate
                            + "))");
                    sql.append(" OR trim(f.wcalendaruid) = '' OR trim(f.wcalendaruid) = 'SYSTEMDAY' OR f.wcalendaruid is null");
                }
                rs = database.executeQuery(sql.toString());

                if (rs != null) {
                    while (rs.next()) {
                        boolean ignore = false;
                        VOFrequencyList freqList = new VOFrequencyList();
                        freqList.setFrequencyUID(rs.getString("FrequencyUID"));
                        freqList.setSeq(rs.getInt("Seq"));
                        freqList.setYearNum(rs.getInt("YearNum"));
                        freqList.setMonthNum(rs.getInt("MonthNum"));
                        freqList.setDayNum(rs.getInt("DayNum"));
                        freqList.setWeekdayNum(rs.getInt("WeekdayNum"));
                        freqList.setHour(rs.getInt("Hour"));
                        freqList.setMinute(rs.getInt("Minute"));
                        if (SystemContext.compressionEnabled) {
                            String byWorkingCalendar = rs.getString("ByWCalendar");
                            String wcUid = rs.getString("WCalendarUID");
                            // By-calendar rows: SYSTEMDAY sets year, month, day and weekday to -1;
                            // other calendars replace year, month and day with the joined calendar
                            // day and set weekday to -1. Mode "0" keeps the stored fields; any
                            // other value, blank included, drops the row.
                            if ("1".equals(byWorkingCalendar)) {
                                if (wcUid != null && "SYSTEMDAY".equals(wcUid.trim())) {
                                    freqList.setYearNum(-1);
                                    freqList.setMonthNum(-1);
                                    freqList.setDayNum(-1);
                                    freqList.setWeekdayNum(-1);
                                } else {
                                    freqList.setYearNum(rs.getInt("WCYearNum"));
                                    freqList.setMonthNum(rs.getInt("WCMonthNum"));
                                    freqList.setDayNum(rs.getInt("WCDayNum"));
                                    freqList.setWeekdayNum(-1);
                                }
                            } else if (byWorkingCalendar == null || byWorkingCalendar.trim().isEmpty() || !"0".equals(byWorkingCalendar)) {
                                // Unknown working calendar mode, ignore this row
                                ignore = true;
                            }
                        }
                        // Rows are grouped by frequency UID in query order, creating each list on
                        // first use.
                        if (ignore == false) {
                            List tempList = (List) frequencyListsByFrequency.get(freqList.getFrequencyUID());
                            if (tempList == null) {
                                tempList = new ArrayList();
                                frequencyListsByFrequency.put(freqList.getFrequencyUID(), tempList);
                            }
                            tempList.add(freqList);
                        }
                    }
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                }
            }

            // Definitions are refreshed on every load; each reload method only rebuilds when its
            // version grew.
            reloadJobDefinitions();

            reloadJobCategories();

            reloadJobFlowDefinitions();

            if (SystemContext.encryptionEnabled) {
                reloadJobDAGDefinitions();
            }

            // Load job execution list
            if (SystemContext.jobExecutionEnabled) {
                try {
                    String sql = null;
                    if (SystemContext.autoStart) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, " +
                                "je.ExecutionType, je.ApplyTimeRule, js.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate");
                        // HolidayUID and ConflictRule are only selected under
                        // SystemContext.startupComplete, the flag toJobExecution checks before
                        // reading them.
                        if (SystemContext.startupComplete) {
                            buffer.append(", je.HolidayUID, je.ConflictRule");
                        }
                        buffer.append(" FROM jobexecution je");
                        buffer.append(" LEFT JOIN job j ON j.jobuid = je.jobuid");
                        buffer.append(" LEFT JOIN jobexecutionschedule js ON je.jobuid = js.jobuid");
                        buffer.append(" LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid");
                        buffer.append(" LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid");
                        if (SystemContext.encryptionEnabled) {
                            buffer.append(" LEFT JOIN jobdag jd ON jd.jobdaguid = je.jobuid");
                        }
                        // Only rules whose job and flow both lack a non-blank frequency are
                        // loaded, so an entity scheduled by a frequency is not also scheduled by
                        // an execution rule; DAG frequencies are not part of this test. The ::text
                        // casts are PostgreSQL syntax.
                        buffer.append(" WHERE (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text " +
                                "WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text " +
                                "ELSE ''::text " +
                                "END AS \"case\") = ''");
                        sql = buffer.toString();
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, " +
                                "je.ExecutionType, je.ApplyTimeRule, je.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate");
                        if (SystemContext.startupComplete) {
                            buffer.append(", je.HolidayUID, je.ConflictRule");
                        }
                        buffer.append(" FROM jobexecution je");
                        buffer.append(" LEFT JOIN job j ON j.jobuid = je.jobuid");
                        buffer.append(" LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid");
                        buffer.append(" LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid");
                        if (SystemContext.encryptionEnabled) {
                            buffer.append(" LEFT JOIN jobdag jd ON jd.jobdaguid = je.jobuid");
                        }
                        buffer.append(" WHERE (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text " +
                                "WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text " +
                                "ELSE ''::text " +
                                "END AS \"case\") = ''");
                        sql = buffer.toString();
                    }
                    rs = database.executeQuery(sql);
                    if (rs != null) {
                        while (rs.next()) {
                            jobExecutions.add(toJobExecution(rs));
                        }
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (SQLException e) {
                        JCSLog.exception(getClass(), e);
                    }
                }
            }
        } catch (Exception e) {
            JCSLog.exception(getClass(), e);
        }
    }

    /**
     * Reload used between batches: refreshes the definitions and loads only continuous rules
     * (execution type 3); frequency lists are not reloaded.
     */
    private void loadBatchJobExecutions() {
        try {
            ResultSet rs = null;
            frequencies.clear();
            jobExecutions.clear();

            reloadJobDefinitions();

            reloadJobCategories();

            reloadJobFlowDefinitions();

            if (SystemContext.encryptionEnabled) {
                reloadJobDAGDefinitions();
            }

            // Load continuous job execution list
            if (SystemContext.jobExecutionEnabled) {
                try {
                    if (SystemContext.autoStart) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, " +
                                "je.ExecutionType, je.ApplyTimeRule, js.LastCheckDateTime, js.LastDoneDateTime, w.activate as WActivate");
                        if (SystemContext.startupComplete) {
                            buffer.append(", je.HolidayUID, je.ConflictRule");
                        }
                        buffer.append(" FROM jobexecution je");
                        buffer.append(" LEFT JOIN job j ON j.jobuid = je.jobuid");
                        buffer.append(" LEFT JOIN jobexecutionschedule js ON je.jobuid = js.jobuid");
                        buffer.append(" LEFT JOIN jobflow jf ON jf.jobflowuid = je.jobuid");
                        buffer.append(" LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid");
                        if (SystemContext.encryptionEnabled) {
                            buffer.append(" LEFT JOIN jobdag jd ON jd.jobdaguid = je.jobuid");
                        }
                        // executiontype: 3 - continuous job
                        buffer.append(" WHERE je.executiontype = '3' AND (SELECT CASE WHEN LENGTH(TRIM(j.frequencyuid)) > 0 THEN j.frequencyuid::text " +
                                "WHEN LENGTH(TRIM(jf.frequencyuid)) > 0 THEN jf.frequencyuid::text " +
                                "ELSE ''::text " +
                                "END ) = ''");
                        rs = database.executeQuery(buffer.toString());
                    } else {
                        // executiontype: 3 - continuous job
                        rs = database.executeQuery("SELECT je.JobUID, je.WCalendarUID, je.Activate, je.ApplyDateRule, je.ExecutionType, je.ApplyTimeRule, je.LastCheckDateTime, je.LastDoneDateTime, w.activate as WActivate FROM jobexecution je LEFT JOIN workingcalendar w ON je.wcalendaruid = w.wcalendaruid WHERE je.executiontype = '3'");
                    }
                    if (rs != null) {
                        while (rs.next()) {
                            jobExecutions.add(toJobExecution(rs));
                        }
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (SQLException e) {
                        JCSLog.exception(getClass(), e);
                    }
                }
            }
        } catch (Exception e) {
            JCSLog.exception(getClass(), e);
        }
    }

    /**
     * Load JCS task list to create the task keys for duplication verification.
     * @return always true
     */
    private boolean loadExistingTaskKeys() {
        // The set is cleared first, so a failed query leaves it empty rather than stale.
        ResultSet rs = null;

        existingTaskKeys.clear();

        try {
            try {
                // UNION also removes rows duplicated between Task and PreTask; the key format must
                // stay identical to the one built by the write methods.
                String sql = "SELECT tasktype, jobandflowuid, taskdate, tasktime " +
                        "FROM TASK WHERE TaskType IN ('J', 'F', 'D') " +
                        "UNION " +
                        "SELECT tasktype, jobandflowuid, taskdate, tasktime " +
                        "FROM PRETASK WHERE TaskType IN ('J', 'F', 'D') ";
                rs = database.executeQuery(sql);
                if (rs != null) {
                    while (rs.next()) {
                        String tasktype = rs.getString(1);
                        String jobandflowuid = rs.getString(2);
                        int taskdate = rs.getInt(3);
                        int tasktime = rs.getInt(4);

                        String taskKey = tasktype + ":" + jobandflowuid + ":" + taskdate + ":" + tasktime;
                        existingTaskKeys.add(taskKey);
                    }
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        return true;
    }

    /**
     * Returns a new list with each job passed through AliasUtility.aliasJob with its own alias;
     * order is kept, so index positions stay valid.
     */
    private List toAliasJobs(List jobs) {
        AliasUtility aliasUtility = new AliasUtility();
        List aliasJobs = new ArrayList();
        for (Iterator iter = jobs.iterator(); iter.hasNext();) {
            VOJob job = (VOJob) iter.next();
            aliasJobs.add(aliasUtility.aliasJob(job, job.getAlias()));
        }
        return aliasJobs;
    }

    /**
     * Same aliasing for flows, keeping their order.
     */
    private List toAliasJobFlows(List jobFlows) {
        AliasUtility aliasUtility = new AliasUtility();
        List aliasJobFlows = new ArrayList();
        for (Iterator iter = jobFlows.iterator(); iter.hasNext();) {
            VOJobFlow jobFlow = (VOJobFlow) iter.next();
            aliasJobFlows.add(aliasUtility.aliasJobFlow(jobFlow, jobFlow.getAlias()));
        }
        return aliasJobFlows;
    }

    /**
     * Same aliasing for DAGs, keeping their order.
     */
    private List toAliasJobDAGs(List jobDAGs) {
        AliasUtility aliasUtility = new AliasUtility();
        List aliasJobDAGs = new ArrayList();
        for (Iterator iter = jobDAGs.iterator(); iter.hasNext();) {
            VOJobDAG jobDAG = (VOJobDAG) iter.next();
            aliasJobDAGs.add(aliasUtility.aliasJobDAG(jobDAG, jobDAG.getAlias()));
        }
        return aliasJobDAGs;
    }

    /**
     * First call: probes PreTask with a one-row select and creates the table when that fails;
     * later calls empty it instead. The checked flag is set even when creation fails, and creation
     * errors are not logged.
     */
    protected void ensurePreTaskTable() {
        if (preTaskTableChecked == false) {
            // Check if PreTask table should be created
            Connection conn = database.getConnection();
            PreparedStatement stm = null;
            boolean hasPreTaskTable = true;
            try {
                try {
                    stm = conn.prepareStatement("SELECT 1 FROM PreTask LIMIT 1");
                    stm.executeQuery();
                } catch (SQLException e) {
                    hasPreTaskTable = false;
                }
            } finally {
                try {
                    if (stm != null) {
                        stm.close();
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                }
            }

            if (hasPreTaskTable == false) {
                try {
                    // The CREATE statement carries the Task column layout including woid as a
                    // serial; the appended ALTER SEQUENCE caps that serial at the largest int and
                    // lets it wrap.
                    String sql = "CREATE TABLE pretask  ( taskuid character(36) NOT NULL, runningcount smallint, tasktype character(1) NOT NULL, jobandflowuid character(36) NOT NULL, frequencyuid character(36) NOT NULL, taskdate integer NOT NULL, tasktime integer NOT NULL, jcsstatus character(1) NOT NULL, taskstatus character(1) NOT NULL, startdate integer, starttime integer, enddate integer, endtime integer, bypasserror character(1), rerunstep smallint, txdate character(10), downstream character(1), reason character varying(255), xmldata character varying(8192), upstreamuid character varying(36), upstreamstatus character(1), flowtaskuid character varying(36), flowuid character varying(36), flowlevel smallint, flowdependency character(1), priority smallint, timewindowbegin smallint, timewindowend smallint, externalid character varying(50), woid serial NOT NULL, upstreamsync character(1), retrycount integer, confirmjob character(2), refjobuid character varying(36), CONSTRAINT pretask_pkey PRIMARY KEY (taskuid) ) WITH (   OIDS=FALSE );ALTER SEQUENCE pretask_woid_seq MAXVALUE 2147483647 CYCLE;";
                    stm = conn.prepareStatement(sql);
                    stm.executeUpdate();
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (SQLException e) {
                    // creation failure is ignored
                } finally {
                    try {
                        if (stm != null) {
                            stm.close();
                        }
                    } catch (SQLException e) {
                        JCSLog.exception(getClass(), e);
                    }
                }
            }

            preTaskTableChecked = true;
        } else {
            truncatePreTasks();
        }
    }

    /**
     * Copies every PreTask row into Task with one INSERT ... SELECT over the listed columns; woid
     * is not in the list. A failure is logged and leaves PreTask as it was.
     */
    private void mergePreTasks() {
        Connection conn = database.getConnection();
        Calendar now1 = Calendar.getInstance();
        PreparedStatement stm = null;
        // Merge PreTask into Task
        String column = "taskuid, runningcount, tasktype, jobandflowuid, frequencyuid, taskdate, tasktime, jcsstatus,taskstatus, startdate, starttime, enddate, endtime, bypasserror, rerunstep, txdate, downstream, reason,xmldata, upstreamuid, upstreamstatus, flowtaskuid, flowuid, flowlevel, flowdependency, priority, timewindowbegin,timewindowend, externalid, upstreamsync, retrycount, confirmjob, refjobuid";
        try {
            try {
                String sql = "INSERT INTO Task(" + column + ") SELECT " + column + " FROM PreTask;";
                stm = conn.prepareStatement(sql);
                stm.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        Calendar now2 = Calendar.getInstance();
        String content = "Job Schedule spent " + (now2.getTimeInMillis() - now1.getTimeInMillis())
            + " miliseconds to merge task(s).";
        JCSLog.info(getClass(), content);
    }

    /**
     * Empties PreTask with TRUNCATE and commits when auto-commit is off; errors are logged.
     */
    private void truncatePreTasks() {
        Connection conn = database.getConnection();
        PreparedStatement stm = null;
        try {
            try {
                String sql = "TRUNCATE TABLE PreTask;";
                stm = conn.prepareStatement(sql);
                stm.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
    }

    /**
     * Same probe, create-once and truncate-later scheme as ensurePreTaskTable, for
     * PreTaskDependencyRule, keyed by task UID plus dependency job UID.
     */
    protected void ensurePreTaskDependencyRuleTable() {
        if (preTaskDependencyTableChecked == false) {
            // Check if PreTaskDependencyRule table should be created
            Connection conn = database.getConnection();
            PreparedStatement stm = null;
            boolean hasPreTaskDependencyRuleTable = true;
            try {
                try {
                    stm = conn.prepareStatement("SELECT 1 FROM PreTaskDependencyRule LIMIT 1");
                    stm.executeQuery();
                } catch (SQLException e) {
                    hasPreTaskDependencyRuleTable = false;
                }
            } finally {
                try {
                    if (stm != null) {
                        stm.close();
                    }
                } catch (SQLException e) {
                    JCSLog.exception(getClass(), e);
                }
            }

            if (hasPreTaskDependencyRuleTable == false) {
                try {
                    String sql = "CREATE TABLE PreTaskDependencyRule  ( taskuid character(36) NOT NULL, depjobuid character(36) NOT NULL, activate character(1) NOT NULL, rule character varying(1024), synchronized character(1), major character(1), rulepass character(1), ruleexplain character varying(2048),  CONSTRAINT pretaskdependencyrule_pkey PRIMARY KEY (taskuid, depjobuid) ) WITH ( OIDS=FALSE );";
                    stm = conn.prepareStatement(sql);
                    stm.executeUpdate();
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } catch (SQLException e) {
                    // creation failure is ignored
                } finally {
                    try {
                        if (stm != null) {
                            stm.close();
                        }
                    } catch (SQLException e) {
                        JCSLog.exception(getClass(), e);
                    }
                }
            }

            preTaskDependencyTableChecked = true;
        } else {
            truncatePreTaskDependencyRules();
        }
    }

    /**
     * Copies every staged rule, rulepass and ruleexplain included, into TaskDependencyRule.
     */
    private void mergePreTaskDependencyRules() {
        Connection conn = database.getConnection();
        Calendar now1 = Calendar.getInstance();
        PreparedStatement stm = null;
        // Merge PreTaskDependencyRule into TaskDependencyRule
        String column = "taskuid, depjobuid, activate, rule, " +
                "synchronized, major, rulepass, ruleexplain";
        try {
            try {
                String sql = "INSERT INTO TaskDependencyRule(" + column + ") SELECT " + column + " FROM PreTaskDependencyRule;";
                stm = conn.prepareStatement(sql);
                stm.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        Calendar now2 = Calendar.getInstance();
        String content = "Job Schedule spent " + (now2.getTimeInMillis() - now1.getTimeInMillis())
            + " miliseconds to merge task dependency rule(s).";
        JCSLog.info(getClass(), content);
    }

    /**
     * Empties PreTaskDependencyRule with TRUNCATE; errors are logged.
     */
    private void truncatePreTaskDependencyRules() {
        Connection conn = database.getConnection();
        PreparedStatement stm = null;
        try {
            try {
                String sql = "TRUNCATE TABLE PreTaskDependencyRule;";
                stm = conn.prepareStatement(sql);
                stm.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
    }

    /**
     * For each staged major rule (Major '1') looks up the date of its staged task and deletes the
     * rule when the dependency job has no task at all on that date in PreTask or Task.
     */
    protected void cleanupPreTaskDependencies() {
        // Delete major dependency rules whose dependent job has no task on the task date
        Connection conn = database.getConnection();
        PreparedStatement stm = null;
        ResultSet rs = null;
        try {
            try {
                // The LEFT JOIN leaves TaskDate null for rules whose task is not in PreTask, and
                // getInt returns 0 for SQL NULL, so such rules are checked against date 0.
                String sql = "SELECT pr.TaskUID, pr.DepJobUID, pr.Major, pt.TaskDate"
                        + " FROM PreTaskDependencyRule pr LEFT JOIN PreTask pt ON pr.TaskUID=pt.TaskUID"
                        + " WHERE pr.Major='1';";
                stm = conn.prepareStatement(sql);
                rs = stm.executeQuery();
                List majorDeps = new ArrayList();
                while (rs.next()) {
                    Map majorDep = new HashMap();
                    majorDep.put("TaskUID", rs.getString("TaskUID"));
                    majorDep.put("DepJobUID", rs.getString("DepJobUID"));
                    majorDep.put("Major", rs.getString("Major"));
                    majorDep.put("TaskDate", rs.getInt("TaskDate"));
                    majorDeps.add(majorDep);
                }
                // All rows are read and the statement closed before hasTaskOnDate runs its own
                // queries on the same connection.
                rs.close();
                stm.close();

                List expiredDeps = new ArrayList();
                for (Iterator it = majorDeps.iterator(); it.hasNext();) {
                    Map dep = (Map) it.next();
                    if (!hasTaskOnDate((String) dep.get("DepJobUID"), ((Integer) dep.get("TaskDate")).intValue())) {
                        expiredDeps.add(dep);
                    }
                }

                // Deletes are batched by 1000 and committed per batch when auto-commit is off.
                sql = "DELETE FROM PreTaskDependencyRule WHERE TaskUID=? AND DepJobUID=?;";
                stm = conn.prepareStatement(sql);
                int count = 0;
                for (Iterator it = expiredDeps.iterator(); it.hasNext();) {
                    Map expiredDep = (Map) it.next();
                    stm.setString(1, (String) expiredDep.get("TaskUID"));
                    stm.setString(2, (String) expiredDep.get("DepJobUID"));
                    stm.addBatch();
                    if (++count >= 1000) {
                        stm.executeBatch();
                        count = 0;
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                    }
                }
                if (count != 0) {
                    stm.executeBatch();
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }
    }

    /**
     * True when PreTask, or failing that Task, holds any task of the UID on the date, whatever its
     * type or status. A query error is logged and returns false, which the caller treats as no
     * task.
     */
    private boolean hasTaskOnDate(String jobandflowuid, int taskdate) {
        String preTaskSql = "SELECT 1 FROM PreTask WHERE JobAndFlowUID=? AND TaskDate=?;";
        String taskSql = "SELECT 1 FROM Task WHERE JobAndFlowUID=? AND TaskDate=?;";

        PreparedStatement stm = null;
        ResultSet rs = null;
        try {
            try {
                Connection conn = database.getConnection();

                stm = conn.prepareStatement(preTaskSql);
                stm.setString(1, jobandflowuid);
                stm.setInt(2, taskdate);
                rs = stm.executeQuery();
                if (rs.next()) {
                    return true;
                }
                rs.close();
                stm.close();

                stm = conn.prepareStatement(taskSql);
                stm.setString(1, jobandflowuid);
                stm.setInt(2, taskdate);
                rs = stm.executeQuery();
                if (rs.next()) {
                    return true;
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                JCSLog.exception(getClass(), e);
            }
        }

        return false;
    }

    /**
     * Creates the PostgreSQL access object with data source name "schedule" and connection
     * settings from the properties; the stored password goes through
     * JDBCConnectionFactory.decryptPassword with the user name before use.
     */
    protected void initDatabase() {
        database = new JDBCPostgreSQL();

        database.setDataSourceName("schedule");
        HashMap connParams = new HashMap();
        connParams.put("DRIVERNAME", PropertyReader.getProperty("POSTGRESQL_DRIVERNAME"));
        connParams.put("DBURL", PropertyReader.getProperty("POSTGRESQL_DBURL"));
        String userId = PropertyReader.getProperty("POSTGRESQL_USERNAME");
        connParams.put("USERNAME", userId);
        connParams.put("PASSWORD", JDBCConnectionFactory.decryptPassword(PropertyReader.getProperty("POSTGRESQL_PASSWORD"), userId));
        database.setConnectionParams(connParams);
    }

    /**
     * Loops until the connection check passes, logging an error and waiting up to 30 one-second
     * sleeps between checks. It returns early, possibly still unconnected, once
     * SystemContext.loggingEnabled turns false, and run() then leaves its loop. An interrupt cuts
     * the current wait short.
     */
    protected void waitForDatabase() {
        while (!checkConnection()) {
            JCSLog.error(getClass(), "Scheduler can not open database connection.");

            // Wait before the next check
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    if (!SystemContext.loggingEnabled) {
                        break;
                    }

                    JCSLog.exception(getClass(), ex);
                    break;
                }
                if (!SystemContext.loggingEnabled) {
                    break;
                }
            }

            // Return when JCS is down
            if (!SystemContext.loggingEnabled) {
                return;
            }
        }
    }

    /**
     * Sleeps in one-second steps until the clock minute differs from lastMinute, and returns at
     * once when a suspend flag is set so the paused branch of run() takes over. At least one sleep
     * happens unless suspended.
     */
    private void waitForNextMinute() {
        do {
            try {
                if (SystemContext.suspendAll || SystemContext.suspendSchedule) {
                    return;
                }
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                if (!SystemContext.loggingEnabled) {
                    return;
                }

                JCSLog.exception(getClass(), ex);
                return;
            }
        } while (Calendar.getInstance().get(Calendar.MINUTE) == lastMinute);
    }

    /**
     * Maps one row of the execution queries to VOJobExecution; every query feeding it must select
     * these column names, and HolidayUID and ConflictRule only while SystemContext.startupComplete
     * is set.
     */
    private VOJobExecution toJobExecution(ResultSet rs) throws SQLException {
        VOJobExecution jobExecution = new VOJobExecution();
        jobExecution.setJobUID(rs.getString("JobUID"));
        jobExecution.setWCalendarUID(rs.getString("WCalendarUID"));
        jobExecution.setActivate(rs.getString("Activate"));
        jobExecution.setWActivate(rs.getString("WActivate"));
        jobExecution.setApplyDateRule(rs.getString("ApplyDateRule"));
        jobExecution.setExecutionType(rs.getString("ExecutionType"));
        jobExecution.setApplyTimeRule(rs.getString("ApplyTimeRule"));
        jobExecution.setLastCheckDateTime(rs.getString("LastCheckDateTime"));
        jobExecution.setLastDoneDateTime(rs.getString("LastDoneDateTime"));
        if (SystemContext.startupComplete) {
            jobExecution.setHolidayUID(rs.getString("HolidayUID"));
            jobExecution.setConflictRule(rs.getString("ConflictRule"));
        }
        return jobExecution;
    }
}
