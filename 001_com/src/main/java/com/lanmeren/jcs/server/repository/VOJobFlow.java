/*
 * Carries one job flow row as plain fields that are set and read one at a time, with no checks
 * between them. Most fields are strings that read as null until set, while retryLimit and
 * txOffsetDay are ints and read 0. Several columns have accessors in two spellings that share a
 * single field. copy() gives a field-by-field duplicate through Object.clone.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A JobFlow row of the repository as the JCS server's data store holds it.
 */
public class VOJobFlow implements Cloneable {

	/**
	 * sourceUid and targetUid are independent strings: nothing here checks that they differ or
	 * that either names an existing row.
	 */
	private String sourceUid;
	private String flowUid;
	private String flowName;
	private String targetUid;
	private String nodeName;
	private String label;
	private String sequence;
	private String timeout;
	private String owner;
	/**
	 * retryLimit is a primitive int, so an unset row reads 0 rather than null, and setRetryLimit
	 * accepts any int, a negative one included.
	 */
	private int retryLimit;
	private String description;
	private String serviceName;
	private String flowKey;
	private String jobFlowUID;
	private String activate;
	private String domainUID;
	private String suppressJobDomain;
	private String frequencyUID;
	private String txDateRule;
	/**
	 * txOffsetDay is likewise an int that defaults to 0; setTxOffsetDay stores any value
	 * unchanged.
	 */
	private int txOffsetDay;
	private String status;
	private String xmlData;
	private String byPassError;
	private String categoryUID;
	private String busEntityUID;
	private String onlineDateTime;
	private String offlineDateTime;
	private String jobCategoryUid;
	private String useOwnDomain;
	private String jointFlag;
	private String joint;
	private String flowGroup;
	private String timeZone;
	private String onlineTime;
	private String offlineTime;
	private String jobFlowName;
	private String txDateType;
	private String txDateValue;
	private String alias;
	private String domainAlias;
	private String frequencyAlias;
	/**
	 * occurStartDate and occurEndDate are stored as text, and nothing checks the order between
	 * them.
	 */
	private String occurStartDate;
	private String occurEndDate;

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getAlias() {
		return alias;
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

	public String getCategoryUID() {
		return categoryUID;
	}

	/**
	 * getCategoryUID and getCategoryUid return the same categoryUID field; setCategoryUID is the
	 * only way to write it.
	 */
	public String getCategoryUid() {
		return categoryUID;
	}

	public void setCategoryUID(String categoryUID) {
		this.categoryUID = categoryUID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDomainAlias() {
		return domainAlias;
	}

	public void setDomainAlias(String domainAlias) {
		this.domainAlias = domainAlias;
	}

	/**
	 * domainUID is read only through getDomainUid, but it can be written through either
	 * setDomainUID or setDomainUid, since both assign the same field.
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

	public String getFlowGroup() {
		return flowGroup;
	}

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowUid() {
		return flowUid;
	}

	public void setFlowUid(String flowUid) {
		this.flowUid = flowUid;
	}

	public String getFrequencyAlias() {
		return frequencyAlias;
	}

	public void setFrequencyAlias(String frequencyAlias) {
		this.frequencyAlias = frequencyAlias;
	}

	/**
	 * frequencyUID has getters and setters in both spellings, and all four touch the one field, so
	 * a value stored with setFrequencyUid("F1") comes back from getFrequencyUID().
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

	public String getJobCategoryUid() {
		return jobCategoryUid;
	}

	public String getJobFlowName() {
		return jobFlowName;
	}

	public String getJobFlowUID() {
		return jobFlowUID;
	}

	public void setJobFlowUID(String jobFlowUID) {
		this.jobFlowUID = jobFlowUID;
	}

	public String getJoint() {
		return joint;
	}

	public String getJointFlag() {
		return jointFlag;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getOccurEndDate() {
		return occurEndDate;
	}

	public String getOccurStartDate() {
		return occurStartDate;
	}

	public String getOfflineDateTime() {
		return offlineDateTime;
	}

	public void setOfflineDateTime(String offlineDateTime) {
		this.offlineDateTime = offlineDateTime;
	}

	public String getOfflineTime() {
		return offlineTime;
	}

	public String getOnlineDateTime() {
		return onlineDateTime;
	}

	public void setOnlineDateTime(String onlineDateTime) {
		this.onlineDateTime = onlineDateTime;
	}

	public String getOnlineTime() {
		return onlineTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getRetryLimit() {
		return retryLimit;
	}

	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getSourceUid() {
		return sourceUid;
	}

	public void setSourceUid(String sourceUid) {
		this.sourceUid = sourceUid;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSuppressJobDomain(String suppressJobDomain) {
		this.suppressJobDomain = suppressJobDomain;
	}

	public void setTargetUid(String targetUid) {
		this.targetUid = targetUid;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getTimeZone() {
		return timeZone;
	}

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

	public String getUseOwnDomain() {
		return useOwnDomain;
	}

	/**
	 * getXMLData and setXmlData differ only in capitals and share the one xmlData field.
	 */
	public String getXMLData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** A copy that the caller may change without touching the data store's object. */
	public VOJobFlow copy() throws CloneNotSupportedException {
		// Object.clone copies each field by value. The fields are immutable Strings and ints, so
		// setting a field on the copy never changes the original. Object.clone throws
		// CloneNotSupportedException only for classes that do not implement Cloneable, and this
		// class implements it.
		return (VOJobFlow) clone();
	}
}
