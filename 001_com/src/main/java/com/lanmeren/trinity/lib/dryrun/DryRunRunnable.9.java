package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.jobexecution.DateRule;
import com.lanmeren.trinity.lib.jobexecution.DateRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.TimeRuleTypeEnum;
import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.model.DryRunRecordDTO;
import com.lanmeren.trinity.web.model.DryRunResultDTO;
import com.lanmeren.trinity.web.model.DryRunWarnDTO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service
public class DryRunRunnable implements Runnable {
    
	class MyComparatorByScheduleTime implements Comparator<DryRunJobFlowDAG> {

		@Override
		public int compare(DryRunJobFlowDAG d1, DryRunJobFlowDAG d2) {
			// Start times are compared as decimal millisecond text, so the order matches numeric
			// order while both values have the same digit count.
			String s1=""+d1.getScheduleStartTime().getTime();
			String s2=""+d2.getScheduleStartTime().getTime();
			int cmp=s1.compareTo(s2);
			if(cmp==0){
				String p1=""+d1.getPriority();
				String p2=""+d2.getPriority();
				// Equal schedule times put the larger priority text first, i.e. descending
				// priority.
				return p1.compareTo(p2)*(-1);
			}
			return cmp;
		}
	}
	class MyComparatorByStartTime implements Comparator<DryRunJobFlowDAG> {
		@Override
		public int compare(DryRunJobFlowDAG d1, DryRunJobFlowDAG d2) {
			// Start and end millis are concatenated so equal start times fall back to ordering by
			// end time.
			String s1=""+d1.getStartRunTime().getTime()+d1.getEndRunTime().getTime();
			String s2=""+d2.getStartRunTime().getTime()+d2.getEndRunTime().getTime();
			return s1.compareTo(s2);
		}
	}
	private boolean debug=false;

	private SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

    /**
     * thisYear, thisMonth and thisDay hold today's date, with a 1-based month.
     */
    public Calendar today;
    private int thisYear;
    private int thisMonth;
    private int thisDay;

    private Map<String,Map<String,Object>> jobExecutionDataMap=new HashMap<String,Map<String,Object>>();
    private Map<String,Vector<Map<String,Object>>> wcalendarListMap=new HashMap<String,Vector<Map<String,Object>>>();
   	private Map<String, Integer> jcsAgentMaxJobMap = new HashMap<String, Integer>();
    
    private Map<String,String>  globalAgentAliasMap = new HashMap<String, String>(); 
    private Map<String,Map<String,String>> aliasAgentMap=new HashMap<String,Map<String,String>>();

    
    /**
     * Queues of entries per job uid; the head is the entry being tracked and the tail the latest
     * one.
     */
    private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();
    
    private Map<String, Map<String,DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String,DryRunJobFlowDAG>>();
    private Map<String, Map<String,DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String,DryRunJobFlowDAG>>();
    
    private Map<Integer, List<DryRunJobFlowDAG>> insertJobMap = new HashMap<Integer, List<DryRunJobFlowDAG>>();

    
    /**
     * Running counts per resolved agent uid, never per alias.
     */
    private Map<String, Integer> agentRunningCount = new HashMap<String, Integer>();
    
    private List<DryRunRecordDTO> recordList = new ArrayList<DryRunRecordDTO>();
    
    private Map<String, Integer> runCount = new HashMap<String, Integer>();
    private DryRunResultDTO result = new DryRunResultDTO();

    /**
     * Finishes a flow run: everything recorded as finished under the flow plus each queue head
     * that the flow started. Only the head of each queue is checked.
     */
    private void clearFlowStatus(String flowUid) {
    	List<DryRunJobFlowDAG> list = new ArrayList<DryRunJobFlowDAG>();
    	
    	Map<String, DryRunJobFlowDAG> map = flowFinishMap.remove(flowUid);
    	if(map!=null)
    		list.addAll(map.values());

    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> drList : runningJobQueueMap.entrySet()) {
			if(drList.getValue().size()==0){
				continue;
			}
			DryRunJobFlowDAG d= drList.getValue().getFirst();
			
			if (d.isRunningByFlow()) {
				if (flowUid.equals(d.getRunningflowUid())) {
					list.add(drList.getValue().removeFirst());
				}
			}
		}
    	addToFinish(list);

    }
    
    private void clearJobDAGStatus(String jogDAGUid) {
    	List<DryRunJobFlowDAG> list = new ArrayList<DryRunJobFlowDAG>();

    	Map<String, DryRunJobFlowDAG> map = jobDAGFinishMap.remove(jogDAGUid);
    	if(map!=null)
    		list.addAll(map.values());

    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> drList : runningJobQueueMap.entrySet()) {
			if(drList.getValue().size()==0){
				continue;
			}
			DryRunJobFlowDAG d= drList.getValue().getFirst();
			if (d.isRunningByJobDAG()) {
				if (jogDAGUid.equals(d.getRunningJobDAGUid())) {
					list.add(drList.getValue().removeFirst());
				}
			}
		}
		addToFinish(list);
    }
    
    /**
     * "U" is returned when the job has no queue or an empty one; otherwise the status of the most
     * recently queued entry.
     */
    private String getJobLastStatus(String jobUid) {
		String status = "U";

		LinkedList<DryRunJobFlowDAG> drList = runningJobQueueMap.get(jobUid);
		if (drList == null || drList.size() == 0) {
			return status;
		}

		DryRunJobFlowDAG dr = drList.getLast();
		status = dr.getRunningStatus();
		return status;
	}
    
    
    private boolean isInTimeWindows(DryRunJobFlowDAG dr, Integer now) {
    	Integer st = dr.getStartTimeWindow();
    	Integer et = dr.getEndTimeWindow();
    	// Both window ends are inclusive. A miss also records the reason on the entry.
    	if(st<=now && now <=et){
    		return true;
    	}
    	dr.setRunningDescription("This Job Not In Time Windows");
		return false;
	}
    
    /**
     * Entries are grouped by the minute value passed in as now.
     */
    private void putInInsertJobMap(DryRunJobFlowDAG dr, Integer now) {
    	List<DryRunJobFlowDAG> drList = insertJobMap.get(now);
    	if (drList == null) {
    		drList = new ArrayList<DryRunJobFlowDAG>();
    		insertJobMap.put(now, drList);
    	}
    	drList.add(dr);
	}
    
	/**
	 * Returns true, meaning the entry cannot start now, both when the agent limit is reached and
	 * when the agent cannot be resolved. The reason is left in the running description.
	 */
	private boolean agentIsRunningMax(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		// A leading "$" marks an agent alias. It is resolved through the business entity's alias
		// map, and through the global map only when that entity has no map at all. An entity map
		// without the alias gives null.
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		if(agentUid==null || agentUid.isEmpty()){
			dr.setRunningDescription("Cannot find the agent to run.");
			return true;
		}
		Integer max = jcsAgentMaxJobMap.get(agentUid);
		if(max==null){
			dr.setRunningDescription("Can not find the agent.");
			return true;
		}

		Integer now = agentRunningCount.get(agentUid);
		if (now == null) {
			now = 0;
		}

		// A max of 0 always blocks; a count equal to max already blocks.
		if (max <= now) {
			dr.setRunningDescription("Agent has been to limit the number of jobs");
			return true;
		}

		return false;
	}

	/**
	 * Must resolve the alias exactly as agentIsRunningMax does, or counts and limits would be kept
	 * under different keys.
	 */
	private void agentAdd(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		Integer i = agentRunningCount.get(agentUid);
		if (i == null) {
			agentRunningCount.put(agentUid, 1);
		} else {
			agentRunningCount.put(agentUid, ++i);
		}
	}
	
	
	
	private void agentRemove(DryRunJobFlowDAG dr) {
		String agentUid = dr.getAgentUid().trim();
		if(agentUid.startsWith("$")){
			Map<String, String> map = aliasAgentMap.get(dr.getBusEntityUid().trim());
			if(map==null){
				agentUid = globalAgentAliasMap.get(agentUid);
			} else {
				agentUid = map.get(agentUid);
			}
		}
		Integer i = agentRunningCount.get(agentUid);
		// Removing from an agent with no count records 0 instead of going to -1.
		if (i == null) {
			agentRunningCount.put(agentUid, 0);
		} else {
			agentRunningCount.put(agentUid, --i);
		}
	}
    
	

    private void printFisish() {
    	if(!debug){
    		return;
    	}
    }
    private void setDataToTable(){
    	for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}

			DryRunJobFlowDAG dr= e.getValue().getFirst();

			// Only queue heads that succeeded are recorded; other entries are reported by
			// setWaitJob.
			if("S".equals(dr.getRunningStatus())){
				addToFinish(dr);
			}
    	}
    	result.setFinishList(recordList);
    }
    private void addToFinish(List<DryRunJobFlowDAG> drList){
    	for(DryRunJobFlowDAG dr:drList){
    		addToFinish(dr);
    	}
    }
    
    private void addToFinish(DryRunJobFlowDAG dr) {
    	DryRunRecordDTO dto=new DryRunRecordDTO();
    	String typeName = "";
    	String trggBy = "";
		String type = dr.getType();
		if ("J".equals(type)) {
			typeName = "Job";
			// A flow trigger takes precedence over a JobDAG trigger, e.g. "FlowA(2)". Types other
			// than J get an empty trigger.
			if(dr.getRunningflowName()!=null){
				trggBy=dr.getRunningflowName()+"("+dr.getRunningflowcount()+")";
			} else if(dr.getRunningJobDAGName()!=null){
				trggBy=dr.getRunningJobDAGName()+"("+dr.getRunningJobDAGcount()+")";
			} 
		} else if ("F".equals(type)) {
			typeName = "Flow";
		} else if ("JD".equals(type)) {
			typeName = "JobDAG";
		} 
		dto.setBusEntity(dr.getBusEntityName());
		dto.setCategory(dr.getCategoryName());
		dto.setName(dr.getJobAndFlowName());
		dto.setCount(dr.getRunCount());
		dto.setType(typeName);
		// Shown as "HH:mm", with the schedule type in parentheses when present, e.g. "08:30 (X)".
		dto.setSchedule(sdf2.format(dr.getScheduleStartTime().getTime())+(dr.getScheduleType()==null?"":" ("+dr.getScheduleType()+")"));
		dto.setStart(sdf2.format(dr.getStartRunTime().getTime()));
		dto.setEnd(sdf2.format(dr.getEndRunTime().getTime()));
		dto.setWait(getWaitTime(dr.getScheduleStartTime(),dr.getStartRunTime()));
		dto.setElapse(getElapseTime(dr.getStartRunTime(),dr.getEndRunTime()));
		dto.setFrequency(dr.isFrequency());
		dto.setJobExecution(dr.isExecution());
		dto.setTriggerBy(trggBy);
		
		recordList.add(dto);
	}

    private void setWaitJob() {
    	List<DryRunWarnDTO> warnList=new ArrayList<DryRunWarnDTO>();
		for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}
			// Every non-successful entry in a queue is reported, not only the head.
			for(DryRunJobFlowDAG dr:e.getValue()){
				if(!"S".equals(dr.getRunningStatus())){
					DryRunWarnDTO warnDto=new DryRunWarnDTO();
					String typeName = "";
					String type = dr.getType();
					if ("J".equals(type)) {
						typeName = "Job";
					} else if ("F".equals(type)) {
						typeName = "Flow";
					} else if ("JD".equals(type)) {
						typeName = "JobDAG";
					} 
					
					warnDto.setBusEntity(dr.getBusEntityName());
					warnDto.setCategory(dr.getCategoryName());
					warnDto.setName(dr.getJobAndFlowName());
					warnDto.setType(typeName);
					warnDto.setStatus("R".equals(dr.getRunningStatus())?"Running":"Waiting");
					warnDto.setSchedule(sdf2.format(dr.getScheduleStartTime().getTime())+(dr.getScheduleType()==null?"":" ("+dr.getScheduleType()+")"));
					// A start time is shown only for running entries.
					warnDto.setStart("R".equals(dr.getRunningStatus())?sdf2.format(dr.getStartRunTime().getTime()):"");
					warnDto.setMessage(dr.getRunningDescription());
					
					warnList.add(warnDto);
				}
			}
		}
		result.setWarnList(warnList);
	}

	/**
	 * The first call for a uid returns 1, and each later call returns one more.
	 */
	private Integer getRunCount(String uid) {
		Integer count = runCount.get(uid);
		if(count==null){
			count = 0;
			runCount.put(uid, count);
		}
		runCount.put(uid,++count);
		return count;
	}
    /**
     * Counts queues whose head entry has succeeded.
     */
    private int getRunningMapSuccessCount() {
    	int i=0;
		for (Map.Entry<String,LinkedList<DryRunJobFlowDAG>> e : runningJobQueueMap.entrySet()) {
			if(e.getValue().size()==0){
				continue;
			}
			
			DryRunJobFlowDAG dr= e.getValue().getFirst();
			
			if("S".equals(dr.getRunningStatus())){
				i++;
			}
    	}
		return i;
	}
    
    /**
     * Walks back at most 13 months for the nearest earlier day with a scheduled entry, starting
     * from yesterday in the current month and from day 31 in earlier months. With thisDay=1 the
     * current month is skipped and the search starts at the 31st of the previous month. If nothing
     * is found it returns today as yyyy-MM-dd.
     */
    private String getJobLastSuccessTXDate(String jobUid, DateSchemeUtil dateUtil) {
		int myDayCount = thisDay-1;
		String lastSuccessDate = null;
		Calendar tempCal = (Calendar)today.clone();
    	for (int i = 0; i < 13; i++) {
    		int year = tempCal.get(Calendar.YEAR);
    		// Calendar months are 0-based; the "yyyyMM" key passed to getMonthData uses 1-based
    		// months, e.g. 202403.
    		int month = tempCal.get(Calendar.MONTH)+1;
    		String sm=month<10?"0"+month: (""+month);
			Map<Integer,DateTaskBean> tempSource = dateUtil.getMonthData(year+sm);
			if(tempSource!=null){
				for (int j = myDayCount; j > 0; j--) {
					if (tempSource.get(j) != null) {
						String sd=j<10?"0"+j: (""+j);
						lastSuccessDate = year+"-"+sm+"-"+sd;
						break;
					}
				}
				if(lastSuccessDate!=null){
					break;
				}
				tempCal.add(Calendar.MONTH, -1);
				myDayCount = 31;
			}
		}
		
		if(lastSuccessDate==null){
			String tm=thisMonth<10?"0"+thisMonth: (""+thisMonth);
			String td=thisDay<10?"0"+thisDay: (""+thisDay);
			 lastSuccessDate = thisYear + "-" + tm + "-" + td;
		}
		return lastSuccessDate;
	}
    
	/**
	 * Returns true when the downstream job or flow is scheduled on today's date under its
	 * calendar, holiday, date and time rules. A null target is never scheduled.
	 */
	private boolean checkDownStreamJobFlow(DryRunJobFlowDAG downJF) {
		if (downJF == null) {
			return false;
		}
		Map<String, Object> jobExecutionData = jobExecutionDataMap.get(downJF.getJobAndFlowUid());
		String wcalendarUID = (String) jobExecutionData.get("WCalendarUID");
		String applyDateRule = (String) jobExecutionData.get("ApplyDateRule");
		String executionType = (String) jobExecutionData.get("ExecutionType");
		String applyTimeRule = (String) jobExecutionData.get("ApplyTimeRule");
		Vector<Map<String, Object>> holidayData = null;
		int holidayAction = 0;

		String holidayuid = (String) jobExecutionData.get("HolidayUID");
		String holidayaction = (String) jobExecutionData.get("ConflictRule");
		// Holidays apply only when a holiday calendar is set. An unparsable ConflictRule leaves
		// the action at 0.
		if (holidayuid != null) {
			holidayData = wcalendarListMap.get(holidayuid.trim());
			try {
				holidayAction = Integer.valueOf(holidayaction);
			} catch (NumberFormatException nfe) {

			}
		}
		
		Vector<Map<String, Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());

		XMLDataUtility xmlUtil = new XMLDataUtility();

		Document drDoc = xmlUtil.parseXML(applyDateRule);
		NodeList propNL = drDoc.getElementsByTagName("prop");
		Node propNode = propNL.item(0);
		// Only the first prop element decides the selection flag; its value must be exactly "1".
		boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());
		boolean isAllDay = false;

		List<DateRule> dateRuleList = new ArrayList<DateRule>();

		NodeList ruleNL = drDoc.getElementsByTagName("rule");

		// With no date rules at all the target counts as scheduled, before the time rules are
		// read.
		if (ruleNL.getLength() == 0) {
			return true;
		}

		for (int i = 0; i < ruleNL.getLength(); ++i) {
			Node rule = ruleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();

			String nodeType = attrMap.getNamedItem("type").getNodeValue();
			DateRuleTypeEnum drte = null;
			if ("allday".equals(nodeType)) {
				// An allday rule ends rule parsing and is not added to the list; rules after it
				// are ignored.
				isAllDay = true;
				break;
			} else if ("year".equals(nodeType)) {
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
			DateRule dr = new DateRule(drte);

			if ("calweek".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				// A blank days attribute leaves the rule's days unset.
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else if ("calmonth".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else if ("calyear".equals(nodeType)) {
				String days = attrMap.getNamedItem("days").getNodeValue();
				String action = attrMap.getNamedItem("action").getNodeValue();
				if (days.trim().length() != 0) {
					dr.setDays(days);
				}
				dr.setAction(action);
			} else {
				String isFirst = attrMap.getNamedItem("isfirst").getNodeValue();
				String isLast = attrMap.getNamedItem("islast").getNodeValue();
				String day = attrMap.getNamedItem("day").getNodeValue();
				String plus = attrMap.getNamedItem("plus").getNodeValue();
				String interval = attrMap.getNamedItem("interval").getNodeValue();
				String inMonthStr = "";

				// inmonth is read only for month rules; it is a comma-separated list of integers,
				// and a non-numeric entry throws.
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
					String months[] = inMonthStr.split(",");
					for (String month : months) {
						inMonthList.add(Integer.valueOf(month));
					}
				}

				// Non-numeric day, plus or interval values fall back to 0.
				try {
					numDay = Integer.valueOf(day);
				} catch (NumberFormatException nfe) {

				}
				
				try {
					numPlus = Integer.valueOf(plus);
				} catch (NumberFormatException nfe) {

				}
				
				try {
					numInterval = Integer.valueOf(interval);
				} catch (NumberFormatException nfe) {

				}
				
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
		
		Document trDoc = xmlUtil.parseXML(applyTimeRule);
		NodeList tRuleNL = trDoc.getElementsByTagName("rule");

		for (int i = 0; i < tRuleNL.getLength(); ++i) {
			Node rule = tRuleNL.item(i);
			NamedNodeMap attrMap = rule.getAttributes();
			if ("1".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.OneTime;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = starttime.split(":");
				// "HH:mm" becomes minutes since midnight, e.g. "08:30" gives 510.
				timeRuleList.add("" + (Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])));
			} else if ("2".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.MultipleTime;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String[] temp = starttime.split(":");
				timeRuleList.add("" + (Integer.valueOf(temp[0]) * 60 + Integer.valueOf(temp[1])));
			} else if ("3".equals(executionType)) {
				timeRuleType = TimeRuleTypeEnum.ContinuousJob;
				String starttime = attrMap.getNamedItem("starttime").getNodeValue();
				String endtime = attrMap.getNamedItem("endtime").getNodeValue();
				String interval = attrMap.getNamedItem("interval").getNodeValue();
				String[] tempS = starttime.split(":");
				String s = "" + (Integer.valueOf(tempS[0]) * 60 + Integer.valueOf(tempS[1]));
				String[] tempE = endtime.split(":");
				String e = "" + (Integer.valueOf(tempE[0]) * 60 + Integer.valueOf(tempE[1]));
				// Continuous rules are stored as "start,end,interval", e.g. "480,1020,30".
				timeRuleList.add(s + "," + e + "," + interval);
			}
		}

		DateSchemeUtil dateUtil = new DateSchemeUtil();
		dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType,timeRuleList, downJF.getOnlineDatetime(), downJF.getOfflineDatetime());

		String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;

		// Scheduled only if this month's data holds an entry for today's day number.
		Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
		if (source == null) {
			return false;
		} else {
			if (source.get(thisDay) == null) {
				return false;
			}
		}

		return true;
	}

    private void println(String s) {
    	if(debug){
    		System.out.println(s);
    	}
	}

	public Map<String,Object> getJobExecution(String uuid) {
		return jobExecutionDataMap.get(uuid);
	}
    
    
}
