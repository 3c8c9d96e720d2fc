/*
 * Holds one job DAG record: identity, names, links to domain, frequency and category, transaction
 * date rules, online window, aliases and XML text. Some properties have twin accessors that differ
 * in case and share one field. Look-alike names such as jobDagUID and dagUid, or dagName and
 * jobDAGName, are separate fields. copy returns a field-by-field clone.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A JobDAG row of the repository as the JCS server's data store holds it.
 */
public class VOJobDAG implements Cloneable {

	/**
	 * jobDagUID is behind getJobDagUID, getJobDAGUID and setJobDagUID. getDagUid reads the
	 * separate dagUid field, so setting one does not change the other.
	 */
	private String jobDagUID;
	/**
	 * setDagName and getDagName use dagName, while getJobDAGName reads jobDAGName, another field.
	 */
	private String dagName;
	private String description;
	private String activate;
	/**
	 * domainUID is written by setDomainUID and setDomainUid and read by getDomainUid.
	 */
	private String domainUID;
	private String suppressJobDomain;
	/**
	 * frequencyUID has two getters and two setters that differ only in letter case, and all four
	 * share this field.
	 */
	private String frequencyUID;
	/**
	 * setTxDateRule and setTxOffsetDay write txDateRule and txOffsetDay, while getTxDateType and
	 * getTxDateValue read other fields.
	 */
	private String txDateRule;
	private int txOffsetDay;
	private String status;
	private String xmlData;
	private String byPassError;
	/**
	 * categoryUID is read by getCategoryUID and getCategoryUid; getJobCategoryUid reads
	 * jobCategoryUid instead.
	 */
	private String categoryUID;
	private String busEntityUID;
	/**
	 * onlineDateTime and offlineDateTime have setters, but getOnlineDate and getOfflineDate read
	 * the separate onlineDate and offlineDate fields.
	 */
	private String onlineDateTime;
	private String offlineDateTime;
	private String dagUid;
	private String jobCategoryUid;
	private String options;
	private String useOwnDomain;
	/**
	 * jointFlag and joint are two separate fields, each with a getter of its own.
	 */
	private String jointFlag;
	private String joint;
	private String jobUid;
	private String maskUid;
	private String mapUid;
	private String resultCode;
	private String onlineDate;
	private String offlineDate;
	private String jobDAGName;
	private String txDateType;
	private String txDateValue;
	private String alias;
	private String domainAlias;
	private String frequencyAlias;
	private String dateRuleType;
	/**
	 * dateRuleValue is an int that is 0 until set, which cannot be told apart from a stored 0.
	 */
	private int dateRuleValue;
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

	public String getCategoryUid() {
		return categoryUID;
	}

	public void setCategoryUID(String categoryUID) {
		this.categoryUID = categoryUID;
	}

	public String getDagName() {
		return dagName;
	}

	public void setDagName(String dagName) {
		this.dagName = dagName;
	}

	public String getDagUid() {
		return dagUid;
	}

	public String getDateRuleType() {
		return dateRuleType;
	}

	public int getDateRuleValue() {
		return dateRuleValue;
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

	public String getDomainUid() {
		return domainUID;
	}

	public void setDomainUID(String domainUID) {
		this.domainUID = domainUID;
	}

	public void setDomainUid(String domainUID) {
		this.domainUID = domainUID;
	}

	public String getFrequencyAlias() {
		return frequencyAlias;
	}

	public void setFrequencyAlias(String frequencyAlias) {
		this.frequencyAlias = frequencyAlias;
	}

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

	public String getJobDAGName() {
		return jobDAGName;
	}

	public String getJobDagUID() {
		return jobDagUID;
	}

	public String getJobDAGUID() {
		return jobDagUID;
	}

	public void setJobDagUID(String jobDagUID) {
		this.jobDagUID = jobDagUID;
	}

	public String getJobUid() {
		return jobUid;
	}

	public String getJoint() {
		return joint;
	}

	public String getJointFlag() {
		return jointFlag;
	}

	public String getMapUid() {
		return mapUid;
	}

	public String getMaskUid() {
		return maskUid;
	}

	public String getOccurEndDate() {
		return occurEndDate;
	}

	public String getOccurStartDate() {
		return occurStartDate;
	}

	public String getOfflineDate() {
		return offlineDate;
	}

	public String getOfflineDateTime() {
		return offlineDateTime;
	}

	public void setOfflineDateTime(String offlineDateTime) {
		this.offlineDateTime = offlineDateTime;
	}

	public String getOnlineDate() {
		return onlineDate;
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

	public String getResultCode() {
		return resultCode;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSuppressJobDomain(String suppressJobDomain) {
		this.suppressJobDomain = suppressJobDomain;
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
	 * Returns the field that setXmlData writes; only the getter capitalizes XML.
	 */
	public String getXMLData() {
		return xmlData;
	}

	public void setXmlData(String xmlData) {
		this.xmlData = xmlData;
	}

	/** A copy that the caller may change without touching the data store's object. */
	public VOJobDAG copy() throws CloneNotSupportedException {
		// Object.clone copies every field. The fields are Strings and ints, so editing the copy
		// leaves the source instance as it was. Because the class is Cloneable, the clone call
		// itself does not throw.
		return (VOJobDAG) clone();
	}
}
