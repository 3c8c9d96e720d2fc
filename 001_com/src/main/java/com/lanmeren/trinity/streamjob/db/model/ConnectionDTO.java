/*
 * Carries one connection's id, name, description, type, XML payload and update time between
 * layers. Each field is a plain get/set pair with no checks. JAXB serializes it under a
 * "connection" root, and Jackson drops unknown JSON keys instead of failing.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Connection, a row of public.connection
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "connection")
public class ConnectionDTO {

	@XmlElement
	private String connectionuid;

	@XmlElement
	private String connectionname;

	@XmlElement
	private String description;

	@XmlElement
	private String connectiontype;

	/**
	 * xmldata holds XML as a single string, so JAXB escapes it as element text rather than nesting
	 * it as child elements.
	 */
	@XmlElement
	private String xmldata;

	@XmlElement
	private Date lastupdatetime;

	public String getConnectionuid() {
		return connectionuid;
	}

	public void setConnectionuid(String connectionuid) {
		this.connectionuid = connectionuid;
	}

	public String getConnectionname() {
		return connectionname;
	}

	public void setConnectionname(String connectionname) {
		this.connectionname = connectionname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getConnectiontype() {
		return connectiontype;
	}

	public void setConnectiontype(String connectiontype) {
		this.connectiontype = connectiontype;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	/**
	 * No copy is made, so the caller's Date and this field share state.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
