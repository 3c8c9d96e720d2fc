/*
 * Holds one search row as twenty-two string properties with plain getters and setters and no
 * logic. The business entity, category, job and step each appear by name and by uid. Domain,
 * agent, frequency, file source and connection each pair a value with an alias field. Jackson
 * binds the row and ignores unknown input, and JAXB writes it under SearchJobResult.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of a job search: where the job stands and the resources (and their aliases) its steps use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "SearchJobResult")
public class SearchJobResultDTO {
	/**
	 * Nothing in this class keeps a name and its uid in step, so a caller that fills one should
	 * fill the other.
	 */
	private String businessentity;
	private String businessentityuid;
	private String category;
	private String categoryuid;
	private String job;
	private String jobuid;
	/**
	 * Job and step status are plain strings, so any status text is accepted exactly as given.
	 */
	private String jobstatus;
	private String description;
	/**
	 * Each resource below comes as a value followed by an alias field; both are plain strings with
	 * no link between them in this class.
	 */
	private String domain;
	private String aliasdomain;
	private String agent;
	private String aliasagent;
	private String frequency;
	private String aliasfrequency;
	private String filesource;
	private String aliasfilesource;
	/**
	 * The step fields share one flat row with the job fields, so one job with several steps takes
	 * several objects that repeat the job values.
	 */
	private String step;
	private String stepuid;
	private String stepstatus;
	/**
	 * The connection is described by type, name and alias; the type is free text, not an enum.
	 */
	private String connectiontype;
	private String connectionname;
	private String aliasconnection;

	public String getBusinessentity() {
		return businessentity;
	}

	public void setBusinessentity(String businessentity) {
		this.businessentity = businessentity;
	}

	public String getBusinessentityuid() {
		return businessentityuid;
	}

	public void setBusinessentityuid(String businessentityuid) {
		this.businessentityuid = businessentityuid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getJobstatus() {
		return jobstatus;
	}

	public void setJobstatus(String jobstatus) {
		this.jobstatus = jobstatus;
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

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getAliasdomain() {
		return aliasdomain;
	}

	public void setAliasdomain(String aliasdomain) {
		this.aliasdomain = aliasdomain;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getAliasagent() {
		return aliasagent;
	}

	public void setAliasagent(String aliasagent) {
		this.aliasagent = aliasagent;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getAliasfrequency() {
		return aliasfrequency;
	}

	public void setAliasfrequency(String aliasfrequency) {
		this.aliasfrequency = aliasfrequency;
	}

	public String getFilesource() {
		return filesource;
	}

	public void setFilesource(String filesource) {
		this.filesource = filesource;
	}

	public String getAliasfilesource() {
		return aliasfilesource;
	}

	public void setAliasfilesource(String aliasfilesource) {
		this.aliasfilesource = aliasfilesource;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public String getStepstatus() {
		return stepstatus;
	}

	public void setStepstatus(String stepstatus) {
		this.stepstatus = stepstatus;
	}

	public String getConnectiontype() {
		return connectiontype;
	}

	public void setConnectiontype(String connectiontype) {
		this.connectiontype = connectiontype;
	}

	public String getConnectionname() {
		return connectionname;
	}

	public void setConnectionname(String connectionname) {
		this.connectionname = connectionname;
	}

	public String getAliasconnection() {
		return aliasconnection;
	}

	public void setAliasconnection(String aliasconnection) {
		this.aliasconnection = aliasconnection;
	}
}
