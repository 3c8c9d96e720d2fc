/*
 * Maps one row of a category full-path view to a View_CategoryFullPath element: the category, its
 * parent and name, and the whole path as one string.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A stream job category with its full path
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "View_CategoryFullPath")
public class ViewStreamJobFullPathDTO {

	@XmlElement
	private String categoryuid;

	/**
	 * Links to the parent category by uid; the text in categorypath is supplied as a value, not
	 * built from parentuid by this class.
	 */
	@XmlElement
	private String parentuid;

	@XmlElement
	private String categoryname;

	@XmlElement
	private String categorypath;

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

	public String getCategorypath() {
		return categorypath;
	}

	public void setCategorypath(String categorypath) {
		this.categorypath = categorypath;
	}

}
