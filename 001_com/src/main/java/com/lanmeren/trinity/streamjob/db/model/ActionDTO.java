package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * ACTION definition
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "action")
public class ActionDTO {
	
	/**
	 * Unknown JSON properties are dropped on read instead of failing, because of ignoreUnknown on
	 * the class. All numeric fields are boxed, so a value missing from the input stays null rather
	 * than becoming 0.
	 */
	@XmlElement
	private String actionuid;
	
	@XmlElement
	private String jobuid;
	
	@XmlElement
	private String brokeruid;
	
	@XmlElement
	private String action;
	
	@XmlElement
	private Integer version;
	
	/**
	 * retry, retrycount and retryinterval are separate nullable values. Nothing here checks that
	 * they are consistent with each other or non-negative.
	 */
	@XmlElement
	private Integer retry;
	
	@XmlElement
	private Integer retrycount;
	
	@XmlElement
	private Integer retryinterval;
	
	/**
	 * The setter stores this mutable Date and the getter returns the same instance, so a caller
	 * that changes it changes this record.
	 */
	@XmlElement
	private Date lastupdatetime;

	/**
	 * Get ACTION UID
	 * @return
	 */
	public String getActionuid() {
		return actionuid;
	}

	/**
	 * Set ACTION UID
	 * @param actionuid
	 */
	public void setActionuid(String actionuid) {
		this.actionuid = actionuid;
	}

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
	 * Get broker UID of this ACTION
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * Set broker UID
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get action content
	 * @return
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Set action content
	 * @param action
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Get version
	 * @return
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * Set version
	 * @param version
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * get retry / not retry
	 * @return
	 */
	public Integer getRetry() {
		return retry;
	}

	/**
	 * set retry / not retry
	 * @param retry
	 */
	public void setRetry(Integer retry) {
		this.retry = retry;
	}

	/**
	 * get retry count in retry
	 * @return
	 */
	public Integer getRetrycount() {
		return retrycount;
	}

	/**
	 * Set retry count for retry
	 * @param retrycount
	 */
	public void setRetrycount(Integer retrycount) {
		this.retrycount = retrycount;
	}

	/**
	 * get retry interval for each retry
	 * @return
	 */
	public Integer getRetryinterval() {
		return retryinterval;
	}

	/**
	 * set retry interval for each retry
	 * @param retryinterval
	 */
	public void setRetryinterval(Integer retryinterval) {
		this.retryinterval = retryinterval;
	}

	/**
	 * Get last update time of ACTION record
	 * @return
	 */
	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * Set last update time of ACTION record
	 * @param lastupdatetime
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	@Override
	public String toString() {
		// Prints every field, including the full action content. Null fields print as "null".
		return "ActionDTO [actionuid=" + actionuid + ", jobuid=" + jobuid + ", brokeruid=" + brokeruid + ", action="
				+ action + ", version=" + version + ", retry=" + retry + ", retrycount=" + retrycount
				+ ", retryinterval=" + retryinterval + ", lastupdatetime=" + lastupdatetime + "]";
	}
	
}
