/*
 * Carries one API gateway authentication entry as a plain bean that Jackson and JAXB can bind:
 * JSON properties it does not declare are ignored rather than failing, and in XML it is the root
 * element apiauth, each field written as a child element of the same name.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API gateway authentication
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "apiauth")
public class ApiAuthDTO {

	@XmlElement
	private String authuid;

	@XmlElement
	private String authname;

	@XmlElement
	private String authtype;

	@XmlElement
	private String authvalue;

	@XmlElement
	private String authconfig;

	@XmlElement
	private String description;

	/**
	 * The only non-string property; the getter and setter hand over the same Date object, so
	 * changing it afterwards changes this bean.
	 */
	@XmlElement
	private Date lastupdatetime;

	public String getAuthuid() {
		return authuid;
	}

	public void setAuthuid(String authuid) {
		this.authuid = authuid;
	}

	public String getAuthname() {
		return authname;
	}

	public void setAuthname(String authname) {
		this.authname = authname;
	}

	public String getAuthtype() {
		return authtype;
	}

	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	public String getAuthvalue() {
		return authvalue;
	}

	public void setAuthvalue(String authvalue) {
		this.authvalue = authvalue;
	}

	public String getAuthconfig() {
		return authconfig;
	}

	public void setAuthconfig(String authconfig) {
		this.authconfig = authconfig;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
