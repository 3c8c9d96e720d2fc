/*
 * Holds one step log entry as thirteen mutable fields, each with a plain getter and setter and no
 * checks. Each uid sits beside the name it belongs to, tying the step to its task, flow and job.
 */
package com.lanmeren.dis.vo;

/**
 * One step log as the full text index holds it: its ids, names, times (epoch ms) and output text.
 */
public class TaskLogVO {

	private String taskStepLogUid;
	private String taskUid;
	private String flowUid;
	private String flowName;
	private String jobUid;
	private String jobName;
	private String stepUid;
	private String stepName;
	/**
	 * runningCount is a primitive int, so a count that was never set reads 0, not null.
	 */
	private int runningCount;
	private String type;
	/**
	 * The times are primitive longs in epoch milliseconds, so 0 is read both when a time is unset
	 * and for the epoch itself. Nothing checks that endTime is not before startTime.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Holds the whole output text in memory; nothing here limits its length.
	 */
	private String logContent;

	public String getTaskStepLogUid() {
		return taskStepLogUid;
	}

	public void setTaskStepLogUid(String taskStepLogUid) {
		this.taskStepLogUid = taskStepLogUid;
	}

	public String getTaskUid() {
		return taskUid;
	}

	public void setTaskUid(String taskUid) {
		this.taskUid = taskUid;
	}

	public String getFlowUid() {
		return flowUid;
	}

	public void setFlowUid(String flowUid) {
		this.flowUid = flowUid;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getStepUid() {
		return stepUid;
	}

	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public int getRunningCount() {
		return runningCount;
	}

	public void setRunningCount(int runningCount) {
		this.runningCount = runningCount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

}
