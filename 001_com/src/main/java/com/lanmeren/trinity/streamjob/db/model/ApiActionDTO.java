package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API ACTION definition
 */
@XmlRootElement(name = "apiaction")
public class ApiActionDTO {
	
	/**
	 * Unlike ActionDTO there is no ignoreUnknown here, so the mapper's own settings decide how
	 * unknown JSON properties are handled. There is also no version field.
	 */
	@XmlElement
	private String actionuid;
	
	@XmlElement
	private String apiuid;
	
	@XmlElement
	private String brokeruid;
	
	@XmlElement
	private String action;
	
	/**
	 * The retry fields are boxed and may be null. No range or consistency check is made.
	 */
	@XmlElement
	private Integer retry;
	
	@XmlElement
	private Integer retrycount;
	
	@XmlElement
	private Integer retryinterval;
	
	/**
	 * The setter stores this mutable Date and the getter returns the same instance.
	 */
	@XmlElement
	private Date lastupdatetime;

	/**
	 * Get API ACTION UID
	 * @return
	 */
	public String getActionuid() {
		return actionuid;
	}

	/**
	 * Set API ACTION UID
	 * @param actionuid
	 */
	public void setActionuid(String actionuid) {
		this.actionuid = actionuid;
	}

	/**
	 * Get API UID of this API ACTION
	 * @return
	 */
	public String getApiuid() {
		return apiuid;
	}

	/**
	 * Set API UID
	 * @param apiuid
	 */
	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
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
	 * Get last update time of API ACTION record
	 * @return
	 */
	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * Set last update time of API ACTION record
	 * @param lastupdatetime
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	@Override
	public String toString() {
		// Null fields print as "null", and the action content is printed in full.
		return "ApiActionDTO [actionuid=" + actionuid + ", apiuid=" + apiuid + ", brokeruid=" + brokeruid + ", action="
				+ action + ", retry=" + retry + ", retrycount=" + retrycount + ", retryinterval=" + retryinterval
				+ ", lastupdatetime=" + lastupdatetime + "]";
	}
	
}
