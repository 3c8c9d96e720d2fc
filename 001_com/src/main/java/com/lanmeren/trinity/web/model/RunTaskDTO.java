/*
 * Collects the parameters of a run request as public JAXB-annotated fields: strings, Boolean
 * switches, Integer priority and window bounds, and a list of job variables.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RunTask")
public class RunTaskDTO {
	@XmlElement
	public String jobandflowuid;
	@XmlElement
	public String tasktype;
	@XmlElement
	public String entityname;
	@XmlElement
	public String categoryname;
	@XmlElement
	public String jobname;
	@XmlElement
	public String txdate;
	@XmlElement
	public String virtualsystemdate;
	@XmlElement
	public String specialdate;
	@XmlElement
	public String specialtime;
	/**
	 * The switches are boxed Booleans, so an omitted one stays null rather than false; code that
	 * unboxes one without a check throws NullPointerException.
	 */
	@XmlElement
	public Boolean jobstream;
	@XmlElement
	public Boolean jobdependency;
	@XmlElement
	public Boolean skipsync;
	@XmlElement
	public Boolean createdownstream;
	@XmlElement
	public Boolean usedownstreamjobdependency;
	@XmlElement
	public Boolean bypasserror;
	@XmlElement
	public Integer priority;
	@XmlElement
	public Integer timewindowbegin;
	@XmlElement
	public Integer timewindowend;
	@XmlElement
	public List<JobVariableDTO> jobvariables;
}
