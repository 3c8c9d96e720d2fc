/*
 * A flat bean that copies a job's settings under a version identity made of jobversionuid, jobuid
 * and versionid. Jackson reads it with unknown keys ignored, and JAXB names it JobVersion. All
 * values pass through the setters unchanged, with no validation, defaults or cross-field checks.
 * Flags are free strings, and every numeric field is boxed and stays null when absent.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One checked-in version of a job: a row of JobVersion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobVersion")
public class JobVersionDTO {
	private String jobversionuid;
	private String jobuid;
	/**
	 * A Short, so 32767 binds, but 32768 in JSON makes Jackson fail the whole read instead of
	 * wrapping to -32768.
	 */
	private Short versionid;
	private String jobname;
	private String description;
	private String activate;
	private String domainuid;
	private String categoryuid;
	private String agentuid;
	private String frequencyuid;
	private String filesourceuid;
	private String jobtype;
	private String retry;
	/**
	 * Neither field has a unit or range check here, so 0, negative numbers and null all pass.
	 */
	private Integer retryinterval;
	private Integer maxretrytime;
	private String retrymode;
	private String bypasserror;
	/**
	 * A boxed Integer that nothing here bounds or compares.
	 */
	private Integer priority;
	/**
	 * The two window ends are independent Integers. Nothing here rejects a begin greater than the
	 * end, or checks that either one is a valid time of day.
	 */
	private Integer timewindowbegin;
	private Integer timewindowend;
	private String txdaterule;
	/**
	 * An Integer here, while JobFlowVersionDTO holds the same field as a Short. A value such as
	 * 40000 binds here but cannot move to that bean unchanged.
	 */
	private Integer txoffsetday;
	private String status;
	private String createuseruid;
	/**
	 * XML held as plain text. It is not parsed or compared with the other fields, so the two can
	 * disagree.
	 */
	private String xmldata;
	private String criticaljob;
	/**
	 * Both are strings with no enforced format, and nothing checks that online comes before
	 * offline.
	 */
	private String onlinedatetime;
	private String offlinedatetime;
	private String refjobuid;

	public String getJobversionuid() {
		return jobversionuid;
	}

	public void setJobversionuid(String jobversionuid) {
		this.jobversionuid = jobversionuid;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public Short getVersionid() {
		return versionid;
	}

	public void setVersionid(Short versionid) {
		this.versionid = versionid;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getDomainuid() {
		return domainuid;
	}

	public void setDomainuid(String domainuid) {
		this.domainuid = domainuid;
	}

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getAgentuid() {
		return agentuid;
	}

	public void setAgentuid(String agentuid) {
		this.agentuid = agentuid;
	}

	public String getFrequencyuid() {
		return frequencyuid;
	}

	public void setFrequencyuid(String frequencyuid) {
		this.frequencyuid = frequencyuid;
	}

	public String getFilesourceuid() {
		return filesourceuid;
	}

	public void setFilesourceuid(String filesourceuid) {
		this.filesourceuid = filesourceuid;
	}

	public String getJobtype() {
		return jobtype;
	}

	public void setJobtype(String jobtype) {
		this.jobtype = jobtype;
	}

	public String getRetry() {
		return retry;
	}

	public void setRetry(String retry) {
		this.retry = retry;
	}

	public Integer getRetryinterval() {
		return retryinterval;
	}

	public void setRetryinterval(Integer retryinterval) {
		this.retryinterval = retryinterval;
	}

	public Integer getMaxretrytime() {
		return maxretrytime;
	}

	public void setMaxretrytime(Integer maxretrytime) {
		this.maxretrytime = maxretrytime;
	}

	public String getRetrymode() {
		return retrymode;
	}

	public void setRetrymode(String retrymode) {
		this.retrymode = retrymode;
	}

	public String getBypasserror() {
		return bypasserror;
	}

	public void setBypasserror(String bypasserror) {
		this.bypasserror = bypasserror;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getTimewindowbegin() {
		return timewindowbegin;
	}

	public void setTimewindowbegin(Integer timewindowbegin) {
		this.timewindowbegin = timewindowbegin;
	}

	public Integer getTimewindowend() {
		return timewindowend;
	}

	public void setTimewindowend(Integer timewindowend) {
		this.timewindowend = timewindowend;
	}

	public String getTxdaterule() {
		return txdaterule;
	}

	public void setTxdaterule(String txdaterule) {
		this.txdaterule = txdaterule;
	}

	public Integer getTxoffsetday() {
		return txoffsetday;
	}

	public void setTxoffsetday(Integer txoffsetday) {
		this.txoffsetday = txoffsetday;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateuseruid() {
		return createuseruid;
	}

	public void setCreateuseruid(String createuseruid) {
		this.createuseruid = createuseruid;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public String getCriticaljob() {
		return criticaljob;
	}

	public void setCriticaljob(String criticaljob) {
		this.criticaljob = criticaljob;
	}

	public String getOnlinedatetime() {
		return onlinedatetime;
	}

	public void setOnlinedatetime(String onlinedatetime) {
		this.onlinedatetime = onlinedatetime;
	}

	public String getOfflinedatetime() {
		return offlinedatetime;
	}

	public void setOfflinedatetime(String offlinedatetime) {
		this.offlinedatetime = offlinedatetime;
	}

	public String getRefjobuid() {
		return refjobuid;
	}

	public void setRefjobuid(String refjobuid) {
		this.refjobuid = refjobuid;
	}
}
