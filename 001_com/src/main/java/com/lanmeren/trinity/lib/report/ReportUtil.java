/*
 * Helpers for task reports: adjustSearchDTO normalizes a search form in place, and
 * getWhereStringBuffer then turns that form into SQL filter and sort text, which it appends to a
 * buffer the caller supplies. The execution-time bounds passed between the two are strings in the
 * form that getTaskTime builds, so adjustSearchDTO has to run first. The other methods turn
 * integer dates (yyyyMMdd) and times (HHmmss) into display text or elapsed milliseconds, and map
 * one-letter status and type codes to labels or column names. The class has no fields, so one
 * shared instance can serve every caller.
 */
package com.lanmeren.trinity.lib.report;

import com.lanmeren.trinity.web.model.report.ReportSearchDTO;
import com.lanmeren.trinity.web.model.report.TaskStatusDTO;

import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.springframework.stereotype.Component;

@Component
public class ReportUtil {

    /**
     * Changes searchDTO in place. The agent name must be non-null. The virtual suffix is stripped
     * only when it does not sit at index 0, and trim() then drops any surrounding spaces.
     */
    public void adjustSearchDTO(ReportSearchDTO searchDTO) {

        // adjust agent name
        String agent = searchDTO.getAgentName();
        if (agent.indexOf(" (Virtual)") > 0) {
            searchDTO.setAgentName(agent.replace(" (Virtual)", "").trim());
        }

        // adjust start/end txdate from UI
        if (searchDTO.getStartTxDate() == null) searchDTO.setStartTxDate("");
        if (searchDTO.getEndTxDate() == null) searchDTO.setEndTxDate("");

        String txdate1 = searchDTO.getStartTxDate();
        String txdate2 = searchDTO.getEndTxDate();

        // An end date with no start becomes a one-day range with start equal to end. A start date
        // with no end stays open-ended.
        if (txdate1.equals("") && !txdate2.equals(""))
            searchDTO.setStartTxDate(txdate2);

        // adjust start/end task Time from UI
        if (searchDTO.getStartExecutionDate() == null) searchDTO.setStartExecutionDate("");
        if (searchDTO.getEndExecutionDate() == null) searchDTO.setEndExecutionDate("");

        String tdate1 = searchDTO.getStartExecutionDate();
        String tdate2 = searchDTO.getEndExecutionDate();

        // The same rule applies to execution dates, but the copy goes only into the local
        // variable, because both fields are overwritten below. Example: start empty and end
        // '2024-05-06 09:05' give ' 20240506 090500' for both.
        if (tdate1.equals("") && !tdate2.equals("")) tdate1 = tdate2;

        String tasktime1 = "";
        String tasktime2 = "";

        if (!tdate1.equals("")) tasktime1 = getTaskTime(tdate1);
        if (!tdate2.equals("")) tasktime2 = getTaskTime(tdate2);

        searchDTO.setStartExecutionDate(tasktime1);
        searchDTO.setEndExecutionDate(tasktime2);
    }

    /**
     * Reads yyyy at 0-3, MM at 5-6, dd at 8-9, HH at 11-12 and mm at 14-15, as in '2024-05-06
     * 09:05'. Input shorter than 16 characters throws StringIndexOutOfBoundsException, and
     * non-digits in the hour or minute throw NumberFormatException. That example returns '
     * 20240506 090500', with seconds always 00. The space before each part lines up with the blank
     * sign position that TO_CHAR leaves before positive numbers in getWhereStringBuffer.
     */
    public String getTaskTime(String tdate) {
        String tasktime = "";

        int hh = Integer.parseInt(tdate.substring(11, 13)); // hour
        int mm = Integer.parseInt(tdate.substring(14, 16)); // minute

        // date
        tasktime = " " + tdate.substring(0, 4)+tdate.substring(5, 7)+tdate.substring(8, 10);

        // time
        String hStr = "";
        String mStr = "";
        String sStr = "00";

        // The parsed hour and minute are padded back to two digits, so 9 becomes '09'.
        if(hh==0) hStr = "00";
        else if(hh<10) hStr = "0" + hh;
        else hStr = "" + hh;

        if(mm==0) mStr = "00";
        else if(mm<10) mStr = "0" + mm;
        else mStr = "" + mm;


        tasktime = tasktime + " " + hStr + mStr + sStr;

        return tasktime;
    }

    /**
     * Returns the second moment minus the first in milliseconds. The result is negative when the
     * second moment is earlier, and 0 when either date is 0. Both calendars use the default time
     * zone. Example: 20240506/235950 to 20240507/10 (00:00:10) gives 20000.
     */
    public long getElapsedTime(int date1, int time1, int date2, int time2) {
        if (date1 == 0 || date2 == 0) {
            return 0L;
        }

        // Integer division splits the packed values: 20240506 gives 2024, 5, 6, and 235950 gives
        // 23, 59, 50.
        int Y1 = date1 / 10000;
        int M1 = (date1 % 10000) / 100;
        int D1 = date1 % 100;
        int h1 = time1 / 10000;
        int m1 = (time1 % 10000) / 100;
        int s1 = time1 % 100;

        int Y2 = date2 / 10000;
        int M2 = (date2 % 10000) / 100;
        int D2 = date2 % 100;
        int h2 = time2 / 10000;
        int m2 = (time2 % 10000) / 100;
        int s2 = time2 % 100;

        // calendar months are zero-based
        GregorianCalendar cal1 = new GregorianCalendar(Y1, M1 - 1, D1, h1, m1, s1);
        GregorianCalendar cal2 = new GregorianCalendar(Y2, M2 - 1, D2, h2, m2, s2);

        // GregorianCalendar is lenient by default, so an out-of-range part such as minute 75 rolls
        // into the next hour instead of throwing.
        long t1 = cal1.getTimeInMillis();
        long t2 = cal2.getTimeInMillis();

        long toffset = t2 - t1;

        return toffset;
    }

    /**
     * Formats milliseconds as hh:mm:ss and drops any remainder below a second; 0 gives an empty
     * string. Hours never wrap into days: 3725000 gives '01:02:05', and 360000000 gives
     * '100:00:00'.
     */
    public String getElapsedString(long t) {
        if (t == 0) return "";

        t = t / 1000; // convert to second

        StringBuffer sbuf = new StringBuffer();
        int s = (int) (t % 60);
        int m = (int) ((t / 60) % 60);
        int h = (int) (t / 3600);

        if (h < 10) sbuf.append("0");
        sbuf.append(h);
        sbuf.append(":");
        if (m < 10) sbuf.append("0");
        sbuf.append(m);
        sbuf.append(":");
        if (s < 10) sbuf.append("0");
        sbuf.append(s);

        return sbuf.toString();
    }

    /**
     * For example, 20240506 becomes '2024-05-06'. The year is not padded, and null gives an empty
     * string.
     */
    public String convertDate(Integer dn) {
        if (dn == null) return "";
        StringBuffer sbuf = new StringBuffer();
        int y = dn.intValue() / 10000;
        int m = (dn.intValue() % 10000) / 100;
        int d = dn.intValue() % 100;
        sbuf.append(y).append("-");
        if (m < 10) sbuf.append("0");
        sbuf.append(m).append("-");
        if (d < 10) sbuf.append("0");
        sbuf.append(d);

        return sbuf.toString();
    }

    /**
     * For example, 90500 becomes '09:05:00'. This is why the hour needs its own zero padding.
     */
    public String convertTime(Integer tn) {
        if (tn == null) return "";
        StringBuffer sbuf = new StringBuffer();
        int h = tn.intValue() / 10000;
        int m = (tn.intValue() % 10000) / 100;
        int s = tn.intValue() % 100;

        if (h < 10) sbuf.append("0");
        sbuf.append(h).append(":");
        if (m < 10) sbuf.append("0");
        sbuf.append(m).append(":");
        if (s < 10) sbuf.append("0");
        sbuf.append(s);

        return sbuf.toString();
    }

    /**
     * Null returns the text 'null', and any unmatched code returns 'Unknown'.
     */
    public String getJcsStatusValue(String jcsstatus) {
        if (jcsstatus == null) return "null";

        if (jcsstatus.equals("W")) return "Waiting";
        else if (jcsstatus.equals("Q")) return "Queuing";
        else if (jcsstatus.equals("N")) return "Normal";
        else if (jcsstatus.equals("S")) return "Suspend";
        else if (jcsstatus.equals("C")) return "Canceled";
        else if (jcsstatus.equals("X")) return "Stopped";
        else if (jcsstatus.equals("H")) return "Historical";
        else return "Unknown";
    }

    /**
     * These letters are the same ones getWhereStringBuffer excludes. Null gives an empty string,
     * and unmatched codes give 'Unknown'.
     */
    public String getTaskStatusValue(String taskstatus) {
        if (taskstatus == null) return "";

        if (taskstatus.equals("R")) return "Running";
        else if (taskstatus.equals("S")) return "Success";
        else if (taskstatus.equals("E")) return "Error";
        else if (taskstatus.equals("T")) return "Timeout";
        else if (taskstatus.equals("W")) return "Waiting";
        else if (taskstatus.equals("X")) return "Retry";
        else if (taskstatus.equals("P")) return "Pending";
        else if (taskstatus.equals("O")) return "Omit";
        else return "Unknown";
    }

    /**
     * tasktype must be non-null, because equals is called on it. Codes other than J, X and Y give
     * lower-case 'unknown'.
     */
    public String getTaskTypeValue(String tasktype) {
        if (tasktype.equals("J")) return "Job";
        else if (tasktype.equals("X")) return "Flow Job";
        else if (tasktype.equals("Y")) return "JobDAG Job";

        return "unknown";
    }

    /**
     * Accepts either a type code or the label getTaskTypeValue returns for it, so 'X' and 'Flow
     * Job' both select flowtaskuid. Anything else gives 'unknown'.
     */
    public String getTaskUidColumn(String tasktype) throws SQLException {
        if (tasktype.equals("J") || tasktype.equals("Job")) return "taskuid";
        else if (tasktype.equals("X") || tasktype.equals("Flow Job") || tasktype.equals("Y") || tasktype.equals("JobDAG Job"))
            return "flowtaskuid";

        return "unknown";
    }

    /**
     * '2024-05-06' becomes '24-05-06'. replaceAll treats the year as a regular expression and
     * replaces every occurrence of it, not only the first. Strings whose first dash is not at
     * index 4 come back unchanged.
     */
    public String getTwoDigitYear(String date) {
        if (date.indexOf("-") == 4) {
            String year = date.substring(0, 4);
            String syear = year.substring(2, year.length());

            return date.replaceAll(year, syear);
        }

        return date;
    }

    // doubles single quotes so values stay inside SQL string literals
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends a WHERE clause and an ORDER BY to sql and returns the same buffer. The DTO must
     * already have passed through adjustSearchDTO. Entity, category and job names, getJobStatus
     * and getTaskStatus must all be non-null.
     */
    public StringBuffer getWhereStringBuffer(StringBuffer sql, ReportSearchDTO searchDTO, String taskStatus) {
        Boolean activate = searchDTO.getJobStatus();
        String txdate1 = escapeSql(searchDTO.getStartTxDate());
        String txdate2 = escapeSql(searchDTO.getEndTxDate());
        String tasktime1 = escapeSql(searchDTO.getStartExecutionDate());
        String tasktime2 = escapeSql(searchDTO.getEndExecutionDate());
        String entityname = escapeSql(searchDTO.getEntityName());
        String catename = escapeSql(searchDTO.getCategoryName());
        String jobname = escapeSql(searchDTO.getJobName());
        TaskStatusDTO taskStatusDTO = searchDTO.getTaskStatus();

        // With no taskStatus argument, the tx date filter uses alias t and the exclusions compare
        // t.taskstatus. With an argument, the tx date filter uses tg and the exclusions compare
        // t.jobstatus. Execution-time filters always use t.
        String table = (taskStatus == null) ? "t" : "tg";
        String column = (taskStatus == null) ? "taskstatus" : "jobstatus";

        if (taskStatus == null) {
            sql.append("  WHERE t.tasktype In ('J', 'X', 'Y')");
        } else {
            sql.append("WHERE tg.tasktype = '").append(escapeSql(taskStatus)).append("' ");
        }

        // getJobStatus is unboxed here, so a null value throws.
        sql.append(" AND j.activate = '").append((activate) ? "1" : "0").append("' ");
        // Only the bounds that are present are added. When both are present, they are grouped in
        // parentheses as a closed range.
        if (txdate2.equals("")) {
            if (!txdate1.equals(""))
                sql.append(" AND ").append(table).append(".txdate >= '").append(txdate1).append("'");
        } else {
            if (txdate1.equals(""))
                sql.append(" AND ").append(table).append(".txdate <= '").append(txdate2).append("'");
            else {
                sql.append(" AND (").append(table).append(".txdate >= '").append(txdate1).append("'");
                sql.append(" AND ").append(table).append(".txdate <='").append(txdate2).append("')");
            }
        }

        // A start-only bound tests the start date and time, and an end-only bound tests the end.
        // Both together require a start at or after tasktime1 and an end at or before tasktime2.
        // These are string comparisons, so both sides need the same fixed width.
        if (tasktime2.equals("")) {
            if (!tasktime1.equals(""))
                sql.append(" AND (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >= '").append(tasktime1 + "')");
        } else {
            if (tasktime1.equals(""))
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <= '").append(tasktime2 + "')");
            else {
                sql.append(" AND ( (TO_CHAR(t.startdate,'99999999') || TO_CHAR(t.starttime,'000000') >='").append(tasktime1 + "')");
                sql.append(" AND (TO_CHAR(t.enddate,'99999999') || TO_CHAR(t.endtime,'000000') <='").append(tasktime2 + "')").append(")");
            }
        }

        // A value containing % uses LIKE with % as a wildcard, so 'Sales%' matches any entity
        // starting with Sales; otherwise equality is used. Category and job names follow the same
        // rule.
        if (!entityname.equals("")) {
            if (entityname.indexOf("%") == -1)
                sql.append(" AND be.busentityname = '").append(entityname).append("'");
            else
                sql.append(" AND be.busentityname LIKE '").append(entityname).append("'");
        }

        if (!catename.equals("")) {
            if (catename.indexOf("%") == -1)
                sql.append(" AND jc.categoryname = '").append(catename).append("'");
            else
                sql.append(" AND jc.categoryname LIKE '").append(catename).append("'");
        }

        if (!jobname.equals("")) {
            if (jobname.indexOf("%") == -1)
                sql.append(" AND j.jobname = '").append(jobname).append("'");
            else
                sql.append(" AND j.jobname LIKE '").append(jobname).append("'");
        }

        // Each unchecked status adds one <> condition. If every status is checked, nothing is
        // added.
        if (!taskStatusDTO.getRunning())
            sql.append(" AND t.").append(column).append(" <> '").append("R").append("'");
        if (!taskStatusDTO.getSuccess())
            sql.append(" AND t.").append(column).append(" <> '").append("S").append("'");
        if (!taskStatusDTO.getError())
            sql.append(" AND t.").append(column).append(" <> '").append("E").append("'");
        if (!taskStatusDTO.getTimeOut())
            sql.append(" AND t.").append(column).append(" <> '").append("T").append("'");
        if (!taskStatusDTO.getWaiting())
            sql.append(" AND t.").append(column).append(" <> '").append("W").append("'");
        if (!taskStatusDTO.getRetry())
            sql.append(" AND t.").append(column).append(" <> '").append("X").append("'");
        if (!taskStatusDTO.getPending())
            sql.append(" AND t.").append(column).append(" <> '").append("P").append("'");
        if (!taskStatusDTO.getOmit())
            sql.append(" AND t.").append(column).append(" <> '").append("O").append("'");

        // The sort columns are unqualified, so each name must be unambiguous across the joined
        // tables.
        sql.append("  ORDER BY busentityname, categoryname, jobname, txdate, taskdate, tasktime");

        return sql;
    }
}
