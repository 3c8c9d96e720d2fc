package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.lib.jobexecution.preview.DateSchemeUtil;
import com.lanmeren.trinity.lib.jobexecution.preview.DateTaskBean;
import com.lanmeren.trinity.lib.jobexecution.preview.TimeIntervalBean;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.springframework.stereotype.Service;

/**
 * Builds dry-run records for one day from frequency-driven jobs, flows and job DAGs. Each start
 * time that survives the online/offline and exclude-time checks becomes one DryRunJobFlowDAG in
 * jfTotalList.
 */
@Service
public class DryRunRunnable implements Runnable {

	private String selectedDate;
	private Vector<Map<String, Object>> freqJob;
	private Vector<Map<String, Object>> freqFlow;
	private Vector<Map<String, Object>> freqJobDAG;

	/**
	 * Filled only for jobs whose frequency has an entry for thisDay; other jobs get no key here.
	 */
	private Map<String, String> jobLastSuccessTXDate = new HashMap<>();
	public Calendar today;
	private int thisYear;
	private int thisMonth;
	private int thisDay;

	private Map<String, Vector<Map<String, Object>>> frequencyListMap = new HashMap<>();
	private Map<String, Map<String, Object>> frequencyMap = new HashMap<>();
	private Map<String, Vector<Map<String, Object>>> wcalendarListMap = new HashMap<>();
	private Map<String, Vector<Map<String, Object>>> jobDependencyMap = new HashMap<>();
	private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<>();
	private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<>();
	private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<>();

	/**
	 * Holds one entry per scheduled start time, so a job running at three times of day appears
	 * three times.
	 */
	private List<DryRunJobFlowDAG> jfTotalList = new ArrayList<>();

	private Map<String, String> jobNameMap = new HashMap<>();
	/**
	 * These maps keep one record per uid. Each later start time of the same uid overwrites the
	 * earlier one, so they hold the day's last surviving slot.
	 */
	private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<>();
	private Map<String, DryRunJobFlowDAG> flowRecordMap = new HashMap<>();
	private Map<String, DryRunJobFlowDAG> jobDAGRecordMap = new HashMap<>();

	/**
	 * Progress runs from 20 to 25 across the job list. nowIndex is a Float so the division is not
	 * integer division: job 3 of 10 gives 20 + (0.3 * 5) truncated = 21. An empty list skips the
	 * loop, so total is never used as a zero divisor.
	 */
	private void statisticsFrequencyJob() {
		int total = freqJob.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> job : freqJob) {
			sendPercentage(20 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "J";
			String jobUid = (String) job.get("JobUID");
			String jobName = (String) job.get("JobName");
			String agentUid = (String) job.get("AgentUID");
			String freqUid = (String) job.get("FrequencyUID");
			String busName = "";
			String busUid = "";
			String cateName = "";

			String cateUid = (String) job.get("CategoryUID");
			Integer priority = (Integer) job.get("Priority");
			Integer timeWindowBegin = (Integer) job.get("TimeWindowBegin");
			Integer timeWindowEnd = (Integer) job.get("TimeWindowEnd");
			String sOnlineDateTime = (String) job.get("OnlineDateTime");
			String sOfflineDateTime = (String) job.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String) job.get("TxDateRule");
			Integer txOffsetDay = (Integer) job.get("TxOffsetDay");
			List<String> mutexJobList = new ArrayList<>();
			List<String> jobStreamList = new ArrayList<>();
			List<Map<String, Object>> jobDependencyList = new ArrayList<>();
			boolean isFrequency = true;
			boolean isExecution = false;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}

			// Every CategoryUID must have an entry in busEntityCategoryMap, because size() is
			// called on the result. An empty map leaves the bus entity and category names as empty
			// strings.
			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) {
				busUid = (String) busRecord.get("BusEntityUID");
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}

			Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
			// freqUid must be present in frequencyMap, and WCalendarUID must be set whenever
			// ByWCalendar is "1".
			Map<String, Object> freqRecord = frequencyMap.get(freqUid);
			String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
			String byWCalendar = (String) freqRecord.get("ByWCalendar");
			String wcalendarUID = (String) freqRecord.get("WCalendarUID");

			if ("1".equals(byWCalendar)) {
				Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
				// addAll writes into the Vector held in frequencyListMap itself, so the calendar
				// rows stay in that Vector for any later record read with the same frequency uid.
				sourceData.addAll(wcData);
			}
			// For jobs the lower bound handed to the date scheme starts one year before today at
			// 00:00. Flows and DAGs start at today 00:00.
			Calendar onlineCal = (Calendar) today.clone();
			onlineCal.add(Calendar.YEAR, -1);
			onlineCal.set(Calendar.HOUR_OF_DAY, 0);
			onlineCal.set(Calendar.MINUTE, 0);
			onlineCal.set(Calendar.MILLISECOND, 0);
			Calendar offlineCal = (Calendar) today.clone();
			offlineCal.set(Calendar.HOUR_OF_DAY, 23);
			offlineCal.set(Calendar.MINUTE, 59);
			offlineCal.set(Calendar.MILLISECOND, 0);
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
					offlineCal.getTime());
			// Month is zero-padded to two digits, so month 3 becomes "03" and month 11 stays "11",
			// giving a year+month key such as thisYear + "03".
			String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			// No schedule for thisDay means the job yields no record and no last-success TX date.
			if (source == null || source.get(thisDay) == null) {
			} else {
				jobLastSuccessTXDate.put(jobUid, getJobLastSuccessTXDate(jobUid, dateUtil));
				
				// Collects every mutex group that lists this job. The break stops after the first
				// match inside a group, so a group uid is added at most once.
				for (Map.Entry<String, Vector<Map<String, Object>>> muListEntry : mutexJobListMap.entrySet()) {
					String muUid = muListEntry.getKey();
					for (Map<String, Object> muList : muListEntry.getValue()) {
						String muJobUid = (String) muList.get("JobUID");
						if (muJobUid.equals(jobUid)) {
							hasMutexJob = true;
							mutexJobList.add(muUid);
							break;
						}
					}
				}

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Vector<Map<String, Object>> dpVector = jobDependencyMap.get(jobUid);
				if (dpVector != null) {
					hasDependency = true;
					for (Map<String, Object> record : dpVector) {

						jobDependencyList.add(record);
					}
				}

				Set<String> excludeTime = getExcludeTime(jobUid, freqUid);

				// dtb is non-null here because the branch above already rejected a missing thisDay
				// entry.
				DateTaskBean dtb = source.get(thisDay);
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					// The slot date comes from selectedDate, while the frequency lookup above uses
					// thisYear, thisMonth and thisDay.
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);

					// A slot is dropped if it starts before the online time, after the offline
					// time, or inside an excluded time. A start exactly equal to either bound is
					// kept.
					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
							|| (offlineDateTime != null
									&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						continue;
					}
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobUid);
					drVo.setJobAndFlowName(jobName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
					drVo.setAgentUid(agentUid);
					// All records of this job share these same list instances. Changing one
					// record's list changes it for every slot of the job.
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
					drVo.setIntervalJob(false);
					drVo.setInterval(0);
					drVo.setElapseTime(getJobElapseTime(jobUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setBusEntityName(busName);
					drVo.setBusEntityUid(busUid);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
					jobNameMap.put(jobUid, busName + "::" + cateName + "::" + jobName);
					jobRecordMap.put(jobUid, drVo);

					jfTotalList.add(drVo);
					// count counts surviving slots, not distinct jobs.
					count++;
				}
			}

		}
		println("Frequency Job count : " + count);

	}

	/**
	 * Same flow as for jobs, with progress running from 25 to 30. Flows carry no mutex groups,
	 * dependencies, agent or bus entity uid.
	 */
	private void statisticsFrequencyFlow() {
		int total = freqFlow.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> flow : freqFlow) {
			sendPercentage(25 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "F";
			String jobFlowUid = (String) flow.get("JobFlowUID");
			String flowName = (String) flow.get("FlowName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String flowmap = (String) flow.get("FlowMap");
			// A flow map with no "<job id" element yields no records for that flow.
			if (flowmap == null || flowmap.indexOf("<job id") == -1) {
			} else {
				// Flows use a fixed priority of 0 and a window from 0 to 1439. 1439 = 23*60+59,
				// matching the 23:59 used for offlineCal.
				Integer priority = 0;
				Integer timeWindowBegin = 0;
				Integer timeWindowEnd = 1439;
				String sOnlineDateTime = (String) flow.get("OnlineDateTime");
				String sOfflineDateTime = (String) flow.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) flow.get("TxDateRule");
				Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
				List<String> jobStreamList = new ArrayList<>();
				boolean isFrequency = true;
				boolean isExecution = false;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;
				if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}
				if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
				Map<String, Object> freqRecord = frequencyMap.get(freqUid);
				String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
				String byWCalendar = (String) freqRecord.get("ByWCalendar");
				String wcalendarUID = (String) freqRecord.get("WCalendarUID");

				if ("1".equals(byWCalendar)) {
					Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
					sourceData.addAll(wcData);
				}
				Calendar onlineCal = (Calendar) today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);
				Calendar offlineCal = (Calendar) today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);
				DateSchemeUtil dateUtil = new DateSchemeUtil();
				dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
						offlineCal.getTime());
				String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
				Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
				if (source == null || source.get(thisDay) == null) {

				} else {

					// Job streams for flows are looked up by the flow uid in the same map used for
					// job uids.
					Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobFlowUid);
					if (jsVector != null) {
						hasJobStream = true;
						for (Map<String, Object> record : jsVector) {
							String jobUid = (String) record.get("StreamJobUID");
							jobStreamList.add(jobUid);
						}
					}
					Set<String> excludeTime = getExcludeTime(jobFlowUid, freqUid);
					DateTaskBean dtb = source.get(thisDay);
					for (TimeIntervalBean tib : dtb.getTimeList()) {
						Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
						scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
						scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
						scheduleStartTime.set(Calendar.MILLISECOND, 0);

						if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
								|| (offlineDateTime != null
										&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
								|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
							continue;
						}
						DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
						drVo.setJobAndFlowUid(jobFlowUid);
						drVo.setJobAndFlowName(flowName);
						drVo.setType(type);
						drVo.setFrequencyUid(freqUid);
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
						drVo.setIntervalJob(false);
						drVo.setInterval(0);
						drVo.setElapseTime(getJobElapseTime(jobFlowUid));
						drVo.setExcludeTime(excludeTime);
						drVo.setFlowmap(flowmap);
						drVo.setBusEntityName(busName);
						drVo.setCategoryName(cateName);
						drVo.setOnlineDatetime(onlineDateTime);
						drVo.setOfflineDatetime(offlineDateTime);
						// Only the last surviving slot of the flow stays in flowRecordMap;
						// jfTotalList keeps every slot.
						flowRecordMap.put(jobFlowUid, drVo);

						jfTotalList.add(drVo);
						count++;
					}
				}
			}
		}
		println("Frequency Flow count : " + count);
	}

	/**
	 * Same flow as for flows, with progress running from 30 to 35. Unlike flows, a DAG is not
	 * filtered on the content of its DAGMap, so any DAG with a slot on thisDay is recorded.
	 */
	private void statisticsFrequencyJobDAG() {
		int total = freqJobDAG.size();
		Float nowIndex = 0f;
		int count = 0;
		for (Map<String, Object> flow : freqJobDAG) {
			sendPercentage(30 + Float.valueOf((++nowIndex / total) * 5).intValue(), "Statistics Job/Flow/JobDAG");
			
			String type = "JD";
			String jobDAGUid = (String) flow.get("JobDAGUID");
			String dagName = (String) flow.get("DAGName");
			String freqUid = (String) flow.get("FrequencyUID");
			String busName = "";
			String cateName = "";
			String cateUid = (String) flow.get("CategoryUID");
			String dagmap = (String) flow.get("DAGMap");
			
			// DAGs use the same fixed priority of 0 and 0 to 1439 window as flows.
			Integer priority = 0;
			Integer timeWindowBegin = 0;
			Integer timeWindowEnd = 1439;
			String sOnlineDateTime = (String) flow.get("OnlineDateTime");
			String sOfflineDateTime = (String) flow.get("OfflineDateTime");
			Date onlineDateTime = null;
			Date offlineDateTime = null;
			String txDateRule = (String) flow.get("TxDateRule");
			Integer txOffsetDay = (Integer) flow.get("TxOffsetDay");
			List<String> jobStreamList = new ArrayList<>();
			boolean isFrequency = true;
			boolean isExecution = false;
			boolean hasJobStream = false;
			boolean hasMutexJob = false;
			boolean hasDependency = false;
			if (sOnlineDateTime != null && !sOnlineDateTime.isEmpty()) {
				onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}
			if (sOfflineDateTime != null && !sOfflineDateTime.isEmpty()) {
				offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
			}

			Map<String, Object> busRecord = busEntityCategoryMap.get(cateUid);
			if (busRecord.size() != 0) {
				busName = (String) busRecord.get("BusEntityName");
				cateName = (String) busRecord.get("CategoryName");
			}
			Vector<Map<String, Object>> sourceData = frequencyListMap.get(freqUid);
			Map<String, Object> freqRecord = frequencyMap.get(freqUid);
			String manuallyEdit = (String) freqRecord.get("ManuallyEdit");
			String byWCalendar = (String) freqRecord.get("ByWCalendar");
			String wcalendarUID = (String) freqRecord.get("WCalendarUID");

			if ("1".equals(byWCalendar)) {
				Vector<Map<String, Object>> wcData = wcalendarListMap.get(wcalendarUID.trim());
				sourceData.addAll(wcData);
			}
			Calendar onlineCal = (Calendar) today.clone();
			onlineCal.set(Calendar.HOUR_OF_DAY, 0);
			onlineCal.set(Calendar.MINUTE, 0);
			onlineCal.set(Calendar.MILLISECOND, 0);
			Calendar offlineCal = (Calendar) today.clone();
			offlineCal.set(Calendar.HOUR_OF_DAY, 23);
			offlineCal.set(Calendar.MINUTE, 59);
			offlineCal.set(Calendar.MILLISECOND, 0);
			DateSchemeUtil dateUtil = new DateSchemeUtil();
			dateUtil.initDataForFrequency(sourceData, manuallyEdit, byWCalendar, onlineCal.getTime(),
					offlineCal.getTime());
			String strThisMonth = thisMonth < 10 ? "0" + thisMonth : "" + thisMonth;
			Map<Integer, DateTaskBean> source = dateUtil.getMonthData(thisYear + strThisMonth);
			if (source == null || source.get(thisDay) == null) {

			} else {

				// Job streams for DAGs are looked up by the DAG uid.
				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(jobDAGUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String jobUid = (String) record.get("StreamJobUID");
						jobStreamList.add(jobUid);
					}
				}
				Set<String> excludeTime = getExcludeTime(jobDAGUid, freqUid);
				DateTaskBean dtb = source.get(thisDay);
				for (TimeIntervalBean tib : dtb.getTimeList()) {
					Calendar scheduleStartTime = SystemDataGenerator.changeYYYYMMDD2Calendar(selectedDate);
					scheduleStartTime.set(Calendar.HOUR_OF_DAY, tib.getStartHour());
					scheduleStartTime.set(Calendar.MINUTE, tib.getStartMin());
					scheduleStartTime.set(Calendar.MILLISECOND, 0);

					if ((onlineDateTime != null && onlineDateTime.getTime() > scheduleStartTime.getTime().getTime())
							|| (offlineDateTime != null
									&& offlineDateTime.getTime() < scheduleStartTime.getTime().getTime())
							|| isInExcludeTime(scheduleStartTime.getTime(), excludeTime)) {
						continue;
					}
					DryRunJobFlowDAG drVo = new DryRunJobFlowDAG();
					drVo.setJobAndFlowUid(jobDAGUid);
					drVo.setJobAndFlowName(dagName);
					drVo.setType(type);
					drVo.setFrequencyUid(freqUid);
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
					drVo.setIntervalJob(false);
					drVo.setInterval(0);
					drVo.setElapseTime(getJobElapseTime(jobDAGUid));
					drVo.setExcludeTime(excludeTime);
					drVo.setDagmap(dagmap);
					drVo.setBusEntityName(busName);
					drVo.setCategoryName(cateName);
					drVo.setOnlineDatetime(onlineDateTime);
					drVo.setOfflineDatetime(offlineDateTime);
					jobDAGRecordMap.put(jobDAGUid, drVo);

					jfTotalList.add(drVo);
					count++;
				}
			}

		}
		println("Frequency JobDAG count : " + count);
	}

	
}
