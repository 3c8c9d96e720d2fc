package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API gateway API definition, a row of streamjob.api
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "api")
public class ApiDTO {

	@XmlElement
	private String apiuid;

	@XmlElement
	private String apiname;

	@XmlElement
	private String categoryuid;

	@XmlElement
	private String description;

	@XmlElement
	private String httpmethod;

	@XmlElement
	private String apipath;

	@XmlElement
	private String apiconfig;

	@XmlElement
	private String activate;

	@XmlElement
	private Date lastupdatetime;

	public String getApiuid() {
		return apiuid;
	}

	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
	}

	public String getApiname() {
		return apiname;
	}

	public void setApiname(String apiname) {
		this.apiname = apiname;
	}

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHttpmethod() {
		return httpmethod;
	}

	public void setHttpmethod(String httpmethod) {
		this.httpmethod = httpmethod;
	}

	public String getApipath() {
		return apipath;
	}

	public void setApipath(String apipath) {
		this.apipath = apipath;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getApiconfig() {
		return apiconfig;
	}

	public void setApiconfig(String apiconfig) {
		this.apiconfig = apiconfig;
	}

	public Date getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
