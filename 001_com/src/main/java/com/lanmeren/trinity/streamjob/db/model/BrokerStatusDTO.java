/*
 * Holds one broker's status text, last update time and log text as a mutable bean that JAXB writes
 * under a "brokerstatus" root element and Jackson reads while skipping JSON keys it has no
 * property for.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Current status of a broker, a row of streamjob.brokerstatus
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "brokerstatus")
public class BrokerStatusDTO {

	@XmlElement
	private String brokeruid;

	@XmlElement
	private String status;

	@XmlElement
	private Date lastupdatetime;

	@XmlElement
	private String logcontent;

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

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * The Date is kept and handed back as the same object, so changing it after setLastupdatetime
	 * also changes this DTO.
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
