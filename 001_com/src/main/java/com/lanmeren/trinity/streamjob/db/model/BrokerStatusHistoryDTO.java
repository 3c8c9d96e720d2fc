package com.lanmeren.trinity.streamjob.db.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * BROKER status history definition
 */
@XmlRootElement(name = "brokerstatushistory")
public class BrokerStatusHistoryDTO {
	
	/**
	 * logid is final and has no setter, so it can be set only through the constructor and never
	 * changes afterwards.
	 */
	@XmlElement
	private final Integer logid;

	@XmlElement
	private String brokeruid;
	
	@XmlElement
	private String status;
	
	@XmlElement
	private Date logtime;
	
	@XmlElement
	private String logcontent;

	/**
	 * Construct the DTO with default empty constructor, log id stays null
	 */
	public BrokerStatusHistoryDTO() {
		// JAXB needs a no-arg constructor to create instances. An object built this way keeps a
		// null logid for its whole life.
		this.logid = null;
	}
	
	/**
	 * Use this form when the log id is already known. Passing null gives the same result as the
	 * no-arg form.
	 */
	public BrokerStatusHistoryDTO(Integer logid) {
		this.logid = logid;
	}
	
	/**
	 * Get broker UID of current status record
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * Set broker UID of current status record
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get broker status
	 * @return
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set broker status
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Get log time of the status
	 * @return
	 */
	public Date getLogtime() {
		return logtime;
	}

	/**
	 * Set log time of the status
	 * @param logtime
	 */
	public void setLogtime(Date logtime) {
		this.logtime = logtime;
	}

	/**
	 * get log content for status
	 * @return
	 */
	public String getLogcontent() {
		return logcontent;
	}

	/**
	 * Set log content for status
	 * @param logcontent
	 */
	public void setLogcontent(String logcontent) {
		this.logcontent = logcontent;
	}

	/**
	 * Get log id of status
	 * @return
	 */
	public Integer getLogid() {
		return logid;
	}

	@Override
	public String toString() {
		// Prints every field. A logid from the no-arg constructor shows as "null".
		return "BrokerStatusHistoryDTO [logid=" + logid + ", brokeruid=" + brokeruid + ", status=" + status
				+ ", logtime=" + logtime + ", logcontent=" + logcontent + "]";
	}
	
}
