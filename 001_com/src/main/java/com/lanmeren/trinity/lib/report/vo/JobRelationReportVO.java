/*
 * Mutable bean for one line of a job relation report. It holds a job's identity, status, frequency
 * and agent, plus one related job in the Stream-prefixed fields and another in the Dep-prefixed
 * fields; the Dep group also carries a rule value. It only stores values, runs no checks, and
 * every field starts as null.
 */
package com.lanmeren.trinity.lib.report.vo;

public class JobRelationReportVO {
	private Integer no;
	private String busEntity;
	private String category;
	private String jobName;
	private String status;

	private String frequency;
	private String attachAgent;

	/**
	 * These fields start with a capital letter, but the accessors follow normal bean naming, so
	 * tools that inspect getters and setters see streamNo, depRule and so on.
	 */
	private String StreamNo;
	private String StreamBusentity;
	private String StreamCategory;
	private String StreamJobName;
	private String StreamStatus;

	/**
	 * StreamNo and DepNo are Strings, unlike the Integer no of the job itself, so values do not
	 * copy across without conversion.
	 */
	private String DepNo;
	private String DepBusentity;
	private String DepCategory;
	private String DepJobName;
	private String DepStatus;
	private String DepRule;

	public Integer getNo() {
		return no;
	}

	public void setNo(Integer no) {
		this.no = no;
	}

	public String getBusEntity() {
		return busEntity;
	}

	public void setBusEntity(String busEntity) {
		this.busEntity = busEntity;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getAttachAgent() {
		return attachAgent;
	}

	public void setAttachAgent(String attachAgent) {
		this.attachAgent = attachAgent;
	}

	public String getStreamNo() {
		return StreamNo;
	}

	public void setStreamNo(String streamNo) {
		// The parameter differs from the field only in case, so this assignment writes the field
		// without needing this.
		StreamNo = streamNo;
	}

	public String getStreamBusentity() {
		return StreamBusentity;
	}

	public void setStreamBusentity(String streamBusentity) {
		StreamBusentity = streamBusentity;
	}

	public String getStreamCategory() {
		return StreamCategory;
	}

	public void setStreamCategory(String streamCategory) {
		StreamCategory = streamCategory;
	}

	public String getStreamJobName() {
		return StreamJobName;
	}

	public void setStreamJobName(String streamJobName) {
		StreamJobName = streamJobName;
	}

	public String getStreamStatus() {
		return StreamStatus;
	}

	public void setStreamStatus(String streamStatus) {
		StreamStatus = streamStatus;
	}

	public String getDepNo() {
		return DepNo;
	}

	public void setDepNo(String depNo) {
		DepNo = depNo;
	}

	public String getDepBusentity() {
		return DepBusentity;
	}

	public void setDepBusentity(String depBusentity) {
		DepBusentity = depBusentity;
	}

	public String getDepCategory() {
		return DepCategory;
	}

	public void setDepCategory(String depCategory) {
		DepCategory = depCategory;
	}

	public String getDepJobName() {
		return DepJobName;
	}

	public void setDepJobName(String depJobName) {
		DepJobName = depJobName;
	}

	public String getDepStatus() {
		return DepStatus;
	}

	public void setDepStatus(String depStatus) {
		DepStatus = depStatus;
	}

	public String getDepRule() {
		return DepRule;
	}

	public void setDepRule(String depRule) {
		DepRule = depRule;
	}
}
