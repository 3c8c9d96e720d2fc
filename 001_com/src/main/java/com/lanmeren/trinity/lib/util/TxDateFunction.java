/*
 * Computes the next day on which a job is scheduled to run, counting from a given date and time.
 * getTxDate reads the job's frequency UID and resolves a "$" alias through the business entity.
 * With no frequency it hands off to jobExecutionTxDate, which applies the execution's XML date and
 * time rules; otherwise it hands off to frequencyTxDate, which uses the frequency's listed dates.
 * Both helpers feed rows into a DateSchemeUtil, scan up to six months through getMonthData and
 * return "1900-01-01" when no day is found. Spring injects the three DAOs, which are the only
 * shared state.
 */
package com.lanmeren.trinity.lib.util;

import com.lanmeren.trinity.dao.IExportAndImportUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Title: TxDateFunction.java
 * </p>
 */
@Component
public class TxDateFunction {

	/**
	 * Source of job records (FrequencyUID, OnlineDateTime, OfflineDateTime) and job execution
	 * records (calendar UID, XML rules, execution type).
	 */
	@Autowired
	private IJobDAO jobDAO;

	/**
	 * Source of frequency, frequency alias, frequency list and working calendar records.
	 */
	@Autowired
	private IHelpDAO helpDAO;

	/**
	 * Resolves the business entity name to the UID that alias records are matched against.
	 */
	@Autowired
	private IExportAndImportUtil exportAndImportUtil;

	/**
	 * strDate holds dash-separated fields: year, month and day, then hour and minute. Only the
	 * execution-rule path reads the last two.
	 */
	public String getTxDate(String jobUID, String strDate, String entityName) {
		String frequencyUID = "";
		String freActivate = "";
		String retStr = "1900-01-01";// For skip job
		String walCalendarUID = "";
		String workCalActivate = "";
		String executionActivate = "";
	
		String byWCalendar = "";

		// Each record variable starts as this shared empty map, so a lookup that throws leaves an
		// empty map rather than null.
		Map<String, Object> tempMap = new HashMap<String, Object>();
		@SuppressWarnings("unchecked")
		Map<String, Object> jobRecord = tempMap;
		try {
			// If this throws, frequencyUID stays "" and the execution-rule path is taken.
			jobRecord = jobDAO.getDBJobRecord(jobUID);
			frequencyUID = (String) jobRecord.get("FrequencyUID");
		} catch (Exception e) {
			e.printStackTrace();
		}

		//judge BusEntityUID
		String entityUID = "";
		String tmepFrequencyUID = "";
		entityUID = exportAndImportUtil.getBusEntityUIDByName(entityName);

		try {
			// A null frequencyUID throws here, which the catch absorbs; it stays null, and the
			// check before dispatch treats null as having no frequency.
			if (frequencyUID.startsWith("$")) {
				Vector<Map<String, Object>> frequencyAliasData = helpDAO.getAllFrequencyAliasRecords();
				for (Map<String, Object> map : frequencyAliasData) {
					// An alias owned by this entity wins at once through break. A "global" alias
					// is only remembered, so a later entity match still replaces it, and among
					// several global matches the last one wins.
					if (frequencyUID.equals(map.get("aliasname")) && entityUID.equals(((String) map.get("parentuid")).trim())) {
						tmepFrequencyUID = (String) map.get("objectuid");
						break;
					} else if (frequencyUID.trim().equals((String) map.get("aliasname"))
							&& "global".equals(((String) map.get("parentuid")).trim())) {
						tmepFrequencyUID = (String) map.get("objectuid");
					}

				}
				// When no alias matches, this becomes "" and the job is scheduled by its execution
				// rules instead.
				frequencyUID = tmepFrequencyUID;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> frequencyRecord = tempMap;
		try {
			frequencyRecord = helpDAO.getDBFrequencyRecord(frequencyUID);
			freActivate = (String) frequencyRecord.get("Activate");
		} catch (Exception e) {
			e.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> jobExecutionRecord = tempMap;
		try {
			jobExecutionRecord = jobDAO.getDBJobExecutionRecord(jobUID);
			walCalendarUID = (String) jobExecutionRecord.get("WCalendarUID");
			executionActivate = (String) jobExecutionRecord.get("Activate");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> workingCalRecord = tempMap;
		try {
			workingCalRecord = helpDAO.getDBWorkingCalendarRecord(walCalendarUID);
			workCalActivate = (String) workingCalRecord.get("Activate");
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Chooses the path from the resolved UID, not from the raw job field.
		if (frequencyUID == null || "".equals(frequencyUID.trim())) {

			retStr = jobExecutionTxDate(jobUID, strDate);

		} else {
			retStr = frequencyTxDate(jobUID, strDate, frequencyUID);

		}

		return retStr;
	}

	/**
	 * Only the year, month and day fields of strDate are read here. The month stays a string
	 * because it is reused in the returned value.
	 */
	private String frequencyTxDate(String jobUID, String strDate, String frequencyUID) {
		String[] time = strDate.split("-");
		String strYear = time[0];
		String strMonth = time[1];
		Integer date = Integer.valueOf(time[2]);
		String dayOfMonth = "";
		int count = 0;

		/** Find date */
		Vector<Map<String, Object>> sourceData = new Vector<Map<String, Object>>();
		try {
			// The frequency's own list of dates, which forms the base of the schedule.
			sourceData = helpDAO.getDBFrequencyListRecords(frequencyUID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Get related resource data by frequencyUID and related working
		// calendar uid
		Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String, Object>>>();
		@SuppressWarnings("unchecked")
		Map<String, Object> freqRecord = new HashMap<String, Object>();
		try {
			freqRecord = helpDAO.getDBFrequencyRecord(frequencyUID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
		String byWCalendar = (String) freqRecord.get("ByWCalendar");
		String wcalendarUID = (String) freqRecord.get("WCalendarUID");

		// add system day
		Vector<Map<String, Object>> calendarDays = new Vector<Map<String, Object>>();
		// The generated SYSTEMDAY list runs from the first of last month through 1 January two
		// years after that month's year. Run in March, it covers 1 February to 1 January of the
		// year after next; run in January, 1 December to 1 January of next year.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// y starts at -1, so the loop runs at least once. The check happens before each day is
		// read, so the first day of year+1 is still added before the loop exits.
		int year = calendar.get(Calendar.YEAR) + 1;
		Integer y = -1;
		Integer m = -1;
		Integer d = -1;
		while (year + 1 != y) {
			y = calendar.get(Calendar.YEAR);
			m = calendar.get(Calendar.MONTH) + 1;
			d = calendar.get(Calendar.DAY_OF_MONTH);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("YearNum", y);
			map.put("MonthNum", m);
			map.put("DayNum", d);
			calendarDays.add(map);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		wcalendarListMap.put("SYSTEMDAY", calendarDays);
		try {
			Vector<Map<String, Object>> wcRecords = helpDAO.getDBWorkingCalendarListRecords(wcalendarUID.trim());
			// For a SYSTEMDAY calendar, the generated days are appended to whatever rows the DAO
			// returned for that UID.
			if ("SYSTEMDAY".equals(wcalendarUID.trim())) {
				wcRecords.addAll(calendarDays);
			}
			wcalendarListMap.put(wcalendarUID.trim(), wcRecords);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// When ByWCalendar is "1", the working calendar's days are merged into the frequency dates
		// before the scheme is built.
		if ("1".equals(byWCalendar)) {
			Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
			sourceData.addAll(wcData);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> job = null;
		try {
			job = jobDAO.getDBJobRecord(jobUID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date onlineDateTime = null;
		Date offlineDateTime = null;
		String sOnlineDateTime = (String) job.get("OnlineDateTime");
		String sOfflineDateTime = (String) job.get("OfflineDateTime");
		// Pattern for the job's online and offline times, which are passed to DateSchemeUtil along
		// with the dates.
		String DATE_FORMATE1 = "yyyy-MM-dd HH:mm";
		if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
			onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, DATE_FORMATE1).getTime();
		}
	
		if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
			offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, DATE_FORMATE1).getTime();
		}
		/** Generate date data mode */
		DateSchemeUtil dateUtil = new DateSchemeUtil();
		dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineDateTime, offlineDateTime);

		Integer intMonth = Integer.valueOf(strMonth);
		Integer intYear = Integer.valueOf(strYear);

		// The loop ends once dayOfMonth holds a newly built string or after six months have been
		// scanned.
		while (dayOfMonth == "" && count != 6) {

			// strYear and strMonth are set before the month advances below, so after the loop they
			// still name the month where the day was found.
			strYear = "" + intYear;
			strMonth = intMonth < 10 ? "0" + intMonth : "" + intMonth;
			// The key is the four-digit year followed by the zero-padded month.
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(intYear + strMonth);
			if (source == null) {
				source = new HashMap<Integer, DateTaskBean>();
			}

			// In the first month (count 0) a day needs an entry and must fall on or after the
			// input day. In later months the first day with an entry is taken. With an input day
			// of 15 and entries for days 10 and 20 in range, the first month yields 20.
			for (int i = 0; i < source.size(); i++) {
				if (source.get(i + 1) != null && date == i + 1) {
					dayOfMonth = "" + (i + 1);

					break;
				} else if (source.get(i + 1) != null && date < i + 1) {

					dayOfMonth = "" + (i + 1);
					break;
				} else if (source.get(i + 1) != null && count != 0) {
					dayOfMonth = "" + (i + 1);
					break;
				}
			}
			Integer oldMonth = intMonth;
			intMonth++;
			// December rolls over: month 13 becomes 1 and the year goes up by one.
			if (intMonth > 12) {
				intMonth -= 12;
				Integer oldYear = intYear;
				intYear++;
			}
			count++;

		}
		// Pads one digit, so "7" becomes "07". An empty result becomes "0".
		dayOfMonth = dayOfMonth.length() > 1 ? dayOfMonth : "0" + dayOfMonth;
		// "0" can only come from an empty dayOfMonth, meaning no day was found in six months.
		if ("0".equals(dayOfMonth)) {
			return "1900-01-01";
		} else {
			return strYear + "-" + strMonth + "-" + dayOfMonth;
		}

	}

	/**
	 * Reads all five strDate fields. totalMin is the input time in minutes since midnight, so hour
	 * 14 and minute 30 give 870.
	 */
	private String jobExecutionTxDate(String jobUID, String strDate) {
		Integer inYear = 0;
		Integer inMonth = 0;
		Integer date = 0;
		Integer totalMin = 0;
		String[] time = strDate.split("-");
		totalMin = Integer.valueOf(time[3]) * 60 + Integer.valueOf(time[4]);

		// Set when some scheduled run falls later in the day than the input time. Only then can
		// the input day itself be returned.
		boolean isTodayExcutable = false;

		inYear = Integer.valueOf(time[0]);
		inMonth = Integer.valueOf(time[1]);
		date = Integer.valueOf(time[2]);
		/* Generate date data mode */
		/* Get data from database */
		@SuppressWarnings("unchecked")
		Map<String, Object> jobExecution = new HashMap<String, Object>();
		try {
			jobExecution = jobDAO.getDBJobExecutionRecord(jobUID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> job = null;
		try {
			job = jobDAO.getDBJobRecord(jobUID);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// ApplyDateRule and ApplyTimeRule are XML strings that are parsed further down.
		String wcalendarUID = (String) jobExecution.get("WCalendarUID");
		String applyDateRule = (String) jobExecution.get("ApplyDateRule");
		String executionType = (String) jobExecution.get("ExecutionType");
		String applyTimeRule = (String) jobExecution.get("ApplyTimeRule");

		String sOnlineDateTime = (String) job.get("OnlineDateTime");
		String sOfflineDateTime = (String) job.get("OfflineDateTime");
		String DATE_FORMATE1 = "yyyy-MM-dd HH:mm";
		Date onlineDateTime = null;
		Date offlineDateTime = null;
		final String TYPE_JOB = "J";
		final String type = TYPE_JOB;
		
		if((sOnlineDateTime != null) && !sOnlineDateTime.isEmpty()){
			onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime,DATE_FORMATE1).getTime();
		}
		if((sOfflineDateTime != null) && !sOfflineDateTime.isEmpty()){
			offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime,DATE_FORMATE1).getTime();
		}
		
		Vector<Map<String, Object>> sourceData = new Vector<Map<String, Object>>();
		try {
			// Working calendar rows for the execution. If the lookup throws, the list stays empty.
			sourceData = helpDAO.getDBWorkingCalendarListRecords(wcalendarUID.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//add system day
		if("SYSTEMDAY".equals(wcalendarUID.trim())){
		// Builds the same generated day range as in frequencyTxDate, but only when the execution's
		// calendar is SYSTEMDAY.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int year = calendar.get(Calendar.YEAR) + 1;
		Integer y = -1;
		Integer m = -1;
		Integer d = -1;
		while(year+1!=y){
			y = calendar.get(Calendar.YEAR);
			m = calendar.get(Calendar.MONTH) + 1;
			d = calendar.get(Calendar.DAY_OF_MONTH);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("YearNum", y);
			map.put("MonthNum", m);
			map.put("DayNum", d);
			sourceData.add(map);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		}
		
		
		DateSchemeUtil dateUtil = new DateSchemeUtil();
		/** Parse and initialize date rule data */
		XMLDataUtility xmlUtil = new XMLDataUtility();
		// The date rule XML must contain at least one prop element with a value attribute. A value
		// of "1" sets isSelected.
		Document drDoc = xmlUtil.parseXML(applyDateRule);
		NodeList propNL = drDoc.getElementsByTagName("prop");
		Node propNode = propNL.item(0);
		boolean isSelected = ("1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue())) ? true
				: false;
		// Difference between allday and period
		boolean isAllDay = false;
		List<DateRule> dateRuleList = new ArrayList<DateRule>();
		NodeList ruleNL = drDoc.getElementsByTagName("rule");
		for (int i = 0; i < ruleNL.getLength(); i++) {
			Node rule = ruleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();

			String nodeType = attrMap.getNamedItem("type").getNodeValue();
			DateRuleTypeEnum drte = null;
			// An "allday" rule ends parsing. Rules before it stay in the list and rules after it
			// are not read.
			if ("allday".equals(nodeType)) {
				isAllDay = true;
				break;
			}
			// A type not listed here leaves drte null, and the DateRule is still built with it.
			if ("year".equals(nodeType)) {
				drte = DateRuleTypeEnum.Year;
			} else if ("halfyear".equals(nodeType)) {
				drte = DateRuleTypeEnum.HalfYear;
			} else if ("month".equals(nodeType)) {
				drte = DateRuleTypeEnum.Month;
			} else if ("week".equals(nodeType)) {
				drte = DateRuleTypeEnum.Week;
			} else if ("quarter".equals(nodeType)) {
				drte = DateRuleTypeEnum.Quarter;
			} else if ("calweek".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Week;
			} else if ("calmonth".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Month;
			} else if ("calyear".equals(nodeType)) {
				drte = DateRuleTypeEnum.Calendar_Year;
			}

			// Every non-allday rule must carry isfirst, islast, day, plus and interval attributes.
			// Boolean.valueOf is true only for "true", ignoring case.
			String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
			String isLast = attrMap.getNamedItem("islast").getNodeValue();
			String day = attrMap.getNamedItem("day").getNodeValue();
			String plus = attrMap.getNamedItem("plus").getNodeValue();
			String interval = attrMap.getNamedItem("interval").getNodeValue();

			String inMonthStr = "";
			// Only month rules read inmonth, a comma-separated list: "1,4,7" becomes [1, 4, 7]. If
			// it is absent, the list stays null.
			if ("month".equals(nodeType)) {
				Node inMonthNode = attrMap.getNamedItem("inmonth");
				if (inMonthNode != null) {
					inMonthStr = inMonthNode.getNodeValue();
				}
			}

			int numDay = 0;
			int numPlus = 0;
			int numInterval = 0;
			List<Integer> inMonthList = null;
			if (inMonthStr.trim().length() != 0) {
				inMonthList = new ArrayList<Integer>();
				String[] months = inMonthStr.split(",");
				for (String month : months) {
					inMonthList.add(Integer.valueOf(month));
				}
			}
			// A non-numeric day, plus or interval value leaves its number at 0.
			try {
				numDay = Integer.valueOf(day);
			} catch (NumberFormatException e) {
				// Do nothing, when is first
			}
			try {
				numPlus = Integer.valueOf(plus);
			} catch (NumberFormatException e) {
				// Do nothing, when 0 day
			}
			try {
				numInterval = Integer.valueOf(interval);
			} catch (NumberFormatException e) {
				// Do nothing, when every
			}

			DateRule dr = new DateRule(drte);
			dr.setFirstDay(Boolean.valueOf(isFirst));
			dr.setLastDay(Boolean.valueOf(isLast));
			dr.setTheNumberDay(numDay);
			dr.setPlusOrMinusDay(numPlus);
			dr.setInterval(numInterval);
			dr.setInMonthList(inMonthList);

			dateRuleList.add(dr);
		}
		TimeRuleTypeEnum timeRuleType = null;
		List<String> timeRuleList = new ArrayList<String>();
		/** Parse and initialize time rule data */
		Document trDoc = xmlUtil.parseXML(applyTimeRule);
		NodeList tRuleNL = trDoc.getElementsByTagName("rule");
		String startTime = "";
		for (int i = 0; i < tRuleNL.getLength(); i++) {
			Node rule = tRuleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();

			// Execution types "1", "2" and "3" are handled. Any other value leaves timeRuleType
			// null and timeRuleList empty. A start of "09:15" becomes 555 minutes, and it must be
			// strictly later than totalMin.
			if ("1".equals(executionType)) {
				// OneTime
				timeRuleType = TimeRuleTypeEnum.OneTime;
				startTime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = startTime.split(":");
				Integer total = Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]);
				if (total > totalMin) {
					isTodayExcutable = true;
				}
				timeRuleList.add(total + "");

			} else if ("2".equals(executionType)) {
				// Multiple
				timeRuleType = TimeRuleTypeEnum.MultipleTime;
				startTime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = startTime.split(":");
				Integer total = Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]);
				if (total > totalMin) {
					isTodayExcutable = true;
				}
				timeRuleList.add(total + "");
			} else if ("3".equals(executionType)) {
				// Continuous Run
				timeRuleType = TimeRuleTypeEnum.ContinuousJob;
				startTime = attrMap.getNamedItem("starttime").getNodeValue();
				String endtime = attrMap.getNamedItem("endtime").getNodeValue();
				String interval = attrMap.getNamedItem("interval").getNodeValue();
				Integer timeInterval = Integer.valueOf(interval);
				Integer theLast = 0;
				String[] tempS = startTime.split(":");
				Integer s = Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1]);
				theLast = s;
				String[] tempE = endtime.split(":");
				Integer e = Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1]);
				// Steps from the start to the first value not below the end, then backs off one
				// interval to get the last run. With start 480, end 600 and interval 45, the steps
				// are 480, 525, 570, 615, and backing off gives 570.
				while (theLast < e) {
					theLast += timeInterval;
				}
				theLast -= timeInterval;
				
				if (theLast > totalMin) {
					isTodayExcutable = true;
				}
				// Stored as start and end in minutes plus the raw interval text.
				timeRuleList.add(s + "," + e + "," + interval);

			}
		}
		// Combines the calendar rows, the parsed date rules and the time rules, bounded by the
		// online and offline times.
		dateUtil.initData(sourceData, null, 0, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList,
				onlineDateTime, offlineDateTime);
		String dayOfMonth = "";
		String strYear = "";
		String strMonth = "";
		int count = 0;
		// Unlike the frequency path, reaching six months returns "1900-01-01" straight away.
		while (dayOfMonth == "") {
			if (count == 6) {
				return "1900-01-01";
			}
			strYear = "" + inYear;
			strMonth = inMonth < 10 ? "0" + inMonth : "" + inMonth;
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(inYear + strMonth);
			if (source != null) {
				for (int i = 0; i < source.size(); i++) {
					// The input day counts only if a run is still due later that day; otherwise
					// the scan moves on. With input day 15, no run left that day and entries for
					// days 15 and 16, the result is 16.
					if (source.get(i + 1) != null && date == i + 1) {
						if (isTodayExcutable || count != 0) {
							dayOfMonth = "" + (i + 1);
							break;
						}
					} else if (source.get(i + 1) != null && date <= i + 1) {
						dayOfMonth = "" + (i + 1);
						break;
					} else if (source.get(i + 1) != null && count != 0) {
						dayOfMonth = "" + (i + 1);
						break;
					}

				}
			}
			Integer oldMonth = inMonth;
			inMonth++;
			if (inMonth > 12) {
				inMonth -= 12;
				Integer oldYear = inYear;
				inYear++;
			}
			count++;

		}
		// dayOfMonth is never empty here, because the six-month case has already returned.
		dayOfMonth = dayOfMonth.length() > 1 ? dayOfMonth : "0" + dayOfMonth;
		return strYear + "-" + strMonth + "-" + dayOfMonth;
	}

}
