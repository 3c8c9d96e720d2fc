/*
 * Request body that names an existing job, a target category and a new job name. Jackson fills it
 * from JSON, or from XML whose root element is MakeLinkJobDTO, and skips unknown properties, while
 * Bean Validation checks the annotated fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MakeLinkJobDTO")
public class MakeLinkJobDTO {
	@Uuid
	private String jobuid;
	@Uuid
	private String targetcategoryuid;
	@NotNull
	private String newjobname;
	public String getJobuid() {
		return jobuid;
	}
	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}
	public String getTargetcategoryuid() {
		return targetcategoryuid;
	}
	public void setTargetcategoryuid(String targetcategoryuid) {
		this.targetcategoryuid = targetcategoryuid;
	}
	public String getNewjobname() {
		return newjobname;
	}
	public void setNewjobname(String newjobname) {
		this.newjobname = newjobname;
	}

}
