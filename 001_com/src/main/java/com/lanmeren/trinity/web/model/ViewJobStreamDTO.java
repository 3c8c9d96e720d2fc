/*
 * Holds a job stream entry as a mutable bean: the parent and stream job uids, activate and
 * synchronize settings as text, a description, and display names for the business entity, category
 * and stream job. Its XML root comes from JAXB's XmlRootElement, and unknown JSON properties are
 * skipped.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of View_JobStream: a job stream with the names of the job it starts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ViewJobStream")
public class ViewJobStreamDTO {
	private String parentjobuid;
	private String streamjobuid;
	/**
	 * Kept as a String, not Boolean, so its stored text passes through unchanged.
	 */
	private String activate;
	private String description;
	// The column is named Synchronized, a Java keyword.
	@JsonProperty("synchronized")
	private String synchronize;
	private String busentityname;
	private String categoryname;
	private String streamjobname;

	public String getParentjobuid() {
		return parentjobuid;
	}

	public void setParentjobuid(String parentjobuid) {
		this.parentjobuid = parentjobuid;
	}

	public String getStreamjobuid() {
		return streamjobuid;
	}

	public void setStreamjobuid(String streamjobuid) {
		this.streamjobuid = streamjobuid;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Jackson merges this getter, setSynchronize and the annotated field into one property. JSON
	 * therefore reads and writes it under the key synchronized rather than synchronize.
	 */
	public String getSynchronize() {
		return synchronize;
	}

	public void setSynchronize(String synchronize) {
		this.synchronize = synchronize;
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

	public String getStreamjobname() {
		return streamjobname;
	}

	public void setStreamjobname(String streamjobname) {
		this.streamjobname = streamjobname;
	}
}
