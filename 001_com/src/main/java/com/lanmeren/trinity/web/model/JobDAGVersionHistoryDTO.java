/*
 * Records one check-in of a job DAG version: which version it was, the user, the source IP, the
 * time and a comment. It shares jobdagversionuid, jobdaguid and versionid with JobDAGVersionDTO,
 * so a history entry can be matched to its version by those keys. Its check-in fields mirror the
 * check-out fields of JobDAGCheckOutStatusDTO. Jackson binds it through the accessors and writes
 * XML under JobDAGVersionHistory, ignoring unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobDAGVersionHistory")
public class JobDAGVersionHistoryDTO {
	private String jobdagversionuid;
	private String jobdaguid;
	/**
	 * This is the same boxed Short as in JobDAGVersionDTO, so compare the two with equals, not ==.
	 */
	private Short versionid;
	private String checkinuseruid;
	private String fromip;
	private String checkintime;
	private String comment;

	public JobDAGVersionHistoryDTO() {
	}

	public String getJobdagversionuid() {
		return jobdagversionuid;
	}

	public void setJobdagversionuid(String jobdagversionuid) {
		this.jobdagversionuid = jobdagversionuid;
	}

	public String getJobdaguid() {
		return jobdaguid;
	}

	public void setJobdaguid(String jobdaguid) {
		this.jobdaguid = jobdaguid;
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

	@Override
	public String toString() {
		return "JobDAGVersionHistoryDTO [jobdagversionuid=" + jobdagversionuid + ", jobdaguid=" + jobdaguid
				+ ", versionid=" + versionid + ", checkinuseruid=" + checkinuseruid
				+ ", fromip=" + fromip + ", checkintime=" + checkintime + ", comment=" + comment + "]";
	}

}
