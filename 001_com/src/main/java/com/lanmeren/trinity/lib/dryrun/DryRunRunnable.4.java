package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;
import com.lanmeren.trinity.lib.jobexecution.preview.TimeIntervalBean;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
	private Vector<Map<String, Object>> execFlow ;
	
	private int thisYear ;
	private int thisMonth;
	private int thisDay;
	
	// jobUid, Job <FieldName, FieldValue>
	private Map<String, Map<String, Object>> jobExecutionDataMap = new HashMap<String, Map<String, Object>>() ;
	
	// wcalendarUid, Vector<Map<FieldName, FieldValue>>
	private Map<String, Vector<Map<String,Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String,Object>>>();
	
	// jobFlowUid, Vector<Map<FieldName, FieldValue>>
	private Map<String, Vector<Map<String,Object>>> jobStreamListMap= new HashMap<String, Vector<Map<String,Object>>>();
	
	//BusEntityCategoryUID, Map<FieldName,FieldValue>
	private Map<String, Map<String,Object>> busEntityCategoryMap = new HashMap<String, Map<String,Object>>();
	
	private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<DryRunJobFlowDAG>();
	
	private Map<String, DryRunJobFlowDAG> flowRecordMap=new HashMap<String, DryRunJobFlowDAG>();
	private boolean applyDateRule = false;
	
	
	/**
	 * Builds one DryRunJobFlowDAG for each start time that each flow in execFlow has on the
	 * selected day. It fills jfTotalList and flowRecordMap and moves progress from 40 to 45
	 * percent.
	 */
	private void statisticsExecutionFlow() {
		int total = execFlow.size();
		Float nowIndex = 0f;
		
		int count = 0 ;
		for( Map<String, Object> flow : execFlow ) {
			// Progress rises before any skip check, so skipped flows still advance it. With 4
			// flows, the second gives 40 + (int)(2/4*5) = 42.
			sendPercentage(40 + Float.valueOf((++nowIndex) / total * 5).intValue(), "Statistics Job/Flow/JobDAG");
			String type = "F" ;
			
			String jobFlowUid = (String) flow.get("JobFlowUID") ; 
			String flowName = (String) flow.get("FlowName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String flowmap = (String) flow.get("FlowMap");
			// A flow whose FlowMap holds no job element gets no dry-run record at all.
			if (flowmap == null || flowmap.indexOf("<job id") == -1) {
				continue;
			}	
			Integer priority = 0 ;
			Integer timeWindowBegin = 0;
			// The time window covers the whole day in minutes, 0 to 1439.
			Integer timeWindowEnd = 1440 - 1;
			
			String sOnlineDateTime = (String) flow.get("OnlineDateTime");
			String sOfflineDateTime= (String) flow.get("OfflineDateTime");
			
			Date onlineDateTime = null;
			Date offlineDateTime = null;
					
			String txDateRule = (String) flow.get("TxDateRule");
			Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<String>();
			
			boolean isFrequency = false ;

			boolean isExecution = true ;

			boolean hasJobStream = false ;
			boolean hasMutexJob = false ;
			boolean hasDependency = false ;
			
			if (sOnlineDateTime!=null && !sOnlineDateTime.equals("")) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm")
						.getTime();
			}
			
			if (sOfflineDateTime!=null && !sOfflineDateTime.equals("")) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm")
						.getTime();
			}
			
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) { // exists BusEntity & Category
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}
			
			Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobFlowUid) ;
			String wcalendarUID = (String) jobExecutionData.get("WCalendarUID") ;
			String applyDateRule = (String) jobExecutionData.get("ApplyDateRule") ;
			String executionType = (String) jobExecutionData.get("ExecutionType") ;
			String applyTimeRule = (String) jobExecutionData.get("ApplyTimeRule") ;
			
			 
			Vector<Map<String, Object>> holidayData = null;
			int holidayAction = 0;
			String holidayuid = (String)jobExecutionData.get("HolidayUID");
			String holidayaction = (String)jobExecutionData.get("ConflictRule");
			if (holidayuid != null) {
				holidayData = wcalendarListMap.get(holidayuid.trim());
				try{
					// ConflictRule is read only when HolidayUID is present. A non-numeric value
					// leaves the action at 0.
					holidayAction = Integer.valueOf(holidayaction);
				}catch (NumberFormatException e) {
					
				}
			}
			

			
			Vector<Map<String, Object>> sourceData = wcalendarListMap.get( wcalendarUID.trim() ) ;
			
			XMLDataUtility xmlUtil = new XMLDataUtility()  ;
			
			Document drDoc =xmlUtil.parseXML(applyDateRule);
			NodeList propNL = drDoc.getElementsByTagName("prop");			
			Node propNode = propNL.item(0);
			// Only the first prop element decides the selected flag, and only the value "1" sets
			// it.
			boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
			boolean isAllDay =false;
			//RULES
			List<DateRule> dateRuleList = new ArrayList<DateRule>();
			NodeList ruleNL =  drDoc.getElementsByTagName("rule");
			for (int i =0; i < ruleNL.getLength() ; i++) {
				Node rule = ruleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				String nodeType = attrMap.getNamedItem("type").getNodeValue();
				DateRuleTypeEnum drte =null;
				// An allday rule stops reading the rules that follow it. The allday rule itself is
				// never added to dateRuleList.
				if ("allday".equals(nodeType)){
					isAllDay = true;
					break;
				}else if ("year".equals(nodeType)){
					drte = DateRuleTypeEnum.Year;
				}else if ("halfyear".equals(nodeType)){
					drte = DateRuleTypeEnum.HalfYear;
				}else if ("month".equals(nodeType)){
					drte = DateRuleTypeEnum.Month;
				}else if ("week".equals(nodeType)){
					drte = DateRuleTypeEnum.Week;
				}else if ("quarter".equals(nodeType)){
					drte = DateRuleTypeEnum.Quarter;
				}else if ("calweek".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Week;
				}else if ("calmonth".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Month;
				}else if ("calyear".equals(nodeType)){
					drte = DateRuleTypeEnum.Calendar_Year;
				}
				
				DateRule dr = new DateRule(drte);
				// Calendar rule types carry days and action. A blank days value leaves setDays
				// uncalled.
				if ("calweek".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else if ("calmonth".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else if ("calyear".equals(nodeType)){
					String days = attrMap.getNamedItem("days").getNodeValue();
					String action = attrMap.getNamedItem("action").getNodeValue();
					if (days.trim().length() != 0){
						dr.setDays(days);
					}
					dr.setAction(action);
				}else{
					// The other rule types read isfirst, islast, day, plus and interval, and these
					// attributes must exist on the node.
					String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
					String isLast = attrMap.getNamedItem("islast").getNodeValue();
					String day = attrMap.getNamedItem("day").getNodeValue();
					String plus = attrMap.getNamedItem("plus").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String inMonthStr = "";
					// Only month rules read inmonth, a comma-separated list of month numbers. When
					// it is absent or blank, inMonthList stays null.
					if ("month".equals(nodeType)){
						Node inMonthNode = attrMap.getNamedItem("inmonth");
						if (inMonthNode != null){
							inMonthStr = inMonthNode.getNodeValue();
						}
					}
					
					int numDay = 0;
					int numPlus = 0;
					int numInterval = 0;
					List<Integer> inMonthList = null;
					if (inMonthStr.trim().length() != 0){
						inMonthList = new ArrayList<Integer>();
						String[] months = inMonthStr.split(",");
						for (String month : months){
							// A non-numeric month entry throws here, unlike day, plus and
							// interval, which fall back to 0.
							inMonthList.add(Integer.valueOf(month));
						}
					}
					
					try{
						numDay = Integer.valueOf(day);
					}catch (NumberFormatException e) {}
					
					try{
						numPlus = Integer.valueOf(plus);
					}catch (NumberFormatException e) {}
					
					try{
						numInterval = Integer.valueOf(interval);
					}catch (NumberFormatException e) {}
					
					// Boolean.valueOf gives true only for "true", ignoring case, and false for
					// anything else.
					dr.setFirstDay(Boolean.valueOf(isFirst));
					dr.setLastDay(Boolean.valueOf(isLast)); 
					dr.setTheNumberDay(numDay);
					dr.setPlusOrMinusDay(numPlus);
					dr.setInterval(numInterval);
					dr.setInMonthList(inMonthList);
				}
				dateRuleList.add(dr);
				
			}

			TimeRuleTypeEnum timeRuleType = null;
			List<String> timeRuleList = new ArrayList<String>();
	
			Document trDoc =xmlUtil.parseXML(applyTimeRule);
			NodeList tRuleNL =  trDoc.getElementsByTagName("rule");
			for (int i =0; i < tRuleNL.getLength() ; i++) {
				Node rule = tRuleNL.item(i);
				NamedNodeMap attrMap = rule.getAttributes();
				// Start times become minutes since midnight, so "08:30" becomes "510". An
				// ExecutionType other than 1, 2 or 3 leaves timeRuleType null and the list empty.
				if ("1".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.OneTime;
					
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]))+ "");
				}else if ("2".equals(executionType)){
					timeRuleType = TimeRuleTypeEnum.MultipleTime;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String[] temp = starttime.split(":");
					timeRuleList.add((Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1]))+ "");
				}else if ("3".equals(executionType)) {
					timeRuleType = TimeRuleTypeEnum.ContinuousJob;
					String starttime = attrMap.getNamedItem("starttime").getNodeValue();
					String endtime = attrMap.getNamedItem("endtime").getNodeValue();
					String interval = attrMap.getNamedItem("interval").getNodeValue();
					String s, e;
					String[] tempS = starttime.split(":");
					s = ( Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1])) + "";
					String[] tempE = endtime.split(":");
					e = ( Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1])) + "";
					// Continuous jobs are stored as "start,end,interval". For example, 08:00 to
					// 17:00 every 30 becomes "480,1020,30", and the interval is kept as the raw
					// string.
					timeRuleList.add(s + "," + e + "," + interval);
				}
			}
			
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
			
			// The month key is the year followed by a two-digit month, so month 7 adds "07".
			String strThisMonth = (thisMonth < 10? "0" + thisMonth:thisMonth +"");
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear+strThisMonth);
			if (source == null) {
				continue;
			}
			// The month data is keyed by day of month. A missing entry means the flow does not run
			// on the selected day.
			if (source.get(thisDay) != null) {
				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobFlowUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String jobUid = (String) record.get("StreamJobUID");
						jobStreamList.add(jobUid); // Job stream list
					}
				}

				// get exclude time
				Set<String> excludeTime = getExcludeTime(jobFlowUid,null);

				DateTaskBean dtb = source.get(thisDay);
				//add all Jobflow
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					// Milliseconds are zeroed before the start time is compared with the online
					// and offline times.
					scheduleStartTime.set(Calendar.MILLISECOND, 0);
					
					Integer interval = tib.getInterval();
					// Skip times outside the online/offline range or inside the exclude time
					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime
							.getTime().getTime())
							|| (offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime
									.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						// A start equal to the online or offline time is kept, because only
						// strictly earlier or later times are skipped.
						continue;
					}
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobFlowUid);
					drVo.setJobAndFlowName(flowName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
					// Every record of this flow shares the same jobStreamList and excludeTime
					// instances.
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
					drVo.setElapseTime(getJobElapseTime(jobFlowUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setFlowmap(flowmap);
					drVo.setBusEntityName(busName);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
									
					// A null or zero interval marks a single run. Otherwise the end is stored in
					// minutes, so 17:30 gives 1050.
					if (interval==null || interval==0) {
						drVo.setIntervalJob(false);
						drVo.setInterval(0);
					} else {
						drVo.setIntervalJob(true);
						drVo.setInterval(interval);
						drVo.setEndIntervalTime(tib.getEndHour()*60+tib.getEndMin());
					}
					// flowRecordMap keeps only the last record built for each flow, while
					// jfTotalList keeps all of them.
					flowRecordMap.put(jobFlowUid, drVo);
					jfTotalList.add(drVo);
					// This counts records, one per start time, rather than flows.
					count++ ;
				}
			}
		}
		println("Execution Flow count : " + count);
	}
	
	
	
}
