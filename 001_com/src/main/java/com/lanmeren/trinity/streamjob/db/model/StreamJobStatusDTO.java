/*
 * Holds a status string for a job id on a broker id, with the running version, last update time
 * and log text. The bean stores values unchecked and is bound to a "streamjobstatus" XML root and
 * to JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of a stream job on a broker
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobstatus")
public class StreamJobStatusDTO {

	@XmlElement
	private String jobuid;

	@XmlElement
	private String brokeruid;

	@XmlElement
	private String status;

	/**
	 * runningversion is a boxed Integer, and unboxing a null throws NullPointerException.
	 */
	@XmlElement
	private Integer runningversion;

	@XmlElement
	private Date lastupdatetime;

	@XmlElement
	private String logcontent;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getBrokeruid() {
		return brokeruid;
	}

	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getRunningversion() {
		return runningversion;
	}

	public void setRunningversion(Integer runningversion) {
		this.runningversion = runningversion;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * The Date is stored and returned by reference, so later changes to it show through this DTO.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	public String getLogcontent() {
		return logcontent;
	}

	public void setLogcontent(String logcontent) {
		this.logcontent = logcontent;
	}

}
