/*
 * Carries the checkout status of a job flow between the web layer and its JSON or XML form: which
 * user holds it, from which address, when, and with what comment. All five values are plain
 * strings read and written through getters and setters, and toString joins them into one line for
 * logging.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Unknown properties in incoming data are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobFlowCheckOutStatus")
public class JobFlowCheckOutStatusDTO {
	
	private String jobflowuid;
	private String checkoutuseruid;
	private String fromip;
	private String checkouttime;
	private String comment;
	
	public String getJobflowuid() {
		return jobflowuid;
	}
	public void setJobflowuid(String jobflowuid) {
		this.jobflowuid = jobflowuid;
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
		return "JobFlowCheckoutStatusDTO [jobflowuid=" + jobflowuid + ", checkoutuseruid=" + checkoutuseruid
				+ ", fromip=" + fromip + ", checkouttime=" + checkouttime + ", comment=" + comment + "]";
	}
}
