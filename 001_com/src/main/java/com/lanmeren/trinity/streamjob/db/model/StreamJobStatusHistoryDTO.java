/*
 * Holds one status log entry for a job on a broker: log id, status, log time and log text. It also
 * has a constructor taking only the log id, and it is bound to a "streamjobstatushistory" XML root
 * and to JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status history of a stream job on a broker
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobstatushistory")
public class StreamJobStatusHistoryDTO {

	@XmlElement
	private Integer logid;

	@XmlElement
	private String jobuid;

	@XmlElement
	private String brokeruid;

	@XmlElement
	private String status;

	@XmlElement
	private Date logtime;

	@XmlElement
	private String logcontent;

	/**
	 * Declaring the logid constructor removes Java's implicit default constructor, so this
	 * explicit no-argument one is needed for JAXB and Jackson to create instances before calling
	 * the setters.
	 */
	public StreamJobStatusHistoryDTO() {
	}

	/**
	 * Sets only logid; every other field stays null.
	 */
	public StreamJobStatusHistoryDTO(Integer logid) {
		this.logid = logid;
	}

	public Integer getLogid() {
		return logid;
	}

	public void setLogid(Integer logid) {
		this.logid = logid;
	}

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

	public Date getLogtime() {
		return logtime;
	}

	public void setLogtime(Date logtime) {
		this.logtime = logtime;
	}

	public String getLogcontent() {
		return logcontent;
	}

	public void setLogcontent(String logcontent) {
		this.logcontent = logcontent;
	}

}
