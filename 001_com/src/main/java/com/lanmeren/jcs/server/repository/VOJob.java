/*
 * Holds one job definition as a flat set of fields covering scheduling, retry, transaction date
 * rules, links to other records by UID, and aliases. Several properties have two accessors that
 * differ only in letter case (getJobUid and getJobUID, setDomainUID and setDomainUid) and reach
 * one shared field. Other look-alike names, such as activate and activeFlag, are separate fields.
 * copy returns a field-by-field clone, and isUpdatedAfter compares update times as text.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A Job row of the repository as the JCS server's data store holds it.
 */
public class VOJob implements Cloneable {

	private String jobType;
	/**
	 * One field backs getJobUid, getJobUID and setJobUID, so each of them sees the value another
	 * one set.
	 */
	private String jobUid;
	private long timestamp;
	private String jobName;
	private String description;
	private String activate;
	private String domainUID;
	private String categoryUID;
	private String busEntityUID;
	/**
	 * agentUID is written by both setAgentUID and setAgentUid and read by getAgentUid; whichever
	 * setter runs last wins.
	 */
	private String agentUID;
	private String frequencyUID;
	/**
	 * fileSourceUID has two getters (getFileSourceUid, getFilesourceUid) and three setters
	 * (setFileSourceUID, setFilesourceUid, setFileSourceUid), and all of them reach this one
	 * field.
	 */
	private String fileSourceUID;
	private String retry;
	private int retryInterval;
	private int maxRetryTime;
	private String retryMode;
	private int priority;
	private int timeWindowBegin;
	private int timeWindowEnd;
	private String txDateRule;
	private int txOffsetDay;
	private String status;
	private String xmlData;
	private String byPassError;
	private String criticalJob;
	private String createUserUID;
	private String refJobUID;
	private long loadTime;
	private String onlineDateTime;
	private String offlineDateTime;
	private String linkJobUid;
	private String jobId;
	private String jobCategoryUid;
	private String fileSourceDef;
	private String options;
	private String timeoutSetting;
	private String fileReceivePath;
	private String preStepCode;
	private String retryOnAgentLost;
	private int retryLimit;
	private String txDateType;
	private String fileReceiveCode;
	private String autoRetry;
	private int maxRetry;
	private String startDate;
	private String endDate;
	private String jobDescription;
	private String noticeUid;
	private String noticeType;
	private String domainName;
	private String domain;
	private String stepUid;
	private String flowName;
	private String jobCode;
	private String retryFlag;
	/**
	 * Like the other int fields, maxPendingCount starts at 0 when never set, and a caller cannot
	 * tell that apart from an explicit 0.
	 */
	private int maxPendingCount;
	private String context;
	private String busEntityId;
	private String joint;
	private String activeFlag;
	private String txDateMode;
	private String txDateOffset;
	private String summaryText;
	private String enabledState;
	private String dateRule;
	private int dateRuleOption;
	private String updateTime;
	private String useStart;
	private int intervalMinutes;
	private String aliasKey;
	private long depTime;
	private String conditionFlag;
	private String jobRunType;
	private String txDateValue;
	private String rerunMode;
	private String confirmJob;
	private String alias;
	private String aliasScope;
	private String nodeData;
	private String agentAlias;
	private String domainAlias;
	private String filesourceAlias;
	private String frequencyAlias;
	private String flowUid;
	private String dateRuleType;
	private int dateRuleValue;
	private String occurStartDate;
	private String occurEndDate;
	/** Marked while the data store reloads the jobs. */
	public boolean flagged;

	/**
	 * activate and activeFlag are separate fields: setActivate changes only activate, and
	 * getActiveFlag returns activeFlag.
	 */
	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getActiveFlag() {
		return activeFlag;
	}

	/**
	 * agentAlias, domainAlias, filesourceAlias and frequencyAlias are kept apart from the UID
	 * fields, so setting an alias leaves the matching UID unchanged.
	 */
	public String getAgentAlias() {
		return agentAlias;
	}

	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}

	public String getAgentUid() {
		return agentUID;
	}

	public void setAgentUID(String agentUID) {
		this.agentUID = agentUID;
	}

	public void setAgentUid(String agentUID) {
		this.agentUID = agentUID;
	}

	public String getAlias() {
		return alias;
	}

	public String getAliasKey() {
		return aliasKey;
	}

	public String getAliasScope() {
		return aliasScope;
	}

	public String getAutoRetry() {
		return autoRetry;
	}

	public String getBusEntityId() {
		return busEntityId;
	}

	public void setBusEntityUID(String busEntityUID) {
		this.busEntityUID = busEntityUID;
	}

	public String getByPassError() {
		return byPassError;
	}

	public void setByPassError(String byPassError) {
		this.byPassError = byPassError;
	}

	/**
	 * getCategoryUid and getCategoryUID both return categoryUID, which only setCategoryUID writes.
	 */
	public String getCategoryUid() {
		return categoryUID;
	}

	public String getCategoryUID() {
		return categoryUID;
	}

	public void setCategoryUID(String categoryUID) {
		this.categoryUID = categoryUID;
	}

	public String getConditionFlag() {
		return conditionFlag;
	}

	public String getConfirmJob() {
		return confirmJob;
	}

	public String getContext() {
		return context;
	}

	public void setCreateUserUID(String createUserUID) {
		this.createUserUID = createUserUID;
	}

	public void setCriticalJob(String criticalJob) {
		this.criticalJob = criticalJob;
	}

	public String getDateRule() {
		return dateRule;
	}

	public int getDateRuleOption() {
		return dateRuleOption;
	}

	public String getDateRuleType() {
		return dateRuleType;
	}

	public int getDateRuleValue() {
		return dateRuleValue;
	}

	public long getDepTime() {
		return depTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDomain() {
		return domain;
	}

	public String getDomainAlias() {
		return domainAlias;
	}

	public void setDomainAlias(String domainAlias) {
		this.domainAlias = domainAlias;
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * setDomainUID and setDomainUid both write domainUID, which getDomainUid reads.
	 */
	public String getDomainUid() {
		return domainUID;
	}

	public void setDomainUID(String domainUID) {
		this.domainUID = domainUID;
	}

	public void setDomainUid(String domainUID) {
		this.domainUID = domainUID;
	}

	public String getEnabledState() {
		return enabledState;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getFileReceiveCode() {
		return fileReceiveCode;
	}

	public String getFileReceivePath() {
		return fileReceivePath;
	}

	public String getFilesourceAlias() {
		return filesourceAlias;
	}

	public void setFilesourceAlias(String filesourceAlias) {
		this.filesourceAlias = filesourceAlias;
	}

	public String getFileSourceDef() {
		return fileSourceDef;
	}

	public String getFileSourceUid() {
		return fileSourceUID;
	}

	public String getFilesourceUid() {
		return fileSourceUID;
	}

	public void setFileSourceUID(String fileSourceUID) {
		this.fileSourceUID = fileSourceUID;
	}

	public void setFilesourceUid(String fileSourceUID) {
		this.fileSourceUID = fileSourceUID;
	}

	public String getFlowName() {
		return flowName;
	}

	public String getFlowUid() {
		return flowUid;
	}

	public String getFrequencyAlias() {
		return frequencyAlias;
	}

	public void setFrequencyAlias(String frequencyAlias) {
		this.frequencyAlias = frequencyAlias;
	}

	/**
	 * Both frequency getters and both frequency setters share the frequencyUID field.
	 */
	public String getFrequencyUID() {
		return frequencyUID;
	}

	public String getFrequencyUid() {
		return frequencyUID;
	}

	public void setFrequencyUID(String frequencyUID) {
		this.frequencyUID = frequencyUID;
	}

	public void setFrequencyUid(String frequencyUID) {
		this.frequencyUID = frequencyUID;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public String getJobCategoryUid() {
		return jobCategoryUid;
	}

	public String getJobCode() {
		return jobCode;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobRunType() {
		return jobRunType;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getJobUid() {
		return jobUid;
	}

	public String getJobUID() {
		return jobUid;
	}

	public void setJobUID(String jobUid) {
		this.jobUid = jobUid;
	}

	public String getJoint() {
		return joint;
	}

	public String getLinkJobUid() {
		return linkJobUid;
	}

	public void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}

	public int getMaxPendingCount() {
		return maxPendingCount;
	}

	/**
	 * getMaxRetry reads maxRetry, a field distinct from the maxRetryTime that setMaxRetryTime
	 * writes and from the retryLimit behind getRetryLimit.
	 */
	public int getMaxRetry() {
		return maxRetry;
	}

	public void setMaxRetryTime(int maxRetryTime) {
		this.maxRetryTime = maxRetryTime;
	}

	public String getNodeData() {
		return nodeData;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public String getNoticeUid() {
		return noticeUid;
	}

	public String getOccurEndDate() {
		return occurEndDate;
	}

	public String getOccurStartDate() {
		return occurStartDate;
	}

	/**
	 * onlineDateTime and offlineDateTime are text passed through as given; nothing here parses
	 * them or checks their order.
	 */
	public String getOfflineDateTime() {
		return offlineDateTime;
	}

	public void setOfflineDateTime(String offlineDateTime) {
		this.offlineDateTime = offlineDateTime;
	}

	public String getOnlineDateTime() {
		return onlineDateTime;
	}

	public void setOnlineDateTime(String onlineDateTime) {
		this.onlineDateTime = onlineDateTime;
	}

	public String getOptions() {
		return options;
	}

	public String getPreStepCode() {
		return preStepCode;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRefJobUID(String refJobUID) {
		this.refJobUID = refJobUID;
	}

	public String getRerunMode() {
		return rerunMode;
	}

	/**
	 * setRetry writes retry, a string separate from the retryFlag and autoRetry fields read by
	 * getRetryFlag and getAutoRetry.
	 */
	public void setRetry(String retry) {
		this.retry = retry;
	}

	public String getRetryFlag() {
		return retryFlag;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	public String getRetryMode() {
		return retryMode;
	}

	public void setRetryMode(String retryMode) {
		this.retryMode = retryMode;
	}

	public String getRetryOnAgentLost() {
		return retryOnAgentLost;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStepUid() {
		return stepUid;
	}

	public String getSummaryText() {
		return summaryText;
	}

	public String getTimeoutSetting() {
		return timeoutSetting;
	}

	/**
	 * The long timestamp is held apart from the text updateTime that isUpdatedAfter compares; this
	 * class does not keep the two in step.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Any pair of window bounds is accepted as given, so a caller that needs the begin value
	 * before the end value must check that itself.
	 */
	public int getTimeWindowBegin() {
		return timeWindowBegin;
	}

	public void setTimeWindowBegin(int timeWindowBegin) {
		this.timeWindowBegin = timeWindowBegin;
	}

	public int getTimeWindowEnd() {
		return timeWindowEnd;
	}

	public void setTimeWindowEnd(int timeWindowEnd) {
		this.timeWindowEnd = timeWindowEnd;
	}

	public String getTxDateMode() {
		return txDateMode;
	}

	public String getTxDateOffset() {
		return txDateOffset;
	}

	/**
	 * setTxDateRule writes txDateRule, while getTxDateType, getTxDateValue, getTxDateMode and
	 * getTxDateOffset each read a field of their own. Likewise, setTxOffsetDay fills txOffsetDay,
	 * not txDateOffset.
	 */
	public void setTxDateRule(String txDateRule) {
		this.txDateRule = txDateRule;
	}

	public String getTxDateType() {
		return txDateType;
	}

	public String getTxDateValue() {
		return txDateValue;
	}

	public void setTxOffsetDay(int txOffsetDay) {
		this.txOffsetDay = txOffsetDay;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getUseStart() {
		return useStart;
	}

	/**
	 * Reads the xmlData field that setXmlData writes; only the getter spells XML in capitals.
	 */
	public String getXMLData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** A copy that the caller may change without touching the data store's object. */
	public VOJob copy() throws CloneNotSupportedException {
		// Object.clone copies each field's value into a new VOJob, the public flagged mark
		// included. Every field is a String or a primitive, and Strings cannot change, so setting
		// a field on the copy leaves the original as it was. Because the class implements
		// Cloneable, Object.clone does not raise the declared exception here.
		return (VOJob) clone();
	}

	/** Whether this definition was updated after the given update time (the text of a timestamp). */
	public boolean isUpdatedAfter(String otherUpdateTime) {
		// A job with no update time of its own never counts as updated, whatever the other value
		// is.
		if (updateTime == null)
			return false;
		// Otherwise a null other time counts as older, and the two texts are compared character by
		// character. For example, "9:30" against "10:05" gives true, because '9' sorts after '1'.
		// Times must therefore share one fixed-width format for this to follow time order.
		return otherUpdateTime == null || updateTime.compareTo(otherUpdateTime) > 0;
	}

	public void setFileSourceUid(String fileSourceUID) {
		this.fileSourceUID = fileSourceUID;
	}

	/**
	 * fileSourceDef, read back by getFileSourceDef, is held apart from the file source UID.
	 */
	public void setFileSourceDef(String fileSourceDef) {
		this.fileSourceDef = fileSourceDef;
	}
}
