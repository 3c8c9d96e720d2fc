/*
 * Maps an alias name and type under a parent id to an object id, with a description and update
 * time. Getters and setters pass values through unchanged, JAXB writes them under an "objectalias"
 * root, and Jackson ignores unknown JSON keys.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Object alias, a row of public.objectalias
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "objectalias")
public class ObjectAliasDTO {

	/**
	 * Each XML element is named after its field, so renaming a field here changes the element name
	 * in marshalled output.
	 */
	@XmlElement
	private String parentuid;

	@XmlElement
	private String aliasname;

	@XmlElement
	private String aliastype;

	@XmlElement
	private String objectuid;

	@XmlElement
	private String description;

	@XmlElement
	private Date lastupdatetime;

	public String getParentuid() {
		return parentuid;
	}

	public void setParentuid(String parentuid) {
		this.parentuid = parentuid;
	}

	public String getAliasname() {
		return aliasname;
	}

	public void setAliasname(String aliasname) {
		this.aliasname = aliasname;
	}

	public String getAliastype() {
		return aliastype;
	}

	public void setAliastype(String aliastype) {
		this.aliastype = aliastype;
	}

	public String getObjectuid() {
		return objectuid;
	}

	public void setObjectuid(String objectuid) {
		this.objectuid = objectuid;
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

	/**
	 * lastupdatetime is stored by reference.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

}
