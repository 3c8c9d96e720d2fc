/*
 * Pairs one job group uid with one job uid, so a group with several jobs takes several instances
 * rather than a list in one object. Both values are plain strings behind accessors.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobGroupList")
public class JobGroupListDTO {

	private String jobgroupuid;
	private String jobuid;
	
	public String getJobgroupuid() {
		return jobgroupuid;
	}
	public void setJobgroupuid(String jobgroupuid) {
		this.jobgroupuid = jobgroupuid;
	}
	public String getJobuid() {
		return jobuid;
	}
	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}
	
	@Override
	public String toString() {
		return "JobGroupListDTO [jobgroupuid=" + jobgroupuid + ", jobuid=" + jobuid + "]";
	}
}
