/*
 * Describes one excluded frequency for a job flow, together with display names for the flow, its
 * entity and its category. The fields are public and annotated directly, with no accessors or
 * checks.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobFlowExclude")
public class JobFlowExcludeDTO {
	
	@XmlElement
	public String jobflowuid;
	
	@XmlElement
	public String excludefrequencyuid;
	
	/**
	 * The property name keeps its underscore, matching the field name as written.
	 */
	@XmlElement
	public String jobflow_full_name;
	
	@XmlElement
	public String description;
	
	@XmlElement
	public String entityName;
	
	@XmlElement
	public String categoryName;

	@XmlElement
	public String flowName;

	@Override
	public String toString() {
		return "JobFlowExcludeDTO [jobflowuid=" + jobflowuid + ", excludefrequencyuid="
				+ excludefrequencyuid + ", jobflow_full_name=" + jobflow_full_name + ", description=" + description + ", entityName=" + entityName + ", categoryName=" + categoryName + ", flowName=" + flowName + "]";
	}
}
