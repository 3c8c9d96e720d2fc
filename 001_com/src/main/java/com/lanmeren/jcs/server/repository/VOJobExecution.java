/*
 * Holds one job execution row as strings that pass through setters and getters unchanged, with no
 * checks or conversion, so any field not yet set reads as null. Several columns have accessors in
 * two spellings that share one field, so a value written through either spelling can be read back
 * through either.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A JobExecution row of the repository as the JCS server's data store holds it.
 */
public class VOJobExecution {

	/**
	 * Times, counts and codes are all text: nothing in this class parses startTime, retryCount or
	 * exitCode, so any string, including an empty one, is stored as given.
	 */
	private String startTime;
	private String jobUid;
	private String executionUid;
	private String remark;
	private String retryCount;
	private String exitCode;
	private String wCalendarUID;
	private String activate;
	/**
	 * activate and wActivate are separate fields with their own accessors; setting one leaves the
	 * other unchanged.
	 */
	private String wActivate;
	private String applyDateRule;
	private String executionType;
	private String applyTimeRule;
	private String holidayUID;
	private String conflictRule;
	private String lastCheckDateTime;
	private String lastDoneDateTime;
	private String agentUid;
	private String status;
	private String endTime;
	private String logPath;
	private String errorMessage;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getAgentUid() {
		return agentUid;
	}

	public void setAgentUid(String agentUid) {
		this.agentUid = agentUid;
	}

	public String getApplyDateRule() {
		return applyDateRule;
	}

	public void setApplyDateRule(String applyDateRule) {
		this.applyDateRule = applyDateRule;
	}

	public String getApplyTimeRule() {
		return applyTimeRule;
	}

	public void setApplyTimeRule(String applyTimeRule) {
		this.applyTimeRule = applyTimeRule;
	}

	public String getConflictRule() {
		return conflictRule;
	}

	public void setConflictRule(String conflictRule) {
		this.conflictRule = conflictRule;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getExecutionType() {
		return executionType;
	}

	public void setExecutionType(String executionType) {
		this.executionType = executionType;
	}

	public String getExecutionUid() {
		return executionUid;
	}

	public void setExecutionUid(String executionUid) {
		this.executionUid = executionUid;
	}

	public String getExitCode() {
		return exitCode;
	}

	public void setExitCode(String exitCode) {
		this.exitCode = exitCode;
	}

	public String getHolidayUID() {
		return holidayUID;
	}

	public void setHolidayUID(String holidayUID) {
		this.holidayUID = holidayUID;
	}

	/**
	 * setHolidayUID above and this setHolidayUid both write holidayUID, which getHolidayUID
	 * returns, so the later call of either wins.
	 */
	public void setHolidayUid(String holidayUID) {
		this.holidayUID = holidayUID;
	}

	public String getJobUid() {
		return jobUid;
	}

	/**
	 * getJobUid and getJobUID both return jobUid, and setJobUID and setJobUid both assign it, so
	 * for example setJobUid("J1") followed by getJobUID() gives "J1".
	 */
	public String getJobUID() {
		return jobUid;
	}

	public void setJobUID(String jobUid) {
		this.jobUid = jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getLastCheckDateTime() {
		return lastCheckDateTime;
	}

	public void setLastCheckDateTime(String lastCheckDateTime) {
		this.lastCheckDateTime = lastCheckDateTime;
	}

	public void setLastDoneDateTime(String lastDoneDateTime) {
		this.lastDoneDateTime = lastDoneDateTime;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(String retryCount) {
		this.retryCount = retryCount;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWActivate() {
		return wActivate;
	}

	public void setWActivate(String wActivate) {
		this.wActivate = wActivate;
	}

	public String getWCalendarUID() {
		return wCalendarUID;
	}

	public void setWCalendarUID(String wCalendarUID) {
		this.wCalendarUID = wCalendarUID;
	}

	/**
	 * Like setWCalendarUID, this stores into wCalendarUID, so getWCalendarUID returns whichever of
	 * the two setters ran last.
	 */
	public void setWCalendarUid(String wCalendarUID) {
		this.wCalendarUID = wCalendarUID;
	}
}
