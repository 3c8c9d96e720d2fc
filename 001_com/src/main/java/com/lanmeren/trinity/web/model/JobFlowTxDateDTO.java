/*
 * Carries the transaction date recorded for one job flow, together with the date and time of its
 * last task, through plain getters and setters and a toString that prints all four values.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobFlowTxDate")
public class JobFlowTxDateDTO {
	
	private String jobflowuid;
	private String txdate;
	/**
	 * The last-task date and time are boxed Integers, so they stay null when absent, while txdate
	 * is kept as an unparsed string.
	 */
	private Integer lasttaskdate;
	private Integer lasttasktime;
	
	public String getJobflowuid() {
		return jobflowuid;
	}
	public void setJobflowuid(String jobflowuid) {
		this.jobflowuid = jobflowuid;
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
	
	@Override
	public String toString() {
		return "JobFlowTxDateDTO [jobflowuid=" + jobflowuid + ", txdate=" + txdate + ", lasttaskdate=" + lasttaskdate
				+ ", lasttasktime=" + lasttasktime + "]";
	}
}
