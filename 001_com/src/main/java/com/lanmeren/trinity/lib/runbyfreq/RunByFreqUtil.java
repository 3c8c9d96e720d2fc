/*
 * Turns a task's scheduling setup into concrete run times inside a time window. The setup comes
 * from one of two places. One is a frequency record, with its frequency list rows and, optionally,
 * working calendar days. The other is an execution record whose date and time rules are stored as
 * XML. Either way the rows are handed to a DateSchemeUtil, which is then read month by month
 * through getMonthData with yyyyMM keys. Each day's TimeIntervalBean entries are filtered against
 * the window and formatted as yyyy-MM-dd HH:mm text, which is then parsed back into Date values or
 * returned as display strings paired with tooltip rules.
 */
package com.lanmeren.trinity.lib.runbyfreq;

import com.lanmeren.trinity.lib.api.BusEntityAPI;
import com.lanmeren.trinity.lib.api.JobAPI;
import com.lanmeren.trinity.lib.api.JobDAGAPI;
import com.lanmeren.trinity.lib.api.JobFlowAPI;
import com.lanmeren.trinity.lib.api.ObjectAliasAPI;
import com.lanmeren.trinity.lib.db.IDBFrequency;
import com.lanmeren.trinity.lib.db.IDBFrequencyList;
import com.lanmeren.trinity.lib.db.IDBJobExecution;
import com.lanmeren.trinity.lib.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobExecutionDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring component whose injected beans are only read. Its three formatter fields are used only
 * through per-call clones in getForecastByJobExecution.
 */
@Component
public class RunByFreqUtil {

    /**
     * The execution, frequency and calendar data beans fill a map or vector passed in by the
     * caller rather than returning a result. Each method opens its own connection from
     * ConnectionUtil for them.
     */
    @Autowired
    private IDBJobExecution dbExecution;

    @Autowired
    private JobAPI jobAPI;

    @Autowired
    private JobFlowAPI jobFlowAPI;

    @Autowired
    private JobDAGAPI jobDAGAPI;

    @Autowired
    private ObjectAliasAPI aliasAPI;

    @Autowired
    private BusEntityAPI entityAPI;

    @Autowired
    private IDBFrequency dbFrequency;

    @Autowired
    private IDBFrequencyList dbFrequencyList;

    @Autowired
    private IDBWorkingCalendarList dbWorkingCalendarList;

    /**
     * Used only through its clone, to show a clipped interval's start as the window start's full
     * date and time.
     */
    private SimpleDateFormat dateTimeFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Compact day form, the same shape getDateString2 builds, used as the key for
     * getRuleForTooltip when the window start supplies the day.
     */
    private SimpleDateFormat dateTimeFormater2 = new SimpleDateFormat("yyyyMMdd");

    /**
     * Hour and minute only, for an interval end clipped to the window end.
     */
    private SimpleDateFormat timeFormater = new SimpleDateFormat("HH:mm");

    // taskType: "J" for Job. "F" for flow. "D" for DAG.
    public List<Date> getRunByFreqResult(String jobAndFlowUid, String taskType, Date startDateTime, Date endDateTime) throws SQLException {
        // Run times are collected as yyyy-MM-dd HH:mm strings first and parsed into Date values at
        // the end.
        List<String> result = new ArrayList<>();

        // A task bound to a frequency is forecast from that frequency. Otherwise its own execution
        // record supplies the date and time rules; this includes an unknown task type, which
        // leaves the uid null.
        String frequencyUid = getFrequencyUid(jobAndFlowUid, taskType);
        DateSchemeUtil dateSchemeUtil = null;

        if (StringUtils.isNotBlank(frequencyUid)) {
            dateSchemeUtil = initDataByFrequency(frequencyUid, startDateTime, endDateTime);
        } else {
            Map<String, Object> executionRecord = getExecutionRecord(jobAndFlowUid);
            // Throws JCSRuntimeException before any XML is read for rules if the record lacks a
            // working calendar, a date rule or a time rule.
            basicExecutionCheck(executionRecord);
            // true is passed on to DateSchemeUtil as the run-by-frequency mode; the forecast for
            // an edited execution passes false instead.
            dateSchemeUtil = initDataByExectuionTime(executionRecord, startDateTime, endDateTime, true);
        }

        // One yyyyMM key per calendar month the window touches. A month with no data comes back
        // null from getMonthData and is skipped.
        List<String> list = getYearMonthKeyList(startDateTime, endDateTime);
        for (String key : list) {
            Map<Integer, DateTaskBean> source = dateSchemeUtil.getMonthData(key);
            if (source == null) {
                continue;
            }
            // The key is yyyyMM: the first four characters are the year and the next two the
            // 1-based month.
            String strYear = key.substring(0, 4);
            String strMonth = key.substring(4, 6);

            Integer year = Integer.valueOf(strYear);
            // GregorianCalendar months are zero-based, so a key month of 03 becomes 2 here, and
            // month + 1 is used again when formatting.
            Integer month = Integer.valueOf(strMonth) - 1;

            // Days are looked up by day number from 1 up to the map's size. A day with no entry
            // returns null and is passed over.
            for (int i = 1; i <= source.size(); i++) {
                DateTaskBean dtb = source.get(i);
                if (dtb != null) {
                    List<TimeIntervalBean> timeInterval = dtb.getTimeList();
                    for (TimeIntervalBean tib : timeInterval) {
                        // sd and ed are the interval's start and end on that day in the default
                        // time zone, used only for comparing against the window.
                        Date sd = new GregorianCalendar(year, month, i, tib.getStartHour(), tib.getStartMin()).getTime();
                        Date ed = new GregorianCalendar(year, month, i, tib.getEndHour(), tib.getEndMin()).getTime();

                        Integer startHour = tib.getStartHour();
                        Integer startMin = tib.getStartMin();
                        Integer endHour = tib.getEndHour();
                        Integer endMin = tib.getEndMin();

                        // An interval whose start equals its end is a single point in time. It is
                        // kept only if it lies inside the window on both sides, each bound being
                        // checked only when it is non-null.
                        if (startHour.equals(endHour) && startMin.equals(endMin)) {
                            // special condition.
                            if (startDateTime != null && sd.getTime() < startDateTime.getTime()) {
                                continue;
                            }
                            if (endDateTime != null && ed.getTime() > endDateTime.getTime()) {
                                continue;
                            }

                            // case: Start Time
                            String taskDateTime = "";
                            // Pads month, day, hour and minute to two digits. For example, month
                            // index 2, day 5 and 8:05 give the year followed by -03-05 08:05.
                            taskDateTime += year + "-";
                            taskDateTime += (month + 1 < 10) ? "0" : "";
                            taskDateTime += (month + 1) + "-";
                            taskDateTime += (i < 10) ? "0" : "";
                            taskDateTime += i + " ";
                            taskDateTime += (startHour < 10) ? "0" : "";
                            taskDateTime += startHour + ":";
                            taskDateTime += (startMin < 10) ? "0" : "";
                            taskDateTime += startMin;

                            result.add(taskDateTime);
                        } else {
                            // normal condition.
                            if (startDateTime != null && sd.getTime() < startDateTime.getTime()) {
                                continue;
                            }

                            // case: Start Time
                            String taskDateTime = "";
                            taskDateTime += year + "-";
                            taskDateTime += (month + 1 < 10) ? "0" : "";
                            taskDateTime += (month + 1) + "-";
                            taskDateTime += (i < 10) ? "0" : "";
                            taskDateTime += i + " ";
                            taskDateTime += (startHour < 10) ? "0" : "";
                            taskDateTime += startHour + ":";
                            taskDateTime += (startMin < 10) ? "0" : "";
                            taskDateTime += startMin;
                            result.add(taskDateTime);
                            // Leaves this day's interval list after the first such interval is
                            // kept. A day therefore adds at most one interval start, plus any
                            // point times met before it.
                            break;
                        }
                    }
                }
            }
        }

        // A fresh local formatter parses the text built above; any ParseException is rethrown as
        // an unchecked RuntimeException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return  result.stream().map(t->{
            try {
                return sdf.parse(t);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());

    }

    /**
     * Get data from database by frequency and transfer the data to DS for init use.
     */
    private DateSchemeUtil initDataByFrequency(String frequencyUid, Date onlineTime, Date offlineTime) throws SQLException {
        // One connection serves the frequency list, the frequency header and the working calendar
        // query, and it is closed when the method returns.
        try (Connection con = ConnectionUtil.getConnection();) {
            Vector<Map<String, Object>> sourceData = new Vector<>();
            // Frequency list rows form the start of sourceData; working calendar day rows may be
            // appended to the same vector below.
            dbFrequencyList.getRecordsByFreqUid(con, frequencyUid, sourceData);

            Map<String, Object> freqRecord = new HashMap<>();
            dbFrequency.getRecord(con, frequencyUid, freqRecord);

            // Flags are compared as the text "1". ManuallyEdit and ByWCalendar are also passed on
            // unchanged to DateSchemeUtil.
            String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
            String byWCalendar = (String) freqRecord.get("ByWCalendar");
            String wcalendarUID = (String) freqRecord.get("WCalendarUid");

            // Set working calendar datas.
            if ("1".equals(byWCalendar)) {
                // When ByWCalendar is "1", WCalendarUid must be non-null because it is trimmed
                // before the comparison with SYSTEMDAY.
                Vector<Map<String, Object>> wcData = null;

                // Generate mock working calendar data.
                if ("SYSTEMDAY".equals(wcalendarUID.trim())) {
                    // Generate data for compatible system day.
                    wcData = new Vector<>();

                    // Generate data from first month to endDate.
                    Calendar startCalendar = Calendar.getInstance();
                    Calendar endCalendar = Calendar.getInstance();

                    startCalendar.setTime(onlineTime);

                    // The generated range starts at midnight on the first day of the month before
                    // onlineTime. For example, an onlineTime in the middle of a month starts the
                    // rows at the first day of the previous month.
                    startCalendar.add(Calendar.MONTH, -1);
                    startCalendar.set(Calendar.DATE, 1);
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    startCalendar.set(Calendar.MINUTE, 0);

                    // Only hour and minute are cleared at either end; the loop below compares the
                    // full millisecond values of both calendars.
                    endCalendar.setTime(offlineTime);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    endCalendar.set(Calendar.MINUTE, 0);

                    // Generate working calendar, all date only a date not a date time.
                    Integer y, m, d;
                    y = -1;
                    m = -1;
                    d = -1;

                    // Steps one day at a time, writing YearNum, MonthNum (1-based) and DayNum as
                    // Integer values in a new map per day.
                    while(startCalendar.getTime().getTime() <= endCalendar.getTime().getTime()) {
                        y = startCalendar.get(Calendar.YEAR);
                        m = startCalendar.get(Calendar.MONTH) + 1;
                        d = startCalendar.get(Calendar.DATE);

                        Map<String, Object> map = new HashMap<>();
                        map.put("YearNum", y);
                        map.put("MonthNum", m);
                        map.put("DayNum", d);
                        wcData.add(map);

                        startCalendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                } else {
                    // Get real working calendar data.
                    wcData = new Vector<>();
                    dbWorkingCalendarList.getRecordsByCalUid(con, wcalendarUID, wcData);
                    // The calendar query's lowercase keys are renamed in place, so stored rows
                    // carry the same keys as generated ones. A missing column ends up as a null
                    // value under the new key.
                    for (Map<String, Object> map : wcData) {
                        map.put("YearNum", map.remove("yearnum"));
                        map.put("MonthNum", map.remove("monthnum"));
                        map.put("DayNum", map.remove("daynum"));
                    }
                }
                // Appended after the frequency rows, so DateSchemeUtil receives both kinds of row
                // in one vector along with the window bounds.
                sourceData.addAll(wcData);
            }
            DateSchemeUtil dateSchemeUtil = new DateSchemeUtil();
            dateSchemeUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineTime, offlineTime);

            return dateSchemeUtil;
        }
    }

    /**
     * Lists yyyyMM keys from the start date's month to the end date's month inclusive, stepping
     * one month at a time from the start. For example, November to the following February gives
     * four keys ending in 11, 12, 01 and 02. The loop ends only when a generated key equals the
     * end key.
     */
    private List<String> getYearMonthKeyList(Date startDate, Date endDate) {
        List<String> retList = new ArrayList<>();

        Calendar sCal = Calendar.getInstance();
        Calendar eCal = Calendar.getInstance();

        sCal.setTime(startDate);
        eCal.setTime(endDate);

        String start = getYearMonth(sCal);
        String end = getYearMonth(eCal);

        retList.add(start);

        while(!start.equals(end)) {
            sCal.add(Calendar.MONTH, 1);
            start = getYearMonth(sCal);
            retList.add(start);
        }

        return retList;
    }

    /**
     * Formats a calendar's year and 1-based month as yyyyMM; month index 2 gives the year followed
     * by 03.
     */
    private String getYearMonth(Calendar cal) {
        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH) + 1;

        String sYear = "" + year;
        String sMonth = (month < 10) ? ("0" + month) : ("" + month);

        return sYear + sMonth;
    }

    /**
     * Get data from database by execution record and transfer the data to DS for init use.
     */
    private DateSchemeUtil initDataByExectuionTime(Map<String, Object> executionRedord, Date onlineTime, Date offlineTime, boolean isRunByFreq) throws SQLException {
        boolean isSelected = false; // All working days = 0, selected day = 1.
        boolean isAllDay = false;   // Whether apply rules for all days.
        List<DateRule> dateRuleList = new ArrayList<>();
        List<String> timeRuleList = new ArrayList<>();
        TimeRuleTypeEnum timeRuleType = null;

        // 1. Get date rules.
        XMLDataUtility xmlUtil = new XMLDataUtility();
        String wcUid = (String) executionRedord.get("WCalendarUID");
        String dateRule = (String) executionRedord.get("ApplyDateRule");
        Document dateDoc = xmlUtil.parseXML(dateRule);
        // The date rule XML is read twice: once for the first prop element, which sets the
        // selection mode, and then for every rule element.
        NodeList propNL = dateDoc.getElementsByTagName("prop");
        Node propNode = propNL.item(0);
        // Needs at least one prop element carrying a value attribute. Values other than "1" and
        // "0" leave isSelected false.
        String applyDateRule = propNode.getAttributes().getNamedItem("value").getNodeValue();
        if ("1".equals(applyDateRule)) {
            isSelected = true;
        } else if ("0".equals(applyDateRule)) {
            isSelected = false;
        }

        NodeList dateRuleNL = dateDoc.getElementsByTagName("rule");
        for (int i = 0; i < dateRuleNL.getLength(); i++) {
            Element rule = (Element) dateRuleNL.item(i);
            NamedNodeMap attrMap = rule.getAttributes();

            String type = attrMap.getNamedItem("type").getNodeValue();
            // Stays null for a type not matched below; such a rule is still built and added to the
            // list.
            DateRuleTypeEnum drte = null;
            // An allday rule ends the scan: it sets isAllDay, is not itself added, and any rules
            // after it are not read.
            if ("allday".equals(type)) {
                isAllDay = true;
                break;
            } else if ("year".equals(type)) {
                drte = DateRuleTypeEnum.Year;
            } else if ("halfyear".equals(type)) {
                drte = DateRuleTypeEnum.HalfYear;
            } else if ("month".equals(type)) {
                drte = DateRuleTypeEnum.Month;
            } else if ("week".equals(type)) {
                drte = DateRuleTypeEnum.Week;
            } else if ("quarter".equals(type)) {
                drte = DateRuleTypeEnum.Quarter;
            } else if ("calweek".equals(type)) {
                drte = DateRuleTypeEnum.Calendar_Week;
            } else if ("calmonth".equals(type)) {
                drte = DateRuleTypeEnum.Calendar_Month;
            } else if ("calyear".equals(type)) {
                drte = DateRuleTypeEnum.Calendar_Year;
            }

            // getAttribute returns an empty string for an absent attribute, so missing numbers
            // fall to the 0 defaults below and missing flags become false.
            String isFirst = rule.getAttribute("isfirst");
            String isLast = rule.getAttribute("islast");
            String day = rule.getAttribute("day");
            String plus = rule.getAttribute("plus");
            String interval = rule.getAttribute("interval");
            String inMonthStr = rule.getAttribute("inmonth");
            String action = rule.getAttribute("action");
            String days = rule.getAttribute("days");

            List<Integer> inMonthList = null;
            // inmonth is a comma list of month numbers with no spaces, such as "1,4,7,10". An
            // entry that is not a plain integer throws NumberFormatException out of this method. A
            // blank inmonth leaves the list null.
            if (inMonthStr.trim().length() != 0) {
                inMonthList = new ArrayList<>();
                String[] months = inMonthStr.split(",");
                for (String month : months) {
                    inMonthList.add(Integer.valueOf(month));
                }
            }

            // Blank or non-numeric day, plus, interval and action texts each fall back to 0
            // instead of failing.
            int numDay = 0;
            int numPlus = 0;
            int numInterval = 0;
            int numAction = 0;
            try {
                numDay = Integer.valueOf(day);
            } catch (NumberFormatException ex) {
                // ignore
            }
            try {
                numPlus = Integer.valueOf(plus);
            } catch (NumberFormatException ex) {
                // ignore
            }
            try {
                numInterval = Integer.valueOf(interval);
            } catch (NumberFormatException ex) {
                // ignore
            }
            try {
                numAction = Integer.valueOf(action);
            } catch (NumberFormatException ex) {
                // ignore
            }


            DateRule dr = new DateRule(drte);
            // isfirst and islast become true only for the text true, ignoring case. Action and
            // days are passed on as their raw attribute text.
            dr.setFirstDay(Boolean.valueOf(isFirst));
            dr.setLastDay(Boolean.valueOf(isLast));
            dr.setTheNumberDay(numDay);
            dr.setPlusOrMinusDay(numPlus);
            dr.setInterval(numInterval);
            dr.setInMonthList(inMonthList);
            dr.setAction(action);
            dr.setDays(days);

            dateRuleList.add(dr);
        }

        // 2. Get time rules.
        String timeRule = (String) executionRedord.get("ApplyTimeRule");
        String type = (String) executionRedord.get("ExecutionType");
        Document timeDoc = xmlUtil.parseXML(timeRule);
        NodeList timeRuleNL = timeDoc.getElementsByTagName("rule");
        for (int i = 0; i < timeRuleNL.getLength(); i++) {
            Node rule = timeRuleNL.item(i);
            NamedNodeMap attrMap = rule.getAttributes();

            // One-time and multiple-time runs add each rule's start only; for example, starttime
            // 08:05 gives "485". Each starttime must be in H:M form with integer parts.
            if (type.equals(TimeRuleTypeEnum.OneTime.getType())) {
                timeRuleType = TimeRuleTypeEnum.OneTime;
                String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                String[] temp = starttime.split(":");
                Integer h = Integer.valueOf(temp[0]);
                Integer m = Integer.valueOf(temp[1]);
                timeRuleList.add("" + (h * 60 + m));
            } else if (type.equals(TimeRuleTypeEnum.MultipleTime.getType())) {
                timeRuleType = TimeRuleTypeEnum.MultipleTime;
                String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                String[] temp = starttime.split(":");
                Integer h = Integer.valueOf(temp[0]);
                Integer m = Integer.valueOf(temp[1]);
                timeRuleList.add("" + (h * 60 + m));
            } else if (type.equals(TimeRuleTypeEnum.ContinuousJob.getType())) {
                timeRuleType = TimeRuleTypeEnum.ContinuousJob;
                String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                String endtime = attrMap.getNamedItem("endtime").getNodeValue();
                String interval = attrMap.getNamedItem("interval").getNodeValue();
                String[] temp1 = starttime.split(":");
                Integer sh = Integer.valueOf(temp1[0]);
                Integer sm = Integer.valueOf(temp1[1]);
                String[] temp2 = endtime.split(":");
                Integer eh = Integer.valueOf(temp2[0]);
                Integer em = Integer.valueOf(temp2[1]);
                // A continuous run adds start,end,interval; for example, 08:00 to 18:00 every 30
                // gives "480,1080,30". The interval is kept exactly as written.
                timeRuleList.add((sh * 60 + sm) + "," + (eh * 60 + em) + "," + interval);
            }
        }

        // 3. Get other properties.
        String holidayWcUid = String.valueOf(executionRedord.get("HolidayUID"));
        // ConflictRule must hold integer text, or NumberFormatException is thrown before any
        // connection is opened.
        int holidayAction = Integer.valueOf(String.valueOf(executionRedord.get("ConflictRule")));

        // 4. make datas.
        DateSchemeUtil dateSchemeUtil = new DateSchemeUtil();
        // Outside all-day mode, an empty date or time rule list yields an empty DateSchemeUtil
        // without touching the database. For example, an ExecutionType matching none of the three
        // types leaves the time list empty.
        if (!isAllDay && (dateRuleList.size() == 0 || timeRuleList.size() == 0)) {
            return dateSchemeUtil;
        }

        try (Connection connection = ConnectionUtil.getConnection();) {
            // sourceData holds only working calendar days here, with no frequency rows. They are
            // either generated day by day for SYSTEMDAY, as in initDataByFrequency, or read from
            // the stored calendar.
            Vector<Map<String, Object>> sourceData = null;

            // Generate mock working calendar data.
            if ("SYSTEMDAY".equals(wcUid.trim())) {
                // Generate data for compatible system day.
                sourceData = new Vector<>();

                // Generate data from first month to endDate.
                Calendar startCalendar = Calendar.getInstance();
                Calendar endCalendar = Calendar.getInstance();

                startCalendar.setTime(onlineTime);

                startCalendar.add(Calendar.MONTH, -1);
                startCalendar.set(Calendar.DATE, 1);
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);

                endCalendar.setTime(offlineTime);
                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                endCalendar.set(Calendar.MINUTE, 0);

                // Generate working calendar, all date only a date not a date time.
                Integer y, m, d;
                y = -1;
                m = -1;
                d = -1;

                while(startCalendar.getTime().getTime() <= endCalendar.getTime().getTime()) {
                    y = startCalendar.get(Calendar.YEAR);
                    m = startCalendar.get(Calendar.MONTH) + 1;
                    d = startCalendar.get(Calendar.DATE);

                    Map<String, Object> map = new HashMap<>();
                    map.put("YearNum", y);
                    map.put("MonthNum", m);
                    map.put("DayNum", d);
                    sourceData.add(map);

                    startCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            } else {
                // Get real working calendar data.
                sourceData = new Vector<>();
                dbWorkingCalendarList.getRecordsByCalUid(connection, wcUid, sourceData);
                for (Map<String, Object> map : sourceData) {
                    map.put("YearNum", map.remove("yearnum"));
                    map.put("MonthNum", map.remove("monthnum"));
                    map.put("DayNum", map.remove("daynum"));
                }
            }

            // Holiday calendar days become yyyyMMdd keys; for example, month 3 and day 7 give the
            // year followed by 0307. The list stays empty when the holiday uid text is blank.
            List<String> holidayList = new ArrayList<>();
            if (holidayWcUid != null && !holidayWcUid.trim().isEmpty()) {
                Vector<Map<String, Object>> holidayRecords = new Vector<>();
                dbWorkingCalendarList.getRecordsByCalUid(connection, holidayWcUid, holidayRecords);
                for (Map<String, Object> map : holidayRecords) {
                    map.put("YearNum", map.remove("yearnum"));
                    map.put("MonthNum", map.remove("monthnum"));
                    map.put("DayNum", map.remove("daynum"));
                }

                for (Map<String, Object> record : holidayRecords) {
                    String year = String.valueOf(record.get("YearNum"));
                    String month = String.valueOf(record.get("MonthNum"));
                    String day = String.valueOf(record.get("DayNum"));
                    // Single-digit month and day texts are padded so every key has the compact
                    // eight-character day form that getDateString2 also builds.
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    holidayList.add(year + month + day);
                }
            }

            dateSchemeUtil.initData(sourceData, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineTime, offlineTime, holidayList, holidayAction, isRunByFreq);
            return dateSchemeUtil;
        }
    }

    /**
     * Resolves a task's frequency uid by type J, F or D, upper-cased first so lower case also
     * matches; any other type leaves it null. A uid starting with $ is an alias. It is looked up
     * under the business entity of the task's category and replaced by the alias's target uid.
     */
    private String getFrequencyUid(String jobAndFlowUid, String taskType) throws SQLException {
        String frequencyUid = null;
        String categoryUid = null;
        switch(taskType.toUpperCase()) {
            case "J":
                JobDTO j = jobAPI.getJobByJobUid(jobAndFlowUid);
                frequencyUid = j.frequencyuid;
                categoryUid = j.categoryuid;
                break;
            case "F":
                JobFlowDTO f = jobFlowAPI.getFlowByFlowUid(jobAndFlowUid);
                frequencyUid = f.getFrequencyuid();
                categoryUid = f.getCategoryuid();
                break;
            case "D":
                JobDAGDTO d = jobDAGAPI.getJobDAGByDAGUid(jobAndFlowUid);
                frequencyUid = d.getFrequencyuid();
                categoryUid = d.getCategoryuid();
                break;
        }
        if (frequencyUid != null && frequencyUid.startsWith("$")) {
            String parentUid = entityAPI.getEntityByCategoryUid(categoryUid).busentityuid;
            frequencyUid = aliasAPI.getObjectAliasByParentUidAndAliasName(parentUid, frequencyUid).targetuid;
        }
        return frequencyUid;
    }

    /**
     * Rejects an execution record that cannot yield a schedule: it must name a working calendar
     * and hold at least one rule element in both the date and the time rule XML. Running it first
     * means initDataByExectuionTime never trims a null calendar uid.
     */
    private void basicExecutionCheck(Map<String, Object> executionRecord) {
        String wcUid = (String) executionRecord.get("WCalendarUID");
        if (wcUid == null || wcUid.trim().isEmpty()) {
            throw new JCSRuntimeException("Don't have selected frequency or working calendar in execution time.");
        }
        XMLDataUtility xmlUtil = new XMLDataUtility();
        String dateRule = (String) executionRecord.get("ApplyDateRule");
        Document dateDoc = xmlUtil.parseXML(dateRule);
        NodeList dateRuleNL = dateDoc.getElementsByTagName("rule");
        if (dateRuleNL.getLength() == 0) {
            throw new JCSRuntimeException("Don't have setting date rule in execution time.");
        }
        String timeRule = (String) executionRecord.get("ApplyTimeRule");
        Document timeDoc = xmlUtil.parseXML(timeRule);
        NodeList timeRuleNL = timeDoc.getElementsByTagName("rule");
        if (timeRuleNL.getLength() == 0) {
            throw new JCSRuntimeException("Don't have setting time rule in execution time.");
        }
    }

    /**
     * Get the record by JobUid.
     */
    private Map<String, Object> getExecutionRecord(String jobAndFlowUid) throws SQLException {
        // Reads the execution record stored under the given uid into an insertion-ordered map, and
        // closes the connection afterwards.
        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new LinkedHashMap<>();
            dbExecution.getRecord(connection, jobAndFlowUid, record);
            return record;
        }
    }

    /**
     * Gives the same forecast as getRunByFreqResult, but starts from a known frequency uid and has
     * no execution-record fallback. A non-blank targetYearMonth in yyyyMM form replaces the month
     * list with that single month, whose days are still filtered against the window.
     */
    public List<Date> getForecastByFrequency(String frequencyUid, Date startDateTime, Date endDateTime, String targetYearMonth) throws SQLException {
        List<String> result = new ArrayList<>();

        DateSchemeUtil dateSchemeUtil = initDataByFrequency(frequencyUid, startDateTime, endDateTime);

        List<String> list = null;
        if (targetYearMonth == null || targetYearMonth.trim().isEmpty()) {
            list = getYearMonthKeyList(startDateTime, endDateTime);
        } else {
            list = new ArrayList<>();
            list.add(targetYearMonth);
        }

        for (String key : list) {
            Map<Integer, DateTaskBean> source = dateSchemeUtil.getMonthData(key);
            if (source == null) {
                continue;
            }
            String strYear = key.substring(0, 4);
            String strMonth = key.substring(4, 6);

            Integer year = Integer.valueOf(strYear);
            Integer month = Integer.valueOf(strMonth) - 1;

            for (int i = 1; i <= source.size(); i++) {
                DateTaskBean dtb = source.get(i);
                if (dtb != null) {
                    List<TimeIntervalBean> timeInterval = dtb.getTimeList();
                    for (TimeIntervalBean tib : timeInterval) {
                        Date sd = new GregorianCalendar(year, month, i, tib.getStartHour(), tib.getStartMin()).getTime();
                        Date ed = new GregorianCalendar(year, month, i, tib.getEndHour(), tib.getEndMin()).getTime();

                        Integer startHour = tib.getStartHour();
                        Integer startMin = tib.getStartMin();
                        Integer endHour = tib.getEndHour();
                        Integer endMin = tib.getEndMin();

                        if (startHour.equals(endHour) && startMin.equals(endMin)) {
                            // special condition.
                            if (startDateTime != null && sd.getTime() < startDateTime.getTime()) {
                                continue;
                            }
                            if (endDateTime != null && ed.getTime() > endDateTime.getTime()) {
                                continue;
                            }

                            // case: Start Time
                            String taskDateTime = "";
                            taskDateTime += year + "-";
                            taskDateTime += (month + 1 < 10) ? "0" : "";
                            taskDateTime += (month + 1) + "-";
                            taskDateTime += (i < 10) ? "0" : "";
                            taskDateTime += i + " ";
                            taskDateTime += (startHour < 10) ? "0" : "";
                            taskDateTime += startHour + ":";
                            taskDateTime += (startMin < 10) ? "0" : "";
                            taskDateTime += startMin;

                            result.add(taskDateTime);
                        } else {
                            // normal condition.
                            if (startDateTime != null && sd.getTime() < startDateTime.getTime()) {
                                continue;
                            }

                            // case: Start Time
                            String taskDateTime = "";
                            taskDateTime += year + "-";
                            taskDateTime += (month + 1 < 10) ? "0" : "";
                            taskDateTime += (month + 1) + "-";
                            taskDateTime += (i < 10) ? "0" : "";
                            taskDateTime += i + " ";
                            taskDateTime += (startHour < 10) ? "0" : "";
                            taskDateTime += startHour + ":";
                            taskDateTime += (startMin < 10) ? "0" : "";
                            taskDateTime += startMin;
                            result.add(taskDateTime);
                            break;
                        }
                    }
                }
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return  result.stream().map(t->{
            try {
                return sdf.parse(t);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Forecasts an execution setting given as a DTO. jobAPI.setJobExecution fills a record from
     * it, which then goes through the same check and rule parsing with isRunByFreq false. Returns
     * display text in insertion order, each mapped to the tooltip rules for its day; a repeated
     * display text overwrites the earlier value.
     */
    public LinkedHashMap<String, String> getForecastByJobExecution(JobExecutionDTO jobexecution, Date startDateTime, Date endDateTime, String targetYearMonth) throws SQLException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Local clones shadow the fields, so this call formats only with its own formatter copies.
        SimpleDateFormat dateTimeFormater = (SimpleDateFormat) this.dateTimeFormater.clone();
        SimpleDateFormat dateTimeFormater2 = (SimpleDateFormat) this.dateTimeFormater2.clone();
        SimpleDateFormat timeFormater = (SimpleDateFormat) this.timeFormater.clone();

        // Set execution records.
        Map<String, Object> executionRecord = new HashMap<>();
        jobAPI.setJobExecution(jobexecution.jobuid, jobexecution, executionRecord);
        basicExecutionCheck(executionRecord);

        DateSchemeUtil dateSchemeUtil = initDataByExectuionTime(executionRecord, startDateTime, endDateTime, false);

        List<String> list = null;
        if (targetYearMonth == null || targetYearMonth.trim().isEmpty()) {
            list = getYearMonthKeyList(startDateTime, endDateTime);
        } else {
            list = new ArrayList<>();
            list.add(targetYearMonth);
        }

        for (String key : list) {
            Map<Integer, DateTaskBean> source = dateSchemeUtil.getMonthData(key);
            if (source == null) {
                continue;
            }
            String strYear = key.substring(0, 4);
            String strMonth = key.substring(4, 6);

            Integer year = Integer.valueOf(strYear);
            Integer month = Integer.valueOf(strMonth) - 1;

            for (int i = 1; i <= source.size(); i++) {
                DateTaskBean dtb = source.get(i);
                if (dtb != null) {
                    List<TimeIntervalBean> timeInterval = dtb.getTimeList();
                    for (TimeIntervalBean tib : timeInterval) {
                        Date sd = new GregorianCalendar(year, month, i, tib.getStartHour(), tib.getStartMin()).getTime();
                        Date ed = new GregorianCalendar(year, month, i, tib.getEndHour(), tib.getEndMin()).getTime();

                        Integer startHour = tib.getStartHour();
                        Integer startMin = tib.getStartMin();
                        Integer endHour = tib.getEndHour();
                        Integer endMin = tib.getEndMin();

                        // An interval of 0 means a single time. It is kept only when the whole
                        // interval lies inside the window and is shown as its start.
                        if (tib.getInterval() == 0) { // Single time.
                            // normal condition.
                            if (startDateTime != null && sd.getTime() < startDateTime.getTime()) {
                                continue;
                            }
                            if (endDateTime != null && ed.getTime() > endDateTime.getTime()) {
                                continue;
                            }

                            String taskDateTime = getDateString(year, month + 1, i);
                            taskDateTime += " ";
                            taskDateTime += getTimeString(startHour, startMin);

                            String rules = dateSchemeUtil.getRuleForTooltip(getDateString2(year, month + 1, i));
                            result.put(taskDateTime, rules);
                        } else {
                            // Case 1: the interval begins before the window and ends inside it, so
                            // the text starts at the window start. For example, a 09:00 to 17:00
                            // window and an 08:00 to 12:00 interval give the window day's
                            // 09:00~12:00. All four comparisons are strict, so an interval whose
                            // start or end equals a window bound adds nothing.
                            if (sd.getTime() < startDateTime.getTime() && startDateTime.getTime() < ed.getTime() && ed.getTime() < endDateTime.getTime()) {
                                String taskDateTime = dateTimeFormater.format(startDateTime);
                                taskDateTime += "~";
                                taskDateTime += getTimeString(endHour, endMin);

                                // The tooltip day comes from startDateTime here, because the
                                // displayed text starts there.
                                String rules = dateSchemeUtil.getRuleForTooltip(dateTimeFormater2.format(startDateTime));
                                result.put(taskDateTime, rules);
                            } else if (startDateTime.getTime() < sd.getTime() && ed.getTime() < endDateTime.getTime()) {
                                String taskDateTime = getDateString(year, month + 1, i);
                                taskDateTime += " ";
                                taskDateTime += getTimeString(startHour, startMin);
                                taskDateTime += "~";
                                taskDateTime += getTimeString(endHour, endMin);

                                String rules = dateSchemeUtil.getRuleForTooltip(getDateString2(year, month + 1, i));
                                result.put(taskDateTime, rules);
                            } else if (endDateTime.getTime() < ed.getTime() && sd.getTime() < endDateTime.getTime() && startDateTime.getTime() < sd.getTime()) {
                                String taskDateTime = getDateString(year, month + 1, i);
                                taskDateTime += " ";
                                taskDateTime += getTimeString(startHour, startMin);
                                taskDateTime += "~";
                                taskDateTime += timeFormater.format(endDateTime);

                                String rules = dateSchemeUtil.getRuleForTooltip(getDateString2(year, month + 1, i));
                                result.put(taskDateTime, rules);
                            } else if (sd.getTime() < startDateTime.getTime() && startDateTime.getTime() < ed.getTime()
                                && endDateTime.getTime() < ed.getTime() && sd.getTime() < endDateTime.getTime()) {
                                // Case 4: the window lies inside the interval, so both the shown
                                // start and end come from the window, and the tooltip uses the
                                // window start's day.
                                String taskDateTime = dateTimeFormater.format(startDateTime);
                                taskDateTime += "~";
                                taskDateTime += timeFormater.format(endDateTime);

                                String rules = dateSchemeUtil.getRuleForTooltip(dateTimeFormater2.format(startDateTime));
                                result.put(taskDateTime, rules);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Formats year-MM-dd with two-digit month and day; for example, 3 and 7 give the year followed
     * by -03-07.
     */
    private String getDateString(Integer year, Integer month, Integer day) {
        String ret = "";
        ret += year + "-";
        ret += (month < 10) ? "0" : "";
        ret += month + "-";
        ret += (day < 10) ? "0" : "";
        ret += day;
        return ret;
    }

    /**
     * Compact yyyyMMdd form, the same shape as the holidayList entries, used here as the
     * getRuleForTooltip key.
     */
    private String getDateString2(Integer year, Integer month, Integer day) {
        String ret = "";
        ret += year;
        ret += (month < 10) ? "0" : "";
        ret += month;
        ret += (day < 10) ? "0" : "";
        ret += day;
        return ret;
    }

    /**
     * Formats HH:mm with two-digit padding; for example, 8 and 5 give 08:05.
     */
    private String getTimeString(Integer hour, Integer min) {
        String ret = "";
        ret += (hour < 10) ? "0" : "";
        ret += hour + ":";
        ret += (min < 10) ? "0" : "";
        ret += min;
        return ret;
    }
}
