/*
 * Plain holder for one meta database record: uid, name, description, type, an XML payload and a
 * last update time, exchanged as JSON with unknown incoming properties ignored. The last update
 * time only goes out: it is formatted when written, and its setter is hidden from Jackson.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaDatabaseDTO {

	private String metadatabaseuid;
	private String metadatabasename;
	private String description;
	private String databasetype;
	private String xmldata;
	private Timestamp lastupdatetime;

	public String getMetadatabaseuid() {
		return metadatabaseuid;
	}

	public void setMetadatabaseuid(String metadatabaseuid) {
		this.metadatabaseuid = metadatabaseuid;
	}

	public String getMetadatabasename() {
		return metadatabasename;
	}

	public void setMetadatabasename(String metadatabasename) {
		this.metadatabasename = metadatabasename;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDatabasetype() {
		return databasetype;
	}

	public void setDatabasetype(String databasetype) {
		this.databasetype = databasetype;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	/**
	 * Jackson writes the timestamp as text in this pattern, in GMT+8, instead of its default
	 * numeric epoch milliseconds.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public Timestamp getLastupdatetime() {
		return lastupdatetime;
	}

	@JsonIgnore
	public void setLastupdatetime(Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
