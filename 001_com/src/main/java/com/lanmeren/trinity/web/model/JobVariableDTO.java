package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of JobVariable: one variable of a job.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobVariable")
public class JobVariableDTO {
	@XmlElement
	public String jobuid;
	@XmlElement
	public String variablename;
	@XmlElement
	public String variablevalue;
}
