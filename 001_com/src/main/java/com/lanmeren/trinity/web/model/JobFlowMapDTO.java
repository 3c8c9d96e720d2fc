/*
 * Pairs a job flow uid with its flow map for JSON or XML exchange under the root element
 * JobFlowMap. Both are plain strings behind getters and setters.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobFlowMap")
public class JobFlowMapDTO {
	private String jobflowuid;
	private String flowmap;

	public String getJobflowuid() {
		return jobflowuid;
	}

	public void setJobflowuid(String jobflowuid) {
		this.jobflowuid = jobflowuid;
	}

	public String getFlowmap() {
		return flowmap;
	}

	public void setFlowmap(String flowmap) {
		this.flowmap = flowmap;
	}

	@Override
	public String toString() {
		return "JobFlowMapDTO [jobflowuid=" + jobflowuid + ", flowmap=" + flowmap + "]";
	}
}
