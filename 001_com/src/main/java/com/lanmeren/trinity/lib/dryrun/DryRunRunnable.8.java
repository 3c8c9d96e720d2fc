package com.lanmeren.trinity.lib.dryrun;

import com.lanmeren.trinity.dao.IJobDAO;
import com.lanmeren.trinity.dependency.Dependency;
import com.lanmeren.trinity.lib.util.SystemDataGenerator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Simulates scheduling for one day. All state is kept in maps keyed by job, flow or DAG uid and
 * builds up over the run, so one instance holds one simulation's results.
 */
@Service
public class DryRunRunnable implements Runnable {
	/**
	 * Reference day for all calendar math. Every use here clones it before setting fields, so it
	 * stays unchanged.
	 */
	public Calendar today;

	/**
	 * Stored as a job's last success date and later parsed as yyyy-MM-dd, so it must use that
	 * format.
	 */
	private String selectedDate;

	@Autowired
	private IJobDAO jobDAO;

	/**
	 * Must be assigned before getJobElapseTime is called. A uid missing from the map gives an
	 * elapse time of 1.
	 */
	private Map<String, Integer> jobElapseTimeMap;
	private Map<String, String> jobLastSuccessTXDate = new HashMap<String, String>();

	/**
	 * Keyed by mutex uid. Records carry JobUID, MajorJob and Activate, with "1" meaning true.
	 */
	private Map<String, Vector<Map<String, Object>>> mutexJobListMap = new HashMap<String, Vector<Map<String, Object>>>();
	private Map<String, Vector<Map<String, Object>>> jobStreamListMap = new HashMap<String, Vector<Map<String, Object>>>();
	/**
	 * Keyed by category uid. Callers call size() or get() on the result without a null check, so
	 * every category they use needs an entry, empty if unknown.
	 */
	private Map<String, Map<String, Object>> busEntityCategoryMap = new HashMap<String, Map<String, Object>>();
	/**
	 * Holds full names in the form business::category::job, filled lazily by the dependency check.
	 */
	private Map<String, String> jobNameMap = new HashMap<String, String>();

	/**
	 * Cached templates. Dependency checks skip any dependency whose uid has no entry here.
	 */
	private Map<String, DryRunJobFlowDAG> jobRecordMap = new HashMap<String, DryRunJobFlowDAG>();
	private Map<String, DryRunJobFlowDAG> flowRecordMap = new HashMap<String, DryRunJobFlowDAG>();
	private Map<String, DryRunJobFlowDAG> jobDAGRecordMap = new HashMap<String, DryRunJobFlowDAG>();
	/**
	 * The head of each list is the job's current record, and its status is what getJobStatus
	 * reports.
	 */
	private Map<String, LinkedList<DryRunJobFlowDAG>> runningJobQueueMap = new HashMap<String, LinkedList<DryRunJobFlowDAG>>();

	/**
	 * Flow uid to job uid to that job's finished record within the flow.
	 */
	private Map<String, Map<String, DryRunJobFlowDAG>> flowFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();
	private Map<String, Map<String, DryRunJobFlowDAG>> jobDAGFinishMap = new HashMap<String, Map<String, DryRunJobFlowDAG>>();

	/**
	 * Returns a per-run copy of the flow template, or null when the flow has no job in its map,
	 * has no record, is not activated, or is outside its online/offline range or an excluded
	 * period at scheduleStartTime.
	 */
	private DryRunJobFlowDAG getFlowVO(String flowUid, Date scheduleStartTime) {
		DryRunJobFlowDAG dr = flowRecordMap.get(flowUid);
		if (dr == null) {
			try {
				Map<String, Object> flowRecord = jobDAO.getDBJobFlowRecord(flowUid);

				String flowmap = jobDAO.getDBFlowMap(flowUid);
				// A flow map must contain at least one job element to be scheduled.
				if (flowmap == null || flowmap.indexOf("<job id") == -1)
					return null;
				if (flowRecord.size() == 0)
					return null;
				String activate = (String) flowRecord.get("Activate");
				if (!"1".equals(activate)) {
					return null;
				}
				String type = "F";
				String jobFlowUid = (String) flowRecord.get("JobFlowUID");
				String flowName = (String) flowRecord.get("FlowName");
				String agentUid = (String) flowRecord.get("AgentUID");
				String freqUid = (String) flowRecord.get("FrequencyUID");
				String busName = "", cateName = "";
				String cateUid = (String) flowRecord.get("CategoryUID");
				Integer priority = Integer.valueOf(0);
				Integer timeWindowBegin = Integer.valueOf(0);
				// 1439 is 23*60+59, the last minute of the day, so the default window covers the
				// whole day.
				Integer timeWindowEnd = Integer.valueOf(1439);
				String sOnlineDateTime = (String) flowRecord.get("OnlineDateTime");
				String sOfflineDateTime = (String) flowRecord.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) flowRecord.get("TxDateRule");
				Integer txOffsetDay = (Integer) flowRecord.get("TxOffsetDay");

				List<String> jobStreamList = new ArrayList<String>();
				boolean isFrequency = false;
				boolean isExecution = true;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;

				// Null or empty means the flow has no online bound.
				if ((sOnlineDateTime != null) && (!sOnlineDateTime.isEmpty())) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				if ((sOfflineDateTime != null) && (!sOfflineDateTime.isEmpty())) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = this.busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Calendar onlineCal = (Calendar) this.today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);

				Calendar offlineCal = (Calendar) this.today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(flowUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Set<String> excludeTime = getExcludeTime(flowUid, freqUid);

				dr = new DryRunJobFlowDAG();
				dr.setJobAndFlowUid(jobFlowUid);
				dr.setJobAndFlowName(flowName);
				dr.setType(type);
				dr.setFrequencyUid(freqUid);
				dr.setAgentUid(agentUid);
				dr.setJobSteamList(jobStreamList);
				dr.setTxDateRule(txDateRule);
				dr.setTxOffsetDay(txOffsetDay);
				dr.setPriority(priority);
				dr.setFrequency(isFrequency);
				dr.setExecution(isExecution);
				dr.setMutexJob(hasMutexJob);
				dr.setHasDependency(hasDependency);
				dr.setHasJobStream(hasJobStream);
				dr.setStartTimeWindow(timeWindowBegin);
				dr.setEndTimeWindow(timeWindowEnd);
				dr.setIntervalJob(false);
				dr.setInterval(0);
				dr.setOnlineDatetime(onlineDateTime);
				dr.setOfflineDatetime(offlineDateTime);
				dr.setExcludeTime(excludeTime);
				dr.setElapseTime(getJobElapseTime(flowUid));
				dr.setFlowmap(flowmap);
				dr.setBusEntityName(busName);
				dr.setCategoryName(cateName);
				dr.setRunCount(Integer.valueOf(0));

				this.jobRecordMap.put(flowUid, dr);
			} catch (Exception e) {
			}
		}
		// Cloned so that per-run fields set below never change the cached template.
		dr = dr.clone();

		Date onlineDateTime = dr.getOnlineDatetime();
		// The flow may start exactly at its online time. Only a later online time rejects it.
		if ((onlineDateTime != null) && (onlineDateTime.getTime() > scheduleStartTime.getTime())) {
			return null;
		}
		Date offlineDateTime = dr.getOfflineDatetime();
		if ((offlineDateTime != null) && (offlineDateTime.getTime() < scheduleStartTime.getTime())) {
			return null;
		}

		Set<String> excludeTime = dr.getExcludeTime();
		if (isInExcludeTime(scheduleStartTime, excludeTime)) {
			return null;
		}
		dr.setScheduleStartTime(scheduleStartTime);
		// The template keeps execution true. Only the returned copy starts with both flags
		// cleared.
		dr.setFrequency(false);
		dr.setExecution(false);
		return dr;
	}

	/**
	 * Same rules as getFlowVO, with type "JD". The DAG map is not checked for content.
	 */
	private DryRunJobFlowDAG getJobDAGVO(String dagUid, Date scheduleStartTime) {
		DryRunJobFlowDAG dr = this.jobDAGRecordMap.get(dagUid);
		if (dr == null) {
			try {
				Map<String, Object> dagRecord = jobDAO.getDBJobDAGRecord(dagUid);
				String dagmap = jobDAO.getDBDAGMap(dagUid);
				if (dagRecord.size() == 0) {
					return null;
				}
				String activate = (String) dagRecord.get("Activate");
				if (!"1".equals(activate))
					return null;
				String type = "JD";
				String jobDAGUid = (String) dagRecord.get("JobDAGUID");
				String dagName = (String) dagRecord.get("DAGName");
				String agentUid = (String) dagRecord.get("AgentUID");
				String freqUid = (String) dagRecord.get("FrequencyUID");
				String busName = "", cateName = "";
				String cateUid = (String) dagRecord.get("CategoryUID");
				Integer priority = Integer.valueOf(0);
				Integer timeWindowBegin = Integer.valueOf(0);
				Integer timeWindowEnd = Integer.valueOf(1439);

				String sOnlineDateTime = (String) dagRecord.get("OnlineDateTime");
				String sOfflineDateTime = (String) dagRecord.get("OfflineDateTime");
				Date onlineDateTime = null;
				Date offlineDateTime = null;
				String txDateRule = (String) dagRecord.get("TxDateRule");
				Integer txOffsetDay = (Integer) dagRecord.get("TxOffsetDay");

				List<String> jobStreamList = new ArrayList<String>();
				boolean isFrequency = false;
				boolean isExecution = true;
				boolean hasJobStream = false;
				boolean hasMutexJob = false;
				boolean hasDependency = false;

				if ((sOnlineDateTime != null) && (!sOnlineDateTime.isEmpty())) {
					onlineDateTime = SystemDataGenerator.parseStr2Cal(sOnlineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				if ((sOfflineDateTime != null) && (!sOfflineDateTime.isEmpty())) {
					offlineDateTime = SystemDataGenerator.parseStr2Cal(sOfflineDateTime, "yyyy-MM-dd HH:mm").getTime();
				}

				Map<String, Object> busRecord = this.busEntityCategoryMap.get(cateUid);
				if (busRecord.size() != 0) {
					busName = (String) busRecord.get("BusEntityName");
					cateName = (String) busRecord.get("CategoryName");
				}

				Calendar onlineCal = (Calendar) this.today.clone();
				onlineCal.set(Calendar.HOUR_OF_DAY, 0);
				onlineCal.set(Calendar.MINUTE, 0);
				onlineCal.set(Calendar.MILLISECOND, 0);

				Calendar offlineCal = (Calendar) this.today.clone();
				offlineCal.set(Calendar.HOUR_OF_DAY, 23);
				offlineCal.set(Calendar.MINUTE, 59);
				offlineCal.set(Calendar.MILLISECOND, 0);

				Vector<Map<String, Object>> jsVector = jobStreamListMap.get(dagUid);
				if (jsVector != null) {
					hasJobStream = true;
					for (Map<String, Object> record : jsVector) {
						String uid = (String) record.get("StreamJobUID");
						jobStreamList.add(uid);
					}
				}

				Set<String> excludeTime = getExcludeTime(dagUid, freqUid);

				dr = new DryRunJobFlowDAG();
				dr.setJobAndFlowUid(jobDAGUid);
				dr.setJobAndFlowName(dagName);
				dr.setType(type);
				dr.setFrequencyUid(freqUid);
				dr.setAgentUid(agentUid);
				dr.setJobSteamList(jobStreamList);
				dr.setTxDateRule(txDateRule);
				dr.setTxOffsetDay(txOffsetDay);
				dr.setPriority(priority);
				dr.setFrequency(isFrequency);
				dr.setExecution(isExecution);
				dr.setMutexJob(hasMutexJob);
				dr.setHasDependency(hasDependency);
				dr.setHasJobStream(hasJobStream);
				dr.setStartTimeWindow(timeWindowBegin);
				dr.setEndTimeWindow(timeWindowEnd);
				dr.setIntervalJob(false);
				dr.setInterval(0);
				dr.setOnlineDatetime(onlineDateTime);
				dr.setOfflineDatetime(offlineDateTime);
				dr.setExcludeTime(excludeTime);
				dr.setElapseTime(getJobElapseTime(dagUid));
				dr.setDagmap(dagmap);
				dr.setBusEntityName(busName);
				dr.setCategoryName(cateName);
				dr.setRunCount(Integer.valueOf(0));

				this.jobRecordMap.put(dagUid, dr);
			} catch (Exception e) {
			}

		}

		// Cloned so the cached template keeps its original schedule fields.
		dr = dr.clone();
		Date onlineDateTime = dr.getOnlineDatetime();
		if ((onlineDateTime != null) && (onlineDateTime.getTime() > scheduleStartTime.getTime())) {
			return null;
		}
		Date offlineDateTime = dr.getOfflineDatetime();
		if ((offlineDateTime != null) && (offlineDateTime.getTime() < scheduleStartTime.getTime())) {
			return null;
		}

		Set<String> excludeTime = dr.getExcludeTime();
		if (isInExcludeTime(scheduleStartTime, excludeTime)) {
			return null;
		}

		dr.setScheduleStartTime(scheduleStartTime);
		dr.setFrequency(false);
		dr.setExecution(false);
		return dr;
	}

	// Converts minutes since midnight into a calendar on today's date.
	private Calendar getCalendar(Integer runningTime) {
		// Example: 605 gives hour 10 and minute 5.
		int h = runningTime.intValue() / 60;
		int m = runningTime.intValue() % 60;

		Calendar c = (Calendar) this.today.clone();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	// Returns the calendar's time of day as minutes since midnight.
	private int getHourXMinute(Calendar c) {
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);

		// Inverse of getCalendar. For example, 10:05 gives 605.
		return h * 60 + m;
	}

	// Each entry is "start,end" in yyyyMMddHHmm; both bounds are inclusive.
	private boolean isInExcludeTime(Date checkTime, Set<String> excludeSet) {
		// An empty set excludes nothing. An entry without a comma throws.
		for (String e : excludeSet) {
			String[] tmp = e.split(",");
			String st = tmp[0];
			String et = tmp[1];

			Calendar startTime = SystemDataGenerator.parseStr2Cal(st, "yyyyMMddHHmm");
			Calendar endTime = SystemDataGenerator.parseStr2Cal(et, "yyyyMMddHHmm");
			if ((startTime.getTime().getTime() <= checkTime.getTime())
					&& (endTime.getTime().getTime() >= checkTime.getTime())) {
				return true;
			}
		}
		return false;
	}

	private String processJobTxDate(String jobUid, String txDateRule, Integer txOffsetDay) {
		Calendar jobdate = getJobLastTXDate(jobUid);

		// txOffsetDay is unboxed here, so a null offset throws.
		String txDate = SystemDataGenerator.processTxDate(this.today, jobdate, txDateRule, txOffsetDay.intValue());
		return txDate;
	}

	// Without a recorded success the job's last transaction date defaults to the day before today.
	private Calendar getJobLastTXDate(String jobUid) {
		String jobTxDate = this.jobLastSuccessTXDate.get(jobUid);
		Calendar jobdate = null;
		if (jobTxDate == null) {
			jobdate = (Calendar) this.today.clone();
			// Field 5 is Calendar.DAY_OF_MONTH. Adding -1 on the 1st rolls back into the previous
			// month.
			jobdate.add(5, -1);
		} else {
			jobdate = SystemDataGenerator.parseStr2Cal(jobTxDate, "yyyy-MM-dd");
		}
		return jobdate;
	}

	private void setJobSuccess(String jobUid) {
		putNowToTxDate(jobUid);
	}

	private void putNowToTxDate(String jobUid) {
		// Records the selected run date, not the job's computed transaction date.
		this.jobLastSuccessTXDate.put(jobUid, this.selectedDate);
	}

	private Integer getJobElapseTime(String jobUid) {
		Integer ret = this.jobElapseTimeMap.get(jobUid);
		if (ret == null) {
			return Integer.valueOf(1);
		}
		return ret;
	}

	/**
	 * Stops at the first failing rule and sets the running description. An empty dependency list
	 * yields true.
	 */
	private boolean checkDependencyRuleIsSuccess(DryRunJobFlowDAG dr) {
		boolean ret = true;

		String jobUid = dr.getJobAndFlowUid();
		String jobName = this.jobNameMap.get(jobUid);

		String jobTxDate = processJobTxDate(dr.getJobAndFlowUid(), dr.getTxDateRule(), dr.getTxOffsetDay());

		Map<String, String> checkMap = dr.getJobDependencyLastCheckStatus();
		if (checkMap == null) {
			checkMap = new HashMap<String, String>();
			dr.setJobDependencyLastCheckStatus(checkMap);
		}
		Map<String, Boolean> checkResultMap = dr.getJobDependencyCheckStatus();
		if (checkResultMap == null) {
			checkResultMap = new HashMap<String, Boolean>();
			dr.setJobDependencyCheckStatus(checkResultMap);
		}

		for (Map<String, Object> record : dr.getJobDependencyList()) {
			String rule = (String) record.get("Rule");
			String depJobUid = (String) record.get("DepJobUID");

			if (this.jobRecordMap.get(depJobUid) == null)
				continue;
			String depFullJobName = this.jobNameMap.get(depJobUid);
			if (depFullJobName == null) {
				try {
					Map<String, Object> jobRecord = jobDAO.getDBJobRecord(depJobUid);
					String dbJobName = (String) jobRecord.get("JobName");
					String categoryUid = (String) jobRecord.get("CategoryUID");

					Map<String, Object> becMap = this.busEntityCategoryMap.get(categoryUid);
					String busName = (String) becMap.get("BusEntityName");
					String cateName = (String) becMap.get("CategoryName");

					// For example, business B, category C and job J give "B::C::J".
					depFullJobName = busName + "::" + cateName + "::" + dbJobName;
					this.jobNameMap.put(depJobUid, depFullJobName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String depJobTxDate = SystemDataGenerator.printCalendar(getJobLastTXDate(depJobUid));
			String depJobStatus = getJobStatus(depJobUid);
			String depJobLastStatus = getJobLastStatus(depJobUid);
			// The key is the two uids concatenated, one entry per job and dependency pair.
			String checkStatus = checkMap.get(jobUid + depJobUid);
			// This fingerprint changes whenever a date, status or the rule changes, and a change
			// forces re-evaluation.
			String nowStatus = jobTxDate + depJobTxDate + depJobStatus + depJobLastStatus + rule;

			// Reuse the cached result while none of the inputs of the rule has changed.
			if ((checkStatus != null) && (nowStatus.equals(checkStatus))) {
				boolean r = checkResultMap.get(jobUid + depJobUid).booleanValue();
				if (!r) {
					dr.setRunningDescription(
							"Dependency Rule Return False: " + rule + ". Job [" + depFullJobName + "] JobTxDate ["
									+ depJobTxDate + "]");
					return false;
				}
			} else {
				Map<String, String> retMap = testDependencyRule(jobUid, jobName, depJobUid, depFullJobName, jobTxDate,
						depJobTxDate, depJobStatus, depJobLastStatus, rule);
				Boolean r = Boolean.valueOf(retMap.get("Result"));
				// Caches both the fingerprint and the result so an unchanged pair skips
				// testDependencyRule next time.
				checkMap.put(jobUid + depJobUid, nowStatus);
				checkResultMap.put(jobUid + depJobUid, r);
				if (!r.booleanValue()) {
					dr.setRunningDescription(
							"Dependency Rule Return False: " + rule + ". Job [" + depFullJobName + "] JobTxDate ["
									+ depJobTxDate + "]");
					return false;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns "Result" as "true" or "false". A rule that fails to parse returns only Result false,
	 * with no RuleExplain. The task dates given to the rule come from the current clock.
	 */
	public Map<String, String> testDependencyRule(String jobuid, String jobname, String depjobuid, String depjobname,
			String jobtxdate, String depjobtxdate, String depjobstatus, String depjoblaststatus, String rule) {
		Dependency depRule = new Dependency();
		boolean isTrueRule = false;
		String ruleExplain = "";
		Map<String, String> retMap = new HashMap<String, String>();
		try {
			depRule.parse(rule);
		} catch (Exception e) {
			e.printStackTrace();

			retMap.put("Result", "false");
			return retMap;
		}

		try {
			Calendar c = Calendar.getInstance();
			int year = c.get(1);
			// Calendar.MONTH is zero-based, so 1 is added.
			int month = c.get(2) + 1;
			int day = c.get(5);
			// Field 10 is Calendar.HOUR, the 12-hour-clock hour from 0 to 11.
			int hour = c.get(10);
			int min = c.get(12);

			// Parts are not zero-padded, so month 3 day 7 appears as "-3-7".
			String txDate = year + "-" + month + "-" + day;
			// Packs the date as yyyyMMdd, for example month 3 day 7 adds 307. tasktime packs 9:05
			// as 905.
			int taskdate = year * 10000 + month * 100 + day;
			int tasktime = hour * 100 + min;

			depRule.setDepFirstTask(txDate, taskdate, tasktime, "S");
			depRule.setDepLastTask(txDate, taskdate, tasktime, "S");
			depRule.setThisTask(txDate, taskdate, tasktime);
			isTrueRule = depRule.execute();
			ruleExplain = depRule.getExplain();
		} catch (Exception e) {
			// On an evaluation error Result stays false and the message becomes the explanation.
			ruleExplain = e.getMessage();
		}

		retMap.put("Result", "" + isTrueRule);
		retMap.put("RuleExplain", ruleExplain);
		return retMap;
	}

	/**
	 * A true result means the job is blocked. A running, activated major member blocks any other
	 * member. A running, activated non-major member blocks only a major job. Every uid in the
	 * job's mutex list needs an entry in mutexJobListMap.
	 */
	private boolean checkMutexJob(DryRunJobFlowDAG dr) {
		boolean ret = false;

		for (String mutexUid : dr.getMutexUidList()) {
			Vector<Map<String, Object>> mutexJobList = this.mutexJobListMap.get(mutexUid);

			boolean thisIsMjJob = false;
			for (Map<String, Object> record : mutexJobList) {
				String jobUid = (String) record.get("JobUID");

				if (jobUid.equals(dr.getJobAndFlowUid())) {
					// A job not listed in the group counts as non-major.
					thisIsMjJob = "1".equals(record.get("MajorJob"));
					break;
				}
			}

			for (Map<String, Object> record : mutexJobList) {
				String jobUid = (String) record.get("JobUID");
				boolean isMJJob = "1".equals(record.get("MajorJob"));

				if (jobUid.equals(dr.getJobAndFlowUid())) {
					continue;
				}
				boolean isActivate = "1".equals(record.get("Activate"));

				String jobStatus = getJobStatus(jobUid);

				// "R" is the running status.
				if (("R".equals(jobStatus)) && (isActivate) && (isMJJob)) {
					dr.setRunningDescription("Mutex Job (Other Jobs Running)");
					return true;
				}
				if (("R".equals(jobStatus)) && (isActivate) && (!isMJJob) && (thisIsMjJob)) {
					dr.setRunningDescription("Mutex Job (Other Jobs Running)");
					return true;
				}
			}
		}

		return ret;
	}

	/**
	 * "U" is returned when the job has no queued record.
	 */
	private String getJobStatus(String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();
			return dr.getRunningStatus();
		}

		return "U";
	}

	/**
	 * Gives the live status when the head record runs for this flow. Otherwise it gives the
	 * finished status recorded for this flow, or "U". An empty queue gives "U" even if a finished
	 * record exists.
	 */
	public String getFlowJobStatus(String flowUid, String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();

			if ((dr.isRunningByFlow()) && (flowUid.equals(dr.getRunningflowUid()))) {
				return dr.getRunningStatus();
			}
			Map<String, DryRunJobFlowDAG> map = this.flowFinishMap.get(flowUid);
			if (map == null) {
				return "U";
			}
			DryRunJobFlowDAG fdr = map.get(jobUid);
			if (fdr == null) {
				return "U";
			}
			return fdr.getRunningStatus();
		}
		return "U";
	}

	/**
	 * Same lookup as getFlowJobStatus, scoped to a DAG and jobDAGFinishMap.
	 */
	public String getDAGJobStatus(String dagUid, String jobUid) {
		LinkedList<DryRunJobFlowDAG> drList = this.runningJobQueueMap.get(jobUid);
		if ((drList != null) && (drList.size() != 0)) {
			DryRunJobFlowDAG dr = drList.getFirst();

			if ((dr.isRunningByJobDAG()) && (dagUid.equals(dr.getRunningJobDAGUid()))) {
				return dr.getRunningStatus();
			}
			Map<String, DryRunJobFlowDAG> map = this.jobDAGFinishMap.get(dagUid);
			if (map == null) {
				return "U";
			}
			DryRunJobFlowDAG fdr = map.get(jobUid);
			if (fdr == null) {
				return "U";
			}
			return fdr.getRunningStatus();
		}
		return "U";
	}
}
