/*
 * Carries the filters of a report search: the names of entity, category, job, domain, agent and
 * frequency, a job status, a task status, and start and end bounds for a transaction date and an
 * execution date. Each field has a plain getter and setter with no checks or defaults, so an unset
 * filter stays null.
 */
package com.lanmeren.trinity.web.model.report;

public class ReportSearchDTO {
	private String entityName;
	private String categoryName;
	private String jobName;
	private String domainName;
	private String agentName;
	private String frequencyName;
	/**
	 * Boxed Boolean, so it holds null as well as true or false.
	 */
	private Boolean jobStatus;
	private TaskStatusDTO taskStatus;
	/**
	 * The four date bounds are plain strings; no format is parsed or enforced here, so the reader
	 * of this bean must accept the text as given.
	 */
	private String startTxDate;
	private String endTxDate;
	/**
	 * The execution-date pair is separate from the transaction-date pair, and either pair may be
	 * set alone.
	 */
	private String startExecutionDate;
	private String endExecutionDate;

	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getAgentName() {
		return agentName;
	}
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getFrequencyName() {
		return frequencyName;
	}
	public void setFrequencyName(String frequencyName) {
		this.frequencyName = frequencyName;
	}

	public Boolean getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(Boolean jobStatus) {
		this.jobStatus = jobStatus;
	}

	public TaskStatusDTO getTaskStatus() {
		return taskStatus;
	}
	public void setTaskStatus(TaskStatusDTO taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getStartTxDate() {
		return startTxDate;
	}
	public void setStartTxDate(String startTxDate) {
		this.startTxDate = startTxDate;
	}

	public String getEndTxDate() {
		return endTxDate;
	}
	public void setEndTxDate(String endTxDate) {
		this.endTxDate = endTxDate;
	}

	public String getStartExecutionDate() {
		return startExecutionDate;
	}
	public void setStartExecutionDate(String startExecutionDate) {
		this.startExecutionDate = startExecutionDate;
	}

	public String getEndExecutionDate() {
		return endExecutionDate;
	}
	public void setEndExecutionDate(String endExecutionDate) {
		this.endExecutionDate = endExecutionDate;
	}
}
