/*
 * Carries one check-out record for a job DAG (the user id, source IP, time and comment) as a plain
 * bean that Jackson fills through the setters and reads through the getters. With the Jackson XML
 * module it is written under the root element JobDAGCheckOutStatus.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Unknown input properties are skipped instead of failing the read, so payloads with extra fields
 * still parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobDAGCheckOutStatus")
public class JobDAGCheckOutStatusDTO {
	private String jobdaguid;
	private String checkoutuseruid;
	private String fromip;
	/**
	 * The time is kept as text, and no date format is parsed or checked here.
	 */
	private String checkouttime;
	private String comment;

	/**
	 * Jackson needs this no-argument constructor to create the object before it calls the setters.
	 */
	public JobDAGCheckOutStatusDTO() {
	}

	public String getJobdaguid() {
		return jobdaguid;
	}

	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
	}

	public String getCheckoutuseruid() {
		return checkoutuseruid;
	}

	public void setCheckoutuseruid(String checkoutuseruid) {
		this.checkoutuseruid = checkoutuseruid;
	}

	public String getFromip() {
		return fromip;
	}

	public void setFromip(String fromip) {
		this.fromip = fromip;
	}

	public String getCheckouttime() {
		return checkouttime;
	}

	public void setCheckouttime(String checkouttime) {
		this.checkouttime = checkouttime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		return "JobDAGCheckoutStatusDTO [jobdaguid=" + jobdaguid + ", checkoutuseruid=" + checkoutuseruid + ", fromip=" + fromip + ", checkouttime=" + checkouttime + ", comment=" + comment + "]";
	}

}
