/*
 * A bean for one JobTxDate row, with unknown keys ignored by Jackson and the root named by JAXB.
 * The transaction date is a String, while the last task date and time are boxed Integers.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of JobTxDate: the transaction date of a job and when its last task ran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobTxDate")
public class JobTxDateDTO {
	private String jobuid;
	private String txdate;
	/**
	 * Both are boxed, so absent values stay null rather than 0. Nothing here relates them to the
	 * string txdate.
	 */
	private Integer lasttaskdate;
	private Integer lasttasktime;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getTxdate() {
		return txdate;
	}

	public void setTxdate(String txdate) {
		this.txdate = txdate;
	}

	public Integer getLasttaskdate() {
		return lasttaskdate;
	}

	public void setLasttaskdate(Integer lasttaskdate) {
		this.lasttaskdate = lasttaskdate;
	}

	public Integer getLasttasktime() {
		return lasttasktime;
	}

	public void setLasttasktime(Integer lasttasktime) {
		this.lasttasktime = lasttasktime;
	}
}
