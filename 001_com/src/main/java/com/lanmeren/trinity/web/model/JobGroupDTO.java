/*
 * Describes a job group by uid, name and description, plus a business entity uid, for JSON or XML
 * exchange under the root element JobGroup. Members are not listed here; JobGroupListDTO pairs a
 * group uid with a job uid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobGroup")
public class JobGroupDTO {
	private String jobgroupuid;
	private String jobgroupname;
	private String description;
	/**
	 * This links the group to a business entity by uid only, and no check confirms that the uid
	 * exists.
	 */
	private String busentityuid;

	public String getJobgroupuid() {
		return jobgroupuid;
	}

	public void setJobgroupuid(String jobgroupuid) {
		this.jobgroupuid = jobgroupuid;
	}

	public String getJobgroupname() {
		return jobgroupname;
	}

	public void setJobgroupname(String jobgroupname) {
		this.jobgroupname = jobgroupname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBusentityuid() {
		return busentityuid;
	}

	public void setBusentityuid(String busentityuid) {
		this.busentityuid = busentityuid;
	}

	@Override
	public String toString() {
		return "JobGroupDTO [jobgroupuid=" + jobgroupuid + ", jobgroupname=" + jobgroupname + ", description="
				+ description + ", busentityuid=" + busentityuid + "]";
	}
}
