/*
 * Builds task status report rows for current and logged task runs. Each retrieve method assembles
 * a filtered SQL query from a ReportSearchDTO and runs it on the caller's connection. It then
 * drops rows the current user may not view or whose alias-resolved domain, agent or frequency name
 * does not match, and passes each kept row as a field map to convertToDTO. convertToDTO appends
 * rows to the caller's list: one TaskStatusReportVO per dependent job found for that task, or a
 * single one when there are none. The three dependency maps come from the caller, keyed by task
 * uid, job uid, and task uid plus job uid, and are only read here.
 */
package com.lanmeren.trinity.lib.report;

import com.lanmeren.trinity.lib.api.AccessRightAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.report.vo.TaskStatusReportVO;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.model.report.ReportSearchDTO;
import com.lanmeren.trinity.web.model.report.TaskStatusDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed component whose four injected collaborators are shared by every call; no per-call
 * state is kept in fields.
 */
@Component
public class TaskStatus {

    /**
     * Resolves domain, agent and frequency names from their uids in the context of the row's
     * business entity, on the same connection as the report query.
     */
    @Autowired
    private AliasInfo aliasInfo;

    /**
     * Supplies the user whose view right is checked; it is asked again for every result row.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;

    /**
     * Decides per job uid whether that user holds AccessRightUtil.RIGHT_VIEW; rows failing the
     * check are skipped before they are numbered.
     */
    @Autowired
    private AccessRightAPI accessRightAPI;
    /**
     * Maps status and task type codes to display values, and computes and formats elapsed time
     * from separate date and time integers.
     */
    @Autowired
    private ReportUtil reportUtil;

    /**
     * Appends current task runs matching searchDTO to list. Numbering continues from recordCount:
     * with 0 passed in, the first kept row gets no 1, and the increments act on this method's own
     * Integer copy. The connection is neither closed nor committed here, because the caller owns
     * it. SQL or other failures are printed and swallowed, so list keeps any rows added before the
     * failure.
     */
    public void retrieveCurrentTask(Connection con,
                                    List<TaskStatusReportVO> list,
                                    Integer recordCount,
                                    ReportSearchDTO searchDTO,
                                    Map<String, Vector<Map<String, Object>>> getDependJobUIDMap,
                                    Map<String, Map<String, Object>> getDependJobTaskMap,
                                    Map<String, Map<String, Object>> getRecordInfoMap) {
        // Unboxed at the if below, so a null job status throws NullPointerException before any SQL
        // runs; true selects jobs with activate '1', false those with '0'.
        Boolean activate = searchDTO.getJobStatus();
        // Values placed inside SQL literals are quote-escaped first. An empty string means no
        // filter for that field, while a null reaches equals below and throws.
        String txdate1 = escapeSql(searchDTO.getStartTxDate());
        String txdate2 = escapeSql(searchDTO.getEndTxDate());
        String tasktime1 = escapeSql(searchDTO.getStartExecutionDate());
        String tasktime2 = escapeSql(searchDTO.getEndExecutionDate());
        String entityname = escapeSql(searchDTO.getEntityName());
        String catename = escapeSql(searchDTO.getCategoryName());
        String jobname = escapeSql(searchDTO.getJobName());
        // Not escaped because these never enter the SQL; each is either "%" for any value or an
        // exact name compared with equals after alias resolution, so a pattern such as "AB%" is
        // not treated as a wildcard.
        String domain = searchDTO.getDomainName();
        String agent = searchDTO.getAgentName();
        String frequency = searchDTO.getFrequencyName();
        // Each getter that returns false excludes one status code from the query; with all of them
        // true no status condition is added.
        TaskStatusDTO taskStatusDTO = searchDTO.getTaskStatus();

        // Left joins run from task through job and category to business entity. The j.activate
        // condition is always added, so a task whose job uid has no job row never appears.
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT be.busentityname as busentityname, be.busentityuid as busentityuid, jc.categoryname as categoryname, j.jobname as jobname, t.runningcount as runningcount,");
        // The tasktype column is the literal 'X' for every row, so getTaskTypeValue below always
        // receives 'X', whichever of the three types in the WHERE clause the task has.
        sql.append(" 'X' as tasktype, t.flowuid as flowuid,\n");
        sql.append("t.jcsstatus as jcsstatus, t.taskstatus as taskstatus, t.bypasserror as bypasserror, t.frequencyuid as frequencyuid,");
        sql.append("t.txdate as txdate, t.taskdate AS taskdate, t.tasktime AS tasktime,");
        sql.append("t.taskstatus, t.runningcount, t.startdate AS startdate, t.starttime AS starttime, ");
        sql.append("t.enddate AS enddate, t.endtime AS endtime, t.reason, t.taskuid as taskuid, t.jobandflowuid as jobuid, j.domainuid as domainuid, j.agentuid as agentuid, j.frequencyuid as jfrequencyuid");
        sql.append(" FROM task t");
        sql.append("   LEFT JOIN job j ON t.jobandflowuid = j.jobuid");
        sql.append("   LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid");
        sql.append("   LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid");
        sql.append("   LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid");
        sql.append("  WHERE t.tasktype In ('J', 'X', 'Y')");

        if (activate) {
            sql.append(" AND j.activate = '").append(1).append("'");
        } else {
            sql.append(" AND j.activate = '").append(0).append("'");
        }
        // Transaction date bounds: only a start gives >=, only an end gives <=, both give an
        // inclusive range, and neither adds nothing.
        if (txdate2.equals("")) {
            if (!txdate1.equals("")) {
                sql.append(" AND t.txdate >= '").append(txdate1).append("'");
            }
        } else {
            if (txdate1.equals("")) {
                sql.append(" AND t.txdate <= '").append(txdate2).append("'");
            } else {
                sql.append(" AND (t.txdate >= '").append(txdate1).append("'");
                sql.append(" AND t.txdate <='").append(txdate2).append("')");
            }
        }
        // Builds one string per row from the date formatted with '99999999' followed by the time
        // formatted with '000000', and compares it with the quoted search value. A start bound
        // tests the start date-time and an end bound tests the end date-time, so with both a task
        // must start at or after the first and end at or before the second.
        if (tasktime2.equals("")) {
            if (!tasktime1.equals("")) {
                sql.append(" AND (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >= '").append(tasktime1 + "')");
            }
        } else {
            if (tasktime1.equals("")) {
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <= '").append(tasktime2 + "')");
            } else {
                sql.append(" AND ( (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >='").append(tasktime1 + "')");
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <='").append(tasktime2 + "')").append(")");
            }
        }
        // A '%' anywhere switches to LIKE, so "ABC%" matches every name beginning with ABC while
        // "ABC" must match exactly; category and job name below follow the same rule.
        if (!entityname.equals("")) {
            if (entityname.indexOf("%") == -1) {
                sql.append(" AND be.busentityname = '").append(entityname).append("'");
            } else {
                sql.append(" AND be.busentityname LIKE '").append(entityname).append("'");
            }
        }
        if (!catename.equals("")) {
            if (catename.indexOf("%") == -1) {
                sql.append(" AND jc.categoryname = '").append(catename).append("'");
            } else {
                sql.append(" AND jc.categoryname LIKE '").append(catename).append("'");
            }
        }
        if (!jobname.equals("")) {
            if (jobname.indexOf("%") == -1) {
                sql.append(" AND j.jobname = '").append(jobname).append("'");
            } else {
                sql.append(" AND j.jobname LIKE '").append(jobname).append("'");
            }
        }
        // Example: with only success and error enabled, six <> conditions are added and only 'S'
        // and 'E' rows, plus rows with any other code, remain.
        if (!taskStatusDTO.getRunning()) {
            sql.append(" AND t.taskstatus <> '").append("R").append("'");
        }
        if (!taskStatusDTO.getSuccess()) {
            sql.append(" AND t.taskstatus <> '").append("S").append("'");
        }
        if (!taskStatusDTO.getError()) {
            sql.append(" AND t.taskstatus <> '").append("E").append("'");
        }
        if (!taskStatusDTO.getTimeOut()) {
            sql.append(" AND t.taskstatus <> '").append("T").append("'");
        }
        if (!taskStatusDTO.getWaiting()) {
            sql.append(" AND t.taskstatus <> '").append("W").append("'");
        }
        if (!taskStatusDTO.getRetry()) {
            sql.append(" AND t.taskstatus <> '").append("X").append("'");
        }
        if (!taskStatusDTO.getPending()) {
            sql.append(" AND t.taskstatus <> '").append("P").append("'");
        }
        if (!taskStatusDTO.getOmit()) {
            sql.append(" AND t.taskstatus <> '").append("O").append("'");
        }

        // Sorts by the output aliases; rows are numbered in this order because numbers are
        // assigned as rows are read.
        sql.append("  ORDER BY busentityname, categoryname, jobname, txdate, taskdate, tasktime");

        Statement s = null;
        ResultSet r = null;
        try {
            // The result set is not closed on its own; under JDBC rules closing the statement in
            // the finally block closes it too.
            s = con.createStatement();
            r = s.executeQuery(sql.toString());
            while (r.next()) {
                String jobuid = r.getString("jobuid");
                User user = authenticationProvider.getUser();
                // Denied rows are skipped before recordCount is incremented, so the numbers of the
                // reported rows stay consecutive.
                if (!accessRightAPI.checkRight(jobuid, user, AccessRightUtil.RIGHT_VIEW)) {
                    continue;
                }
                String domainuid = r.getString("domainuid");
                String agentuid = r.getString("agentuid");
                String frequencyuid = r.getString("jfrequencyuid");
                String busentityuid = r.getString("busentityuid");
                // Three lookups per row on the same connection while this result set is still
                // open.
                String domainname = aliasInfo.getDomainNameByAlias(con, domainuid, busentityuid);
                String agentname = aliasInfo.getAgentNameByAlias(con, agentuid, busentityuid);
                String frequencyname = aliasInfo.getFrequencyNameByAlias(con, frequencyuid, busentityuid);

                // "%" accepts any name; otherwise equals needs an exact, case-sensitive match, so
                // a null resolved name never matches a specific filter.
                if ((domain.equals("%") || domain.equals(domainname)) &&
                        (agent.equals("%") || agent.equals(agentname)) &&
                        (frequency.equals("%") || frequency.equals(frequencyname))) {
                    // Field map handed to convertToDTO, which casts each entry back: "no" and
                    // "count" must be Integer and the other entries String, so runningcount must
                    // come back from getObject as an Integer.
                    Map<String, Object> job = new HashMap<>();
                    // Pre-increment: with recordCount at 4, the next kept row gets 5.
                    job.put("no", ++recordCount);
                    job.put("busEntity", r.getObject("busentityname"));
                    job.put("category", r.getObject("categoryname"));
                    job.put("jobName", r.getObject("jobname"));
                    job.put("frequency", frequencyname);
                    job.put("attachAgent", agentname);
                    // Current runs map the stored JCS status code; historical rows use a fixed
                    // label instead.
                    job.put("jcsStatus", reportUtil.getJcsStatusValue(r.getString("jcsstatus")));
                    job.put("taskType", reportUtil.getTaskTypeValue(r.getString("tasktype")));
                    job.put("taskStatus", reportUtil.getTaskStatusValue(r.getString("taskstatus")));
                    job.put("txDate", r.getString("txdate"));
                    // Dates and times are read as separate integers, and getInt returns 0 for SQL
                    // NULL, so a run without end values passes zeros here and to the elapsed-time
                    // calculation.
                    job.put("taskDateTime", StrUtil.getDateTime(r.getInt("taskdate"), r.getInt("tasktime")));
                    job.put("startDateTime", StrUtil.getDateTime(r.getInt("startdate"), r.getInt("starttime")));
                    job.put("endDateTime", StrUtil.getDateTime(r.getInt("enddate"), r.getInt("endtime")));
                    job.put("elapsedTime", reportUtil.getElapsedString(reportUtil.getElapsedTime(r.getInt("startdate"), r.getInt("starttime"), r.getInt("enddate"), r.getInt("endtime"))));
                    job.put("count", r.getObject("runningcount"));
                    // Dependents are found by this run's task uid; a null or empty result yields a
                    // single row without dependency fields.
                    Vector<Map<String, Object>> recordDepJob = getDependJobUIDMap.get(r.getString("taskuid"));
                    convertToDTO(con, list, recordDepJob, job, getDependJobTaskMap, getRecordInfoMap);
                }
            }
        } catch (SQLException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); } finally {
            // Errors on close are ignored; the connection stays open for the caller.
            if (s != null) try { s.close(); } catch (SQLException e) { }
        }
    }

    /**
     * Same row flow as retrieveCurrentTask over logged runs. The query is a UNION ALL of three
     * branches from generateHistoricalSql, and every kept row is labelled "Historical". Numbering,
     * connection ownership and error handling follow the same rules as the current-task method.
     */
    public void retrieveHistoricalTask(Connection con,
                                       List<TaskStatusReportVO> list,
                                       Integer recordCount,
                                       ReportSearchDTO searchDTO,
                                       Map<String, Vector<Map<String, Object>>> getDependJobUIDMap,
                                       Map<String, Map<String, Object>> getDependJobTaskMap,
                                       Map<String, Map<String, Object>> getRecordInfoMap){

        // Same inputs and null rules as in retrieveCurrentTask; activate is unboxed again when
        // passed to the primitive parameter of generateHistoricalSql.
        Boolean activate = searchDTO.getJobStatus();
        String txdate1 = escapeSql(searchDTO.getStartTxDate());
        String txdate2 = escapeSql(searchDTO.getEndTxDate());
        String tasktime1 = escapeSql(searchDTO.getStartExecutionDate());
        String tasktime2 = escapeSql(searchDTO.getEndExecutionDate());
        String entityname = escapeSql(searchDTO.getEntityName());
        String catename = escapeSql(searchDTO.getCategoryName());
        String jobname = escapeSql(searchDTO.getJobName());
        String domain = searchDTO.getDomainName();
        String agent = searchDTO.getAgentName();
        String frequency = searchDTO.getFrequencyName();
        TaskStatusDTO taskStatusDTO = searchDTO.getTaskStatus();

        StringBuffer sql = new StringBuffer();
        // The outer SELECT wraps the union, named data, so that one ORDER BY sorts all three
        // branches by their shared column aliases.
        sql.append("SELECT * FROM ( \n");
        // The first literal becomes the displayed tasktype and the second filters
        // tasklog.tasktype, so log types J, F and D are shown as J, X and Y. All branches come
        // from one method and so have identical columns in the same order, as UNION ALL needs.
        sql = generateHistoricalSql(sql, txdate1, txdate2, tasktime1, tasktime2, entityname,
                catename, jobname, activate, taskStatusDTO, "J", "J");
        sql.append("\n UNION ALL \n");
        sql = generateHistoricalSql(sql, txdate1, txdate2, tasktime1, tasktime2, entityname,
                catename, jobname, activate, taskStatusDTO, "X", "F");
        sql.append("\n UNION ALL \n");
        sql = generateHistoricalSql(sql, txdate1, txdate2, tasktime1, tasktime2, entityname,
                catename, jobname, activate, taskStatusDTO, "Y", "D");
        sql.append("\n ) AS data\n");
        sql.append("  ORDER BY busentityname, categoryname, jobname, txdate, taskdate, tasktime\n");

        Statement s = null;
        ResultSet r = null;
        try {
            s = con.createStatement();
            r = s.executeQuery(sql.toString());
            while (r.next()) {
                String jobuid = r.getString("jobuid");
                User user = authenticationProvider.getUser();
                if (!accessRightAPI.checkRight(jobuid, user, AccessRightUtil.RIGHT_VIEW)) {
                    continue;
                }
                String domainuid = r.getString("domainuid");
                String agentuid = r.getString("agentuid");
                String frequencyuid = r.getString("jfrequencyuid");
                String busentityuid = r.getString("busentityuid");
                String domainname = aliasInfo.getDomainNameByAlias(con, domainuid, busentityuid);
                String agentname = aliasInfo.getAgentNameByAlias(con, agentuid, busentityuid);
                String frequencyname = aliasInfo.getFrequencyNameByAlias(con, frequencyuid, busentityuid);
                if ((domain.equals("%") || domain.equals(domainname)) &&
                        (agent.equals("%") || agent.equals(agentname)) &&
                        (frequency.equals("%") || frequency.equals(frequencyname))) {
                    // Bind record
                    Map<String, Object> job = new HashMap<>();
                    job.put("no", ++recordCount);
                    job.put("busEntity", r.getObject("busentityname"));
                    job.put("category", r.getObject("categoryname"));
                    job.put("jobName", r.getObject("jobname"));
                    job.put("frequency", frequencyname);
                    job.put("attachAgent", agentname);
                    // The historical query selects no jcsstatus column, so a fixed label stands in
                    // the JCS status field.
                    job.put("jcsStatus", "Historical");
                    // Receives the branch literal J, X or Y.
                    job.put("taskType", reportUtil.getTaskTypeValue(r.getString("tasktype")));
                    job.put("taskStatus", reportUtil.getTaskStatusValue(r.getString("taskstatus")));
                    job.put("txDate", r.getString("txdate"));
                    job.put("taskDateTime", StrUtil.getDateTime(r.getInt("taskdate"), r.getInt("tasktime")));
                    job.put("startDateTime", StrUtil.getDateTime(r.getInt("startdate"), r.getInt("starttime")));
                    job.put("endDateTime", StrUtil.getDateTime(r.getInt("enddate"), r.getInt("endtime")));
                    job.put("elapsedTime", reportUtil.getElapsedString(reportUtil.getElapsedTime(r.getInt("startdate"), r.getInt("starttime"), r.getInt("enddate"), r.getInt("endtime"))));
                    job.put("count", r.getObject("runningcount"));
                    Vector<Map<String, Object>> recordDepJob = getDependJobUIDMap.get(r.getString("taskuid"));
                    convertToDTO(con, list, recordDepJob, job, getDependJobTaskMap, getRecordInfoMap);
                }
            }

        }catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (s != null) try { s.close(); } catch (SQLException e) { }
        }
    }

    /**
     * Appends one SELECT branch of the historical union to sql and returns the same buffer.
     * showTaskStatus becomes the literal tasktype column and whereTaskStatus restricts
     * tasklog.tasktype. The filters mirror retrieveCurrentTask, but test tasklog for the
     * transaction date and taskjoblog for execution times and status.
     */
    private StringBuffer generateHistoricalSql(StringBuffer sql, String txdate1, String txdate2,
                                               String tasktime1, String tasktime2, String entityname, String catename, String jobname, boolean activate, TaskStatusDTO taskStatusDTO, String showTaskStatus, String whereTaskStatus) {

        // DISTINCT removes duplicate rows within this branch only; UNION ALL keeps duplicates
        // across branches.
        sql.append("SELECT distinct be.busentityname as busentityname, be.busentityuid as busentityuid, jc.categoryname as categoryname, j.jobname as jobname, t.runningcount as runningcount,\n");
        sql.append(" '").append(showTaskStatus).append("' as tasktype, t.flowuid as flowuid,\n");
        // Status comes from taskjoblog.jobstatus, while transaction, task date and task time come
        // from tasklog; start and end come from taskjoblog.
        sql.append(" t.jobstatus as taskstatus, tg.bypasserror as bypasserror, j.frequencyuid as frequencyuid,tg.taskdate as taskdate,tg.tasktime as tasktime,\n");
        sql.append(" tg.txdate as txdate, t.startdate AS startdate, t.starttime AS starttime, t.enddate AS enddate, t.endtime AS endtime,\n");
        sql.append(" t.taskuid as taskuid, t.jobuid as jobuid, j.domainuid as domainuid, j.agentuid as agentuid, j.frequencyuid as jfrequencyuid\n");
        sql.append(" FROM taskjoblog t\n");
        sql.append(" LEFT JOIN job j ON t.jobuid = j.jobuid\n");
        sql.append(" LEFT JOIN jobcategory jc ON j.categoryuid = jc.categoryuid\n");
        sql.append(" LEFT JOIN busentitycategory bec ON jc.categoryuid = bec.categoryuid\n");
        sql.append(" LEFT JOIN busentity be ON bec.busentityuid = be.busentityuid\n");
        // Although this is a left join, a matching tasklog row is required in effect: the WHERE
        // tests tg.tasktype, which is NULL when no row matches.
        sql.append(" LEFT JOIN tasklog tg ON tg.taskuid = t.taskuid\n");
        sql.append(" WHERE tg.tasktype = '").append(whereTaskStatus).append("'\n");
        sql.append(" AND j.activate = '").append(activate?"1":"0").append("'\n");
        // Same four-way transaction date logic as the current query, applied to tg.txdate.
        if (txdate2.equals("")) {
            if (!txdate1.equals("")) {
                sql.append(" AND tg.txdate >= '").append(txdate1).append("'");
            }
        } else if (txdate1.equals("")) {
            sql.append(" AND tg.txdate <= '").append(txdate2).append("'");
        } else {
            sql.append(" AND (tg.txdate >= '").append(txdate1).append("'");
            sql.append(" AND tg.txdate <='").append(txdate2).append("')");
        }
        // Execution window on the taskjoblog start and end columns, built the same way as for
        // current tasks.
        if (tasktime2.equals("")) {
            if (!tasktime1.equals("")) {
                sql.append(" AND (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >= '").append(tasktime1 + "')");
            }
        } else {
            if (tasktime1.equals("")) {
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <= '").append(tasktime2 + "')");
            } else {
                sql.append(" AND ( (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >='").append(tasktime1 + "')");
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <='").append(tasktime2 + "')").append(")");
            }
        }
        if (!entityname.equals("")) {
            if (entityname.indexOf("%") == -1) {
                sql.append(" AND be.busentityname = '").append(entityname).append("'");
            } else {
                sql.append(" AND be.busentityname LIKE '").append(entityname).append("'");
            }
        }
        if (!catename.equals("")) {
            if (catename.indexOf("%") == -1) {
                sql.append(" AND jc.categoryname = '").append(catename).append("'");
            } else {
                sql.append(" AND jc.categoryname LIKE '").append(catename).append("'");
            }
        }
        if (!jobname.equals("")) {
            if (jobname.indexOf("%") == -1) {
                sql.append(" AND j.jobname = '").append(jobname).append("'");
            } else {
                sql.append(" AND j.jobname LIKE '").append(jobname).append("'");
            }
        }
        // The eight status exclusions act on t.jobstatus with the same codes as the current query.
        if (!taskStatusDTO.getRunning()) {
            sql.append(" AND t.jobstatus <> '").append("R").append("'");
        }
        if (!taskStatusDTO.getSuccess()) {
            sql.append(" AND t.jobstatus <> '").append("S").append("'");
        }
        if (!taskStatusDTO.getError()) {
            sql.append(" AND t.jobstatus <> '").append("E").append("'");
        }
        if (!taskStatusDTO.getTimeOut()) {
            sql.append(" AND t.jobstatus <> '").append("T").append("'");
        }
        if (!taskStatusDTO.getWaiting()) {
            sql.append(" AND t.jobstatus <> '").append("W").append("'");
        }
        if (!taskStatusDTO.getRetry()) {
            sql.append(" AND t.jobstatus <> '").append("X").append("'");
        }
        if (!taskStatusDTO.getPending()) {
            sql.append(" AND t.jobstatus <> '").append("P").append("'");
        }
        if (!taskStatusDTO.getOmit()) {
            sql.append(" AND t.jobstatus <> '").append("O").append("'");
        }
        // Returns the buffer it received, so the caller's reassignment keeps the same object.
        return sql;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private String escapeSql(String value) {
        // Null stays null, so the callers' equals checks throw on it; for example, a'b becomes
        // a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends the report rows for one task to list and returns that same list. Each dependent in
     * deprecs yields a row that repeats the task's fields plus that dependent's fields; with none,
     * one row of task fields only is added. depJobTaskMap is looked up by dependent job uid, and
     * recordInfoMap by task uid concatenated with job uid.
     */
    public List<TaskStatusReportVO> convertToDTO(Connection con,
                                                 List<TaskStatusReportVO> list,
                                                 Vector<Map<String, Object>> deprecs,
                                                 Map<String, Object> job,
                                                 Map<String, Map<String, Object>> depJobTaskMap,
                                                 Map<String, Map<String, Object>> recordInfoMap){
        // Null and empty both take the else branch.
        if(deprecs !=null && deprecs.size()>0){
            for (int i = 0; i < deprecs.size(); i++) {
                TaskStatusReportVO record = new TaskStatusReportVO();
                // These casts require the types the retrieve methods put in: Integer for "no" and
                // "count", String for the rest.
                record.setNo((Integer) job.get("no"));
                record.setBusEntity((String) job.get("busEntity"));
                record.setCategory((String) job.get("category"));
                record.setJobName((String) job.get("jobName"));
                record.setFrequency((String) job.get("frequency"));
                record.setAttachAgent((String) job.get("attachAgent"));
                record.setJcsStatus((String) job.get("jcsStatus"));
                record.setTaskType((String) job.get("taskType"));
                record.setTaskStatus((String) job.get("taskStatus"));
                record.setTxDate((String) job.get("txDate"));
                record.setTaskDateTime((String) job.get("taskDateTime"));
                record.setStartDateTime((String) job.get("startDateTime"));
                record.setEndDateTime((String) job.get("endDateTime"));
                record.setElapsedTime((String) job.get("elapsedTime"));
                record.setCount((Integer) job.get("count"));
                //2.Dependent Job Information
                Map<String, Object> deprec = deprecs.get(i);
                String depjobuid = (String) deprec.get("jobuid");

                //3.Information of the tasks corresponding to the dependencies
                Map<String, Object> depjobtaskinfo = depJobTaskMap.get(depjobuid);
                String deptaskuid = (String) depjobtaskinfo.get("taskuid");
                // The key is a plain concatenation without a separator; for example, task uid T1
                // and job uid J2 give "T1J2". A missing entry throws at the first read below.
                Map<String, Object> djrecinfo = recordInfoMap.get(deptaskuid + depjobuid);
                // Sub-number within the parent row; for example, row 3 with two dependents gives
                // "3-1" and "3-2".
                record.setDepNo(job.get("no") + "-" + (i + 1));
                record.setDepBusentity((String) deprec.get("busentityname"));
                record.setDepCategory((String) deprec.get("categoryname"));
                record.setDepJobName((String) deprec.get("jobname"));
                // Takes the parent task's running count, not a value from the dependency maps.
                record.setDepCount((Integer) job.get("count"));
                record.setDepTxDate((String) deprec.get("txdate"));
                // Missing keys default to 0 before the elapsed-time and formatting calls; the
                // values must be Integer for the casts.
                Integer djtaskdate = (Integer) depjobtaskinfo.getOrDefault("taskdate", 0);
                Integer djtasktime = (Integer) depjobtaskinfo.getOrDefault("tasktime", 0);
                Integer djstartdate = (Integer) depjobtaskinfo.getOrDefault("startdate", 0);
                Integer djstarttime = (Integer) depjobtaskinfo.getOrDefault("starttime", 0);
                Integer djenddate = (Integer) depjobtaskinfo.getOrDefault("enddate", 0);
                Integer djendtime = (Integer) depjobtaskinfo.getOrDefault("endtime", 0);
                long djet = reportUtil.getElapsedTime(djstartdate, djstarttime, djenddate, djendtime);
                // Joins convertDate and convertTime with a space, unlike the task's own fields,
                // which use StrUtil.getDateTime.
                record.setDepTaskDateTime(reportUtil.convertDate(djtaskdate) + " " + reportUtil.convertTime(djtasktime));
                record.setDepStartDateTime(reportUtil.convertDate(djstartdate) + " " + reportUtil.convertTime(djstarttime));
                record.setDepEndDateTime(reportUtil.convertDate(djenddate) + " " + reportUtil.convertTime(djendtime));
                record.setDepElapsedTime(reportUtil.getElapsedString(djet));
                // The dependent task's jobstatus code is mapped the same way as the main status.
                record.setDepTaskStatus(reportUtil.getTaskStatusValue((String) depjobtaskinfo.get("jobstatus")));
                // Counters must be Long; a missing key yields null.
                record.setDepReadRecord((Long) djrecinfo.get("read"));
                record.setDepInsertRecord((Long) djrecinfo.get("insert"));
                record.setDepUpdateRecord((Long) djrecinfo.get("update"));
                record.setDepDeleteRecord((Long) djrecinfo.get("delete"));
                record.setDepError1Record((Long) djrecinfo.get("error1"));
                record.setDepError2Record((Long) djrecinfo.get("error2"));
                record.setDepError3Record((Long) djrecinfo.get("error3"));
                list.add(record);
            }
        }else {
            // No dependents: the dependency fields of the record stay unset.
            TaskStatusReportVO record = new TaskStatusReportVO();
            record.setNo((Integer) job.get("no"));
            record.setBusEntity((String) job.get("busEntity"));
            record.setCategory((String) job.get("category"));
            record.setJobName((String) job.get("jobName"));
            record.setFrequency((String) job.get("frequency"));
            record.setAttachAgent((String) job.get("attachAgent"));
            record.setJcsStatus((String) job.get("jcsStatus"));
            record.setTaskType((String) job.get("taskType"));
            record.setTaskStatus((String) job.get("taskStatus"));
            record.setTxDate((String) job.get("txDate"));
            record.setTaskDateTime((String) job.get("taskDateTime"));
            record.setStartDateTime((String) job.get("startDateTime"));
            record.setEndDateTime((String) job.get("endDateTime"));
            record.setElapsedTime((String) job.get("elapsedTime"));
            record.setCount((Integer) job.get("count"));
            list.add(record);
        }
        // Returns the list it received; the retrieve methods ignore this value and rely on the
        // additions.
        return list;
    }

}
