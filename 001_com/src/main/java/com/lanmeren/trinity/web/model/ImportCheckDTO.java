/*
 * Carries one item to be checked before import as a plain bean: Jackson fills it through the
 * setters and skips JSON keys it does not know, and JAXB names its XML root ImportCheck. The
 * fields are independent of one another, and none of them is validated or defaulted here.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One exported file to be checked before it is imported: its XML and what it names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ImportCheck")
public class ImportCheckDTO {
	private String busentityname;
	private String categoryname;
	private String name;
	private String filename;
	private String xmldata;
	/**
	 * A boxed Boolean, so it has three states: true, false, or null when the input leaves it out.
	 * Unboxing it without a null check throws.
	 */
	private Boolean isuseoriginaluuid;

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

	public Boolean getIsuseoriginaluuid() {
		return isuseoriginaluuid;
	}

	public void setIsuseoriginaluuid(Boolean isuseoriginaluuid) {
		this.isuseoriginaluuid = isuseoriginaluuid;
	}
}
