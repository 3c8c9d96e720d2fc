/*
 * Holds the outcome of checking one file before import: where the resource belongs, the uploaded
 * XML, the export date and the detected difference. Jackson binds the private fields through the
 * plain getter and setter pairs and skips unknown properties on input. The @NotNull constraints
 * only fire when a validator runs; mode and diffdetail carry none, so either may be absent.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ImportCheckResult")
public class ImportCheckResultDTO {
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
	private String exportdate;
	@NotNull
	private String difftype;
	@NotNull
	private String diffdata;
	/**
	 * Jackson fills this map from a nested JSON object, turning inner objects and arrays into maps
	 * and lists, so readers must cast values by hand; the getter hands back the same map instance,
	 * so changes made through it affect this object.
	 */
	private Map<String, Object> diffdetail;
	@NotNull
	private Boolean isuseoriginaluuid;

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

	public String getExportdate() {
		return exportdate;
	}

	public void setExportdate(String exportdate) {
		this.exportdate = exportdate;
	}

	public String getDifftype() {
		return difftype;
	}

	public void setDifftype(String difftype) {
		this.difftype = difftype;
	}

	public String getDiffdata() {
		return diffdata;
	}

	public void setDiffdata(String diffdata) {
		this.diffdata = diffdata;
	}

	public Map<String, Object> getDiffdetail() {
		return diffdetail;
	}

	public void setDiffdetail(Map<String, Object> diffdetail) {
		this.diffdetail = diffdetail;
	}

	public Boolean getIsuseoriginaluuid() {
		return isuseoriginaluuid;
	}

	public void setIsuseoriginaluuid(Boolean isuseoriginaluuid) {
		this.isuseoriginaluuid = isuseoriginaluuid;
	}
	
}
