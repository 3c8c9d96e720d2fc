/*
 * Holds a job id with its runtime instance number and runtime order text, stored as given and
 * bound to a "streamjobruntime" XML root and to JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runtime settings of a stream job
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobruntime")
public class StreamJobRuntimeDTO {

	@XmlElement
	private String jobuid;

	/**
	 * runtimeinstance is a boxed Integer that is null until set, and no range is enforced.
	 */
	@XmlElement
	private Integer runtimeinstance;

	@XmlElement
	private String runtimeorder;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public Integer getRuntimeinstance() {
		return runtimeinstance;
	}

	public void setRuntimeinstance(Integer runtimeinstance) {
		this.runtimeinstance = runtimeinstance;
	}

	public String getRuntimeorder() {
		return runtimeorder;
	}

	public void setRuntimeorder(String runtimeorder) {
		this.runtimeorder = runtimeorder;
	}

}
