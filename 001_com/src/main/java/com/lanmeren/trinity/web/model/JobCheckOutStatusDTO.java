/*
 * Records who has a job checked out: the job uid, the user uid, the source IP address, the
 * checkout time and a comment. Jackson binds the private fields through the getters and setters,
 * ignores unknown properties, and names the XML root JobCheckOutStatus.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobCheckOutStatus")
public class JobCheckOutStatusDTO {
	private String jobuid;
	private String checkoutuseruid;
	private String fromip;
	private String checkouttime;
	private String comment;
	public String getJobuid() {
		return jobuid;
	}
	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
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
	/**
	 * The label in this output spells Checkout with a lowercase o, unlike the class and XML root
	 * names, so text searches of it must use that spelling.
	 */
	@Override
	public String toString() {
		return "JobCheckoutStatusDTO [jobuid=" + jobuid + ", checkoutuseruid=" + checkoutuseruid + ", fromip=" + fromip
				+ ", checkouttime=" + checkouttime + ", comment=" + comment + "]";
	}
	
}
