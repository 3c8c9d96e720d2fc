/*
 * Holds one process record: its own, parent and step uids, a name, a status, a start time and
 * memory usage, each stored and returned as given, with no checks.
 */
package com.lanmeren.trinity.lib.resourcemonitor.vo;

public class ProcessVO {
	private String processUid;
	/**
	 * Boxed Long, so an unset start time stays null; a caller that unboxes it must test for null
	 * first.
	 */
	private Long startTime;
	/**
	 * Memory usage is kept as text, so any unit or format comes from whoever sets it.
	 */
	private String usageMemory;
	private String status;
	private String processName;
	private String parentUid;
	private String stepUid;

	public String getProcessUid() {
		return processUid;
	}
	public void setProcessUid(String processUid) {
		this.processUid = processUid;
	}

	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public String getUsageMemory() {
		return usageMemory;
	}
	public void setUsageMemory(String usageMemory) {
		this.usageMemory = usageMemory;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getParentUid() {
		return parentUid;
	}
	public void setParentUid(String parentUid) {
		this.parentUid = parentUid;
	}

	public String getStepUid() {
		return stepUid;
	}
	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}
}
