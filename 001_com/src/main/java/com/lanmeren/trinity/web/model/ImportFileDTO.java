/*
 * Carries one file import request: target entity, category and name, the file's XML content, and
 * the Boolean switches that choose how existing dependencies, streams and UUIDs are treated.
 * Jackson binds the private fields through the getter and setter pairs and ignores unknown
 * properties. Every field except mode is marked @NotNull, which a validator must be run to
 * enforce. The only accessor with logic is getResourceoption.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ImportFile")
public class ImportFileDTO {
	private String mode;
	@NotNull
	private String busentityname;
	@NotNull
	private String categoryname;
	@NotNull
	private String name;
	@NotNull
	private String uid;
	@NotNull
	private String filename;
	@NotNull
	private String xmldata;
	@NotNull
	private String resourceoption;
	@NotNull
	private String filetype;
	@NotNull
	private String diffdata;
	/**
	 * The five options from here on are Boolean wrappers; each can be null when a request omits
	 * it, so unboxing one directly into a boolean would throw NullPointerException.
	 */
	@NotNull
	private Boolean isresourceexistimportjob;
	@NotNull
	private Boolean isoverwritedependency;
	@NotNull
	private Boolean isoverwritestream;
	@NotNull
	private Boolean isonlydepandstream;
	@NotNull
	private Boolean isuseoriginaluuid;
	/**
	 * Kept as a raw string; nothing in this class parses or checks its date format.
	 */
	@NotNull
	private String onlinedatetime;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getBusentityname() {
		return busentityname;
	}

	public void setBusentityname(String busentityname) {
		this.busentityname = busentityname;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public String getResourceoption() {
		if( this.resourceoption == null ) return "";
		return resourceoption;
	}

	public void setResourceoption(String resourceoption) {
		this.resourceoption = resourceoption;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getDiffdata() {
		return diffdata;
	}

	public void setDiffdata(String diffdata) {
		this.diffdata = diffdata;
	}

	public Boolean getIsresourceexistimportjob() {
		return isresourceexistimportjob;
	}

	public void setIsresourceexistimportjob(Boolean isresourceexistimportjob) {
		this.isresourceexistimportjob = isresourceexistimportjob;
	}

	public Boolean getIsoverwritedependency() {
		return isoverwritedependency;
	}

	public void setIsoverwritedependency(Boolean isoverwritedependency) {
		this.isoverwritedependency = isoverwritedependency;
	}

	public Boolean getIsoverwritestream() {
		return isoverwritestream;
	}

	public void setIsoverwritestream(Boolean isoverwritestream) {
		this.isoverwritestream = isoverwritestream;
	}

	public Boolean getIsonlydepandstream() {
		return isonlydepandstream;
	}

	public void setIsonlydepandstream(Boolean isonlydepandstream) {
		this.isonlydepandstream = isonlydepandstream;
	}

	public Boolean getIsuseoriginaluuid() {
		return isuseoriginaluuid;
	}

	public void setIsuseoriginaluuid(Boolean isuseoriginaluuid) {
		this.isuseoriginaluuid = isuseoriginaluuid;
	}

	public String getOnlinedatetime() {
		return onlinedatetime;
	}

	public void setOnlinedatetime(String onlinedatetime) {
		this.onlinedatetime = onlinedatetime;
	}

}
