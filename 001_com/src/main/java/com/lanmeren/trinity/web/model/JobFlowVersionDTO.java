/*
 * Carries one job flow version's fields for JSON or XML exchange, with one object per version. The
 * fields are private, so serialization goes through the getter and setter pairs below, which are
 * named after the lowercase fields. Unlike JobDAGDTO, the flags are Character and the counters are
 * Short. A flag therefore holds exactly one character, and a version number or offset must fit in
 * a signed 16-bit value, at most 32767. The boxed types keep unset values null rather than 0 or
 * the zero character.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Holds one version of a job flow, identified by jobflowversionuid and tied to its flow by jobflowuid.
 * Unknown JSON properties are ignored, and the XML root is JobFlowVersion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobFlowVersion")
public class JobFlowVersionDTO {
	/**
	 * Key of this version; jobflowuid below links it to its flow.
	 */
	private String jobflowversionuid;
	private String jobflowuid;
	/**
	 * Boxed Short: it is null when unset and cannot hold values outside -32768 to 32767.
	 */
	private Short versionid;
	private String flowname;
	private String description;
	/**
	 * One-character flag; unboxing it while it is null throws NullPointerException, so check for
	 * null before comparing it to a char.
	 */
	private Character activate;
	private String domainuid;
	private String categoryuid;
	private String frequencyuid;
	private Character suppressjobdomain;
	private Character txdaterule;
	private Short txoffsetday;
	private Character bypasserror;
	private Character status;
	private String createuseruid;
	/**
	 * Raw XML of this version, kept as an unparsed string.
	 */
	private String xmldata;
	private String onlinedatetime;
	private String offlinedatetime;

	/**
	 * Explicit no-argument constructor; deserializers create the object through it before they
	 * call the setters.
	 */
	public JobFlowVersionDTO() {
	}

	public String getJobflowversionuid() {
		return jobflowversionuid;
	}

	public void setJobflowversionuid(String jobflowversionuid) {
		this.jobflowversionuid = jobflowversionuid;
	}

	public String getJobflowuid() {
		return jobflowuid;
	}

	public void setJobflowuid(String jobflowuid) {
		this.jobflowuid = jobflowuid;
	}

	public Short getVersionid() {
		return versionid;
	}

	public void setVersionid(Short versionid) {
		this.versionid = versionid;
	}

	public String getFlowname() {
		return flowname;
	}

	public void setFlowname(String flowname) {
		this.flowname = flowname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Character getActivate() {
		return activate;
	}

	public void setActivate(Character activate) {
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

	public String getFrequencyuid() {
		return frequencyuid;
	}

	public void setFrequencyuid(String frequencyuid) {
		this.frequencyuid = frequencyuid;
	}

	public Character getSuppressjobdomain() {
		return suppressjobdomain;
	}

	public void setSuppressjobdomain(Character suppressjobdomain) {
		this.suppressjobdomain = suppressjobdomain;
	}

	public Character getTxdaterule() {
		return txdaterule;
	}

	public void setTxdaterule(Character txdaterule) {
		this.txdaterule = txdaterule;
	}

	public Short getTxoffsetday() {
		return txoffsetday;
	}

	public void setTxoffsetday(Short txoffsetday) {
		this.txoffsetday = txoffsetday;
	}

	public Character getBypasserror() {
		return bypasserror;
	}

	public void setBypasserror(Character bypasserror) {
		this.bypasserror = bypasserror;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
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

	@Override
	public String toString() {
		// Lists every field and prints null for unset ones; xmldata is printed in full.
		return "JobFlowVersionDTO [jobflowversionuid=" + jobflowversionuid + ", jobflowuid=" + jobflowuid
				+ ", versionid=" + versionid + ", flowname=" + flowname + ", description=" + description
				+ ", activate=" + activate + ", domainuid=" + domainuid + ", categoryuid=" + categoryuid
				+ ", frequencyuid=" + frequencyuid + ", suppressjobdomain=" + suppressjobdomain
				+ ", txdaterule=" + txdaterule + ", txoffsetday=" + txoffsetday + ", bypasserror="
				+ bypasserror + ", status=" + status + ", createuseruid=" + createuseruid + ", xmldata="
				+ xmldata + ", onlinedatetime=" + onlinedatetime + ", offlinedatetime=" + offlinedatetime + "]";
	}

}
