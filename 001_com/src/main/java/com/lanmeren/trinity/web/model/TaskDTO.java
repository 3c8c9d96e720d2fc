/*
 * Exposes a task row as public JAXB-annotated fields with no methods: identifiers and statuses are
 * strings, while dates, times, counts and levels are boxed Integers. Unknown JSON properties are
 * ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Task")
public class TaskDTO {
	@XmlElement
	public String taskuid;
	@XmlElement
	public Integer runningcount;
	@XmlElement
	public String tasktype;
	@XmlElement
	public String jobandflowuid;
	@XmlElement
	public String frequencyuid;
	/**
	 * Date and time are separate Integers, so comparing two moments means combining both; null
	 * means the part was not set.
	 */
	@XmlElement
	public Integer taskdate;
	@XmlElement
	public Integer tasktime;
	@XmlElement
	public String jcsstatus;
	@XmlElement
	public String taskstatus;
	@XmlElement
	public Integer startdate;
	@XmlElement
	public Integer starttime;
	@XmlElement
	public Integer enddate;
	@XmlElement
	public Integer endtime;
	@XmlElement
	public String txdate;
	/**
	 * Unlike the Boolean of the same name in RunTaskDTO, this field is a String, so moving a value
	 * between the two needs an explicit conversion.
	 */
	@XmlElement
	public String bypasserror;
	@XmlElement
	public Integer rerunstep;
	@XmlElement
	public String downstream;
	@XmlElement
	public String reason;
	@XmlElement
	public String upstreamuid;
	@XmlElement
	public String upstreamstatus;
	@XmlElement
	public String flowtaskuid;
	@XmlElement
	public String flowuid;
	@XmlElement
	public Integer flowlevel;
	@XmlElement
	public String flowdependency;
	@XmlElement
	public Integer priority;
	@XmlElement
	public Integer timewindowbegin;
	@XmlElement
	public Integer timewindowend;
	@XmlElement
	public String externalid;
	@XmlElement
	public String woid;
	@XmlElement
	public String upstreamsync;
	@XmlElement
	public String refjobuid;
	@XmlElement
	public String confirmjob;
}
