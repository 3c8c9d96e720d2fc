/*
 * Represents one logged broker status entry for JSON and for XML under a brokerstatushistory root,
 * with public fields and no accessors.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "brokerstatushistory")
public class BrokerStatusHistoryDTO {

	/**
	 * logid is final and set only by a constructor: the no-argument form leaves it null, the other
	 * stores the given id.
	 */
	@XmlElement
	public final Integer logid;

	@XmlElement
	public  String brokeruid;

	@XmlElement
	public String status;

	@XmlElement
	public Date logtime;

	@XmlElement
	public String logcontent;

	/**
	 * A no-argument constructor lets a binder create the object before filling the other public
	 * fields.
	 */
	public BrokerStatusHistoryDTO() {
		super();
		this.logid = null;

	}

	public BrokerStatusHistoryDTO(Integer logid) {
		super();
		this.logid = logid;

	}

	@Override
	public String toString() {
		return "BrokerStatusHistoryDTO [logid=" + logid + ", brokeruid=" + brokeruid + ", status=" + status
				+ ", logtime=" + logtime + ", logcontent=" + logcontent + "]";
	}

	
}
