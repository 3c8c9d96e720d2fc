/*
 * Mutable bean for one line of a job dependency report. It pairs a job's entity, category, name,
 * status, description and frequency with the same details of one linked job, held in the
 * dep-prefixed fields. It only stores values and runs no checks, so every field starts as null.
 */
package com.lanmeren.trinity.lib.report.vo;

public class JobDependencyReportVO {
	private Integer no;

	private String busEntity;
	private String category;
	private String jobName;

	private String status;
	private String description;
	private String frequency;

	/**
	 * depNo is a String, while the job's own no is an Integer, so copying between them needs a
	 * conversion.
	 */
	private String depNo;
	private String depBusentity;
	private String depCategory;
	private String depJobName;
	private String depJobStatus;
	private String depDescription;
	private String depFrequency;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getDepNo() {
		return depNo;
	}

	public void setDepNo(String depNo) {
		this.depNo = depNo;
	}

	public String getDepBusentity() {
		return depBusentity;
	}

	/**
	 * These accessors spell Busentity with a lower-case e, unlike BusEntity for the job itself, so
	 * property-based mapping must use the name depBusentity exactly.
	 */
	public void setDepBusentity(String depBusentity) {
		this.depBusentity = depBusentity;
	}

	public String getDepCategory() {
		return depCategory;
	}

	public void setDepCategory(String depCategory) {
		this.depCategory = depCategory;
	}

	public String getDepJobName() {
		return depJobName;
	}

	public void setDepJobName(String depJobName) {
		this.depJobName = depJobName;
	}

	public String getDepJobStatus() {
		return depJobStatus;
	}

	public void setDepJobStatus(String depJobStatus) {
		this.depJobStatus = depJobStatus;
	}

	public String getDepDescription() {
		return depDescription;
	}

	public void setDepDescription(String depDescription) {
		this.depDescription = depDescription;
	}

	public String getDepFrequency() {
		return depFrequency;
	}

	public void setDepFrequency(String depFrequency) {
		this.depFrequency = depFrequency;
	}

}
