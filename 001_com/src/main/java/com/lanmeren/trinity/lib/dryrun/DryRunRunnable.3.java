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

/**
 * Spring service that expands each job in execJob into the dry-run entries it would have on the
 * selected day.
 */
@Service
public class DryRunRunnable implements Runnable {

    private String selectedDate;
    private Vector<Map<String, Object>> execJob;
    
    private Map<String, String> jobLastSuccessTXDate = new HashMap<String, String>();
    
    private int thisYear;
    private int thisMonth;
    private int thisDay;
    
    private Map<String, Map<String, Object>> jobExecutionDataMap = new HashMap<String, Map<String, Object>>();
    private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<String, Vector<Map<String, Object>>>();
    private Map<String, Vector<Map<String, Object>>> jobDependencyMap = new HashMap<String, Vector<Map<String, Object>>>();
    private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<String, Vector<Map<String, Object>>>();
    private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();
    private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();

    /**
     * Holds one entry per scheduled run, so a job with several time intervals appears several
     * times.
     */
    private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<DryRunJobFlowDAG>();

    private Map<String, String> jobNameMap = new HashMap<String, String>();

    /**
     * Keyed by job UID, so only the last run added for a job is kept here.
     */
    private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<String, DryRunJobFlowDAG>();

    /**
     * statisticsExecutionJob declares a local String with this name, which hides this field inside
     * that method.
     */
    private boolean applyDateRule = false;

    /**
     * Builds the runs for thisYear/thisMonth/thisDay. Every CategoryUID needs an entry in
     * busEntityCategoryMap, and every JobUID needs one in jobExecutionDataMap with a non-null
     * WCalendarUID.
     */
    private void statisticsExecutionJob(){
        
        int total = execJob.size();       
        Float nowIndex = 0F;
        
        int count = 0;
        
        for (Map<String, Object> job : execJob) {
            nowIndex++;
            // Progress moves from 35 to 40 across the loop. With total 200, the 100th job gives 35
            // + (int)2.5 = 37. An empty execJob never enters the loop, so there is no division by
            // zero.
            sendPercentage(35 + Float.valueOf(nowIndex.floatValue() / total * 5.0F).intValue(),"Statistics Job/Flow/JobDAG");
            
            String type = "J";
            String jobUid = (String)job.get("JobUID");
            String jobName = (String)job.get("JobName");
            String agentUid = (String)job.get("AgentUID");
            String freqUid = (String)job.get("FrequencyUID");

            String busName = "";
            String busUid = "";
            String cateName = "";

            String cateUid = (String)job.get("CategoryUID");

            Integer priority = (Integer)job.get("Priority");
            Integer timeWindowBegin = (Integer)job.get("TimeWindowBegin");
            Integer timeWindowEnd = (Integer)job.get("TimeWindowEnd");

            String sOnlineDateTime = (String)job.get("OnlineDateTime");
            String sOfflineDateTime = (String)job.get("OfflineDateTime");

            Date onlineDateTime = null;
            Date offlineDateTime = null;

            String txDateRule = (String)job.get("TxDateRule");
            Integer txOffsetDay = (Integer)job.get("TxOffsetDay");

            List<String> mutexJobList = new ArrayList<String>();
            List<String> jobStreamList = new ArrayList<String>();
            List<Map<String, Object>> jobDependencyList = new ArrayList<Map<String, Object>>();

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
            
            Map<String,Object> busRecord = busEntityCategoryMap.get(cateUid);
            // An empty record keeps the bus entity and category names as empty strings.
            if(busRecord.size()!=0){
                busUid = (String)busRecord.get("BusEntityUID");
                busName = (String)busRecord.get("BusEntityName");
                cateName = (String)busRecord.get("CategoryName");
            }
            
            Map<String, Object> jobExecutionData = jobExecutionDataMap.get(jobUid);

            String wcalendarUID = (String)jobExecutionData.get("WCalendarUID");
            String applyDateRule = (String)jobExecutionData.get("ApplyDateRule");
            String executionType = (String)jobExecutionData.get("ExecutionType");
            String applyTimeRule = (String)jobExecutionData.get("ApplyTimeRule");

            Vector<Map<String,Object>> holidayData = null;
            int holidayAction = 0;

            String holidayuid = (String)jobExecutionData.get("HolidayUID");
            String holidayaction = (String)jobExecutionData.get("ConflictRule");
            // ConflictRule is parsed only when a holiday calendar is set. A non-numeric or null
            // value leaves holidayAction at 0.
            if(holidayuid != null) {
                holidayData = wcalendarListMap.get(holidayuid.trim());
                try {
                    holidayAction = Integer.valueOf(holidayaction);
                } catch (NumberFormatException nfe) {
                    // do nothing, holidayAction will be 0;
                }
            }
            Vector<Map<String,Object>> sourceData = wcalendarListMap.get(wcalendarUID.trim());
           
            XMLDataUtility xmlUtil = new XMLDataUtility();
            // Date Rule
            Document drDoc = xmlUtil.parseXML(applyDateRule);
            NodeList propNL = drDoc.getElementsByTagName("prop");
            Node propNode = (Node) propNL.item(0);
            // Only the first prop element is read. Its value must be exactly "1" for isSelected to
            // be true.
            boolean isSelected = "1".equals(propNode.getAttributes().getNamedItem("value").getNodeValue());

            boolean isAllDay = false;
            
            List<DateRule> dateRuleList = new ArrayList<DateRule>();
            
            NodeList ruleNL = drDoc.getElementsByTagName("rule");
            for(int i=0; i< ruleNL.getLength(); i++) {
                Node rule = (Node) ruleNL.item(i);
                NamedNodeMap attrMap = rule.getAttributes();
                String nodeType = attrMap.getNamedItem("type").getNodeValue();
                
                DateRuleTypeEnum drte = null;
                // Rules after an allday rule are not parsed, and the allday rule itself is never
                // added to dateRuleList.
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
                // A type not listed above still creates a DateRule with a null type. It then falls
                // through to the isfirst/islast branch, so those attributes must be present.
                DateRule dr = new DateRule(drte);
                if("calweek".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    // A blank days attribute leaves days unset on the rule, but action is still
                    // applied.
                    if(days.trim().length()!=0){
                        dr.setDays(days);
                    }
                    dr.setAction(action);
                }else if("calmonth".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    if(days.trim().length()!=0){
                        dr.setDays(days);
                    }
                    dr.setAction(action);                    
                }else if("calyear".equals(nodeType)) {
                    String days = attrMap.getNamedItem("days").getNodeValue();
                    String action = attrMap.getNamedItem("action").getNodeValue();
                    if(days.trim().length()!=0){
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
                    // inmonth is read only for month rules and may be absent. It lists bare
                    // integers separated by commas with no spaces, for example "1,4,7" becomes [1,
                    // 4, 7]. When missing or blank, inMonthList stays null.
                    if("month".equals(nodeType)){
                        Node inMonthNode = attrMap.getNamedItem("inmonth");
                        if(inMonthNode != null) {
                        inMonthStr = inMonthNode.getNodeValue();
                        }
                    }
                    
                    int numDay = 0, numPlus = 0, numInterval = 0;
                    
                    List<Integer> inMonthList = null;
                    if(inMonthStr.trim().length()!=0){
                        inMonthList = new ArrayList<Integer>();
                        String[] months = inMonthStr.split(",");
                        for(String month : months){
                            inMonthList.add(Integer.valueOf(month));
                        }
                    }
                    
                    // Non-numeric day, plus or interval values fall back to 0.
                    try { numDay = Integer.valueOf(day); } catch (NumberFormatException nfe) {}
                    try { numPlus = Integer.valueOf(plus); } catch (NumberFormatException nfe) {}
                    try { numInterval = Integer.valueOf(interval); } catch (NumberFormatException nfe) {}
                    
                    // Boolean.valueOf gives true only for "true", ignoring case. Any other text
                    // gives false.
                    dr.setFirstDay(Boolean.valueOf(isFirst));
                    dr.setLastDay(Boolean.valueOf(isLast));
                    dr.setTheNumberDay(numDay);
                    dr.setPlusOrMinusDay(numPlus);
                    dr.setInterval(numInterval);
                    dr.setInMonthList(inMonthList);
                }
                dateRuleList.add(dr);
            }
            
            // Time Rule
            TimeRuleTypeEnum timeRuleType = null;
            List<String> timeRuleList = new ArrayList<String>();
            
            Document trDoc = xmlUtil.parseXML(applyTimeRule);
            NodeList tRuleNL = trDoc.getElementsByTagName("rule");
            for(int i=0; i< tRuleNL.getLength(); i++) {
                Node rule = (Node) tRuleNL.item(i);
                NamedNodeMap attrMap = rule.getAttributes();
                
                if("1".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.OneTime;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String[] temp = starttime.split(":");
                    // Converts "HH:mm" to minutes after midnight, for example "13:05" becomes
                    // 13*60+5 = 785.
                    timeRuleList.add(""+(Integer.valueOf(temp[0]).intValue()*60+Integer.valueOf(temp[1]).intValue()));
                } else if("2".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.MultipleTime;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String[] temp = starttime.split(":");
                    timeRuleList.add(""+(Integer.valueOf(temp[0]).intValue()*60+Integer.valueOf(temp[1]).intValue()));                
                } else if("3".equals(executionType)) {
                    timeRuleType = TimeRuleTypeEnum.ContinuousJob;
                    String starttime = attrMap.getNamedItem("starttime").getNodeValue();
                    String endtime = attrMap.getNamedItem("endtime").getNodeValue();
                    String interval = attrMap.getNamedItem("interval").getNodeValue();
                    String[] tempS = starttime.split(":");
                    String s = ""+(Integer.valueOf(tempS[0]).intValue()*60+Integer.valueOf(tempS[1]).intValue());
                    String[] tempE = endtime.split(":");
                    String e = ""+(Integer.valueOf(tempE[0]).intValue()*60+Integer.valueOf(tempE[1]).intValue());                    
                    // Stored as "start,end,interval". For example, 08:00 to 18:00 every 30 gives
                    // "480,1080,30". The interval is kept as the raw attribute text.
                    timeRuleList.add(s+","+e+","+interval);
                }
            }

            DateSchemeUtil dateUtil = new DateSchemeUtil();
            dateUtil.initData(sourceData, holidayData, holidayAction, isSelected, isAllDay, dateRuleList, timeRuleType, timeRuleList, onlineDateTime, offlineDateTime);
            
            // Get date record
            String strThisMonth = (thisMonth<10)?("0"+thisMonth):(""+thisMonth);
            Map<Integer,DateTaskBean> source = dateUtil.getMonthData(thisYear+strThisMonth);
            
            // A job with no task on thisDay is skipped entirely. It then gets no last-success TX
            // date, no name entry and no runs.
            if(source==null || source.get(thisDay)==null) continue;

            // calculate  last success tx date
            jobLastSuccessTXDate.put(jobUid, getJobLastSuccessTXDate(jobUid, dateUtil));
            
            // Every mutex group is scanned. The break ends only the inner loop, so each group is
            // added at most once, even if the job is listed in it twice.
            for (Map.Entry<String, Vector<Map<String, Object>>> muListEntry : mutexJobListMap.entrySet()) {

                String muUid = muListEntry.getKey();

                for(Map<String, Object> muList : muListEntry.getValue()){
                    String muJobUid = (String)muList.get("JobUID");

                    if(muJobUid.equals(jobUid)){
                        hasMutexJob = true;
                        mutexJobList.add(muUid);
                        break;
                    }
                }
                
            }

            Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);

            if(jsVector != null){
                hasJobStream = true;
                for(Map<String, Object> record : jsVector){
                    String uid = (String)record.get("StreamJobUID");
                    jobStreamList.add(uid);
                }
            }

            Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);

            if(dpVector != null){
                hasDependency = true;
                for(Map<String, Object> record : dpVector){
                    jobDependencyList.add(record);
                }
            }

            //get exclude time for jobOrFlow 
            Set<String> excludeTime = getExcludeTime(jobUid, null);

            // Each TimeIntervalBean of the day becomes at most one DryRunJobFlowDAG.
            DateTaskBean dtb = source.get(thisDay);

            for(TimeIntervalBean tib : dtb.getTimeList()){
                // A fresh Calendar is built from selectedDate for every interval, so each run
                // keeps its own start time.
                Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
                scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
                scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
                scheduleStartTime.set(Calendar.MILLISECOND, 0); 
                Integer interval = tib.getInterval();

                // if online time is after schedule time || offline time is before schedule time, skip this job
                // if schedule time is in exclude time, skip this job
                if((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime()) 
                    || (offlineDateTime != null && offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
                    || isInExcludeTime(scheduleStartTime.getTime(), excludeTime)
                    ) continue;

                DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
                
                drVo.setJobAndFlowUid(jobUid);
                drVo.setJobAndFlowName(jobName);
                drVo.setType(type);
                drVo.setFrequencyUid(freqUid);
                drVo.setAgentUid(agentUid);
                // All runs of this job share the same mutex, stream and dependency list instances.
                drVo.setMutexUidList(mutexJobList);
                drVo.setJobSteamList(jobStreamList);
                drVo.setJobDependencyList(jobDependencyList);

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
                drVo.setElapseTime(getJobElapseTime(jobUid));
                drVo.setExcludeTime(excludeTime);
                
                drVo.setBusEntityName(busName);
                drVo.setBusEntityUid(busUid);
                drVo.setCategoryName(cateName);
                drVo.setOnlineDatetime(onlineDateTime);
                drVo.setOfflineDatetime(offlineDateTime);

                // With empty bus and category names this gives "::::" followed by the job name.
                jobNameMap.put(jobUid, busName+"::"+cateName+"::"+jobName);

                // A null or zero interval marks a single-shot run. Otherwise the end is stored in
                // minutes after midnight, for example 18:30 gives 1110.
                if(interval != null && interval != 0){
                    drVo.setIntervalJob(true);
                    drVo.setInterval(interval);
                    drVo.setEndIntervalTime(tib.getEndHour()*60 + tib.getEndMin());
                } else{
                    drVo.setIntervalJob(false);
                    drVo.setInterval(0);
                }

                // Overwrites the previous run of the same job, while jfTotalList keeps every run.
                jobRecordMap.put(jobUid, drVo);
                jfTotalList.add(drVo);
                count++;                
            }

        }

        // The count is the number of runs created, not the number of jobs.
        println("Execution Job count : " + count);
    }

}
