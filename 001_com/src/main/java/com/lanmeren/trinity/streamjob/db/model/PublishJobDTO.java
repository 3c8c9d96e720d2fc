package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Publish job definition
 */
@XmlRootElement(name = "publishjob")
public class PublishJobDTO {

	@XmlElement
	private String jobuid;
	
	@XmlElement
	private String brokeruid;
	
	/**
	 * version is boxed, so an unset version is null rather than 0, and unboxing it into an int
	 * throws NullPointerException.
	 */
	@XmlElement
	private Integer version;
	
	@XmlElement
	private String type;
	
	/**
	 * stopexecution is a String flag, and no allowed values are enforced here.
	 */
	@XmlElement
	private String stopexecution;
	
	/**
	 * The setter stores this mutable Date and the getter returns the same instance, so callers
	 * share it.
	 */
	@XmlElement
	private Date lastupdatetime;

	/**
	 * Get job UID
	 * @return
	 */
	public String getJobuid() {
		return jobuid;
	}

	/**
	 * Set job UID
	 * @param jobuid
	 */
	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	/**
	 * Get broker UID which current job belongs to
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * Set broker UID for current job
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get job version
	 * @return
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * Set job version
	 * @param version
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * get job type
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set job type
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * get last update time for publish job
	 * @return
	 */
	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * set last update time for publish job
	 * @param lastupdatetime
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}
	
	/**
	 * get stop execution setting for job
	 * @return
	 */
	public String getStopexecution() {
		return stopexecution;
	}

	/**
	 * set stop execution setting for job
	 * @param stopexecution
	 */
	public void setStopexecution(String stopexecution) {
		this.stopexecution = stopexecution;
	}

	@Override
	public String toString() {
		// Prints every field in declaration order, with nulls shown as "null".
		return "PublishJobDTO [jobuid=" + jobuid + ", brokeruid=" + brokeruid + ", version=" + version + ", type="
				+ type + ", stopexecution=" + stopexecution + ", lastupdatetime=" + lastupdatetime + "]";
	}

}
