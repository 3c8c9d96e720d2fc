/*
 * Holds one dispatcher task as a mutable bean of string, int and boolean fields, plus a second set
 * of accessors that read and write the same fields under dispatcher column names, so that, for
 * example, setTaskDate and setPriority change one value. Its natural order, used by compareTo,
 * splits tasks at rank 100. Tasks ranked 100 or more order by descending rank, then ascending
 * priority and sequence. The rest order by ascending priority, then sequence, then descending
 * rank. A few setters normalise input: a null message or log path becomes empty text, and a null
 * or empty exit code becomes "00".
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;

public class JCSTask implements Cloneable, Comparable {

	private String taskName;
	private int retryCount = 0;
	private int runCount = 0;
	private String jobUid;
	private String stepUid;
	private String flowUid;
	/**
	 * Also read and written as the task date, and it is the first sort key for tasks ranked below
	 * 100.
	 */
	private int priority;
	/**
	 * Also read and written as the task time, and it breaks ties on priority in both rank bands of
	 * compareWith.
	 */
	private int sequence;
	private String owner;
	private String target;
	private int attempts;
	private int maxAttempts;
	private int weight;
	private int slot;
	private String description;
	private String message;
	private String status;
	private String taskType;
	private int level;
	private String host;
	private String port;
	/**
	 * Decides which band a task sorts in: 100 and above, or below 100.
	 */
	private int rank;
	private String label = "";
	/**
	 * Starts as the text "0" rather than null, so callers can compare it without a null check.
	 */
	private String state = "0";
	private String detail = "";
	private String comment = "";
	private int errorCount = 0;
	private boolean enabled = true;
	private int startIndex;
	private int endIndex;
	private String serverName;
	private int pageSize;
	private int waitTime = 0;
	private String logPath = "";
	/**
	 * Starts at "00", and setExitCode restores this value for null or empty input.
	 */
	private String exitCode = "00";
	/**
	 * Also read as the mutex UID; isConditionTrue and hasMutex treat the exact text "false" as no
	 * condition.
	 */
	private String condition;
	private String expression;
	/**
	 * Also read as isMutexActive, and locked below is read as isMutexJobActive.
	 */
	private boolean paused;
	private boolean locked;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
	
    /**
     * Returns false only when condition is exactly "false"; any other text, such as "true" or a
     * mutex UID, counts as true. Condition must be set first, because equals is called on it.
     */
    public boolean isConditionTrue(){
        if (condition.equals("false"))
            return false;
        else
            return true;
    }

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRunCount() {
		return runCount;
	}

	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}

	public String getJobUid() {
		return jobUid;
	}

	public void setJobUid(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getStepUid() {
		return stepUid;
	}

	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}

	public String getFlowUid() {
		return flowUid;
	}

	public void setFlowUid(String flowUid) {
		this.flowUid = flowUid;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// Null is stored as empty text, so getMessage returns "" after this setter. setReason
		// writes the same field without this check.
		if (null == message)
			this.message = "";
		else
			this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		// Only the exact text "0" disables the task: null, "1", "N" or any other value leaves it
		// enabled.
		if (enabled != null && enabled.equals("0"))
			this.enabled = false;
		else
			this.enabled = true;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		if (null == logPath)
			this.logPath = "";
		else
			this.logPath = logPath;
	}

	public String getExitCode() {
		return exitCode;
	}

	public void setExitCode(String exitCode) {
		// For example, setExitCode("") and setExitCode(null) both leave "00", while "08" is stored
		// as given.
		if (null == exitCode || exitCode.equals(""))
			this.exitCode = "00";
		else
			this.exitCode = exitCode;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies every field value into a new JCSTask; strings are shared, which
			// is harmless because they are immutable.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			JCSLog.logException(JCSTask.class, ex);
		}
		return null;
	}

	// Tasks ranked 100 or more sort ahead of lower-ranked tasks.
	public int compareWith(JCSTask o) {
		int rank1 = this.rank;
		int rank2 = o.getRank();
		int priority1 = this.priority;
		int priority2 = o.getPriority();
		int sequence1 = this.sequence;
		int sequence2 = o.getSequence();
		// Both tasks below 100: lower priority first, then lower sequence, then higher rank. For
		// example, (rank 50, priority 3) sorts after (rank 5, priority 2) because priority decides
		// before rank is consulted.
		if (rank1 < 100)
		{
			if (rank2 < 100) {
				if (priority1 < priority2)
					return -1;
				else if (priority1 == priority2) {
					if (sequence1 < sequence2)
						return -1;
					else if (sequence1 == sequence2) {
						if (rank1 > rank2)
							return -1;
						else if (rank1 == rank2) {
							// Zero only when rank, priority and sequence all match, so a sorted
							// set using this order holds just one of two such tasks.
							return 0;
						} else
							return 1;
					} else
						return 1;
				} else
					return 1;
			} else
				return 1;
		} else {
			// Both tasks at 100 or above: higher rank first, then lower priority, then lower
			// sequence. For example, rank 150 precedes rank 120 whatever their priorities.
			if (rank2 >= 100) {
				if (rank1 < rank2)
					return 1;
				else if (rank1 == rank2) {
					if (priority1 > priority2)
						return 1;
					else if (priority1 == priority2) {
						if (sequence1 > sequence2)
							return 1;
						else if (sequence1 == sequence2) {
							return 0;
						} else
							return -1;
					} else
						return -1;
				} else
					return -1;
			} else
				return -1;
		}

	}

	@Override
	public int compareTo(Object o1) {
		// The raw Comparable signature accepts any object; anything other than a JCSTask fails
		// this cast with ClassCastException.
		JCSTask o2 = (JCSTask) o1;
		int result = compareWith(o2);
		return result;
	}

	// The dispatcher's names for the task columns that mapToTask and loadMutexInfo store in the fields above.
	public String getTaskUid() {
		return taskName;
	}

	public void setTaskUid(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * Shares retryCount, so setRetryCount and setRunningCount overwrite each other.
	 */
	public int getRunningCount() {
		return retryCount;
	}

	public void setRunningCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getJobAndFlowUid() {
		return stepUid;
	}

	public void setJobAndFlowUid(String stepUid) {
		this.stepUid = stepUid;
	}

	public String getFrequencyUid() {
		return flowUid;
	}

	public void setFrequencyUid(String flowUid) {
		this.flowUid = flowUid;
	}

	/**
	 * Same effect as setFrequencyUid; both spellings write flowUid.
	 */
	public void setFrequencyUID(String flowUid) {
		this.flowUid = flowUid;
	}

	/**
	 * Backed by priority, so a smaller task date sorts a task earlier within its rank band.
	 */
	public int getTaskDate() {
		return priority;
	}

	public void setTaskDate(int priority) {
		this.priority = priority;
	}

	/**
	 * Backed by sequence, the tie-breaker after task date in compareWith.
	 */
	public int getTaskTime() {
		return sequence;
	}

	public void setTaskTime(int sequence) {
		this.sequence = sequence;
	}

	public String getJcsStatus() {
		return owner;
	}

	public void setJcsStatus(String owner) {
		this.owner = owner;
	}

	public String getTaskStatus() {
		return target;
	}

	public void setTaskStatus(String target) {
		this.target = target;
	}

	/**
	 * The start and end date and time accessors reuse attempts, maxAttempts, weight and slot, so
	 * they share values with getAttempts, getMaxAttempts, getWeight and getSlot.
	 */
	public int getStartDate() {
		return attempts;
	}

	public void setStartDate(int attempts) {
		this.attempts = attempts;
	}

	public int getStartTime() {
		return maxAttempts;
	}

	public void setStartTime(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public int getEndDate() {
		return weight;
	}

	public void setEndDate(int weight) {
		this.weight = weight;
	}

	public int getEndTime() {
		return slot;
	}

	public void setEndTime(int slot) {
		this.slot = slot;
	}

	public String getTxDate() {
		return description;
	}

	public void setTxDate(String description) {
		this.description = description;
	}

	public String getReason() {
		return message;
	}

	/**
	 * Unlike setMessage, null is stored as given, so getReason and getMessage can return null
	 * after this call.
	 */
	public void setReason(String message) {
		this.message = message;
	}

	/**
	 * Unlike the aliases above, byPassError and every field declared after it have their own
	 * storage, and their string fields start as empty text.
	 */
	private String byPassError = "";

	public String getByPassError() {
		return byPassError;
	}

	public void setByPassError(String byPassError) {
		this.byPassError = byPassError;
	}

	public int getRerunStep() {
		return level;
	}

	public void setRerunStep(int level) {
		this.level = level;
	}

	public String getDownstream() {
		return host;
	}

	public void setDownstream(String host) {
		this.host = host;
	}

	/**
	 * Backed by detail, so it starts as empty text rather than null.
	 */
	public String getFlowTaskUid() {
		return detail;
	}

	public void setFlowTaskUid(String detail) {
		this.detail = detail;
	}

	/**
	 * Backed by errorCount, so setErrorCount and setFlowLevel overwrite each other.
	 */
	public int getFlowLevel() {
		return errorCount;
	}

	public void setFlowLevel(int errorCount) {
		this.errorCount = errorCount;
	}

	public int getWoid() {
		return pageSize;
	}

	public void setWoid(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * The time window bounds reuse startIndex and endIndex.
	 */
	public int getTimeWindowBegin() {
		return startIndex;
	}

	public void setTimeWindowBegin(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getTimeWindowEnd() {
		return endIndex;
	}

	public void setTimeWindowEnd(int endIndex) {
		this.endIndex = endIndex;
	}

	/**
	 * The mutex getters have no setters under their own names; their values arrive through
	 * setCondition, setExpression, setPaused and setLocked.
	 */
	public String getMutexUid() {
		return condition;
	}

	public String getMutexName() {
		return expression;
	}

	public boolean isMutexActive() {
		return paused;
	}

	public boolean isMutexJobActive() {
		return locked;
	}

	/**
	 * Treats both null and "false" as no mutex. Unlike isConditionTrue, it accepts a null
	 * condition.
	 */
	public boolean hasMutex() {
		return condition != null && !condition.equals("false");
	}

	private String activeFlag = "";

	public String getActiveFlag() {
		return activeFlag;
	}

	public void setActiveFlag(String activeFlag) {
		this.activeFlag = activeFlag;
	}

	private String affinity = "";

	public String getAffinity() {
		return affinity;
	}

	public void setAffinity(String affinity) {
		this.affinity = affinity;
	}

	/**
	 * A separate string that isEnabled does not read; isEnabled reports the boolean set by
	 * setEnabled.
	 */
	private String enabledFlag = "";

	public String getEnabledFlag() {
		return enabledFlag;
	}

	public void setEnabledFlag(String enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	private int executionCount;

	public int getExecutionCount() {
		return executionCount;
	}

	public void setExecutionCount(int executionCount) {
		this.executionCount = executionCount;
	}

	private String inputPath = "";

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	private String outputPath = "";

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	private String phaseCode = "";

	public String getPhaseCode() {
		return phaseCode;
	}

	public void setPhaseCode(String phaseCode) {
		this.phaseCode = phaseCode;
	}

	private String redirectObject = "";

	public String getRedirectObject() {
		return redirectObject;
	}

	public void setRedirectObject(String redirectObject) {
		this.redirectObject = redirectObject;
	}

	private String reservationConstraint = "";

	public String getReservationConstraint() {
		return reservationConstraint;
	}

	public void setReservationConstraint(String reservationConstraint) {
		this.reservationConstraint = reservationConstraint;
	}

	private String serviceWindowId = "";

	public String getServiceWindowId() {
		return serviceWindowId;
	}

	public void setServiceWindowId(String serviceWindowId) {
		this.serviceWindowId = serviceWindowId;
	}

	private int stepCount;

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	private String subRackConstraint = "";

	public String getSubRackConstraint() {
		return subRackConstraint;
	}

	public void setSubRackConstraint(String subRackConstraint) {
		this.subRackConstraint = subRackConstraint;
	}

	private int weightLimit;

	public int getWeightLimit() {
		return weightLimit;
	}

	public void setWeightLimit(int weightLimit) {
		this.weightLimit = weightLimit;
	}

	private String xmlData = "";

	public String getXmlData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	private int returnCode;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
