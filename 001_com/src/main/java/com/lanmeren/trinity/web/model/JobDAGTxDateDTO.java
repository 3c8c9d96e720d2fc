/*
 * Records a job DAG's transaction date together with the date and time of its last task. Jackson
 * binds it through the getters and setters, and its JAXB root element name is JobDAGTxDate.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * No constructor is declared, so the implicit no-argument one serves both Jackson and JAXB.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobDAGTxDate")
public class JobDAGTxDateDTO
{
	private String jobdaguid;
	private String txdate;
	/**
	 * Both last-task values are boxed Integers, so they stay null when absent instead of
	 * defaulting to 0.
	 */
	private Integer lasttaskdate;
    private Integer lasttasktime;

    public String getJobdaguid() {
		return jobdaguid;
	}

	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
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
		return "JobDAGTxDateDTO [jobdaguid=" + jobdaguid + ", txdate=" + txdate + ", lasttaskdate=" + lasttaskdate + ", lasttasktime=" + lasttasktime + "]";
	}

}
