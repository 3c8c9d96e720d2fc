/*
 * Validates a detection schedule request for one metadata table, turns its date and time choices
 * into six-field cron text (seconds, minutes, hours, day of month, month, day of week), and
 * stores, changes, removes or reads that schedule and its table link through the database helper
 * classes. The schedule uid is always set to the table uid, so every lookup is keyed by table uid
 * and adding a second setting for the same table is rejected. The add and update paths validate
 * input the same way, against the three fixed sets filled in the constructor. When a setting is
 * read back, convertToDTO turns the stored cron text back into the request fields. Each public
 * method opens its own connection and closes it in a finally block before returning.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBDisSchedule;
import com.lanmeren.trinity.lib.db.IDBMetaDatabase;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetatableSchedule;
import com.lanmeren.trinity.lib.db.impl.DBDisSchedule;
import com.lanmeren.trinity.lib.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.lib.db.impl.DBMetaTable;
import com.lanmeren.trinity.lib.db.impl.DBMetatableSchedule;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DisScheduleDto;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Calls share no state except the three lookup sets, which only the constructor fills and which
 * the methods only read.
 */
public class MetadataChangeDetectionAutoAPI {
    /**
     * Accepted day-of-week tokens, matched after trimming and case-sensitively, so "mon" is
     * rejected while " MON " passes.
     */
    private Set<String> weeklySet = new HashSet<String>();
    /**
     * Accepted day-of-month tokens: days must be two digits, so "5" is rejected and "05" accepted;
     * "end" means the last day of the month and becomes L in the cron text.
     */
    private Set<String> monthlySet = new HashSet<String>();
    /**
     * Accepted reader/writer codes; the empty string is included so that a blank value passes
     * validation.
     */
    private Set<String> rwSet = new HashSet<String>();

    public MetadataChangeDetectionAutoAPI() {
        weeklySet.add("SUN");
        weeklySet.add("MON");
        weeklySet.add("TUE");
        weeklySet.add("WED");
        weeklySet.add("THU");
        weeklySet.add("FRI");
        weeklySet.add("SAT");
        monthlySet.add("01");
        monthlySet.add("02");
        monthlySet.add("03");
        monthlySet.add("04");
        monthlySet.add("05");
        monthlySet.add("06");
        monthlySet.add("07");
        monthlySet.add("08");
        monthlySet.add("09");
        monthlySet.add("10");
        monthlySet.add("11");
        monthlySet.add("12");
        monthlySet.add("13");
        monthlySet.add("14");
        monthlySet.add("15");
        monthlySet.add("16");
        monthlySet.add("17");
        monthlySet.add("18");
        monthlySet.add("19");
        monthlySet.add("20");
        monthlySet.add("21");
        monthlySet.add("22");
        monthlySet.add("23");
        monthlySet.add("24");
        monthlySet.add("25");
        monthlySet.add("26");
        monthlySet.add("27");
        monthlySet.add("28");
        monthlySet.add("29");
        monthlySet.add("30");
        monthlySet.add("31");
        monthlySet.add("end");
        rwSet.add("A");
        rwSet.add("W");
        rwSet.add("R");
        rwSet.add("");
    }

    /**
     * Returns the new schedule uid, which equals the table uid. Invalid input raises
     * JCSRuntimeException, which must be unchecked since it is thrown without being declared;
     * database errors surface as SQLException. Nothing is written until every check has passed and
     * the cron text is built. Then the schedule row is inserted, followed by the table link row.
     */
    public String addDetectionSetting(DisScheduleDto schedule) throws SQLException {
        Connection conn = null;
        String scheduleuuid;
        String databaseuid;
        String tableuid;
        String jobname;
        String description;
        String activate;
        String jobgroup;
        String jobtype;
        String xmldata;
        try {
            IDBMetaDatabase dbDB = new DBMetaDatabase();
            IDBMetaTable dbTable = new DBMetaTable();
            IDBDisSchedule dbSchedule = new DBDisSchedule();
            IDBMetatableSchedule dbTableSchedule = new DBMetatableSchedule();

            // The connection is opened before validation because the existence checks query the
            // database; the finally block closes it even when a check throws.
            conn = ConnectionUtil.getConnection();

            //prepare database uid
            databaseuid = schedule.databaseuid;
            if(null == databaseuid || databaseuid.trim().isEmpty()){
                throw new JCSRuntimeException("Database Uid can not be empty!");
            }
            if(!dbDB.isUidExisting(conn, databaseuid)) {
                throw new JCSRuntimeException("Database Uid does not exist!");
            }

            //prepare table uid
            tableuid = schedule.tableuid;
            if(null == tableuid || tableuid.trim().isEmpty()) {
                throw new JCSRuntimeException("Table Uid can not be empty!");
            }
            if(!dbTable.isUidExisting(conn,  tableuid)) {
                throw new JCSRuntimeException("Table Uid does not exist!");
            }

            //prepare schedule uid
            scheduleuuid = tableuid;

            //prepare activate
            activate = schedule.activate;
            // Blank activate defaults to "1"; any other value is stored as given without further
            // checks.
            if(null == activate || activate.trim().isEmpty()) {
                activate = "1";
            }

            //prepare reader writer
            String reader_or_writer = schedule.reader_or_writer;
            // Null or blank collapses to "", which rwSet accepts; a padded value such as " W "
            // passes because the check trims it.
            if(null == reader_or_writer || reader_or_writer.trim().isEmpty()) {
                reader_or_writer = "";
            }
            if(!rwSet.contains(reader_or_writer.trim())) {
                throw new JCSRuntimeException("Reader Or Writer format error(" + reader_or_writer.trim() + ")!");
            }
            // The trimmed value is stored as description and returned by convertToDTO as
            // reader_or_writer; the XML job attribute below uses the untrimmed reader_or_writer
            // instead.
            description = reader_or_writer.trim();

            //prepare jobgroup
            jobgroup = "POSTGRE";

            //prepare jobtype
            jobtype = "META";

            //check scheduleuuid exist
            if(dbSchedule.isUidExisting(conn, scheduleuuid)) {
                // Because the schedule uid is the table uid, a second add for the same table stops
                // here, before anything is written.
                throw new JCSRuntimeException("Detection Setting already exists!");
            }

            //get table name
            Map<String, Object> tableRecord = new HashMap<String, Object>();
            // The job name comes from the table's MetaTableName; it is null if the fetched record
            // lacks that key.
            dbTable.getRecord(conn, tableuid, tableRecord);
            jobname = (String)tableRecord.get("MetaTableName");

            //check date pattern
            String date_pattern = schedule.date_pattern;
            // A missing date pattern means Daily.
            if(null == date_pattern || date_pattern.trim().isEmpty()) {
                date_pattern = "Daily";
            }
            // dateExpression collects the last three cron fields (day of month, month, day of
            // week); expression collects the full text, or several texts joined by ";".
            StringBuffer dateExpression = new StringBuffer();
            StringBuffer expression = new StringBuffer();
            if(date_pattern.trim().equals("Daily")) {
                // Daily: any day of month, any month, day of week unspecified.
                dateExpression.append("* * ?");
            } else if(date_pattern.trim().equals("Weekly")) {
                // Weekly leaves day of month unspecified and allows any month; the chosen days
                // fill the day-of-week field.
                dateExpression.append("? * ");
                List<String> weekly = schedule.weekly;
                if(null == weekly || weekly.size() < 1) {
                    throw new JCSRuntimeException("Weekly List can not be empty!");
                }
                // Example: ["MON", " FRI "] gives "? * MON,FRI,". Duplicates are kept, and a null
                // entry is rejected with the error message.
                for(String week: weekly) {
                    if(null != week && weeklySet.contains(week.trim())) {
                        dateExpression.append(week.trim()).append(",");
                    } else {
                        throw new JCSRuntimeException("Weekly List format error(" + week + ")!");
                    }
                }
                // Drops the trailing comma; the non-empty check above guarantees at least one
                // comma is there.
                String tmp = dateExpression.substring(0, dateExpression.length() - 1);
                dateExpression = new StringBuffer(tmp);
            } else if(date_pattern.trim().equals("Monthly")) {
                List<String> monthly = schedule.monthly;
                if(null == monthly || monthly.size() < 1) {
                    throw new JCSRuntimeException("Monthly List can not be empty!");
                }
                // Example: ["01", "15"] builds "01,15,". Any entry not in monthlySet aborts the
                // whole request.
                for(String month: monthly) {
                    if(null != month && monthlySet.contains(month.trim())) {
                        if("end".equals(month.trim())) {
                            dateExpression.append("L,");
                            // Entries after "end" are neither validated nor used.
                            break;
                        }
                        dateExpression.append(month.trim()).append(",");
                    } else {
                        throw new JCSRuntimeException("Monthly List format error(" + month + ")!");
                    }
                }
                // With ["05", "end"], the buffer is "05,L,", where "L," sits at index 3, so the
                // buffer is reset to just "L,". When "end" comes first the index is 0 and the test
                // fails, but the buffer already holds only "L,".
                if(dateExpression.indexOf("L,") > 0) {
                    dateExpression = new StringBuffer("L,");
                }
                // Strips the trailing comma and adds any month with day of week unspecified, e.g.
                // "01,15 * ?" or "L * ?".
                String tmp = dateExpression.substring(0, dateExpression.length() - 1);
                dateExpression = new StringBuffer(tmp);
                dateExpression.append(" * ?");
            } else {
                // Pattern names match case-sensitively after trimming, so "daily" ends here.
                throw new JCSRuntimeException("Date Pattern format error!");
            }

            //check time pattern
            String time_pattern = schedule.time_pattern;
            // A missing time pattern means Between. That mode still needs the interval and both
            // hours, so a request without them fails with "Interval format error(null)".
            if(null == time_pattern || time_pattern.trim().isEmpty()) {
                time_pattern = "Between";
            }
            if(time_pattern.trim().equals("Between")) {
                // Each check below tests for null first, so the unboxing comparisons never see
                // null.
                Integer interval_minutes = schedule.interval_minutes;
                // The interval must lie in 1..59 minutes; both hours must lie in 0..23.
                if(null == interval_minutes || interval_minutes < 1 || interval_minutes > 59) {
                    throw new JCSRuntimeException("Interval format error(" + interval_minutes + ")!");
                }

                Integer start_hour = schedule.start_hour;
                if(null == start_hour || start_hour < 0 || start_hour > 23) {
                    throw new JCSRuntimeException("Start Hour format error(" + start_hour + ")!");
                }

                Integer end_hour = schedule.end_hour;
                if(null == end_hour || end_hour < 0 || end_hour > 23) {
                    throw new JCSRuntimeException("End Hour format error(" + end_hour + ")!");
                }

                // Example: interval 15, hours 8 to 18, weekly MON,FRI gives "0 0/15 8-18 ? *
                // MON,FRI".
                expression.append("0 ").append("0/").append(interval_minutes).append(" ").append(start_hour).append("-").append(end_hour).append( " ")
                        .append(dateExpression);
            } else if(time_pattern.trim().equals("Assign")) {
                List<String> select_time = schedule.select_time;
                if(null == select_time || select_time.size() < 1) {
                    throw new JCSRuntimeException("Select Time List can not be empty!");
                }
                for (String time : select_time) {
                    if(null == time) {
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    // "08:30:00" splits into three parts and only the first two are used; "0830"
                    // has one part and is rejected below.
                    String[] timeArray = time.trim().split(":");
                    if(timeArray.length < 2) {
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    Integer hour = null;
                    Integer minutes = null;
                    try {
                        hour = Integer.valueOf(timeArray[0].trim());
                        minutes = Integer.valueOf(timeArray[1].trim());
                    } catch (Exception e) {
                        // Non-numeric parts such as "8h" fail to parse and are reported with the
                        // whole time string.
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    if(hour < 0 || hour > 23) {
                        throw new JCSRuntimeException("Select Hour format error(" + hour + ")!");
                    }
                    if(minutes < 0 || minutes > 59) {
                        throw new JCSRuntimeException("Select Minutes format error(" + minutes + ")!");
                    }

                    // Every time becomes a complete expression with the same date part. Example:
                    // "08:30" and "17:05" under Daily give "0 30 8 * * ?;0 5 17 * * ?;".
                    expression.append("0 ").append(minutes).append(" ").append(hour).append(" ")
                            .append(dateExpression).append(";");
                }
                // Drops the trailing ";"; the list is non-empty, so at least one is present.
                String tmp = expression.substring(0, expression.length() - 1);
                expression = new StringBuffer(tmp);
            } else {
                throw new JCSRuntimeException("Time Pattern format error!");
            }

            //prepare xml data
            xmldata = "<metacompare>\n" +
                    "<metadatabase id=\"" + databaseuid + "\" />\n" +
                    "<metatable>\n" +
                    "<table id=\"" + tableuid + "\" job=\"" + reader_or_writer + "\"/>\n" +
                    "</metatable>\n" +
                    "</metacompare>";

            // convertToDTO reads these same keys back, notably cronexpression and description.
            Map<String, Object> scheduleRecord = new HashMap<String, Object>();
            scheduleRecord.put("scheduleuuid", scheduleuuid);
            scheduleRecord.put("jobname", jobname);
            scheduleRecord.put("description", description);
            scheduleRecord.put("activate", activate);
            scheduleRecord.put("jobgroup", jobgroup);
            scheduleRecord.put("cronexpression", expression.toString());
            scheduleRecord.put("jobtype", jobtype);
            scheduleRecord.put("xmldata", xmldata);

            // The link row is inserted only if the schedule insert reported a written row and no
            // link row exists yet for this table; an existing link row is left unchanged.
            int ret = dbSchedule.insert(conn, scheduleRecord);
            if(ret > 0) {
                if(!dbTableSchedule.isUidExisting(conn, tableuid)) {
                    scheduleRecord.put("metatableuid", tableuid);
                    dbTableSchedule.insert(conn, scheduleRecord);
                }
            }

            return scheduleuuid;
        } finally {
            // A failure while closing is ignored, so it cannot replace the method's return value
            // or an exception already in flight.
            if(conn != null) {
                try {
                    conn.close();
                }catch(SQLException se) {

                }
            }
        }

    }

    /**
     * Uses the same validation and cron building as addDetectionSetting, so a change to either
     * method's rules should be made in both. The differences: the setting must already exist, and
     * jobname, jobgroup and jobtype are not written. The link row is updated only when it exists;
     * it is never created here.
     */
    public String updateDetectionSetting(DisScheduleDto schedule) throws SQLException {
        Connection conn = null;
        String scheduleuuid;
        String databaseuid;
        String tableuid;
        String description;
        String activate;
        String xmldata;
        try {
            IDBMetaDatabase dbDB = new DBMetaDatabase();
            IDBMetaTable dbTable = new DBMetaTable();
            IDBDisSchedule dbSchedule = new DBDisSchedule();
            IDBMetatableSchedule dbTableSchedule = new DBMetatableSchedule();

            conn = ConnectionUtil.getConnection();

            //prepare database uid
            databaseuid = schedule.databaseuid;
            if(null == databaseuid || databaseuid.trim().isEmpty()){
                throw new JCSRuntimeException("Database Uid can not be empty!");
            }
            if(!dbDB.isUidExisting(conn, databaseuid)) {
                throw new JCSRuntimeException("Database Uid does not exist!");
            }

            //prepare table uid
            tableuid = schedule.tableuid;
            if(null == tableuid || tableuid.trim().isEmpty()) {
                throw new JCSRuntimeException("Table Uid can not be empty!");
            }
            if(!dbTable.isUidExisting(conn,  tableuid)) {
                throw new JCSRuntimeException("Table Uid does not exist!");
            }

            // The existence check uses tableuid directly, since schedule uids are table uids.
            if(!dbSchedule.isUidExisting(conn, tableuid)) {
                throw new JCSRuntimeException("Detection Setting does not exist!");
            }

            //prepare schedule uid
            scheduleuuid = tableuid;

            //prepare activate
            activate = schedule.activate;
            // Omitting activate on update writes "1", not the previously stored value.
            if(null == activate || activate.trim().isEmpty()) {
                activate = "1";
            }

            //prepare reader writer
            String reader_or_writer = schedule.reader_or_writer;
            if(null == reader_or_writer || reader_or_writer.trim().isEmpty()) {
                reader_or_writer = "";
            }
            if(!rwSet.contains(reader_or_writer.trim())) {
                throw new JCSRuntimeException("Reader Or Writer format error(" + reader_or_writer.trim() + ")!");
            }
            // The trimmed value goes to description, while the XML below embeds the untrimmed
            // reader_or_writer, as in the add path.
            description = reader_or_writer.trim();

            //check date pattern
            String date_pattern = schedule.date_pattern;
            if(null == date_pattern || date_pattern.trim().isEmpty()) {
                date_pattern = "Daily";
            }
            // The date and time handling that follows matches addDetectionSetting step for step,
            // including the reset to "L," for "end".
            StringBuffer dateExpression = new StringBuffer();
            StringBuffer expression = new StringBuffer();
            if(date_pattern.trim().equals("Daily")) {
                dateExpression.append("* * ?");
            } else if(date_pattern.trim().equals("Weekly")) {
                dateExpression.append("? * ");
                List<String> weekly = schedule.weekly;
                if(null == weekly || weekly.size() < 1) {
                    throw new JCSRuntimeException("Weekly List can not be empty!");
                }
                for(String week: weekly) {
                    if(null != week && weeklySet.contains(week.trim())) {
                        dateExpression.append(week.trim()).append(",");
                    } else {
                        throw new JCSRuntimeException("Weekly List format error(" + week + ")!");
                    }
                }
                String tmp = dateExpression.substring(0, dateExpression.length() - 1);
                dateExpression = new StringBuffer(tmp);
            } else if(date_pattern.trim().equals("Monthly")) {
                List<String> monthly = schedule.monthly;
                if(null == monthly || monthly.size() < 1) {
                    throw new JCSRuntimeException("Monthly List can not be empty!");
                }
                for(String month: monthly) {
                    if(null != month && monthlySet.contains(month.trim())) {
                        if("end".equals(month.trim())) {
                            dateExpression.append("L,");
                            break;
                        }
                        dateExpression.append(month.trim()).append(",");
                    } else {
                        throw new JCSRuntimeException("Monthly List format error(" + month + ")!");
                    }
                }
                if(dateExpression.indexOf("L,") > 0) {
                    dateExpression = new StringBuffer("L,");
                }
                String tmp = dateExpression.substring(0, dateExpression.length() - 1);
                dateExpression = new StringBuffer(tmp);
                dateExpression.append(" * ?");
            } else {
                throw new JCSRuntimeException("Date Pattern format error!");
            }

            //check time pattern
            String time_pattern = schedule.time_pattern;
            if(null == time_pattern || time_pattern.trim().isEmpty()) {
                time_pattern = "Between";
            }
            // Example: interval 10, hours 0 to 23, Daily gives "0 0/10 0-23 * * ?".
            if(time_pattern.trim().equals("Between")) {
                Integer interval_minutes = schedule.interval_minutes;
                if(null == interval_minutes || interval_minutes < 1 || interval_minutes > 59) {
                    throw new JCSRuntimeException("Interval format error(" + interval_minutes + ")!");
                }

                Integer start_hour = schedule.start_hour;
                if(null == start_hour || start_hour < 0 || start_hour > 23) {
                    throw new JCSRuntimeException("Start Hour format error(" + start_hour + ")!");
                }

                Integer end_hour = schedule.end_hour;
                if(null == end_hour || end_hour < 0 || end_hour > 23) {
                    throw new JCSRuntimeException("End Hour format error(" + end_hour + ")!");
                }

                expression.append("0 ").append("0/").append(interval_minutes).append(" ").append(start_hour).append("-").append(end_hour).append( " ")
                        .append(dateExpression);
            } else if(time_pattern.trim().equals("Assign")) {
                List<String> select_time = schedule.select_time;
                if(null == select_time || select_time.size() < 1) {
                    throw new JCSRuntimeException("Select Time List can not be empty!");
                }
                for (String time : select_time) {
                    if(null == time) {
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    String[] timeArray = time.trim().split(":");
                    if(timeArray.length < 2) {
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    Integer hour = null;
                    Integer minutes = null;
                    try {
                        hour = Integer.valueOf(timeArray[0].trim());
                        minutes = Integer.valueOf(timeArray[1].trim());
                    } catch (Exception e) {
                        throw new JCSRuntimeException("Select Time List format error(" + time + ")!");
                    }
                    if(hour < 0 || hour > 23) {
                        throw new JCSRuntimeException("Select Hour format error(" + hour + ")!");
                    }
                    if(minutes < 0 || minutes > 59) {
                        throw new JCSRuntimeException("Select Minutes format error(" + minutes + ")!");
                    }

                    expression.append("0 ").append(minutes).append(" ").append(hour).append(" ")
                            .append(dateExpression).append(";");
                }
                String tmp = expression.substring(0, expression.length() - 1);
                expression = new StringBuffer(tmp);
            } else {
                throw new JCSRuntimeException("Time Pattern format error!");
            }

            //prepare xml data
            xmldata = "<metacompare>\n" +
                    "<metadatabase id=\"" + databaseuid + "\" />\n" +
                    "<metatable>\n" +
                    "<table id=\"" + tableuid + "\" job=\"" + reader_or_writer + "\"/>\n" +
                    "</metatable>\n" +
                    "</metacompare>";

            // Only these five keys are supplied; jobname, jobgroup and jobtype are absent from the
            // map.
            Map<String, Object> scheduleRecord = new HashMap<String, Object>();
            scheduleRecord.put("scheduleuuid", scheduleuuid);
            scheduleRecord.put("description", description);
            scheduleRecord.put("activate", activate);
            scheduleRecord.put("cronexpression", expression.toString());
            scheduleRecord.put("xmldata", xmldata);

            // The link row is updated only when the schedule update reported a changed row and a
            // link row already exists.
            int ret = dbSchedule.update(conn, scheduleRecord);
            if(ret > 0) {
                if(dbTableSchedule.isUidExisting(conn, tableuid)) {
                    scheduleRecord.put("metatableuid", tableuid);
                    dbTableSchedule.update(conn, scheduleRecord);
                }
            }

            return scheduleuuid;
        } finally {
            if(conn != null) {
                try {
                    conn.close();
                }catch(SQLException se) {

                }
            }
        }

    }

    /**
     * Deletes the schedule keyed by table uid and, only if that removed at least one row, the
     * table link row. The number of link rows deleted is not checked. Returns a fixed success
     * message.
     */
    public String removeDetectionSetting(String tableuid) throws SQLException {
        Connection conn = null;
        try {
            IDBDisSchedule dbSchedule = new DBDisSchedule();
            IDBMetatableSchedule dbTableSchedule = new DBMetatableSchedule();

            conn = ConnectionUtil.getConnection();

            int ret = dbSchedule.delete(conn, tableuid);
            if(ret < 1) {
                throw new JCSRuntimeException("Detection Setting does not exist!");
            }

            // Runs only after the schedule delete succeeded, because a zero count throws before
            // reaching this line.
            dbTableSchedule.delete(conn, tableuid);

        } finally {
            if(conn != null) {
                try {
                    conn.close();
                }catch(SQLException se) {

                }
            }
        }
        return "Remove Detection Setting Success.";
    }

    /**
     * Reads the schedule keyed by table uid, rebuilds the request fields from it, and then adds
     * the owning database uid from the table record.
     */
    public DisScheduleDto getDetectionSetting(String tableuid) throws SQLException {
        Connection conn = null;
        DisScheduleDto scheduleDto;
        try {
            IDBMetaTable dbTable = new DBMetaTable();
            IDBDisSchedule dbSchedule = new DBDisSchedule();

            conn = ConnectionUtil.getConnection();

            Map<String, Object> scheduleRecord = new HashMap<String, Object>();
            dbSchedule.getRecord(conn, tableuid, scheduleRecord);
            // An empty map after getRecord is treated as no stored setting.
            if(scheduleRecord.size() < 1) {
                throw new JCSRuntimeException("Detection Setting does not exist!");
            }

            scheduleDto = convertToDTO(scheduleRecord);
            // The table uid is copied from the schedule uid because the two are stored as the same
            // value.
            scheduleDto.tableuid = scheduleDto.scheduleuuid;

            Map<String, Object> tableRecord = new HashMap<String, Object>();
            dbTable.getRecord(conn, tableuid, tableRecord);
            // Takes MetaDatabaseUID from the table record; it is null if that record comes back
            // empty.
            scheduleDto.databaseuid = (String)tableRecord.get("MetaDatabaseUID");

        } finally {
            if(conn != null) {
                try {
                    conn.close();
                }catch(SQLException se) {

                }
            }
        }
        return scheduleDto;
    }

    /**
     * Reverses the cron building of the add and update methods. It fills date_pattern, weekly or
     * monthly from the last three fields, and time_pattern, the interval and hours, or select_time
     * from the minute and hour fields.
     */
    private DisScheduleDto convertToDTO(Map<String, Object> record) {
        DisScheduleDto scheduleDto = new DisScheduleDto();
        String scheduleuuid = (String)record.get("scheduleuuid");
        String activate = (String)record.get("activate");
        String cronexpression = (String)record.get("cronexpression");
        String jobname = (String)record.get("jobname");
        String description = (String)record.get("description");
        String jobgroup = (String)record.get("jobgroup");
        String jobtype = (String)record.get("jobtype");
        // String concatenation turns a missing start or end time into the text "null", not a null
        // reference.
        String starttime = "" + record.get("starttime");
        String endtime = "" + record.get("endtime");
        String status = (String)record.get("status");
        String joblog = (String)record.get("joblog");

        scheduleDto.scheduleuuid = scheduleuuid;
        scheduleDto.activate = activate;
        scheduleDto.jobgroup = jobgroup;
        scheduleDto.jobname = jobname;
        scheduleDto.jobtype = jobtype;
        scheduleDto.starttime = starttime;
        scheduleDto.endtime = endtime;
        scheduleDto.status = status;
        scheduleDto.joblog = joblog;

        scheduleDto.description = description;
        // Because description stores the trimmed reader/writer code, it is copied back into
        // reader_or_writer.
        scheduleDto.reader_or_writer = description;

        // A null cron expression leaves every pattern field unset.
        if(cronexpression != null) {
            // Each ";"-separated segment is one expression. There are several only for Assign, and
            // each segment rewrites date_pattern and time_pattern, so the last segment's values
            // win.
            StringTokenizer stk = new StringTokenizer(cronexpression, ";");
            while(stk.hasMoreElements()) {
                String str = (String)stk.nextElement();

                // Fields by index: 0 seconds, 1 minutes, 2 hours, 3 day of month, 4 month, 5 day
                // of week. The indexing assumes the six-field layout built by this class.
                String[] tmp = str.split(" ");
                if("*".equals(tmp[3]) && "*".equals(tmp[4]) && "?".equals(tmp[5])) {
                    scheduleDto.date_pattern = "Daily";
                } else if("?".equals(tmp[3]) && "*".equals(tmp[4])) {
                    scheduleDto.date_pattern = "Weekly";
                    String[] weeks = tmp[5].split(",");
                    scheduleDto.weekly = Arrays.asList(weeks);
                } else if(!"*".equals(tmp[3]) && "*".equals(tmp[4]) && "?".equals(tmp[5])) {
                    scheduleDto.date_pattern = "Monthly";
                    // The last-day marker L maps back to the single entry "end" that the add path
                    // accepts.
                    if(tmp[3].indexOf("L") > -1) {
                        scheduleDto.monthly = Arrays.asList(new String[]{"end"});
                    } else {
                        // Example: "01,15" gives ["01", "15"]; the leading zeros are kept, so the
                        // values match monthlySet if resubmitted.
                        String[] days = tmp[3].split(",");
                        scheduleDto.monthly = Arrays.asList(days);
                    }
                }

                // A step in the minute field ("0/15") together with an hour range ("8-18")
                // identifies Between: interval 15, hours 8 and 18.
                if(tmp[1].indexOf("/") != -1 && tmp[2].indexOf("-") != -1) {
                    scheduleDto.time_pattern = "Between";
                    String[] tmp1 = tmp[1].split("/");
                    String[] tmp2 = tmp[2].split("-");
                    // If a number fails to parse, the exception is swallowed and the remaining
                    // fields stay unset.
                    try {
                        scheduleDto.interval_minutes = Integer.valueOf(tmp1[1]);
                        scheduleDto.start_hour = Integer.valueOf(tmp2[0]);
                        scheduleDto.end_hour = Integer.valueOf(tmp2[1]);
                    } catch (Exception e) {

                    }
                } else {
                    // Any other shape is read as Assign, and each segment contributes one time.
                    scheduleDto.time_pattern = "Assign";
                    if(scheduleDto.select_time == null) {
                        scheduleDto.select_time = new ArrayList<String>();
                    }
                    // Times come back as hour:minute without padding, e.g. "0 5 17 * * ?" gives
                    // "17:5", which the add path's Integer.valueOf parsing still accepts.
                    scheduleDto.select_time.add(tmp[2] + ":" + tmp[1]);
                }
            }
        }

        return scheduleDto;
    }
}
