/*
 * Describes one stream system server by uid, type, status, host and port as a plain bean bound to
 * a streamsysteminfo element; unknown JSON properties are ignored on read.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A stream system server (broker center, etc.)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamsysteminfo")
public class StreamSystemInfoDTO {

	@XmlElement
	private String uid;

	@XmlElement
	private String type;

	@XmlElement
	private String status;

	@XmlElement
	private String host;

	/**
	 * An Integer rather than int, so a missing port stays null; no port range is enforced here.
	 */
	@XmlElement
	private Integer port;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

}
