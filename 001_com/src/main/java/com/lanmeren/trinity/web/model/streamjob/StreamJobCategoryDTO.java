/*
 * Describes a job category record for JSON and for XML under a jobcategory root, with public
 * fields mirrored by getters and setters that only read or write them. Unknown JSON properties are
 * skipped.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "jobcategory")
public class StreamJobCategoryDTO {

	@XmlElement
	public String categoryuid;

	/**
	 * parentuid is a plain String; nothing in this class resolves it or compares it with
	 * categoryuid.
	 */
	@XmlElement
	public String parentuid;

	@XmlElement
	public String categoryname;

	@XmlElement
	public String description;

	/**
	 * activate is stored as a String with no check on its value.
	 */
	@XmlElement
	public String activate;

	@XmlElement
	public String extendattr;

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getParentuid() {
		return parentuid;
	}

	public void setParentuid(String parentuid) {
		this.parentuid = parentuid;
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

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getExtendattr() {
		return extendattr;
	}

	public void setExtendattr(String extendattr) {
		this.extendattr = extendattr;
	}

	/**
	 * Lists all six fields in declaration order, writing unset ones as null.
	 */
	@Override
	public String toString() {
		return "StreamJobCategoryDTO [categoryuid=" + categoryuid + ", parentuid=" + parentuid + ", categoryname="
				+ categoryname + ", description=" + description + ", activate=" + activate + ", extendattr="
				+ extendattr + "]";
	}

}
