/*
 * Holds one job or flow as the dry-run scheduler sees it: its identity, scheduling rules,
 * dependency data, time window, timing and the state of whichever flow or job-DAG runner is
 * running it. Only getEndRunTime and clone hold logic; the rest are plain accessors. For a "J"
 * entry the end time is worked out again from startRunTime and elapseTime on every read, so both
 * must be set first. clone gives a shallow copy with both dependency-check maps cleared, so lists,
 * dates, calendars and runner references stay shared with the source.
 */
package com.lanmeren.trinity.lib.dryrun;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DryRunJobFlowDAG implements Cloneable{

	private String busEntityName;
	
	private String busEntityUid;
	
	private String categoryName;
	
	private String jobAndFlowUid;
	
	private String jobAndFlowName;
	
	/**
	 * "J" marks a job; getEndRunTime and toString treat every other value, null included, as a
	 * flow.
	 */
	private String type;
	
	private String frequencyUid;

	private String agentUid;
	
	private List<String> mutexUidList;
	
	private List<String> jobSteamList;
	
	private List<Map<String, Object>> jobDependencyList;
	
	/**
	 * Set to null on every clone, so a copy starts with no dependency-check results of its own.
	 */
	private Map<String, Boolean> jobDependencyCheckStatus;
	
	/**
	 * Also set to null on every clone, like jobDependencyCheckStatus.
	 */
	private Map<String, String> jobDependencyLastCheckStatus;
	
	private String txDateRule;
	
	private Integer txOffsetDay;
	
	private int priority;
	
	private boolean isFrequency;
	
	private boolean isExecution;
	
	private boolean isMutexJob;
	
	private boolean hasDependency;
	
	private boolean hasJobStream;
	
	private Date scheduleStartTime;
	
	private String scheduleType;
	
	private Integer startTimeWindow;
	
	private Integer endTimeWindow;
	
	/**
	 * getEndRunTime copies this Calendar before adding to it, so reading a job's end time never
	 * moves its start.
	 */
	private Calendar startRunTime;
	
	/**
	 * For a "J" entry this is overwritten on each getEndRunTime call, so a value given to
	 * setEndRunTime is kept only for other types.
	 */
	private Calendar endRunTime;
	
	private int interval;
	
	private int endIntervalTime;
	
	private boolean isIntervalJob;
	
	/**
	 * Minutes added to startRunTime to give a job's end time; read as an int, so null throws when
	 * the end time is read.
	 */
	private Integer elapseTime;
	
	private String runningStatus;
	
	private Date onlineDatetime;
	
	private Date offlineDatetime;
	
	private Set<String> excludeTime;
	
	/**
	 * Starts false, so a new entry counts as not being run by a flow until setRunningByFlow(true).
	 */
	private boolean isRunningByFlow = false;
	
	private String runningflowUid;
	
	private String runningflowName;
	
	private int runningflowcount;
	
	/**
	 * Starts false, like isRunningByFlow, until setRunningByJobDAG(true).
	 */
	private boolean isRunningByJobDAG = false;
	
	private String runningJobDAGUid;
	
	private String runningJobDAGName;
	
	private int runningJobDAGcount;
	
	private int runCount;
	
	private String runningDescription;
	
	private String flowmap;
	
	/**
	 * Object.clone copies this reference, so a clone and its source point to the same runner.
	 */
	private DryRunFlowRunner flowRunner;
	
	private String dagmap;
	
	/**
	 * Shared with clones in the same way as flowRunner.
	 */
	private DryRunJobDAGRunner jobDAGRunner;

	public String getBusEntityName() {
		return busEntityName;
	}

	public void setBusEntityName(String busEntityName) {
		this.busEntityName = busEntityName;
	}

	public String getBusEntityUid() {
		return busEntityUid;
	}

	public void setBusEntityUid(String busEntityUid) {
		this.busEntityUid = busEntityUid;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getJobAndFlowUid() {
		return jobAndFlowUid;
	}

	public void setJobAndFlowUid(String jobAndFlowUid) {
		this.jobAndFlowUid = jobAndFlowUid;
	}

	

	public String getJobAndFlowName() {
		return jobAndFlowName;
	}

	public void setJobAndFlowName(String jobAndFlowName) {
		this.jobAndFlowName = jobAndFlowName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrequencyUid() {
		return frequencyUid;
	}

	public void setFrequencyUid(String frequencyUid) {
		this.frequencyUid = frequencyUid;
	}

	public String getAgentUid() {
		return agentUid;
	}

	public void setAgentUid(String agentUid) {
		this.agentUid = agentUid;
	}

	public List<String> getMutexUidList() {
		return mutexUidList;
	}

	public void setMutexUidList(List<String> mutexUidList) {
		this.mutexUidList = mutexUidList;
	}

	public String getTxDateRule() {
		return txDateRule;
	}

	public void setTxDateRule(String txDateRule) {
		this.txDateRule = txDateRule;
	}

	public Integer getTxOffsetDay() {
		return txOffsetDay;
	}

	public void setTxOffsetDay(Integer txOffsetDay) {
		this.txOffsetDay = txOffsetDay;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	

	public boolean isFrequency() {
		return isFrequency;
	}

	public void setFrequency(boolean isFrequency) {
		this.isFrequency = isFrequency;
	}

	public boolean isExecution() {
		return isExecution;
	}

	public void setExecution(boolean isExecution) {
		this.isExecution = isExecution;
	}

	public boolean isMutexJob() {
		return isMutexJob;
	}

	public void setMutexJob(boolean isMutexJob) {
		this.isMutexJob = isMutexJob;
	}

	public boolean isHasDependency() {
		return hasDependency;
	}

	public void setHasDependency(boolean hasDependency) {
		this.hasDependency = hasDependency;
	}

	public boolean isHasJobStream() {
		return hasJobStream;
	}

	public void setHasJobStream(boolean hasJobStream) {
		this.hasJobStream = hasJobStream;
	}

	public Integer getStartTimeWindow() {
		return startTimeWindow;
	}

	public void setStartTimeWindow(Integer startTimeWindow) {
		this.startTimeWindow = startTimeWindow;
	}

	public Integer getEndTimeWindow() {
		return endTimeWindow;
	}

	public void setEndTimeWindow(Integer endTimeWindow) {
		this.endTimeWindow = endTimeWindow;
	}

	public Date getScheduleStartTime() {
		return scheduleStartTime;
	}

	public void setScheduleStartTime(Date scheduleStartTime) {
		this.scheduleStartTime = scheduleStartTime;
	}

	/**
	 * Returns the live Calendar, so changing it also shifts the end time of a "J" entry.
	 */
	public Calendar getStartRunTime() {
		return startRunTime;
	}

	public void setStartRunTime(Calendar startRunTime) {
		this.startRunTime = startRunTime;
	}

	public Calendar getEndRunTime() {
		// Example: start 10:00 with elapseTime 45 gives 10:45; start 23:30 with 90 gives 01:00 the
		// next day, since Calendar.add rolls the day over.
		if("J".equals(this.type)){
			// The copy keeps the addition below from changing startRunTime; a null startRunTime
			// throws NullPointerException here.
			this.endRunTime = (Calendar)this.startRunTime.clone();
			// elapseTime is unboxed here, so a null value throws NullPointerException before
			// endRunTime is returned.
			this.endRunTime.add(Calendar.MINUTE, this.elapseTime);
			return endRunTime;
		}
		// Types other than "J" return whatever setEndRunTime last stored, or null if it was never
		// set.
		return endRunTime;
	}

	public void setEndRunTime(Calendar endRunTime) {
		this.endRunTime = endRunTime;
	}

	/**
	 * Returns the live list, so changes made by a caller are seen by this entry and by any clone
	 * of it.
	 */
	public List<String> getJobSteamList() {
		return jobSteamList;
	}

	public void setJobSteamList(List<String> jobSteamList) {
		this.jobSteamList = jobSteamList;
	}

	/**
	 * Returns the live list; Object.clone does not copy it, so clones share it.
	 */
	public List<Map<String, Object>> getJobDependencyList() {
		return jobDependencyList;
	}

	public void setJobDependencyList(List<Map<String, Object>> jobDependencyList) {
		this.jobDependencyList = jobDependencyList;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getEndIntervalTime() {
		return endIntervalTime;
	}

	public void setEndIntervalTime(int endIntervalTime) {
		this.endIntervalTime = endIntervalTime;
	}

	public boolean isIntervalJob() {
		return isIntervalJob;
	}

	public void setIntervalJob(boolean isIntervalJob) {
		this.isIntervalJob = isIntervalJob;
	}

	public Integer getElapseTime() {
		return elapseTime;
	}

	public void setElapseTime(Integer elapseTime) {
		this.elapseTime = elapseTime;
	}

	public String getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(String runningStatus) {
		this.runningStatus = runningStatus;
	}

	public Date getOnlineDatetime() {
		return onlineDatetime;
	}

	public void setOnlineDatetime(Date onlineDatetime) {
		this.onlineDatetime = onlineDatetime;
	}

	public Date getOfflineDatetime() {
		return offlineDatetime;
	}

	public void setOfflineDatetime(Date offlineDatetime) {
		this.offlineDatetime = offlineDatetime;
	}

	public Set<String> getExcludeTime() {
		return excludeTime;
	}

	public void setExcludeTime(Set<String> excludeTime) {
		this.excludeTime = excludeTime;
	}

	public boolean isRunningByFlow() {
		return isRunningByFlow;
	}

	public void setRunningByFlow(boolean isRunningByFlow) {
		this.isRunningByFlow = isRunningByFlow;
	}

	public String getRunningflowUid() {
		return runningflowUid;
	}

	public void setRunningflowUid(String runningflowUid) {
		this.runningflowUid = runningflowUid;
	}

	public String getRunningflowName() {
		return runningflowName;
	}

	public void setRunningflowName(String runningflowName) {
		this.runningflowName = runningflowName;
	}

	public int getRunningflowcount() {
		return runningflowcount;
	}

	public void setRunningflowcount(int runningflowcount) {
		this.runningflowcount = runningflowcount;
	}

	public String getFlowmap() {
		return flowmap;
	}

	public void setFlowmap(String flowmap) {
		this.flowmap = flowmap;
	}

	public DryRunFlowRunner getFlowRunner() {
		return flowRunner;
	}

	public void setFlowRunner(DryRunFlowRunner flowRunner) {
		this.flowRunner = flowRunner;
	}

	public boolean isRunningByJobDAG() {
		return isRunningByJobDAG;
	}

	public void setRunningByJobDAG(boolean isRunningByJobDAG) {
		this.isRunningByJobDAG = isRunningByJobDAG;
	}

	public String getRunningJobDAGUid() {
		return runningJobDAGUid;
	}

	public void setRunningJobDAGUid(String runningJobDAGUid) {
		this.runningJobDAGUid = runningJobDAGUid;
	}

	public String getRunningJobDAGName() {
		return runningJobDAGName;
	}

	public void setRunningJobDAGName(String runningJobDAGName) {
		this.runningJobDAGName = runningJobDAGName;
	}

	public int getRunningJobDAGcount() {
		return runningJobDAGcount;
	}

	public void setRunningJobDAGcount(int runningJobDAGcount) {
		this.runningJobDAGcount = runningJobDAGcount;
	}

	public String getDagmap() {
		return dagmap;
	}

	public void setDagmap(String dagmap) {
		this.dagmap = dagmap;
	}

	public DryRunJobDAGRunner getJobDAGRunner() {
		return jobDAGRunner;
	}

	public void setJobDAGRunner(DryRunJobDAGRunner jobDAGRunner) {
		this.jobDAGRunner = jobDAGRunner;
	}
	
	public void setRunCount(int runCount){
		this.runCount = runCount;
	}
	
	public int getRunCount(){
		return this.runCount;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public String getRunningDescription() {
		return runningDescription;
	}

	public void setRunningDescription(String runningDescription) {
		this.runningDescription = runningDescription;
	}

	public Map<String, Boolean> getJobDependencyCheckStatus() {
		return jobDependencyCheckStatus;
	}

	public void setJobDependencyCheckStatus(Map<String, Boolean> jobDependencyCheckStatus) {
		this.jobDependencyCheckStatus = jobDependencyCheckStatus;
	}
	
	public Map<String, String> getJobDependencyLastCheckStatus() {
		return jobDependencyLastCheckStatus;
	}

	public void setJobDependencyLastCheckStatus(Map<String, String> jobDependencyLastCheckStatus) {
		this.jobDependencyLastCheckStatus = jobDependencyLastCheckStatus;
	}

	// shallow copy that starts without any dependency check state
	@Override
    protected DryRunJobFlowDAG clone() {
        // Stays null, and is returned as null, only if super.clone throws, which Object.clone does
        // only for a class that is not Cloneable.
        DryRunJobFlowDAG r = null;
        try {
             // Object.clone copies every field as-is, so collections, Date and Calendar objects
             // are shared with the source.
             r = (DryRunJobFlowDAG)super.clone();
             // Clearing both maps here, not in the source, lets the copy record its own dependency
             // checks without touching the source's maps.
             r.setJobDependencyCheckStatus(null);
             r.setJobDependencyLastCheckStatus(null);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return r;
    }

	@Override
	public String toString() {
		// Appends Object.toString (class name, @, hash) to tell apart entries with the same name,
		// e.g. "Job [load]...DryRunJobFlowDAG@1b6d3586".
		if("J".equals(this.type)){
			return "Job [" +this.jobAndFlowName+"]"+ super.toString();
		}else{
			// Any type other than "J", null included, is printed as a flow.
			return "Flow [" +this.jobAndFlowName+"]"+ super.toString();
		}
    
	}
	
	
}
