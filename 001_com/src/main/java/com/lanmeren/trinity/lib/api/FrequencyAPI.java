/*
 * Manages frequencies (a named header row plus a list of timing rows) and frequency categories on
 * top of the DB access objects. It validates and normalizes incoming DTOs, builds maps keyed by
 * column name, and hands them to the insert, update and delete calls. Each public method gets a
 * Connection from ConnectionUtil, does its work on it, and closes it in a finally block that
 * ignores close errors. The existence and duplicate helpers near the end each open and close their
 * own connection, so the write methods call them alongside the connection they already hold. Names
 * are stored in uppercase and duplicates are checked in uppercase. Reads turn row maps back into
 * DTOs through the private convert methods and attach each frequency's list rows.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBFrequency;
import com.lanmeren.trinity.lib.db.IDBFrequencyCategory;
import com.lanmeren.trinity.lib.db.IDBFrequencyList;
import com.lanmeren.trinity.lib.db.IDBFrequencyRelation;
import com.lanmeren.trinity.lib.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.lib.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.FrequencyCategoryDTO;
import com.lanmeren.trinity.web.model.FrequencyDTO;
import com.lanmeren.trinity.web.model.FrequencyListDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose only fields are the two injected DB objects. The relation and category DB
 * objects are not injected; each method that needs one creates it with new.
 */
@Service
public class FrequencyAPI {
    /**
     * Access to frequency header rows. It inserts, updates and deletes them, fills a
     * caller-supplied map in getRecord, and answers the uid, name and job-reference checks.
     */
    @Autowired
    private IDBFrequency dbFreq;

    /**
     * Access to the timing rows, which are tied to a header by FrequencyUID. delete(conn, uid)
     * clears a frequency's rows on remove, and also before edit writes the new rows.
     */
    @Autowired
    private IDBFrequencyList dbFreqList;

    /**
     * This method is used to create frequency
     * @param freqDto
     * @return
     * @throws SQLException
     */
    public String createFrequency(FrequencyDTO freqDto) throws SQLException {
        // The uid is generated before validation, so a call that fails just drops it. On success
        // the uid becomes the FrequencyUID of the header and of every list row, and is the return
        // value.
        String newUid = UUID.randomUUID().toString();
        Connection conn = null;

        try {
            String frequencyname = freqDto.frequencyname;
            // Only null and zero length are rejected, so a name made only of spaces passes this
            // check.
            if (null == frequencyname || frequencyname.length() <= 0) {
                throw new JCSRuntimeException("Frequency Name can not be empty!");
            }
            // Uppercasing means "daily" is stored as "DAILY", and the duplicate check below
            // compares uppercase names.
            frequencyname = frequencyname.toUpperCase();
            String description = freqDto.description;
            if (null == description) description =  "";
            String activate = freqDto.activate;
            // Activate is strict: null, "true" or "2" throws. The two flags that follow are
            // lenient and fall back to "0" instead.
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                throw new JCSRuntimeException("Frequency activate value can only be 1 or 0!");
            }
            String bywcalendar = freqDto.bywcalendar;
            // For example, null or "2" becomes "0", while "1" is kept.
            if (null == bywcalendar || (!bywcalendar.equals("1") && !bywcalendar.equals("0"))) {
                bywcalendar = "0";
            }
            String manuallyedit = freqDto.manuallyedit;
            if (null == manuallyedit || (!manuallyedit.equals("1") && !manuallyedit.equals("0"))) {
                manuallyedit =  "0";
            }
            String wcalendaruid = freqDto.wcalendaruid;
            if (null == wcalendaruid) wcalendaruid =  "";
            String xmldata = freqDto.xmldata;
            if (null == xmldata) xmldata =  "";
            List<FrequencyListDTO> list = freqDto.frequencyList;

            // The keys are column names for dbFreq.insert. convertFrequencyToDTO reads the same
            // keys back, so the two places must change together.
            Map<String, Object> freqRecord = new HashMap<>();
            freqRecord.put("FrequencyUID", newUid);
            freqRecord.put("FrequencyName", frequencyname);
            freqRecord.put("Description", description);
            freqRecord.put("Activate", activate);
            freqRecord.put("ManuallyEdit", manuallyedit);
            freqRecord.put("ByWCalendar", bywcalendar);
            freqRecord.put("WCalendarUid", wcalendaruid);
            freqRecord.put("Xmldata", xmldata);

            // Writes the generated uid and the uppercased name back into the caller's DTO, so the
            // caller sees what was stored.
            freqDto.frequencyuid = newUid;
            freqDto.frequencyname = frequencyname;

            // The connection is taken only after all input checks pass, so bad input throws before
            // any database work. The finally block closes it only when it was obtained.
            conn = ConnectionUtil.getConnection();
            // This duplicate check runs on its own connection from isFrequencyNameExisting, not on
            // conn.
            if (isFrequencyNameExisting(frequencyname)) {
                throw new JCSRuntimeException("Duplicate Frequency Name!");
            }
            int ret = dbFreq.insert(conn, freqRecord);
            // An insert count below 1 counts as failure. JCSRuntimeException is thrown from a
            // method that declares only SQLException, so it is unchecked and reaches the caller
            // without being declared.
            if (ret < 1) {
                throw new JCSRuntimeException("Create Frequency fail!");
            }
            // List
            if (null != list && list.size() > 0) {
                // i goes up for every element, including skipped ones, so Seq follows the position
                // in the list: three items give Seq 1, 2, 3.
                int i = 0;
                for (FrequencyListDTO each : list) {
                    i++;
                    // Runs once per element on a separate connection. When it does not report
                    // newUid, the element is skipped, but i has already gone up, so the next
                    // stored Seq leaves a gap.
                    if (!isFrequencyUidExisting(newUid)) continue;
                    Integer seq = i;
                    Integer year = each.yearnum;
                    // A missing part defaults to -1, and a missing minute defaults to 0. For
                    // example, an item with only hour 8 is stored as YearNum -1, MonthNum -1,
                    // DayNum -1, WeekdayNum -1, Hour 8, Minute 0.
                    if (null == year) year = -1;
                    Integer month = each.monthnum;
                    if (null == month) month = -1;
                    Integer day = each.daynum;
                    if (null == day) day = -1;
                    Integer week = each.weekdaynum;
                    if (null == week) week = -1;
                    Integer hour = each.hour;
                    if (null == hour) hour = -1;
                    Integer minute = each.minute;
                    if (null == minute) minute = 0;
                    Map<String, Object> listRecord = new HashMap<>();
                    listRecord.put("FrequencyUID", newUid);
                    listRecord.put("Seq", seq);
                    listRecord.put("YearNum", year);
                    listRecord.put("MonthNum", month);
                    listRecord.put("DayNum", day);
                    listRecord.put("WeekdayNum", week);
                    listRecord.put("Hour", hour);
                    listRecord.put("Minute", minute);
                    // The row count from this insert is not checked, unlike the header insert.
                    dbFreqList.insert(conn, listRecord);
                }
            } else {
                // With a null or empty list, one placeholder row is stored (Seq -1, every part -1,
                // Minute 0), so a created frequency still has one list row.
                Map<String, Object> listRecord = new HashMap<>();
                listRecord.put("FrequencyUID", newUid);
                listRecord.put("Seq", -1);
                listRecord.put("YearNum", -1);
                listRecord.put("MonthNum", -1);
                listRecord.put("DayNum", -1);
                listRecord.put("WeekdayNum", -1);
                listRecord.put("Hour", -1);
                listRecord.put("Minute", 0);
                try {
                    dbFreqList.insert(conn, listRecord);
                } catch (Exception e) {
                    // Prints the stack trace, then rethrows the same exception, so the caller sees
                    // the original failure. The header row inserted above is not removed here.
                    e.printStackTrace();
                    throw e;
                }
            }

        } finally {
            // Close errors are ignored, so they cannot replace the return value or an exception
            // already on its way out.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return newUid;
    }

    /**
     * This method is used to create frequency in frequency category
     * @param categoryUid
     * @param freqDto
     * @return
     * @throws SQLException
     */
    public String createFrequency(String categoryUid, FrequencyDTO freqDto) throws SQLException {
        // Same flow as the one-argument createFrequency, plus a category check first and a
        // relation row after the header.
        String newUid = UUID.randomUUID().toString();
        Connection conn = null;

        try {
            // Only null is rejected here. The existence check then asks the category DB object, on
            // its own connection, whether the uid is present.
            if (null == categoryUid) {
                throw new JCSRuntimeException("Frequency Category Uid can not be empty!");
            }
            if (!isFrequencyCategoryUidExisting(categoryUid)) {
                throw new JCSRuntimeException("Frequency Category Uid does not exist!");
            }
            String frequencyname = freqDto.frequencyname;
            if (null == frequencyname || frequencyname.length() <= 0) {
                throw new JCSRuntimeException("Frequency Name can not be empty!");
            }
            frequencyname = frequencyname.toUpperCase();
            String description = freqDto.description;
            if (null == description) description =  "";
            String activate = freqDto.activate;
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                throw new JCSRuntimeException("Frequency activate value can only be 1 or 0!");
            }
            String bywcalendar = freqDto.bywcalendar;
            if (null == bywcalendar || (!bywcalendar.equals("1") && !bywcalendar.equals("0"))) {
                bywcalendar = "0";
            }
            String manuallyedit = freqDto.manuallyedit;
            if (null == manuallyedit || (!manuallyedit.equals("1") && !manuallyedit.equals("0"))) {
                manuallyedit =  "0";
            }
            String wcalendaruid = freqDto.wcalendaruid;
            if (null == wcalendaruid) wcalendaruid =  "";
            String xmldata = freqDto.xmldata;
            if (null == xmldata) xmldata =  "";
            List<FrequencyListDTO> list = freqDto.frequencyList;

            Map<String, Object> freqRecord = new HashMap<>();
            freqRecord.put("FrequencyUID", newUid);
            freqRecord.put("FrequencyName", frequencyname);
            freqRecord.put("Description", description);
            freqRecord.put("Activate", activate);
            freqRecord.put("ManuallyEdit", manuallyedit);
            freqRecord.put("ByWCalendar", bywcalendar);
            freqRecord.put("WCalendarUid", wcalendaruid);
            freqRecord.put("Xmldata", xmldata);

            freqDto.frequencyuid = newUid;
            freqDto.frequencyname = frequencyname;

            conn = ConnectionUtil.getConnection();
            if (isFrequencyNameExisting(frequencyname)) {
                throw new JCSRuntimeException("Duplicate Frequency Name!");
            }
            int ret = dbFreq.insert(conn, freqRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("Create Frequency fail!");
            }

            // A relation DB object is created for this call. The row links categoryUid to the new
            // frequency and is inserted after the header, before the list rows, all on conn.
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();
            Map<String, Object> relRecord = new HashMap<>();
            relRecord.put("FreqCategoryUID", categoryUid);
            relRecord.put("FrequencyUID", newUid);
            dbRel.insert(conn, relRecord);

            // List
            if (null != list && list.size() > 0) {
                int i = 0;
                for (FrequencyListDTO each : list) {
                    i++;
                    if (!isFrequencyUidExisting(newUid)) continue;
                    Integer seq = i;
                    Integer year = each.yearnum;
                    if (null == year) year = -1;
                    Integer month = each.monthnum;
                    if (null == month) month = -1;
                    Integer day = each.daynum;
                    if (null == day) day = -1;
                    Integer week = each.weekdaynum;
                    if (null == week) week = -1;
                    Integer hour = each.hour;
                    if (null == hour) hour = -1;
                    Integer minute = each.minute;
                    if (null == minute) minute = 0;
                    Map<String, Object> listRecord = new HashMap<>();
                    listRecord.put("FrequencyUID", newUid);
                    listRecord.put("Seq", seq);
                    listRecord.put("YearNum", year);
                    listRecord.put("MonthNum", month);
                    listRecord.put("DayNum", day);
                    listRecord.put("WeekdayNum", week);
                    listRecord.put("Hour", hour);
                    listRecord.put("Minute", minute);
                    dbFreqList.insert(conn, listRecord);
                }
            } else {
                Map<String, Object> listRecord = new HashMap<>();
                listRecord.put("FrequencyUID", newUid);
                listRecord.put("Seq", -1);
                listRecord.put("YearNum", -1);
                listRecord.put("MonthNum", -1);
                listRecord.put("DayNum", -1);
                listRecord.put("WeekdayNum", -1);
                listRecord.put("Hour", -1);
                listRecord.put("Minute", 0);
                // Unlike the one-argument overload, this placeholder insert is not wrapped in a
                // catch, so a failure goes straight to the caller.
                dbFreqList.insert(conn, listRecord);
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return newUid;
    }

    /**
     * This method is used to edit frequency
     * @param freqUid
     * @param freqDto
     * @return
     * @throws SQLException
     */
    public String editFrequency(String freqUid, FrequencyDTO freqDto) throws SQLException {
        Connection conn = null;

        try {
            // check
            if (null == freqUid) {
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            // Existence is checked here on a separate connection and again at the getRecord below.
            // Either check can raise "does not exist".
            if (!isFrequencyUidExisting(freqUid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            String frequencyname = freqDto.frequencyname;
            if (null == frequencyname || frequencyname.length() <= 0) {
                throw new JCSRuntimeException("Frequency Name can not be empty!");
            }
            frequencyname = frequencyname.toUpperCase();
            String description = freqDto.description;
            if (null == description) description =  "";
            String activate = freqDto.activate;
            if (null == activate || (!activate.equals("1") && !activate.equals("0"))) {
                throw new JCSRuntimeException("Frequency activate value can only be 1 or 0!");
            }
            String bywcalendar = freqDto.bywcalendar;
            if (null == bywcalendar || (!bywcalendar.equals("1") && !bywcalendar.equals("0"))) {
                bywcalendar = "0";
            }
            String manuallyedit = freqDto.manuallyedit;
            if (null == manuallyedit || (!manuallyedit.equals("1") && !manuallyedit.equals("0"))) {
                manuallyedit =  "0";
            }
            String wcalendaruid = freqDto.wcalendaruid;
            if (null == wcalendaruid) wcalendaruid =  "";
            String xmldata = freqDto.xmldata;
            if (null == xmldata) xmldata =  "";
            List<FrequencyListDTO> list = freqDto.frequencyList;

            // Obtained after input validation and the existence check, so a request for an unknown
            // uid never opens this connection.
            conn = ConnectionUtil.getConnection();
            Map<String, Object> freqRecord = new HashMap<>();
            // getRecord fills the supplied map. An empty map afterwards means no row matched
            // freqUid.
            dbFreq.getRecord(conn, freqUid, freqRecord);
            if (freqRecord.size() < 1) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            // The old name is read before the map is overwritten. The map keeps every other column
            // as loaded, including FrequencyUID, so update receives a full row.
            String oldName = (String) freqRecord.get("FrequencyName");
            freqRecord.put("FrequencyName", frequencyname);
            freqRecord.put("Description", description);
            freqRecord.put("Activate", activate);
            freqRecord.put("ManuallyEdit", manuallyedit);
            freqRecord.put("ByWCalendar", bywcalendar);
            freqRecord.put("WCalendarUid", wcalendaruid);
            freqRecord.put("Xmldata", xmldata);
            freqDto.frequencyname = frequencyname;
            // The duplicate check runs only when the name really changes, ignoring case. Renaming
            // "DAILY" to "daily" uppercases to "DAILY", matches, and skips the check, so a
            // frequency is never rejected for keeping its own name.
            if (!oldName.equalsIgnoreCase(frequencyname)) {
                if (isFrequencyNameExisting(frequencyname)) {
                    throw new JCSRuntimeException("Duplicate Frequency Name!");
                }
            }
            // A count below 1 throws, even though the row was found just above.
            int ret = dbFreq.update(conn, freqUid, freqRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("This Frequency Uid does not exist!");
            }
            // List
            if (null != list && list.size() > 0) {
                dbFreqList.delete(conn, freqUid);
                int i = 0;
                for (FrequencyListDTO each : list) {
                    i++;
                    // Unlike create, there is no per-element existence check, so every element is
                    // written and Seq has no gaps.
                    Integer seq = i;
                    Integer year = each.yearnum;
                    if (null == year) year = -1;
                    Integer month = each.monthnum;
                    if (null == month) month = -1;
                    Integer day = each.daynum;
                    if (null == day) day = -1;
                    Integer week = each.weekdaynum;
                    if (null == week) week = -1;
                    Integer hour = each.hour;
                    if (null == hour) hour = -1;
                    Integer minute = each.minute;
                    if (null == minute) minute = 0;
                    Map<String, Object> listRecord = new HashMap<>();
                    listRecord.put("FrequencyUID", freqUid);
                    listRecord.put("Seq", seq);
                    listRecord.put("YearNum", year);
                    listRecord.put("MonthNum", month);
                    listRecord.put("DayNum", day);
                    listRecord.put("WeekdayNum", week);
                    listRecord.put("Hour", hour);
                    listRecord.put("Minute", minute);
                    dbFreqList.insert(conn, listRecord);
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return freqUid;
    }

    /**
     * This method is used to delete frequency
     * @param freqUid
     * @return
     * @throws SQLException
     */
    public String removeFrequency(String freqUid) throws SQLException {
        // Deletes a frequency, its category relations and its list rows, in that order, all on one
        // connection.
        Connection conn = null;

        try {
            // check
            if (null == freqUid) {
                // Only null is rejected. An unknown uid is caught later, when the delete affects
                // no row.
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();

            conn = ConnectionUtil.getConnection();
            // The job-reference check comes before any deletion, so a frequency in use by a job is
            // left untouched.
            if (isReferenceJob(freqUid)) {
                throw new JCSRuntimeException("Referenceing by job");
            }
            // The header is deleted first. If no row is deleted, the method throws before touching
            // relations and list rows.
            int ret = dbFreq.delete(conn, freqUid);
            if (ret < 1) {
                throw new JCSRuntimeException("This Frequency Uid does not exist!");
            }
            // Relation and list cleanup run only after the header delete succeeded. Their row
            // counts are not checked.
            dbRel.deleteByFreqUid(conn, freqUid);
            dbFreqList.delete(conn, freqUid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        // Returns a fixed message rather than the uid.
        return "Remove Frequency success.";
    }

    /**
     * This method is used to move frequency into the given frequency category
     * @param categoryUid
     * @param freqUid
     * @return
     * @throws SQLException
     */
    public String moveFrequency(String categoryUid, String freqUid) throws SQLException {
        // Reassigns a frequency to a category. Both uids must be non-null and existing, and each
        // is checked on its own connection.
        Connection conn = null;

        try {
            // check
            if (null == categoryUid) {
                throw new JCSRuntimeException("Category Uid can not be empty!");
            }
            if (null == freqUid) {
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            if (!isFrequencyCategoryUidExisting(categoryUid)) {
                throw new JCSRuntimeException("Category Uid does not exist!");
            }
            if (!isFrequencyUidExisting(freqUid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();

            conn = ConnectionUtil.getConnection();
            // The frequency's relation rows are deleted before the new one is inserted, so the
            // frequency ends up in categoryUid instead of gaining a second link, as far as
            // deleteByFreqUid removes its rows.
            dbRel.deleteByFreqUid(conn, freqUid);
            Map<String, Object> relRecord = new HashMap<>();
            relRecord.put("FreqCategoryUID", categoryUid);
            relRecord.put("FrequencyUID", freqUid);
            dbRel.insert(conn, relRecord);

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return freqUid;
    }

    /**
     * This method is used to move frequency out of its frequency category
     * @param freqUid
     * @return
     * @throws SQLException
     */
    public String moveFrequency(String freqUid) throws SQLException {
        // Only removes relation rows. The frequency itself and its list stay, and it then shows up
        // in getFrequenciesWithoutCategory.
        Connection conn = null;

        try {
            // check
            if (null == freqUid) {
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            if (!isFrequencyUidExisting(freqUid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();

            conn = ConnectionUtil.getConnection();
            // No category uid is involved, so no category existence check is made.
            dbRel.deleteByFreqUid(conn, freqUid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return freqUid;
    }

    /**
     * This method is used to copy frequency with new category
     * @param categoryUid
     * @param freqUid
     * @param freqDto
     * @return
     * @throws SQLException
     */
    public String copyFrequency(String categoryUid, String freqUid, FrequencyDTO freqDto) throws SQLException {
        // Makes a new frequency from an existing one, under a new name, placed in categoryUid. The
        // new uid is returned and written into freqDto.
        String newUid = UUID.randomUUID().toString();
        Connection conn = null;

        try {
            // check
            if (null == categoryUid) {
                throw new JCSRuntimeException("Category Uid can not be empty!");
            }
            if (null == freqUid) {
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            if (!isFrequencyCategoryUidExisting(categoryUid)) {
                throw new JCSRuntimeException("Category Uid does not exist!");
            }
            if (!isFrequencyUidExisting(freqUid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            String newName = freqDto.frequencyname;
            if (null == newName || newName.length() <= 0) {
                throw new JCSRuntimeException("Frequency Name can not be empty!");
            }
            newName = newName.toUpperCase();
            String newDescription = freqDto.description;
            if (null == newDescription) newDescription =  "";
            String newActivate = freqDto.activate;
            // A null activate defaults to "0", but any other value is stored as given; the 1-or-0
            // check in create does not apply here.
            if (null == newActivate) newActivate =  "0";

            conn = ConnectionUtil.getConnection();
            // The new, uppercased name must not exist yet. This runs on a separate connection
            // before the source row is read.
            if (isFrequencyNameExisting(newName)) {
                throw new JCSRuntimeException("Duplicate Frequency Name!");
            }
            Map<String, Object> freqRecord = new HashMap<>();
            // Every column of the source row is copied; only uid, name, description and activate
            // are replaced. ByWCalendar, ManuallyEdit, WCalendarUid and Xmldata carry over
            // unchanged.
            dbFreq.getRecord(conn, freqUid, freqRecord);
            freqRecord.put("FrequencyUID", newUid);
            freqRecord.put("FrequencyName", newName);
            freqRecord.put("Description", newDescription);
            freqRecord.put("Activate", newActivate);
            freqDto.frequencyuid = newUid;
            freqDto.frequencyname = newName;
            int ret = dbFreq.insert(conn, freqRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("Copy Frequency fail!");
            }
            // Links the copy to the given category, not to the source's category; the source's
            // relations are not read.
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();
            Map<String, Object> relRecord = new HashMap<>();
            relRecord.put("FreqCategoryUID", categoryUid);
            relRecord.put("FrequencyUID", newUid);
            dbRel.insert(conn, relRecord);

            // List
            Vector<Map<String, Object>> records = new Vector<>();
            // List rows are copied as they are, with only FrequencyUID changed. A source with Seq
            // 1 and 2 gives a copy with Seq 1 and 2. A source with no list rows gives a copy with
            // none.
            dbFreqList.getRecordsByFreqUid(conn, freqUid, records);
            for (Map<String, Object> record : records) {
                record.put("FrequencyUID", newUid);
                dbFreqList.insert(conn, record);
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return newUid;
    }

    /**
     * This method is used to copy frequency without new category
     * @param freqUid
     * @param freqDto
     * @return
     * @throws SQLException
     */
    public String copyFrequency(String freqUid, FrequencyDTO freqDto) throws SQLException {
        // Same as the category overload, except that no relation row is written, so the copy has
        // no category whatever the source had.
        String newUid = UUID.randomUUID().toString();
        Connection conn = null;

        try {
            // check
            if (null == freqUid) {
                throw new JCSRuntimeException("Frequency Uid can not be empty!");
            }
            if (!isFrequencyUidExisting(freqUid)) {
                throw new JCSRuntimeException("Frequency Uid does not exist!");
            }
            String newName = freqDto.frequencyname;
            if (null == newName || newName.length() <= 0) {
                throw new JCSRuntimeException("Frequency Name can not be empty!");
            }
            newName = newName.toUpperCase();
            String newDescription = freqDto.description;
            if (null == newDescription) newDescription =  "";
            String newActivate = freqDto.activate;
            // As in the other copy, activate is only defaulted when null.
            if (null == newActivate) newActivate =  "0";

            conn = ConnectionUtil.getConnection();
            if (isFrequencyNameExisting(newName)) {
                throw new JCSRuntimeException("Duplicate Frequency Name!");
            }
            Map<String, Object> freqRecord = new HashMap<>();
            dbFreq.getRecord(conn, freqUid, freqRecord);
            freqRecord.put("FrequencyUID", newUid);
            freqRecord.put("FrequencyName", newName);
            freqRecord.put("Description", newDescription);
            freqRecord.put("Activate", newActivate);
            freqDto.frequencyuid = newUid;
            freqDto.frequencyname = newName;
            int ret = dbFreq.insert(conn, freqRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("Copy Frequency fail!");
            }

            // List
            Vector<Map<String, Object>> records = new Vector<>();
            // Each record map is reused: its FrequencyUID is changed to the new uid before it is
            // inserted.
            dbFreqList.getRecordsByFreqUid(conn, freqUid, records);
            for (Map<String, Object> record : records) {
                record.put("FrequencyUID", newUid);
                dbFreqList.insert(conn, record);
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return newUid;
    }

    /**
     * Query frequency related to frequency UID
     * @param freqUid
     * @return
     * @throws SQLException
     */
    public FrequencyDTO getFrequencyByFrequencyUid(String freqUid) throws SQLException {
        // This initial DTO is always replaced by the converted record below.
        FrequencyDTO freqDto = new FrequencyDTO();
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            Map<String, Object> record =  new HashMap<>();
            // Conversion runs before the size check, so for an unknown uid it builds a DTO of
            // nulls, which the throw then discards.
            dbFreq.getRecord(conn, freqUid,  record);
            freqDto = convertFrequencyToDTO(record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("Frequency does not exist!");
            }
            Vector<Map<String, Object>> records = new Vector<>();
            // The list rows are attached in the order the DB object fills the vector.
            dbFreqList.getRecordsByFreqUid(conn, freqUid, records);
            List<FrequencyListDTO> freqList = new ArrayList<>();
            for (Map<String, Object> map : records) {
                freqList.add(convertFrequencyListToDTO(map));
            }
            freqDto.frequencyList = freqList;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return freqDto;
    }

    /**
     * Query frequency related to frequency name
     * @param frequencyName
     * @return
     * @throws SQLException
     */
    public FrequencyDTO getFrequencyByFrequencyName(String frequencyName) throws SQLException {
        FrequencyDTO freqDto = new FrequencyDTO();
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            // Uppercasing matches the uppercase storage, so "daily" finds "DAILY". frequencyName
            // must be non-null, since toUpperCase on null throws NullPointerException.
            frequencyName = frequencyName.toUpperCase();
            Map<String, Object> record =  new HashMap<>();
            dbFreq.getRecordByName(conn, frequencyName,  record);
            freqDto = convertFrequencyToDTO(record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("Frequency does not exist!");
            }
            Vector<Map<String, Object>> records = new Vector<>();
            // The list is looked up by the uid read from the found header, not by name.
            dbFreqList.getRecordsByFreqUid(conn, freqDto.frequencyuid, records);
            List<FrequencyListDTO> freqList = new ArrayList<>();
            for (Map<String, Object> map : records) {
                freqList.add(convertFrequencyListToDTO(map));
            }
            freqDto.frequencyList = freqList;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return freqDto;
    }

    /**
     * Query frequency by the category UID
     * @param categoryUid
     * @return
     * @throws SQLException
     */
    public List<FrequencyDTO> getFrequenciesByCategoryUid(String categoryUid) throws SQLException {
        // An unknown category gives an empty list, not an exception.
        List<FrequencyDTO> frequenciesDto = new ArrayList<>();
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> freqRecords = new Vector<>();
            // The DB object fills freqRecords with the frequencies of this category. Each one then
            // gets its own list query on the same connection, so the query count grows with the
            // number of frequencies.
            dbFreq.getRecordsByCategory(conn, freqRecords, categoryUid);
            for (Map<String, Object> freqRecord : freqRecords) {
                FrequencyDTO freqDto = convertFrequencyToDTO(freqRecord);
                Vector<Map<String, Object>> records = new Vector<>();
                dbFreqList.getRecordsByFreqUid(conn, freqDto.frequencyuid, records);
                List<FrequencyListDTO> freqList = new ArrayList<>();
                for (Map<String, Object> map : records) {
                    freqList.add(convertFrequencyListToDTO(map));
                }
                freqDto.frequencyList = freqList;
                frequenciesDto.add(freqDto);
            }
            
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return frequenciesDto;
    }
    /**
     * Query frequency is not related to frequency category
     * @return
     * @throws SQLException
     */
    public List<FrequencyDTO> getFrequenciesWithoutCategory() throws SQLException {
        // Returns frequencies that appear in no relation row.
        List<FrequencyDTO> withoutFreqs = new ArrayList<>();
        Connection conn = null;

        try {
            IDBFrequencyRelation dbRel = new DBFrequencyRelation();
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> freqRecords = new Vector<>();
            // All frequencies and all relations are loaded and matched in memory, rather than
            // filtered in the database.
            dbFreq.getRecords(conn, freqRecords);
            Vector<Map<String, Object>> relRecords = new Vector<>();
            dbRel.getRecords(conn, relRecords);
            // For example, with frequencies A, B and C and one relation for A, the set holds A and
            // the method returns B and C.
            Set<String> uidsSet = new HashSet<>();
            for (Map<String, Object> relRecord : relRecords) {
                uidsSet.add((String) relRecord.get("FrequencyUID"));
            }

            for (Map<String, Object> freqRecord : freqRecords) {
                String uid = (String) freqRecord.get("FrequencyUID");
                if (!uidsSet.contains(uid)) {
                    FrequencyDTO freqDto = convertFrequencyToDTO(freqRecord);
                    Vector<Map<String, Object>> records = new Vector<>();
                    dbFreqList.getRecordsByFreqUid(conn, freqDto.frequencyuid, records);
                    List<FrequencyListDTO> freqList = new ArrayList<>();
                    for (Map<String, Object> map : records) {
                        freqList.add(convertFrequencyListToDTO(map));
                    }
                    freqDto.frequencyList = freqList;
                    withoutFreqs.add(freqDto);
                }
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return withoutFreqs;
    }

    /**
     * 查询所有的排程
     * @return
     * @throws SQLException
     */
    public List<FrequencyDTO> getAllFrequencies() throws SQLException {
        // Same assembly as getFrequenciesByCategoryUid, but over every frequency row.
        List<FrequencyDTO> frequenciesDto = new ArrayList<>();
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> freqRecords = new Vector<>();
            dbFreq.getRecords(conn, freqRecords);
            for (Map<String, Object> freqRecord : freqRecords) {
                FrequencyDTO freqDto = convertFrequencyToDTO(freqRecord);
                Vector<Map<String, Object>> records = new Vector<>();
                dbFreqList.getRecordsByFreqUid(conn, freqDto.frequencyuid, records);
                List<FrequencyListDTO> freqList = new ArrayList<>();
                for (Map<String, Object> map : records) {
                    freqList.add(convertFrequencyListToDTO(map));
                }
                freqDto.frequencyList = freqList;
                frequenciesDto.add(freqDto);
            }
            
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return frequenciesDto;
    }

    /**
     * This method is used to create frequency category
     * @param categoryDto
     * @return
     * @throws SQLException
     */
    public String createCategory(FrequencyCategoryDTO categoryDto) throws SQLException {
        // The uid is generated before validation, written into the DTO, and returned as the new
        // category's FreqCategoryUID.
        String newUid = UUID.randomUUID().toString();
        Connection conn = null;

        try {
            String categoryName = categoryDto.freqcategoryname;
            if (null == categoryName || categoryName.length() <= 0) {
                throw new JCSRuntimeException("Frequency Category Name can not be empty!");
            }
            // Stored in uppercase, like frequency names, so the duplicate check compares uppercase
            // values.
            categoryName = categoryName.toUpperCase();
            String description = categoryDto.description;
            if (null == description) description =  "";

            // A category DB object created for this call; it is used only for the insert, since
            // the name check uses its own.
            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();
            
            conn = ConnectionUtil.getConnection();
            // Runs on its own connection through isFrequencyCategoryNameExisting. A name already
            // in use throws before any insert.
            if (isFrequencyCategoryNameExisting(categoryName)) {
                throw new JCSRuntimeException("Duplicate Frequency Category Name!");
            }
            Map<String, Object> categoryRecord = new HashMap<>();
            categoryRecord.put("FreqCategoryUID", newUid);
            categoryRecord.put("FreqCategoryName", categoryName);
            categoryRecord.put("Description", description);
            // The DTO gets the uid and the uppercased name before the insert. If the insert then
            // fails, the DTO still holds them.
            categoryDto.freqcategoryuid = newUid;
            categoryDto.freqcategoryname = categoryName;
            int ret = dbCategory.insert(conn, categoryRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("Create Frequency Category fail!");
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return newUid;
    }

    /**
     * This method is used to edit frequency category
     * @param categoryUid
     * @param categoryDto
     * @return
     * @throws SQLException
     */
    public String editCategory(String categoryUid, FrequencyCategoryDTO categoryDto) throws SQLException {
        Connection conn = null;

        try {
            // check
            if (null == categoryUid) {
                // Only null is rejected. A missing category is found through the empty record
                // below.
                throw new JCSRuntimeException("Frequency Category Uid can not be empty!");
            }
            String categoryName = categoryDto.freqcategoryname;
            if (null == categoryName || categoryName.length() <= 0) {
                throw new JCSRuntimeException("Frequency Category Name can not be empty!");
            }
            categoryName = categoryName.toUpperCase();
            String description = categoryDto.description;
            if (null == description) description =  "";

            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();
            conn = ConnectionUtil.getConnection();
            Map<String, Object> categoryRecord = new HashMap<>();
            // Loads the full row, so the update below rewrites it with only the name and
            // description changed.
            dbCategory.getRecord(conn, categoryUid, categoryRecord);
            if (categoryRecord.size() < 1) {
                throw new JCSRuntimeException("Frequency Category Uid does not exist!");
            }
            String oldName = (String) categoryRecord.get("FreqCategoryName");
            categoryRecord.put("FreqCategoryName", categoryName);
            categoryRecord.put("Description", description);
            categoryDto.freqcategoryname = categoryName;

            // The duplicate check is skipped when the name is unchanged apart from case. For
            // example, "NIGHTLY" to "nightly" is allowed without a lookup.
            if (!oldName.equalsIgnoreCase(categoryName)) {
                if (isFrequencyCategoryNameExisting(categoryName)) {
                    throw new JCSRuntimeException("Duplicate Frequency Category Name!");
                }
            }
            // The update goes through the connection opened above; the duplicate check used its
            // own.
            int ret = dbCategory.update(conn, categoryUid, categoryRecord);
            if (ret < 1) {
                throw new JCSRuntimeException("This Frequency Category Uid does not exist!");
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return categoryUid;
    }

    /**
     * This method is used to delete frequency category
     * @param categoryUid
     * @return
     * @throws SQLException
     */
    public String removeCategory(String categoryUid) throws SQLException {
        Connection conn = null;

        try {
            // check
            if (null == categoryUid) {
                throw new JCSRuntimeException("Frequency Category Uid can not be empty!");
            }

            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();

            conn = ConnectionUtil.getConnection();
            // Deletion is refused while isReferenceFrequency reports frequencies for this
            // category; they must be removed or moved first.
            if (dbCategory.isReferenceFrequency(conn, categoryUid)) {
                throw new JCSRuntimeException("Delete Frequency under this category first!");
            }
            // A delete count below 1 means no such category and throws.
            int ret = dbCategory.delete(conn, categoryUid);
            if (ret < 1) {
                throw new JCSRuntimeException("This Frequency Category Uid does not exist!");
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return "Remove Frequency Category success.";
    }

    /**
     * Query frequency category related to category UID
     * @param categoryUid
     * @return
     * @throws SQLException
     */
    public FrequencyCategoryDTO getCategoryByCategoryUid(String categoryUid) throws SQLException {
        // Declared outside the try, so it stays available after the connection is closed and is
        // converted on return.
        Map<String, Object> record = new HashMap<>();

        Connection conn = null;

        try {
            // check
            if (null == categoryUid) {
                throw new JCSRuntimeException("Frequency Category Uid can not be empty!");
            }

            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();

            conn = ConnectionUtil.getConnection();
            dbCategory.getRecord(conn, categoryUid,  record);
            // An empty map after getRecord means no category matched.
            if (record.size() <= 0) {
                throw new JCSRuntimeException("Frequency Category does not exist!");
            }

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        // Conversion happens after the finally block has closed the connection, using only the map
        // already filled.
        return convertFrequencyCategoryToDTO(record);
    }

    /**
     * 查询所有的排程类别
     * @return
     * @throws SQLException
     */
    public List<FrequencyCategoryDTO> getAllCategories() throws SQLException {
        List<FrequencyCategoryDTO> categoriesDto = new ArrayList<>();
        Connection conn = null;

        try {
            // An empty table gives an empty list; rows come back in the order getRecords fills the
            // vector.
            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> categoryRecords = new Vector<>();
            dbCategory.getRecords(conn, categoryRecords);
            for (Map<String, Object> categoryRecord : categoryRecords) {
                categoriesDto.add(convertFrequencyCategoryToDTO(categoryRecord));
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return categoriesDto;
    }

    /**
     * This method is used to check whether the given frequency UUID exists.
     * @param uid
     * @return true: exists, false, not exists
     * @throws SQLException
     */
    public boolean isFrequencyUidExisting(String uid) throws SQLException {
        // Opens and closes its own connection per call. The create, edit, move and copy methods
        // use it while they hold another connection, and create calls it once per list element.
        boolean ret = false;
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            ret = dbFreq.isUidExisting(conn, uid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return ret;
    }

    /**
     * This method is used to check whether the given frequency name exists
     * @param name
     * @return true: exists, false, not exists
     * @throws SQLException
     */
    public boolean isFrequencyNameExisting(String name) throws SQLException {
        boolean ret = false;
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            // Uppercases the name before the lookup, so the case of the input does not matter. A
            // null name throws NullPointerException here.
            name = name.toUpperCase();
            ret = dbFreq.isNameExisting(conn, name);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return ret;
    }

    /**
     * This method is used to check whether the given frequency uid is referencing by job
     * @param uid
     * @return true: referencing, false, not referencing
     * @throws SQLException
     */
    public boolean isReferenceJob(String uid) throws SQLException {
        boolean ret = false;
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();
            // removeFrequency uses this result to refuse deletion, before touching any row.
            ret = dbFreq.isReferenceJob(conn, uid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return ret;
    }

    /**
     * This method is used to check whether the given frequency category uuid exists
     * @param uid
     * @return true: exists, false, not exists
     * @throws SQLException
     */
    public boolean isFrequencyCategoryUidExisting(String uid) throws SQLException {
        boolean ret = false;
        Connection conn = null;

        try {
            // A separate category DB object and connection for each call.
            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();
            conn = ConnectionUtil.getConnection();
            ret = dbCategory.isUidExisting(conn, uid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return ret;
    }

    /**
     * This method is used to check whether the given frequency category name exists
     * @param name
     * @return true: exists, false, not exists
     * @throws SQLException
     */
    public boolean isFrequencyCategoryNameExisting(String name) throws SQLException {
        boolean ret = false;
        Connection conn = null;

        try {
            IDBFrequencyCategory dbCategory = new DBFrequencyCategory();
            conn = ConnectionUtil.getConnection();
            // Uppercased like the stored category names, so "weekly" matches "WEEKLY".
            name = name.toUpperCase();
            ret = dbCategory.isNameExisting(conn, name);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        return ret;
    }

    /**
     * This method is used to convert db records to dto
     * @param freq
     * @return
     */
    private FrequencyDTO convertFrequencyToDTO(Map<String, Object> freq) {
        // Copies header columns into a new DTO. A missing key gives null, and each value must be a
        // String, since a different type fails the cast with ClassCastException.
        FrequencyDTO freqDto = new FrequencyDTO();
        freqDto.activate = (String) freq.get("Activate");
        freqDto.bywcalendar = (String) freq.get("ByWCalendar");
        freqDto.description = (String) freq.get("Description");
        freqDto.frequencyname = (String) freq.get("FrequencyName");
        freqDto.frequencyuid = (String) freq.get("FrequencyUID");
        freqDto.lastcheckdatetime = (String) freq.get("LastCheckDateTime");
        freqDto.manuallyedit = (String) freq.get("ManuallyEdit");
        String wcalendaruid = (String) freq.get("WCalendarUid");
        // Only WCalendarUid is trimmed, and a null value stays null. The other strings are passed
        // through as read.
        if (null != wcalendaruid) wcalendaruid = wcalendaruid.trim();
        freqDto.wcalendaruid = wcalendaruid;
        freqDto.xmldata = (String) freq.get("Xmldata");

        return freqDto;
    }

    /**
     * This method is used to convert db records to dto
     * @param record
     * @return
     */
    private FrequencyListDTO convertFrequencyListToDTO(Map<String, Object> record) {
        FrequencyListDTO freqListDto = new FrequencyListDTO();
        // The list columns must come back as Integer objects for these casts. Seq is included, so
        // callers see the stored order number, including -1 for a placeholder row.
        freqListDto.daynum =  (Integer) record.get("DayNum");
        freqListDto.frequencyuid = (String) record.get("FrequencyUID");
        freqListDto.hour = (Integer) record.get("Hour");
        freqListDto.minute = (Integer) record.get("Minute");
        freqListDto.monthnum = (Integer) record.get("MonthNum");
        freqListDto.seq = (Integer) record.get("Seq");
        freqListDto.weekdaynum = (Integer) record.get("WeekdayNum");
        freqListDto.yearnum = (Integer) record.get("YearNum");

        return freqListDto;
    }

    /**
     * This method is used to convert db records to dto
     * @param record
     * @return
     */
    private FrequencyCategoryDTO convertFrequencyCategoryToDTO(Map<String, Object> record) {
        FrequencyCategoryDTO categoryDto = new FrequencyCategoryDTO();
        // A category has only these three fields. Any other column in the record is ignored.
        categoryDto.freqcategoryuid =  (String) record.get("FreqCategoryUID");
        categoryDto.freqcategoryname = (String) record.get("FreqCategoryName");
        categoryDto.description = (String) record.get("Description");
        return categoryDto;
    }

}
