/*
 * One row that links a step (uid, full name, plugin type) to a job (uid, full name), held in
 * public fields and mapped by JAXB under MetadataChangeDetection and by Jackson.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetadataChangeDetection")
public class MetadataChangeDetectionDTO {

	@XmlElement
	public String stepuid;
	@XmlElement
	public String step_full_name;
	@XmlElement
	public String step_plugin_type;
	@XmlElement
	public String jobuid;
	@XmlElement
	public String job_full_name;

	
	
}
