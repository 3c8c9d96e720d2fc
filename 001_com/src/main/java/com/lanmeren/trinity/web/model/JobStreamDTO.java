package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of JobStream, with the names of the job it starts (or that starts it) for display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobStream")
public class JobStreamDTO {
	@XmlElement
	public String jobuid;
	@XmlElement
	public String streamjobuid;
	@XmlElement
	public String activate;
	@XmlElement
	public String description;
	@XmlElement
	public String synchronize;
	@XmlElement
	public String entityname;
	@XmlElement
	public String categoryname;
	@XmlElement
	public String streamjobname;
	@XmlElement
	public String streamjob_fullname;
	@XmlElement
	public String upstreamtype;
}
