/*
 * A bean for one check-in record of a job version. Jackson reads it with unknown keys ignored, and
 * JAXB roots it at JobVersionHistory. Every field passes through unchanged.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Who checked in which version of a job, when and from where.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobVersionHistory")
public class JobVersionHistoryDTO {
	private String jobversionuid;
	private String jobuid;
	/**
	 * A Short, with the same range as JobVersionDTO's versionid, so a value of 32768 fails to
	 * bind.
	 */
	private Short versionid;
	private String checkinuseruid;
	private String fromip;
	/**
	 * A String, so ordering records by it matches time order only when every value uses the same
	 * zero-padded format. For example, "2024-9-1" sorts after "2024-10-1".
	 */
	private String checkintime;
	private String comment;

	public String getJobversionuid() {
		return jobversionuid;
	}

	public void setJobversionuid(String jobversionuid) {
		this.jobversionuid = jobversionuid;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public Short getVersionid() {
		return versionid;
	}

	public void setVersionid(Short versionid) {
		this.versionid = versionid;
	}

	public String getCheckinuseruid() {
		return checkinuseruid;
	}

	public void setCheckinuseruid(String checkinuseruid) {
		this.checkinuseruid = checkinuseruid;
	}

	public String getFromip() {
		return fromip;
	}

	public void setFromip(String fromip) {
		this.fromip = fromip;
	}

	public String getCheckintime() {
		return checkintime;
	}

	public void setCheckintime(String checkintime) {
		this.checkintime = checkintime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
