/*
 * Holds one task log record as a plain mutable bean: the task's identifiers, its type and status,
 * when it was scheduled, started and ended, and where it sits in a flow. Jackson binds it through
 * the public getters and setters, so each JSON or XML property name is the lowercase field name,
 * such as taskuid or flowlevel. No method checks or derives anything. Every setter stores its
 * argument as given, null included, and no field is set at construction, so a new instance holds
 * null everywhere.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Properties in the input that have no matching setter are skipped during deserialization instead
 * of failing it, so a payload with extra columns still binds. When Jackson's XML mapper serializes
 * it, the root element is written as TaskLog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskLog")
public class TaskLogDTO {

    private String taskuid;
    /**
     * Boxed Integer, like every numeric field here, so an absent value stays null instead of
     * turning into 0. A caller that unboxes it into an int must check for null first, or it gets a
     * NullPointerException.
     */
    private Integer runningcount;
    private String tasktype;
    private String jobandflowuid;
    private String frequencyuid;
    /**
     * Date and time are kept as two separate Integer fields, as are startdate/starttime and
     * enddate/endtime. Nothing here joins or validates them, so each half can be set or null on
     * its own.
     */
    private Integer taskdate;
    private Integer tasktime;
    private String taskstatus;
    private Integer startdate;
    private Integer starttime;
    private Integer enddate;
    private Integer endtime;
    /**
     * Unlike the Integer date fields, txdate is a String, so it passes through without any numeric
     * conversion.
     */
    private String txdate;
    /**
     * Stored as text, not Boolean, so whatever value the input carries is kept verbatim.
     */
    private String bypasserror;
    private String reason;
    private String upstreamuid;
    private String flowtaskuid;
    private String flowuid;
    private Integer flowlevel;
    private String externalid;
    private String woid;
    private String refjobuid;
    private String confirmjob;

    public String getTaskuid() {
        return taskuid;
    }

    public void setTaskuid(String taskuid) {
        this.taskuid = taskuid;
    }

    public Integer getRunningcount() {
        return runningcount;
    }

    public void setRunningcount(Integer runningcount) {
        this.runningcount = runningcount;
    }

    public String getTasktype() {
        return tasktype;
    }

    public void setTasktype(String tasktype) {
        this.tasktype = tasktype;
    }

    public String getJobandflowuid() {
        return jobandflowuid;
    }

    public void setJobandflowuid(String jobandflowuid) {
        this.jobandflowuid = jobandflowuid;
    }

    public String getFrequencyuid() {
        return frequencyuid;
    }

    public void setFrequencyuid(String frequencyuid) {
        this.frequencyuid = frequencyuid;
    }

    public Integer getTaskdate() {
        return taskdate;
    }

    public void setTaskdate(Integer taskdate) {
        this.taskdate = taskdate;
    }

    public Integer getTasktime() {
        return tasktime;
    }

    public void setTasktime(Integer tasktime) {
        this.tasktime = tasktime;
    }

    public String getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(String taskstatus) {
        this.taskstatus = taskstatus;
    }

    public Integer getStartdate() {
        return startdate;
    }

    public void setStartdate(Integer startdate) {
        this.startdate = startdate;
    }

    public Integer getStarttime() {
        return starttime;
    }

    public void setStarttime(Integer starttime) {
        this.starttime = starttime;
    }

    public Integer getEnddate() {
        return enddate;
    }

    public void setEnddate(Integer enddate) {
        this.enddate = enddate;
    }

    public Integer getEndtime() {
        return endtime;
    }

    public void setEndtime(Integer endtime) {
        this.endtime = endtime;
    }

    public String getTxdate() {
        return txdate;
    }

    public void setTxdate(String txdate) {
        this.txdate = txdate;
    }

    public String getBypasserror() {
        return bypasserror;
    }

    public void setBypasserror(String bypasserror) {
        this.bypasserror = bypasserror;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getUpstreamuid() {
        return upstreamuid;
    }

    public void setUpstreamuid(String upstreamuid) {
        this.upstreamuid = upstreamuid;
    }

    public String getFlowtaskuid() {
        return flowtaskuid;
    }

    public void setFlowtaskuid(String flowtaskuid) {
        this.flowtaskuid = flowtaskuid;
    }

    public String getFlowuid() {
        return flowuid;
    }

    public void setFlowuid(String flowuid) {
        this.flowuid = flowuid;
    }

    public Integer getFlowlevel() {
        return flowlevel;
    }

    public void setFlowlevel(Integer flowlevel) {
        this.flowlevel = flowlevel;
    }

    public String getExternalid() {
        return externalid;
    }

    public void setExternalid(String externalid) {
        this.externalid = externalid;
    }

    public String getWoid() {
        return woid;
    }

    public void setWoid(String woid) {
        this.woid = woid;
    }

    public String getRefjobuid() {
        return refjobuid;
    }

    public void setRefjobuid(String refjobuid) {
        this.refjobuid = refjobuid;
    }

    public String getConfirmjob() {
        return confirmjob;
    }

    public void setConfirmjob(String confirmjob) {
        this.confirmjob = confirmjob;
    }
}
