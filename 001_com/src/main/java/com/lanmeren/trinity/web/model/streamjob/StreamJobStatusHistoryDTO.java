/*
 * Represents one logged status entry for a job on a broker, with public fields for JSON and for
 * XML under a streamjobstatushistory root and no accessors.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobstatushistory")
public class StreamJobStatusHistoryDTO {

	/**
	 * logid is final, so only a constructor sets it: null from the no-argument form, or the given
	 * id from the other.
	 */
	@XmlElement
	public final Integer logid;

	@XmlElement
	public String jobuid;

	@XmlElement
	public String brokeruid;
	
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
	public StreamJobStatusHistoryDTO() {
		super();
		this.logid = null;
		
	}
	public StreamJobStatusHistoryDTO(Integer logid) {
		super();
		this.logid = logid;
		
	}
	/**
	 * Prints every field, writing unset ones as null.
	 */
	@Override
	public String toString() {
		return "StreamJobStatusHistoryDTO [logid=" + logid + ", jobuid=" + jobuid + ", brokeruid=" + brokeruid
				+ ", status=" + status + ", logtime=" + logtime + ", logcontent=" + logcontent + "]";
	}
	

}
