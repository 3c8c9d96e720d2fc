/*
 * Carries one API gateway category as a bean for Jackson and JAXB: JSON properties it does not
 * declare are ignored rather than failing, and in XML it is the root element apicategory with one
 * child element per field.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API gateway category
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "apicategory")
public class ApiCategoryDTO {

	@XmlElement
	private String categoryuid;

	@XmlElement
	private String categoryname;

	@XmlElement
	private String description;

	/**
	 * Stored and returned as the same Date object, not a copy.
	 */
	@XmlElement
	private Date lastupdatetime;

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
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
