/*
 * Carries one job DAG's header fields between the web layer and its JSON or XML bodies. The fields
 * are private and unannotated, so Jackson reads and writes them through the public getter and
 * setter pairs, and the property names are the lowercase field names, such as jobdaguid and
 * txoffsetday. Every field except txoffsetday is a String, so flags such as activate and
 * bypasserror pass through as whatever text the request carries, and nothing in this class checks
 * them.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Job DAG header. Unknown properties are skipped when reading. The root name JobDAG comes from a
 * JAXB annotation, while some sibling DTOs use the Jackson XML one, so the root name depends on
 * which annotation the XML mapper honors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobDAG")
public class JobDAGDTO {

	/**
	 * Key of the DAG; nothing in this class fills or checks it, so it stays null until a caller or
	 * the request body sets it.
	 */
	private String jobdaguid;
	private String dagname;
	private String description;
	private String activate;
	private String domainuid;
	private String categoryuid;
	private String frequencyuid;
	private String suppressjobdomain;
	private String txdaterule;
	/**
	 * The only numeric field, and a boxed Integer, so a missing offset stays null instead of
	 * becoming 0; a caller that unboxes it must check for null first.
	 */
	private Integer txoffsetday;
	private String bypasserror;
	private String status;
	private String createuseruid;
	/**
	 * Holds the DAG's XML body as a raw string; this class never parses it.
	 */
	private String xmldata;
	/**
	 * Online and offline times are kept as text, and no date format is enforced here.
	 */
	private String onlinedatetime;
	private String offlinedatetime;
	
	public String getJobdaguid() {
		return jobdaguid;
	}
	public String getDagname() {
		return dagname;
	}
	public String getDescription() {
		return description;
	}
	public String getActivate() {
		return activate;
	}
	public String getDomainuid() {
		return domainuid;
	}
	public String getCategoryuid() {
		return categoryuid;
	}
	public String getFrequencyuid() {
		return frequencyuid;
	}
	public String getSuppressjobdomain() {
		return suppressjobdomain;
	}
	public String getTxdaterule() {
		return txdaterule;
	}
	public Integer getTxoffsetday() {
		return txoffsetday;
	}
	public String getBypasserror() {
		return bypasserror;
	}
	public String getStatus() {
		return status;
	}
	public String getCreateuseruid() {
		return createuseruid;
	}
	public String getXmldata() {
		return xmldata;
	}
	public String getOnlinedatetime() {
		return onlinedatetime;
	}
	public String getOfflinedatetime() {
		return offlinedatetime;
	}
	
	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
	}
	public void setDagname(String dagname) {
		this.dagname = dagname;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setActivate(String activate) {
		this.activate = activate;
	}
	public void setDomainuid(String domainuid) {
		this.domainuid = domainuid;
	}
	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}
	public void setFrequencyuid(String frequencyuid) {
		this.frequencyuid = frequencyuid;
	}
	public void setSuppressjobdomain(String suppressjobdomain) {
		this.suppressjobdomain = suppressjobdomain;
	}
	public void setTxdaterule(String txdaterule) {
		this.txdaterule = txdaterule;
	}
	public void setTxoffsetday(Integer txoffsetday) {
		this.txoffsetday = txoffsetday;
	}
	public void setBypasserror(String bypasserror) {
		this.bypasserror = bypasserror;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The parameter name differs from the field, but the property name comes from the method name,
	 * so the property is still createuseruid.
	 */
	public void setCreateuseruid(String createuserid) {
		this.createuseruid = createuserid;
	}
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	public void setOnlinedatetime(String onlinedatetime) {
		this.onlinedatetime = onlinedatetime;
	}
	public void setOfflinedatetime(String offlinedatetime) {
		this.offlinedatetime = offlinedatetime;
	}
	
	@Override
	public String toString() {
		// Joins every field into one string and prints null for unset ones; xmldata is included
		// whole, so the result grows with the size of the DAG body.
		return "JobDAGDTO [jobdaguid=" + jobdaguid + ", dagname=" + dagname + ", description=" + description
				+ ", activate=" + activate + ", domainuid=" + domainuid + ", categoryuid=" + categoryuid
				+ ", frequencyuid=" + frequencyuid + ", suppressjobdomain=" + suppressjobdomain + ", txdaterule="
				+ txdaterule + ", txoffsetday=" + txoffsetday + ", bypasserror=" + bypasserror + ", status=" + status
				+ ", createuserid=" + createuseruid + ", xmldata=" + xmldata
				+ ", onlinedatetime=" + onlinedatetime + ", offlinedatetime=" + offlinedatetime + "]";
	}
}
