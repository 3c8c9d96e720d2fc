/*
 * Mutable bean carrying one row of a task status report: a task's identity, schedule, status and
 * timing fields, followed by a parallel set of dep-prefixed fields for a second task and seven
 * record counters. Every accessor only reads or writes its own field, with no conversion or
 * checks. All values, including dates and elapsed times held as strings, must arrive already
 * formatted by whoever fills the bean, and any field never set stays null.
 */
package com.lanmeren.trinity.lib.report.vo;

public class TaskStatusReportVO {
	/**
	 * Row number, boxed, so it is null until set instead of defaulting to 0 as a primitive int
	 * would.
	 */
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
	 * Date and time values are plain strings; nothing here parses or validates their format, so
	 * sorting or comparing them works on text, not on time.
	 */
	private String txDate;
	private String taskDateTime;
	private String startDateTime;
	private String endDateTime;
	/**
	 * The bean does not derive this from the start and end fields, and setting one of them leaves
	 * the others unchanged.
	 */
	private String elapsedTime;
	private Integer count;
	
	/**
	 * The dep-prefixed fields mirror the task fields above for a second task. depNo is a String
	 * while no is an Integer, and the property is named depBusentity rather than depBusEntity, so
	 * mappers that match by property name must use these exact names.
	 */
	private String depNo;
	private String depBusentity;
	private String depCategory;
	private String depJobName;
	private Integer depCount;
	private String depTxDate;
	private String depTaskDateTime;
	private String depStartDateTime;
	private String depEndDateTime;
	private String depElapsedTime;
	private String depTaskStatus;
	
	/**
	 * The record counters are Long rather than long, so a missing count stays null instead of
	 * reading as 0; arithmetic on them must handle null before unboxing.
	 */
	private Long depReadRecord;
	private Long depInsertRecord;
	private Long depUpdateRecord;
	private Long depDeleteRecord;
	private Long depError1Record;
	private Long depError2Record;
	private Long depError3Record;
	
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
	/**
	 * The parameter name differs from the field, but the value is stored in attachAgent and
	 * returned by getAttachAgent.
	 */
	public void setAttachAgent(String attatchAgent) {
		this.attachAgent = attatchAgent;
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
	/**
	 * count and depCount are both nullable Integers, and nothing here enforces any relation
	 * between them.
	 */
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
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
	public Integer getDepCount() {
		return depCount;
	}
	public void setDepCount(Integer depCount) {
		this.depCount = depCount;
	}
	public String getDepTxDate() {
		return depTxDate;
	}
	public void setDepTxDate(String depTxDate) {
		this.depTxDate = depTxDate;
	}
	public String getDepTaskDateTime() {
		return depTaskDateTime;
	}
	public void setDepTaskDateTime(String depTaskDateTime) {
		this.depTaskDateTime = depTaskDateTime;
	}
	public String getDepStartDateTime() {
		return depStartDateTime;
	}
	public void setDepStartDateTime(String depStartDateTime) {
		this.depStartDateTime = depStartDateTime;
	}
	public String getDepEndDateTime() {
		return depEndDateTime;
	}
	public void setDepEndDateTime(String depEndDateTime) {
		this.depEndDateTime = depEndDateTime;
	}
	public String getDepElapsedTime() {
		return depElapsedTime;
	}
	public void setDepElapsedTime(String depElapsedTime) {
		this.depElapsedTime = depElapsedTime;
	}
	public String getDepTaskStatus() {
		return depTaskStatus;
	}
	public void setDepTaskStatus(String depTaskStatus) {
		this.depTaskStatus = depTaskStatus;
	}
	public Long getDepReadRecord() {
		return depReadRecord;
	}
	public void setDepReadRecord(Long depReadRecord) {
		this.depReadRecord = depReadRecord;
	}
	public Long getDepInsertRecord() {
		return depInsertRecord;
	}
	public void setDepInsertRecord(Long depInsertRecord) {
		this.depInsertRecord = depInsertRecord;
	}
	public Long getDepUpdateRecord() {
		return depUpdateRecord;
	}
	public void setDepUpdateRecord(Long depUpdateRecord) {
		this.depUpdateRecord = depUpdateRecord;
	}
	public Long getDepDeleteRecord() {
		return depDeleteRecord;
	}
	public void setDepDeleteRecord(Long depDeleteRecord) {
		this.depDeleteRecord = depDeleteRecord;
	}
	public Long getDepError1Record() {
		return depError1Record;
	}
	public void setDepError1Record(Long depError1Record) {
		this.depError1Record = depError1Record;
	}
	public Long getDepError2Record() {
		return depError2Record;
	}
	public void setDepError2Record(Long depError2Record) {
		this.depError2Record = depError2Record;
	}
	public Long getDepError3Record() {
		return depError3Record;
	}
	public void setDepError3Record(Long depError3Record) {
		this.depError3Record = depError3Record;
	}
	

}
