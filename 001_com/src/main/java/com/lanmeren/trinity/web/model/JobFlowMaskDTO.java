/*
 * Pairs a job flow uid with its flow mask, both plain strings behind getters and setters. Unknown
 * incoming properties are ignored, and JAXB names the root element JobFlowMask.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobFlowMask")
public class JobFlowMaskDTO {
	private String jobflowuid;
	private String flowmask;

	public String getJobflowuid() {
		return jobflowuid;
	}

	public void setJobflowuid(String jobflowuid) {
		this.jobflowuid = jobflowuid;
	}

	public String getFlowmask() {
		return flowmask;
	}

	public void setFlowmask(String flowmask) {
		this.flowmask = flowmask;
	}
	
	@Override
	public String toString() {
		return "JobFlowMaskDTO [jobflowuid=" + jobflowuid + ", flowmask=" + flowmask + "]";
	}
}
