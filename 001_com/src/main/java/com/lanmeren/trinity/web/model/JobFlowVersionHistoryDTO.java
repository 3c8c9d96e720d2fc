/*
 * Records one checked-in version of a job flow: the version row's own uid, the flow it belongs to,
 * its version number, who checked it in, from which address, when, and with what comment. Values
 * are set and read on their own through accessors and printed together by toString. Nothing here
 * links a version to its flow beyond holding the flow uid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobFlowVersionHistory")
public class JobFlowVersionHistoryDTO {

    private String jobflowversionuid;
    private String jobflowuid;
    /**
     * Because this is a Short, a version number can be at most 32767, and a larger value cannot be
     * held in this field.
     */
    private Short versionid;
    private String checkinuseruid;
    private String fromip;
    /**
     * The check-in time is an unparsed string, so its format is set by whoever fills it.
     */
    private String checkintime;
    private String comment;

    public String getJobflowversionuid() {
        return jobflowversionuid;
    }

    public void setJobflowversionuid(String jobflowversionuid) {
        this.jobflowversionuid = jobflowversionuid;
    }

    public String getJobflowuid() {
        return jobflowuid;
    }

    public void setJobflowuid(String jobflowuid) {
        this.jobflowuid = jobflowuid;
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
        return "JobFlowVersionHistoryDTO [jobflowversionuid=" + jobflowversionuid + ", jobflowuid=" + jobflowuid + ", versionid=" + versionid + ", checkinuseruid=" + checkinuseruid + ", fromip=" + fromip + ", checkintime=" + checkintime + ", comment=" + comment + "]";
    }
}
