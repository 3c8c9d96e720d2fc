/*
 * Plain mutable bean for one row of a per-task record report. It holds a job's business entity,
 * category and name, its agent and status codes, the task's dates and elapsed time, a count, and a
 * set of record counters. It has only getters and setters and does no validation or defaulting, so
 * every field starts as null.
 */
package com.lanmeren.trinity.lib.report.vo;

public class DMRecordReportVO {
	private Integer no;

	private String busEntity;
	private String category;
	private String jobName;

	private String frequency;

	private String attachAgent;
	private String jcsStatus;
	private String taskType;

	private String taskStatus;
	/**
	 * Dates, times and the elapsed time are stored as text, so any formatting must happen before
	 * the setter is called.
	 */
	private String txDate;
	private String taskDateTime;
	private String startDateTime;
	private String endDateTime;
	private String elapsedTime;
	/**
	 * count and the counters are wrapper types, so a value that was never set reads as null rather
	 * than 0. Callers must check for null before unboxing.
	 */
	private Integer count;

	/**
	 * These fields start with a capital letter, but their accessors follow normal bean naming.
	 * Introspection-based tools therefore see properties readRecord, insertRecord, error1Record
	 * and so on.
	 */
	private Long ReadRecord;
	private Long InsertRecord;
	private Long UpdateRecord;
	private Long DeleteRecord;
	private Long Error1Record;
	private Long Error2Record;
	private Long Error3Record;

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

	public String getJcsStatus() {
		return jcsStatus;
	}

	public void setJcsStatus(String jcsStatus) {
		this.jcsStatus = jcsStatus;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getTxDate() {
		return txDate;
	}

	public void setTxDate(String txDate) {
		this.txDate = txDate;
	}

	public String getTaskDateTime() {
		return taskDateTime;
	}

	public void setTaskDateTime(String taskDateTime) {
		this.taskDateTime = taskDateTime;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Long getReadRecord() {
		return ReadRecord;
	}

	/**
	 * The parameter differs from the field only in case, so this plain assignment writes the field
	 * without needing this.
	 */
	public void setReadRecord(Long readRecord) {
		ReadRecord = readRecord;
	}

	public Long getInsertRecord() {
		return InsertRecord;
	}

	public void setInsertRecord(Long insertRecord) {
		InsertRecord = insertRecord;
	}

	public Long getUpdateRecord() {
		return UpdateRecord;
	}

	public void setUpdateRecord(Long updateRecord) {
		UpdateRecord = updateRecord;
	}

	public Long getDeleteRecord() {
		return DeleteRecord;
	}

	public void setDeleteRecord(Long deleteRecord) {
		DeleteRecord = deleteRecord;
	}

	public Long getError1Record() {
		return Error1Record;
	}

	public void setError1Record(Long error1Record) {
		Error1Record = error1Record;
	}

	public Long getError2Record() {
		return Error2Record;
	}

	public void setError2Record(Long error2Record) {
		Error2Record = error2Record;
	}

	public Long getError3Record() {
		return Error3Record;
	}

	public void setError3Record(Long error3Record) {
		Error3Record = error3Record;
	}

}
