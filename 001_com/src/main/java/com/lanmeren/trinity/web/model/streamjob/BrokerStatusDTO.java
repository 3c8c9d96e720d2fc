/*
 * Carries the current status of one broker, keyed by brokeruid, for JSON and for XML under a
 * brokerstatus root; the public fields are mirrored by accessors that only read or write them.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="brokerstatus")
public class BrokerStatusDTO {

	@XmlElement
	public String brokeruid;

	@XmlElement
	public String status;

	/**
	 * lastupdatetime is a boxed Integer, unlike the Date used by the history record, and stays
	 * null when not supplied.
	 */
	@XmlElement
	public Integer lastupdatetime;

	@XmlElement
	public String logcontent;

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

	public Integer getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Integer lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	public String getLogcontent() {
		return logcontent;
	}

	public void setLogcontent(String logcontent) {
		this.logcontent = logcontent;
	}

	/**
	 * Prints every field, including logcontent in full.
	 */
	@Override
	public String toString() {
		return "BrokerStatusDTO [brokeruid=" + brokeruid + ", status=" + status + ", lastupdatetime=" + lastupdatetime
				+ ", logcontent=" + logcontent + "]";
	}

	

}
