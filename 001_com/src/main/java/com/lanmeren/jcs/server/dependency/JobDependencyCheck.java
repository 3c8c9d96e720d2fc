/*
 * Decides whether a scheduled task may run by evaluating its dependency rules against the run
 * history of the jobs it depends on, and also offers a synchronized check over tasks linked
 * through TaskDependencyRule and an exclusive-rule check. The static checkJobDependency reads
 * active rules from view_taskdepency, collects the earliest and latest Task rows for each
 * dependency job, and feeds them into a trinity Dependency object, stopping at the first rule that
 * returns false. Three properties read once at class load choose SQL shapes and recursion
 * behaviour, while the static SQL strings are built lazily by initialize on first use. Instances
 * hold three prepared statements that prepareSyncQueryStatement creates on a caller-supplied
 * connection and checkDependencySynchronized uses, possibly recursively, until
 * closeSyncQueuryStatement releases them.
 */
package com.lanmeren.jcs.server.dependency;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.PropertyReader;
import com.lanmeren.jcs.server.utility.SystemContext;
import com.lanmeren.jcs.server.utility.UIDToName;
import com.lanmeren.jcs.server.worker.ResourceManager;
import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.Dependency;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobDependencyCheck {

    /**
     * Read once when the class loads; a null or empty property leaves the matching flag below at
     * its default.
     */
    private static final String multilevelProp  = PropertyReader.getProperty("JOB_DEPENDENCY_SYNC_CHECK_MULTILEVEL");
    private static final String fullScanProp    = PropertyReader.getProperty("JOB_DEPENDENCY_SYNC_FULL_SCAN");
    private static final String txDateProp      = PropertyReader.getProperty("JOB_DEPENDENCY_SYNC_CHECK_BY_TXDATE");

    /**
     * Defaults apply when a property is absent. Boolean.valueOf yields true only for "true" in any
     * letter case, so a value such as "yes" turns the flag off.
     */
    private static boolean checkMultilevel   = true;
    private static boolean fullScan          = true;
    private static boolean checkByTxDate     = false;

    /**
     * Stay null until initialize runs; a null depQuerySql is the signal both static check methods
     * use to call initialize.
     */
    private static String depQuerySql    = null;
    private static String taskStatusSql  = null;
    private static String syncRuleSql    = null;
    private static String reverseRuleSql = null;

    static {
        // Each property string is parsed independently, so one missing or odd property does not
        // affect the other two flags.
        if (multilevelProp != null && !multilevelProp.isEmpty()) {
            checkMultilevel = Boolean.valueOf(multilevelProp);
        }
        if (fullScanProp != null && !fullScanProp.isEmpty()) {
            fullScan = Boolean.valueOf(fullScanProp);
        }
        if (txDateProp != null && !txDateProp.isEmpty()) {
            checkByTxDate = Boolean.valueOf(txDateProp);
        }
    }

    /**
     * Per-instance statements, all bound to the connection given to prepareSyncQueryStatement;
     * they stay open across calls until closed or replaced.
     */
    private PreparedStatement syncQueryStmt  = null;
    private PreparedStatement jobNameStmt    = null;
    private PreparedStatement jobAndFlowStmt = null;

    /**
     * When SystemContext.aR is true the query also selects RuleExplain, and checkJobDependency
     * reads that column under the same flag, so the flag must hold the same value here and at
     * check time or getString fails.
     */
    public static void initialize() {
        if (SystemContext.aR) {
            depQuerySql =
                "SELECT DepJobUID, BusEntityName, CategoryName, JobName, Rule, TxDate, Activate, RuleExplain FROM view_taskdepency "
                + "WHERE TaskUID=? AND Activate='1' ORDER BY BusEntityName, CategoryName, JobName";
        } else {
            depQuerySql =
                "SELECT DepJobUID, BusEntityName, CategoryName, JobName, Rule, TxDate, Activate FROM view_taskdepency "
                + "WHERE TaskUID=? AND Activate='1' ORDER BY BusEntityName, CategoryName, JobName";
        }
        // Sorting by TaskDate, TaskTime, then TaskType makes the first row the earliest run and
        // the last row the latest run of the dependency job; only task types J, F, D, X and Y are
        // considered.
        taskStatusSql =
            "SELECT JCSStatus, TaskStatus, TaskDate, TaskTime, TxDate FROM Task WHERE TaskType in ('J','F','D','X','Y') AND JobAndFlowUID = ? ORDER BY TaskDate, TaskTime, TaskType";
        // Rules owned by the task itself, with the Synchronized flag that checkDepExclude decodes.
        syncRuleSql      = "SELECT DepJobUID, Synchronized FROM TaskDependencyRule WHERE TaskUID = ? AND Activate = '1'";
        // Finds the tasks whose rules name the given UID as DepJobUID and maps each to its
        // JobAndFlowUID.
        reverseRuleSql   = "SELECT DISTINCT(t.JobAndFlowUID), Synchronized FROM TaskDependencyRule tdr LEFT JOIN Task t ON tdr.TaskUID = t.TaskUID WHERE DepJobUID = ? AND Activate = '1'";
    }

    /**
     * job running order dependency check
     * @param taskUID depedency check for this taskUID only
     * @param myTxDate job's TxDate
     * @param myTaskDate current job's task running date
     * @param myTaskTime current job's task running time
     * @param depMessage detail message when check failure
     * @param depFailTaskUid UID of the dependency job whose rule failed
     * @return true if check OK, false otherwise
     */
    public static synchronized boolean checkJobDependency(String taskUID,
                                                        String myjobuid,
                                                        String myjobname,
                                                        String myTxDate,
                                                        int myTaskDate,
                                                        int myTaskTime,
                                                        StringBuffer depMessage,
                                                        StringBuilder depFailTaskUid) throws JCSDependencyException{
        // The method is synchronized on the class, as is checkDepExclude, so the lazy initialize
        // runs once before any SQL string is used.
        if (depQuerySql == null) {
            initialize();
        }

        // Parallel maps keyed by DepJobUID; the key set of depTaskRule drives both later loops,
        // and a repeated DepJobUID row overwrites the earlier one.
        HashMap<String, String> depTaskRule           = new HashMap<String, String>();
        HashMap<String, String> depTaskRuleExplain    = new HashMap<String, String>();
        HashMap<String, String> depTaskName           = new HashMap<String, String>();
        HashMap<String, String> depTaskTxDate         = new HashMap<String, String>();
        HashMap<String, String> depFirstTaskStatus    = new HashMap<String, String>();
        HashMap<String, String> depLastTaskStatus     = new HashMap<String, String>();
        HashMap<String, String> depFirstTaskDate      = new HashMap<String, String>();
        HashMap<String, String> depFirstTaskTime      = new HashMap<String, String>();
        HashMap<String, String> depLastTaskTxDate     = new HashMap<String, String>();
        HashMap<String, String> depLastTaskDate       = new HashMap<String, String>();
        HashMap<String, String> depLastTaskTime       = new HashMap<String, String>();

        JDBCAccess jdbc = null;
        ResultSet rset = null;
        // Blocks until jdbc.f() returns true, handing each rejected handle back through
        // ConnectionPool.c().a and sleeping 2 seconds between tries; there is no retry limit and
        // an interrupt is only logged.
        while (true) {
            jdbc = ConnectionPool.c().a(JobDependencyCheck.class);
            if (jdbc.f()) {
                break;
            } else {
                ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
                jdbc = null;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                JCSLog.c(2, JobDependencyCheck.class,
                                  "Interrupted.");
            }
        }

        PreparedStatement ps = null;
        PreparedStatement tps = null;
        try {
            ps = jdbc.i().prepareStatement(depQuerySql);
            ps.setString(1, taskUID);
            rset = ps.executeQuery();
            while (rset.next()) {
                String uid = rset.getString("DepJobUID");
                // Built as BusEntity::Category.Job and used only in the failure message.
                String jobName =
                    rset.getString("BusEntityName") + "::" + rset.getString("CategoryName") +
                    "." + rset.getString("JobName");
                String txDate    = rset.getString("TxDate");
                String rule      = rset.getString("Rule");
                if (SystemContext.aR) {
                    String ruleExplain = rset.getString("RuleExplain");
                    // A null explain becomes "", so every rule read here has a non-null stored
                    // value for the later change test.
                    if (ruleExplain == null) {
                    	ruleExplain = "";
                    }
                    depTaskRuleExplain.put(uid, ruleExplain);
                }
                depTaskRule.put(uid, rule);
                depTaskName.put(uid, jobName);
                depTaskTxDate.put(uid, txDate);
            }
            // Closed before the second statement is prepared; setting null keeps the finally block
            // from closing them again.
            rset.close();
            rset = null;
            ps.close();
            ps = null;

            // A scroll-insensitive cursor is needed because rset.last() jumps to the latest row
            // after the first one has been read.
            tps = jdbc.i().prepareStatement(taskStatusSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            Iterator<String> depJobIterator = depTaskRule.keySet()
                                                         .iterator();
            // One status query per dependency job, reusing the same prepared statement with a new
            // parameter.
            while (depJobIterator.hasNext()) {
                String uid = depJobIterator.next();
                tps.setString(1, uid);
                rset = tps.executeQuery();
                if (rset.next()) {
                    depFirstTaskStatus.put(uid,
                                           rset.getString("TaskStatus"));
                    // TaskDate must have at least eight characters in yyyyMMdd form; it is
                    // reformatted as yyyy-MM-dd for the Dependency object.
                    String taskDate = rset.getString("TaskDate");
                    String year  = taskDate.substring(0, 4);
                    String month = taskDate.substring(4, 6);
                    String day   = taskDate.substring(6, 8);
                    depFirstTaskDate.put(uid,
                                         year + "-" + month + "-" + day);
                    // getInt returns 0 for a SQL NULL, so a missing TaskTime is stored as "0".
                    depFirstTaskTime.put(uid,
                                         String.valueOf(Integer.valueOf(rset.getInt("TaskTime"))));
                } else {
                    // "U" marks a dependency job with no Task rows; the later integer parse of "U"
                    // fails and the time falls back to 0.
                    depFirstTaskStatus.put(uid, "U");
                    depFirstTaskDate.put(uid, "U");
                    depFirstTaskTime.put(uid, "U");
                }

                // With a single row, last() returns that same row, so first and last values are
                // equal; on an empty result it returns false.
                if (rset.last()) {
                    depLastTaskStatus.put(uid, rset.getString("TaskStatus"));
                    // The last run carries its own Task TxDate, whereas the first run is later
                    // paired with the TxDate from the rule view.
                    depLastTaskTxDate.put(uid, rset.getString("TxDate"));
                    String taskDate = rset.getString("TaskDate");
                    String year  = taskDate.substring(0, 4);
                    String month = taskDate.substring(4, 6);
                    String day   = taskDate.substring(6, 8);
                    depLastTaskDate.put(uid,
                                         year + "-" + month + "-" + day);
                    depLastTaskTime.put(uid,
                                         String.valueOf(Integer.valueOf(rset.getInt("TaskTime"))));
                } else {
                    depLastTaskStatus.put(uid, "U");
                    depLastTaskTxDate.put(uid, "U");
                    depLastTaskDate.put(uid, "U");
                    depLastTaskTime.put(uid, "U");
                }
                rset.close();
                rset = null;
            }
            tps.close();
            tps = null;
        } catch (SQLException e) {
            JCSLog.c(JobDependencyCheck.class, e);
            throw new JCSDependencyException("SQL Error:" + e.getMessage());
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                } catch (SQLException e) {
                    JCSLog.c(JobDependencyCheck.class, e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    JCSLog.c(JobDependencyCheck.class, e);
                }
                ps = null;
            }
            if (tps != null) {
                try {
                    tps.close();
                } catch (SQLException e) {
                    JCSLog.c(JobDependencyCheck.class, e);
                }
                tps = null;
            }
            // The handle is passed back before rules are evaluated, so
            // updateTaskDependencyRuleExplain takes its own handle instead of holding two at once.
            ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
            jdbc = null;
        }
        // No active rules means the task may run; depMessage is left untouched in that case.
        if (depTaskRule.isEmpty()) {
            return true;
        }

        // One Dependency object serves all rules; each pass calls parse and all three setters
        // before execute.
        Dependency dep = new Dependency();
        Iterator<Map.Entry<String, String>> iter = depTaskRule.entrySet().iterator();
        StringBuffer detailMsg = new StringBuffer();
        // HashMap iteration order is unspecified, so when several rules would fail, which one is
        // reported is not fixed.
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String depJobUID = entry.getKey();
            String depRule = depTaskRule.get(depJobUID);
            String depTxDate = depTaskTxDate.get(depJobUID);
            String firstTaskStatus = depFirstTaskStatus.get(depJobUID);
            String lastTaskStatus = depLastTaskStatus.get(depJobUID);
            String firstTaskDate = depFirstTaskDate.get(depJobUID);
            String firstTaskTime = depFirstTaskTime.get(depJobUID);
            String lastTaskTxDate = depLastTaskTxDate.get(depJobUID);
            String lastTaskDate = depLastTaskDate.get(depJobUID);
            String lastTaskTime = depLastTaskTime.get(depJobUID);

            // A blank rule raises an exception rather than counting as a false result.
            if (depRule == null || depRule.trim().length() == 0) {
                throw new JCSDependencyException(
                              "Dependency Job [" + UIDToName.a(depJobUID) +
                              "] syntax is empty.");
            }

            try {
                dep.parse(depRule);
            } catch (DepParseException e) {
                throw new JCSDependencyException("Dependency Job [" + UIDToName.a(depJobUID) + "]. " + e.getMessage());
            }
            // Non-numeric times such as the "U" marker leave the value at 0; for example "930"
            // parses to 930, while "U" throws NumberFormatException and stays 0.
            int firstTaskTimeInt = 0;
            int lastTaskTimeInt = 0;
            try {
                firstTaskTimeInt = Integer.parseInt(firstTaskTime);
            } catch (NumberFormatException ne) {
            }
            try {
                lastTaskTimeInt = Integer.parseInt(lastTaskTime);
            } catch (NumberFormatException ne) {
            }
            boolean result = false;
            String explain = "";
            try {
                // The first run is paired with the rule's TxDate and the last run with its own
                // Task TxDate; this task's TxDate, date and time come from the caller.
                dep.setDepFirstTask(depTxDate, firstTaskDate, firstTaskTimeInt, firstTaskStatus);
                dep.setDepLastTask(lastTaskTxDate, lastTaskDate, lastTaskTimeInt, lastTaskStatus);
                dep.setThisTask(myTxDate, myTaskDate, myTaskTime);
                result = dep.execute();
                explain = dep.getExplain();
                if (explain != null) {
                    // The explanation is cut to its first 2048 characters, so a 3000-character
                    // explain keeps characters 0 to 2047.
                    if (explain.length() > 2048) {
                        explain = explain.substring(0, 2048);
                    }
                }
            } catch (DepExecuteException e) {
                throw new JCSDependencyException("Dependency Job [" + UIDToName.a(depJobUID) + "]. " + e.getMessage());
            }

            if (SystemContext.aR) {
                String depOldExplain = depTaskRuleExplain.get(depJobUID);
                // The row is rewritten only when the new explanation differs from the stored one,
                // which limits writes to actual changes.
                if (depOldExplain != null && !depOldExplain.equals(explain)) {
                    updateTaskDependencyRuleExplain(taskUID, depJobUID, result, explain);
                }
            }

            JCSLog.c(4, JobDependencyCheck.class,
                                      "Dependency Job [" + depJobUID +
                                      "] returns " + result + ".");
            // On the first failing rule the job name and rule text go into depMessage, the
            // dependency UID into depFailTaskUid, and the method returns at once, discarding the
            // summaries of rules that passed.
            if (result == false) {
                depMessage.append("Dep. Job: ").append(depTaskName.get(depJobUID));
                depMessage.append(" Rule Return False:").append(depRule);
                depFailTaskUid.append(depJobUID);
                return false;
            } else {
                // Entries are separated by newlines, with no leading newline before the first.
                if (detailMsg.length() > 0) {
                    detailMsg.append("\n");
                }
                detailMsg.append("<tx="+myTxDate+", depjobuid="+depJobUID+", deptx="+depTxDate+", depstatus="+firstTaskStatus
                                 +"deplaststatus="+lastTaskStatus+"> check ok.");
            }
        }
        // Reached only when every rule passed; the caller receives one summary line per rule.
        depMessage.append(detailMsg.toString());
        return true;
    }

    
    /**
     * Closes any existing statements first, ignoring close errors, so repeated calls replace
     * rather than leak them.
     */
    public void prepareSyncQueryStatement(JDBCAccess jdbc) throws SQLException {
        if (syncQueryStmt != null) {
            try { syncQueryStmt.close(); } catch (SQLException ignore) {}
            syncQueryStmt = null;
        }
        if (jobNameStmt != null) {
            try { jobNameStmt.close(); } catch (SQLException ignore) {}
            jobNameStmt = null;
        }
        if (jobAndFlowStmt != null) {
            try { jobAndFlowStmt.close(); } catch (SQLException ignore) {}
            jobAndFlowStmt = null;
        }
        
        StringBuilder sb = new StringBuilder();
        // The TxDate shape takes two parameters (UID, TxDate) and the other shape four (UID, date,
        // date, time); the bindings in checkDependencySynchronized must match. Both select
        // job-type tasks whose rules name the UID with Synchronized 1 or 3 and whose status is not
        // S.
        if (checkByTxDate) {
            sb.append("SELECT B.TaskUID, B.TxDate, B.JCSStatus, B.TaskStatus, B.JobAndFlowUID ")
              .append("FROM TaskDependencyRule A LEFT JOIN Task B ON A.TaskUID = B.TaskUID ")
              .append(" WHERE (A.DepJobUID = ? AND A.Activate='1' AND A.Synchronized in ('1', '3')) ")
              .append("  AND B.TaskType = 'J' ")
              .append("  AND B.TaskUID IS NOT NULL AND B.TXDATE IS NOT NULL ")
              .append("  AND B.TASKSTATUS <> 'S' ")
              .append("  AND B.TxDate < ?");
        } else {
            // A row counts as earlier when its date is lower, or the date is equal and its time is
            // lower; with date D and time 1200, a row at D and 1100 matches while one at D and
            // 1200 does not.
            sb.append("SELECT B.TaskUID, B.TxDate, B.JCSStatus, B.TaskStatus, B.JobAndFlowUID ")
              .append("FROM TaskDependencyRule A LEFT JOIN Task B ON A.TaskUID = B.TaskUID ")
              .append(" WHERE (A.DepJobUID = ? AND A.Activate='1' AND A.Synchronized in ('1', '3')) ")
              .append("  AND B.TaskType = 'J' ")
              .append("  AND B.TaskUID IS NOT NULL AND B.TXDATE IS NOT NULL ")
              .append("  AND B.TASKSTATUS <> 'S' ")
              .append("  AND (B.TaskDate < ? OR ")
              .append(" (B.TaskDate = ? AND B.TaskTime < ?))");
        }
        syncQueryStmt = jdbc.i().prepareStatement(sb.toString());
        
        // Left joins keep the job row even when category or business entity rows are missing, in
        // which case those names read as null.
        jobNameStmt = jdbc.i()
                          .prepareStatement("SELECT be.busentityname, jc.categoryname, a.jobname "
                                          + " FROM Job a "
                                          + "LEFT JOIN jobcategory jc ON a.categoryuid = jc.categoryuid "
                                          + "LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid "
                                          + "LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid "
                                          + "WHERE a.jobuid = ?");

        // The builder is reused for the third statement after clearing it.
        sb.setLength(0);
        // With fullScan any rule naming the UID qualifies; otherwise only rules with Synchronized
        // 1 or 3. Both shapes require a Task row with non-null TaskUID and TxDate.
        if (fullScan) {
            sb.append("SELECT B.JobAndFlowUID FROM TaskDependencyRule A LEFT JOIN Task B ON A.TaskUID = B.TaskUID ");
            sb.append(" WHERE A.DepJobUID=? ");
        } else {
            sb.append("SELECT B.JobAndFlowUID FROM TaskDependencyRule A LEFT JOIN Task B ON A.TaskUID = B.TaskUID ");
            sb.append(" WHERE (A.DepJobUID=? AND A.Synchronized in ('1', '3')) ");
        }
        sb.append("AND B.TaskUID IS NOT NULL AND B.TXDATE IS NOT NULL");
        jobAndFlowStmt = jdbc.i().prepareStatement(sb.toString());
    }
    
    /**
     * Can be called repeatedly; the nulled fields make later calls do nothing and cause the next
     * check to prepare the statements again.
     */
    public void closeSyncQueuryStatement() {
        if (syncQueryStmt != null) {
            try { syncQueryStmt.close(); } catch (SQLException ignore) {}
            syncQueryStmt = null;
        }
        if (jobNameStmt != null) {
            try { jobNameStmt.close(); } catch (SQLException ignore) {}
            jobNameStmt = null;
        }
        if (jobAndFlowStmt != null) {
            try { jobAndFlowStmt.close(); } catch (SQLException ignore) {}
            jobAndFlowStmt = null;
        }       
    }
    
    public boolean checkDependencySynchronized(String taskUID,
                                               int taskDate,
                                               int taskTime, 
                                               String checkTxDate,
                                               StringBuilder message,
                                               JDBCAccess jdbc,
                                               Set checkTxTaskUids,
                                               StringBuilder depfailTaskUid) {
        // Statements are prepared only when any is missing, so they stay tied to the connection of
        // the call that prepared them; a prepare failure is logged and reported as false without a
        // message.
        if (syncQueryStmt == null || jobNameStmt == null || jobAndFlowStmt == null) {
            try {
                prepareSyncQueryStatement(jdbc);
            } catch (SQLException e) {
                JCSLog.c(JobDependencyCheck.class, e);
                return false;
            }
        }
        
        // Stays true unless a pending row is found, an SQL error occurs, or the recursive check
        // returns false.
        boolean m_bLastResult = true;
        
        ResultSet dependsrs = null;
        ResultSet jobinfo = null;
        ResultSet txs = null;
        try {
            // Parameter binding must follow the shape chosen in prepareSyncQueryStatement, since
            // both depend on the same static flag.
            if (checkByTxDate) {
                syncQueryStmt.setString(1, taskUID);
                syncQueryStmt.setString(2, checkTxDate);
            } else {
                syncQueryStmt.setString(1, taskUID);
                syncQueryStmt.setInt(2, taskDate);
                syncQueryStmt.setInt(3, taskDate);
                syncQueryStmt.setInt(4, taskTime);
            }
            dependsrs = syncQueryStmt.executeQuery();

            // Only the first matching row is examined; one pending task is enough to fail the
            // check.
            if (dependsrs.next()) {
                String depJobUid    = dependsrs.getString("TaskUID");
                String depTxDate    = dependsrs.getString("TxDate");
                String jobAndFlowUid = dependsrs.getString("JobAndFlowUID");

                // Closed before the name lookup runs.
                dependsrs.close();
                dependsrs = null;

                // The JobAndFlowUID of the pending task is bound as the job UID for the name
                // lookup.
                jobNameStmt.setString(1, jobAndFlowUid);
                jobinfo = jobNameStmt.executeQuery();

                if (jobinfo.next()) {
                    String busEntityName = jobinfo.getString(1);

                    String categoryName = jobinfo.getString(2);

                    String jobName = jobinfo.getString(3);

                    message.append("Synchronized Check Failed.\nJob: ");
                    message.append(busEntityName + "::" + categoryName + "." + jobName);
                    message.append(" with TxDate:").append(depTxDate);
                    message.append(" is not SUCCESS");
                    depfailTaskUid.append(jobAndFlowUid);
                } else {
                    message.append("Synchronized Check Failed.\nTask:").append(depJobUid).append(" with TxDate:").append(depTxDate);
                    message.append(" is not SUCCESS");
                    depfailTaskUid.append(jobAndFlowUid);
                }

                m_bLastResult = false;
            }
            if (jobinfo != null) {
                jobinfo.close();
                jobinfo = null;
            }

            // Recursion happens only when multilevel checking is on and this level passed.
            if (checkMultilevel == false || m_bLastResult == false) {
                return m_bLastResult;
            }
            
            // Both statement shapes take the same single parameter, so the binding is identical.
            if (fullScan) {
                jobAndFlowStmt.setString(1, taskUID);
            } else {
                jobAndFlowStmt.setString(1, taskUID);
            }            
            txs = jobAndFlowStmt.executeQuery();
            // Only the first linked JobAndFlowUID is followed to the next level.
            if (txs.next()) {
                String next = txs.getString("JobAndFlowUID");
                // checkTxTaskUids records visited UIDs: starting at A with an empty set, B is
                // added and checked, then A is added if B leads back to A, and when A leads to B
                // again the set already holds B and the walk ends with true.
                if (checkTxTaskUids.contains(next)) { // avoid loop in dependency
                    return m_bLastResult;
                } else {
                    checkTxTaskUids.add(next);
                }
                txs.close();
                txs = null;
                // The recursive call shares the date, time, TxDate, message builders, connection
                // and visited set, and its result replaces this level's result; depth is bounded
                // by the number of distinct UIDs because each is added before recursing.
                m_bLastResult = checkDependencySynchronized(next, 
                                                            taskDate, 
                                                            taskTime,
                                                            checkTxDate, 
                                                            message, 
                                                            jdbc,
                                                            checkTxTaskUids,
                                                            depfailTaskUid);
            }
        } catch (SQLException e) {
            // The exception is logged rather than thrown, and the check counts as not
            // synchronized.
            JCSLog.c(JobDependencyCheck.class, e);
            m_bLastResult = false;
        } finally {
            // Runs on every exit, including the early returns inside the try, closing whichever
            // result sets are still open.
            if (dependsrs != null) {
                try { dependsrs.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            if (jobinfo != null) {
                try { jobinfo.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            if (txs != null) {
                try { txs.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
        }
        return m_bLastResult;
    }
    
    /**
     * Collects the exclusive (blocking) dependency rules of both jobs and lets the
     * resource manager decide on them.
     * @param curJobUid task whose own dependency rules are read
     * @param taskUid job whose dependent jobs' rules are read
     * @param buffer detected message
     * @return true if no blocking rule applies or the resource manager allows the run
     */
    public static synchronized boolean checkDepExclude(String curJobUid, String taskUid, StringBuilder buffer) {
        // Lazily builds the SQL strings, including syncRuleSql and reverseRuleSql used here.
        if (depQuerySql == null) {
            initialize();
        }
        
        JDBCAccess jdbc = null;
        String syncStatus = null;
        ResultSet depRs = null;
        ResultSet reverseRs = null;
        
        // Same wait loop as checkJobDependency: no retry limit, 2-second pause, interrupts only
        // logged.
        while (true) {            
            jdbc = ConnectionPool.c().a(JobDependencyCheck.class);
            if (jdbc.f()) {
                break;
            } else {
                ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
                jdbc = null;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                JCSLog.c(2, JobDependencyCheck.class, "Interrupted.");
            }
        }    
        
        // depJobUids gathers the current task's exclusive dependencies and cbJobUids the jobs
        // whose rules depend exclusively on taskUid.
        List<String> depJobUids = new ArrayList<String>();
        List<String> cbJobUids  = new ArrayList<String>();

        PreparedStatement ps = null;
        PreparedStatement rps = null;
        try {
            ps = jdbc.i().prepareStatement(JobDependencyCheck.syncRuleSql);
            ps.setString(1, curJobUid);
            depRs  = ps.executeQuery();
            
            // The first character of Synchronized is read as a digit, and a null or non-digit
            // gives 0; bit 2 marks an exclusive rule, so "3" gives 3 & 2 = 2 and is kept, while
            // "1" gives 0 and is skipped.
            while (depRs.next()) {
                syncStatus = depRs.getString("Synchronized");
                int statusFlag = 0;
                if (syncStatus != null) {
                    char c = syncStatus.charAt(0);
                    if (c < '0' || c > '9') {
                        statusFlag = 0;
                    } else {
                        statusFlag = c - '0';
                    }
                }
                if ((statusFlag & 2) == 2) {
                    depJobUids.add(depRs.getString("DepJobUID"));
                }
            }
            depRs.close();
            depRs = null;
            ps.close();
            ps = null;
            
            rps = jdbc.i().prepareStatement(JobDependencyCheck.reverseRuleSql);
            rps.setString(1, taskUid);
            reverseRs = rps.executeQuery();
            
            // Same flag decoding applied to the reverse rules, collecting the dependent task's
            // JobAndFlowUID.
            while (reverseRs.next()) {
                syncStatus = reverseRs.getString("Synchronized");
                int statusFlag = 0;
                if (syncStatus != null) {
                    char c = syncStatus.charAt(0);
                    if (c < '0' || c > '9') {
                        statusFlag = 0;
                    } else {
                        statusFlag = c - '0';
                    }
                }
                if ((statusFlag & 2) == 2) {
                    cbJobUids.add(reverseRs.getString("JobAndFlowUID"));
                }
            }  
            reverseRs.close();
            reverseRs = null;
            rps.close();
            rps = null;
            
        } catch (SQLException e) {
            // The error is logged and the run is not allowed.
            JCSLog.c(JobDependencyCheck.class, e);
            return false;
        } finally {
            if (depRs != null) {
                try { depRs.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            if (reverseRs != null) {
                try { reverseRs.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            if (ps != null) {
                try { ps.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            if (rps != null) {
                try { rps.close(); } catch (SQLException e) { JCSLog.c(JobDependencyCheck.class, e); }
            }
            // The pooled handle is passed back on every exit, including the false return after an
            // SQL error.
            ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
        }
        
        // ResourceManager.a().a is consulted only when at least one exclusive rule was found, and
        // its boolean becomes the result; with both lists empty the run is allowed.
        if (depJobUids.size() > 0 || cbJobUids.size() > 0) {
            return ResourceManager.a().a(taskUid, depJobUids, cbJobUids, buffer);
        }
        return true;
    }

    /**
     * Failures are logged and not thrown, so a failed write never changes the dependency check
     * result that triggered it.
     */
    private static void updateTaskDependencyRuleExplain(String taskUID,
                                                        String depJobUID,
                                                        boolean depCheckResult,
                                                        String ruleExplain) {
        JDBCAccess jdbc = null;
        PreparedStatement ps = null;
        while (true) {
            jdbc = ConnectionPool.c().a(JobDependencyCheck.class);
            if (jdbc.f()) {
                break;
            } else {
                ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
                jdbc = null;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                JCSLog.c(2, JobDependencyCheck.class,
                                  "Interrupted.");
            }
        }

        try {
            ps = jdbc.i().prepareStatement("UPDATE taskdependencyrule " +
                            "SET rulepass=?, ruleexplain=? " +
                            "WHERE taskuid = ? AND depjobuid = ?;");
            // The check result is stored as "1" for pass and "0" for fail, alongside the
            // explanation already capped at 2048 characters.
            ps.setString(1, (depCheckResult ? "1" : "0"));
            ps.setString(2, ruleExplain);
            ps.setString(3, taskUID);
            ps.setString(4, depJobUID);
            ps.executeUpdate();
        } catch (SQLException e) {
            JCSLog.c(JobDependencyCheck.class, e);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    JCSLog.c(JobDependencyCheck.class, e);
                }
                ps = null;
            }
            // Released in finally so the handle goes back even when the update fails.
            ConnectionPool.c().a(JobDependencyCheck.class, jdbc);
            jdbc = null;
        }
    }
}
