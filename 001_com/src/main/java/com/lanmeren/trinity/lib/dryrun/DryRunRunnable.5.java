package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;
import com.lanmeren.trinity.lib.jobexecution.preview.TimeIntervalBean;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service
public class DryRunRunnable implements Runnable {
	private String selectedDate;
	private Vector<Map<String, Object>> execJobDAG;
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	
	private Map<String, Map<String, Object>> jobExecutionDataMap = new HashMap<String, Map<String, Object>>(); // jobDAGUID, jobData
	private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String, Object>>>(); // WCalendarUID, calendarData
	private Map<String, Vector<Map<String, Object>>> excludeFrequencyListMap = new HashMap<String, Vector<Map<String, Object>>>(); // ExcludeUID, records.
	private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();  // JobDAGUID, dependency records.
	private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();  // CategoryUID, records
	private Map<String, List<String>> jobExcludeMap = new HashMap<String, List<String>>();  // JobDAGUID, List ExcludeUID
	private Map<String, List<String>> jobFlowExcludeMap = new HashMap<String, List<String>>();  // JobDAGUID, List ExcludeUID
	private Map<String, List<String>> jobDAGExcludeMap = new HashMap<String, List<String>>();  // JobDAGUID, List ExcludeUID
	private Map<String, List<String>> freqExcludeMap = new HashMap<String, List<String>>();  // FrequencyUID, List ExcludeUID
	private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<DryRunJobFlowDAG>();
	private Map<String, DryRunJobFlowDAG> jobDAGRecordMap = new HashMap<String, DryRunJobFlowDAG>(); // JobDAGUID, record.
	private Vector<Map<String, Object>> globalExcludeFrequencyList;
	/**
	 * Keyed by minute of day, 0 to 1439, matching the loop in dryRun.
	 */
	private Map<Integer, List<DryRunJobFlowDAG>> insertJobMap = new HashMap<Integer, List<DryRunJobFlowDAG>>(); // time start minute, record 
	private List<DryRunRecordDTO> recordList = new ArrayList<DryRunRecordDTO>();
	private String lastMsg = "";
	private boolean applyDateRule = false;
	private int totalJobCount = 0;
	
	class MyComparatorByScheduleTime implements Comparator<DryRunJobFlowDAG> {
		public int compare(DryRunJobFlowDAG d1, DryRunJobFlowDAG d2) {
			// Start times are compared as the decimal text of their epoch milliseconds. This
			// matches numeric order only while both values have the same digit count.
			String s1 = "" + d1.getScheduleStartTime().getTime();
			String s2 = "" + d2.getScheduleStartTime().getTime();
			int cmp = s1.compareTo(s2);
			if(cmp == 0) {
				String p1 = "" + d1.getPriority();
				String p2 = "" + d2.getPriority();
				// Ties are ordered by priority compared as text, in descending order, so "9" sorts
				// before "10".
				return p1.compareTo(p2) * -1;
			} else {
				return cmp;
			}
		}
	}
	
	private void statisticsExecutionJobDAG() {
		int total = execJobDAG.size();
		Float nowIndex = 0f;
		int count = 0;
		for(Map<String, Object> flow : execJobDAG) {
			// Float division keeps the fraction. Progress moves from 45 to 50 across the flows:
			// the third of four flows gives 45 + 3.75, which is 48.
			sendPercentage(45 + Float.valueOf( ++nowIndex / total * 5f).intValue(), "Statistics Job/Flow/JobDAG");
			String type = "JD";
			String jobDAGUid = (String)flow.get("JobDAGUID");
			String jobDAGName = (String)flow.get("DAGName");
			String freqUid = (String)flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String)flow.get("CategoryUID");
			String dagmap = (String)flow.get("DAGMap");
			Integer priority = 0;
			Integer timeWindowBegin = 0;
			// 1439 is the last minute of the day, 23:59.
			Integer timeWindowEnd = 1439;
			String sOnlineDateTime = (String)flow.get("OnlineDateTime");
			String sOfflineDateTime = (String)flow.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String)flow.get("TxDateRule");
			Integer txOffsetDay = (Integer)flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<String>();
			boolean isFrequency = false;
			boolean isExecution = true;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if(sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if(sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			// Every CategoryUID must have a record in busEntityCategoryMap. An empty record leaves
			// the business entity and category names blank.
			if(busRecord.size() != 0) {
				busName = (String)busRecord.get("BusEntityName");
				cateName = (String)busRecord.get("CategoryName");
			}
			
			// Every JobDAG must have execution data with a non-null WCalendarUID, because it is
			// trimmed without a check.
			Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobDAGUid);
			String wcalendarUID = (String)jobExecutionData.get("WCalendarUID");
			String applyDateRule = (String)jobExecutionData.get("ApplyDateRule");
			String executionType = (String)jobExecutionData.get("ExecutionType");
			String applyTimeRule = (String)jobExecutionData.get("ApplyTimeRule");

			/**
			 * Holiday Rule.
			 */
			Vector<Map<String, Object>> holidayData = null;
			int holidayAction = 0;
			String holidayuid = (String)jobExecutionData.get("HolidayUID");
			String holidayaction = (String)jobExecutionData.get("ConflictRule");
			if(holidayuid != null) {
				holidayData = wcalendarListMap.get(holidayuid.trim());
				try {
					// holidayAction stays 0 when ConflictRule is null or not an integer. It is
					// read only when a HolidayUID is present.
					holidayAction = Integer.valueOf(holidayaction);
				} catch (NumberFormatException e) {}
			}
			
			Vector<Map<String, Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());

			/**
			 * Selected Date Rule.
			 */
			XMLDataUtility xmlUtil = new XMLDataUtility();
			Document drDoc = xmlUtil.parseXML(applyDateRule);
			NodeList propNL = drDoc.getElementsByTagName("prop");
			Node propNode = propNL.item(0);
			// Only the first prop element is read. A value of "1" marks the rule as selected.
			boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
			boolean isAllDay = false;
			List<DateRule> dateRuleList = new ArrayList<DateRule>();
			NodeList ruleNL = drDoc.getElementsByTagName("rule");
			for(int i = 0; i < ruleNL.getLength(); i++) {
				Node rule = ruleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				String nodeType = attrMap.getNamedItem("type").getNodeValue();
				DateRuleTypeEnum drte = null;
				// An allday rule ends parsing. Rules listed after it are ignored, but rules
				// already parsed stay in dateRuleList.
				if("allday".equals(nodeType)) {
					isAllDay = true;
					break;
				} else if("year".equals(nodeType)) {
					drte = DateRuleTypeEnum.Year;
				} else if("halfyear".equals(nodeType)) {
					drte = DateRuleTypeEnum.HalfYear;
				} else if("month".equals(nodeType)) {
					drte = DateRuleTypeEnum.Month;
				} else if("week".equals(nodeType)) {
					drte = DateRuleTypeEnum.Week;
				} else if("quarter".equals(nodeType)) {
					drte = DateRuleTypeEnum.Quarter;
				} else if("calweek".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Week;
				} else if("calmonth".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Month;
				} else if("calyear".equals(nodeType)) {
					drte = DateRuleTypeEnum.Calendar_Year;
				}
				DateRule dr = new DateRule(drte);
				if("calweek".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					// days is set only when it is non-blank. action is always set.
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else if("calmonth".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else if("calyear".equals(nodeType)) {
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if(days.trim().length() != 0)
						dr.setDays(days);
					dr.setAction(action);
				} else {
					// For year, halfyear, month, week and unknown types, the isfirst, islast, day,
					// plus and interval attributes must be present. Unknown types reach this
					// branch with a null rule type.
					String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
					String isLast = attrMap.getNamedItem("islast").getNodeValue();
					String day = attrMap.getNamedItem("day").getNodeValue();
					String plus = attrMap.getNamedItem("plus").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String inMonthStr = "";
					if("month".equals(nodeType)) {
						Node inMonthNode = attrMap.getNamedItem("inmonth");
						if(inMonthNode != null) {
							inMonthStr = inMonthNode.getNodeValue();
						}
					}
					int numDay = 0;
					int numPlus = 0;
					int numInterval = 0;
					List<Integer> inMonthList = null;
					// inmonth is read only for month rules. "1,4,7" becomes [1, 4, 7]. A
					// non-numeric month throws, unlike day, plus and interval, which fall back to
					// 0.
					if(inMonthStr.trim().length() != 0) {
						inMonthList = new ArrayList<Integer>();
						String[] months = inMonthStr.split(",");
						for(String month : months) {
							inMonthList.add(Integer.valueOf(month));
						}
					}
					try {
						numDay = Integer.valueOf(day);
					} catch (NumberFormatException e) {}
					
					try {
						numPlus = Integer.valueOf(plus);
					} catch (NumberFormatException e) {}
					
					try {
						numInterval = Integer.valueOf(interval);
					} catch (NumberFormatException e) {}
	
					dr.setFirstDay(Boolean.valueOf(isFirst));
					dr.setLastDay(Boolean.valueOf(isLast));
					dr.setTheNumberDay(numDay);
					dr.setPlusOrMinusDay(numPlus);
					dr.setInterval(numInterval);
					dr.setInMonthList(inMonthList);
				}
				dateRuleList.add(dr);
			}
			
			/**
			 * Time Rule.
			 */
			TimeRuleTypeEnum timeRuleType = null;
			List<String> timeRuleList = new ArrayList<String>();
			Document trDoc = xmlUtil.parseXML(applyTimeRule);
			NodeList tRuleNL = trDoc.getElementsByTagName("rule");
			for(int i = 0; i < tRuleNL.getLength(); i++) {
				Node rule = tRuleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				if("1".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.OneTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					// "HH:mm" becomes minutes of the day, so "08:30" becomes 510.
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])) + "");
				} else if("2".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.MultipleTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])) + "");
				} else if("3".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.ContinuousJob;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String endtime = attrMap.getNamedItem("endtime").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					
					String[] tempS = starttime.split(":");
					String s = (Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1])) + "";
					
					String[] tempE = endtime.split(":");
					String e = (Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1])) + "";
					
					// Continuous jobs are encoded as "start,end,interval" in minutes, for example
					// "480,1020,30". Other execution types leave timeRuleType null and the list
					// empty.
					timeRuleList.add(s + "," + e + "," + interval);
				}
			}
			
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initData(sourceData, holidayData, holidayAction , isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
			// The month key is yyyyMM with a zero-padded month. Year 2024 and month 3 give
			// "202403".
			String strThisMonth = thisMonth < 10 ? ("0" + thisMonth) : ("" + thisMonth);
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			// An entry for thisDay means the date rules put this flow on the selected day.
			if(source != null && source.get(thisDay) != null) {
				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobDAGUid);
				if(jsVector != null) {
					hasJobStream = true;
					for(Map<String, Object> record : jsVector) {
						String jobUid = (String)record.get("StreamJobUID");
						jobStreamList.add(jobUid);
					}
				}
				
				// Exclusions are computed once per flow. A null frequency means frequency-level
				// exclusions are not collected here.
				Set<String> excludeTime = getExcludeTime(jobDAGUid, null);
				DateTaskBean dtb = source.get(thisDay);
				for(TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);
					Integer interval = tib.getInterval();
					
					// A slot is kept only when it falls within the online and offline bounds, with
					// both ends inclusive. A missing bound does not limit the slot.
					if((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime()) || 
						(offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())) {
						// skip.
					} else if(isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						// skip.
					} else {
						DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
						drVo.setJobAndFlowUid(jobDAGUid);
						drVo.setJobAndFlowName(jobDAGName);
						drVo.setType(type);
						drVo.setFrequencyUid(freqUid);
						// Every record created for this flow shares the same jobStreamList
						// instance.
						drVo.setJobSteamList(jobStreamList);
						drVo.setTxDateRule(txDateRule);
						drVo.setTxOffsetDay(txOffsetDay);
						drVo.setPriority(priority);
						drVo.setFrequency(isFrequency);
						drVo.setExecution(isExecution);
						drVo.setMutexJob(hasMutexJob);
						drVo.setHasDependency(hasDependency);
						drVo.setHasJobStream(hasJobStream);
						drVo.setScheduleStartTime(scheduleStartTime.getTime());
						drVo.setStartTimeWindow(timeWindowBegin);
						drVo.setEndTimeWindow(timeWindowEnd);
						drVo.setElapseTime(getJobElapseTime(jobDAGUid));
						drVo.setExcludeTime(excludeTime);
						drVo.setDagmap(dagmap);
						drVo.setBusEntityName(busName);
						drVo.setCategoryName(cateName);
						drVo.setOnlineDatetime(onlineDateTime);
						drVo.setOfflineDatetime(offlineDateTime);
						// A null or zero interval means a single run. Otherwise runs repeat until
						// the end minute, endHour*60+endMin.
						if(interval != null && interval != 0) {
							drVo.setIntervalJob(true);
							drVo.setInterval(interval);
							drVo.setEndIntervalTime(tib.getEndHour() * 60 + tib.getEndMin());
						} else {
							drVo.setIntervalJob(false);
							drVo.setInterval(0);
						}
						// Only the last time slot added for a JobDAG stays in this map.
						// jfTotalList keeps every slot.
						jobDAGRecordMap.put(jobDAGUid, drVo);
						jfTotalList.add(drVo);
						count++;
					}
				}
			}
		}
		
		println("Execution JobDAG count : " + count);
	}
	
	private Set<String> getExcludeTime(String jobFlowUid, String freqUid) {
		Set<String> excludeTime = new HashSet<String>();
		if(jobFlowUid != null) {
			List<String> jobExList = jobExcludeMap.get(jobFlowUid);
			if(jobExList != null) {
				for(String ecUid : jobExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					// Exclude UIDs with no records are skipped.
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						// Each exclusion is stored as "StartTime,EndTime". The set drops windows
						// repeated across sources, and a null field is stored as the text "null".
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(jobFlowUid != null) {
			List<String> jobFlowExList = jobFlowExcludeMap.get(jobFlowUid);
			if(jobFlowExList != null) {
				for(String ecUid : jobFlowExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(jobFlowUid != null) {
			List<String> jobFlowExList = jobDAGExcludeMap.get(jobFlowUid);
			if(jobFlowExList != null) {
				for(String ecUid : jobFlowExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		if(freqUid != null) {
			List<String> freqExList = freqExcludeMap.get(freqUid);
			if(freqExList != null) {
				for(String ecUid : freqExList) {
					Vector<Map<String, Object>> tmp = excludeFrequencyListMap.get(ecUid);
					if(tmp == null) {
						continue;
					}
					for(Map<String, Object> r : tmp) {
						String st = "" + r.get("StartTime");
						String et = "" + r.get("EndTime");
						excludeTime.add(st + "," + et);
					}
				}
			}
		}
		
		// Global exclusions apply to every caller.
		if(globalExcludeFrequencyList != null) {
			for(Map<String, Object> r : globalExcludeFrequencyList) {
				String st = "" + r.get("StartTime");
				String et = "" + r.get("EndTime");
				excludeTime.add(st + "," + et);
			}
		}
		
		return excludeTime;
	}
	
	private void dryRun() {
		// The total is taken before the loop. Inserted jobs do not raise the denominator of the
		// progress figure.
		totalJobCount = jfTotalList.size();
		println("Start sort Job List.");
		// Sorting before bucketing keeps each minute's bucket in start time and priority order.
		// checkCanAddToRun then sees jobs in that order.
		Collections.sort(jfTotalList, new MyComparatorByScheduleTime());
		println("Sort Job List finish.");
		
		Map<Integer, List<DryRunJobFlowDAG>> runMap = new HashMap<Integer, List<DryRunJobFlowDAG>>();
		Calendar c = Calendar.getInstance();
		for(DryRunJobFlowDAG d : jfTotalList) {
			Date scheduleTime = d.getScheduleStartTime();
			c.setTime(scheduleTime);
			// Jobs are bucketed by their minute of day in the default time zone. For example,
			// 08:30 goes into bucket 510.
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			int totalMinute = hour * 60 + min;
			List<DryRunJobFlowDAG> list = runMap.get(totalMinute);
			if(list == null) {
				list = new ArrayList<DryRunJobFlowDAG>();
				runMap.put(totalMinute, list);
			}
			list.add(d);
		}
		
		// Each minute of the day, 0 to 1439, runs the job, flow and JobDAG checks before any new
		// start. Work that finishes or unblocks at minute i can free capacity for jobs starting at
		// that same minute.
		for(int i = 0; i < 1440; i++) {
			checkRunningJob(i);
			checkWaitingJobCanRunning(i);
			checkNextJobCanRunning(i);
			checkFlowJob(i);
			checkRunningFlow(i);
			checkNextFlowCanRunning(i);
			checkJobDAGJob(i);
			checkRunningJobDAG(i);
			checkNextJobDAGCanRunning(i);
			List<DryRunJobFlowDAG> insertJobList = insertJobMap.get(i);
			List<DryRunJobFlowDAG> runList = runMap.get(i);
			if(runList != null || insertJobList != null) {
				// Copying the inserted list means the removeAll below never changes the list
				// stored in insertJobMap. When scheduled jobs exist, inserted jobs are appended
				// after them instead.
				if(runList == null && insertJobList != null) {
					runList = new ArrayList<DryRunJobFlowDAG>(insertJobList);
				} else if(runList != null && insertJobList != null) {
					runList.addAll(insertJobList);
				}
				List<DryRunJobFlowDAG> temp = new ArrayList<DryRunJobFlowDAG>();
				for (DryRunJobFlowDAG dryRunJobFlow : runList) {
					if(!checkCanAddToRun(dryRunJobFlow, i)) {
						continue;
					}
					temp.add(dryRunJobFlow);
				}
				runList.removeAll(temp);
				
				int mapSuccess = getRunningMapSuccessCount();
				// Progress runs from 50 to 100. Done jobs are finished records plus successes
				// still in the running map, so 30 of 120 gives 62.
				sendPercentage(50 + Float.valueOf(Float.valueOf("" + (recordList.size() + mapSuccess)) / totalJobCount * 50).intValue(),
						"(" + (recordList.size() + mapSuccess) + "/" + totalJobCount + ")");
			}
		}
		
		int mapSuccess = getRunningMapSuccessCount();
		// lastMsg keeps the final count text after the run.
		lastMsg = "(" + (recordList.size() + mapSuccess) + "/" + totalJobCount + ")";
		sendPercentage(50 + Float.valueOf(Float.valueOf("" + (recordList.size() + mapSuccess)) / totalJobCount * 50).intValue(), lastMsg);
		setDataToTable();
		setWaitJob();
		printFisish();
	}
}
