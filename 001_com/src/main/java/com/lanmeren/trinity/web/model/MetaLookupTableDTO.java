/*
 * Lookup table definition, exchanged as JSON or as XML under the root MetaLookupTable, with
 * validation on identifiers and text lengths. Both uids must be present and pass the project's
 * @Uuid constraint, while name and description are only limited in length. The last update time
 * follows the same output-only pattern as the other meta DTOs: it is formatted when serialized and
 * is not bound from input.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MetaLookupTable")
public class MetaLookupTableDTO {

	
	@NotNull
	@Uuid
	private String 		lookuptableuid;
	
	@NotNull
	@Uuid
	private String 		metadatabaseuid;
	
	@Size(max=64)
	private String 		lookuptablename;
	
	@Size(max=255)
	private String 		description;
	private String 		lookuptabletype;
	/**
	 * Integer rather than int, so a missing version stays null instead of becoming 0.
	 */
	private Integer 	versionnumber;
	private String 		xmldata;

	private java.sql.Timestamp lastupdatetime;

	
	
	public String getLookuptableuid() {
		return lookuptableuid;
	}
	public void setLookuptableuid(String lookuptableuid) {
		this.lookuptableuid = lookuptableuid;
	}
	public String getMetadatabaseuid() {
		return metadatabaseuid;
	}
	public void setMetadatabaseuid(String metadatabaseuid) {
		this.metadatabaseuid = metadatabaseuid;
	}

	public String getLookuptablename() {
		return lookuptablename;
	}
	public void setLookuptablename(String lookuptablename) {
		this.lookuptablename = lookuptablename;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getLookuptabletype() {
		return lookuptabletype;
	}
	public void setLookuptabletype(String lookuptabletype) {
		this.lookuptabletype = lookuptabletype;
	}
	public Integer getVersionnumber() {
		return versionnumber;
	}
	public void setVersionnumber(Integer versionnumber) {
		this.versionnumber = versionnumber;
	}
	public String getXmldata() {
		return xmldata;
	}
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	/**
	 * Serialized as text in this pattern in GMT+8, rather than as epoch milliseconds.
	 */
	@JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
	public java.sql.Timestamp getLastupdatetime() {
		return lastupdatetime;
	}

	@JsonIgnore
	public void setLastupdatetime(java.sql.Timestamp lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}
	
	/**
	 * Lists every field except lastupdatetime and prints xmldata in full, so a long payload makes
	 * a long log line.
	 */
	@Override
	public String toString() {
		return "MetaLookupTableDTO [lookuptableuid=" + lookuptableuid + ", metadatabaseuid="  + metadatabaseuid + ", lookuptablename=" + lookuptablename
				+ ", description=" + description + ", lookuptabletype=" + lookuptabletype + ", versionnumber="
				+ versionnumber + ", xmldata=" + xmldata + "]";
	}
	

}
