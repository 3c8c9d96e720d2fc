/*
 * Holds fourteen properties, five uid strings, a status string and eight boxed Integers for
 * counts, dates, times, elapsed time, return code and rerun step, each with a plain getter and
 * setter. Jackson binds them to JSON or to XML under TaskJobLog and ignores unknown input
 * properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskJobLog")
public class TaskJobLogDTO {

    private String taskjobloguid;
    private String taskuid;
    /**
     * The Integers are boxed throughout, so a field missing from the payload is null, and unboxing
     * it without a check throws NullPointerException.
     */
    private Integer runningcount;
    private String jobuid;
    private String flowuid;
    /**
     * Start and end are each split into a date and a time Integer; a span needs both pairs, and
     * this class does not derive one from the other.
     */
    private Integer startdate;
    private Integer starttime;
    private Integer enddate;
    private Integer endtime;
    /**
     * Stored next to the start and end fields rather than computed from them, so nothing here
     * keeps it consistent with them.
     */
    private Integer elapsedtime;
    /**
     * The return code and the job status are separate fields, and no link between them is enforced
     * here.
     */
    private Integer returncode;
    private String jobstatus;
    private Integer rerunstep;
    private String agentuid;

    public String getTaskjobloguid() {
        return taskjobloguid;
    }

    public void setTaskjobloguid(String taskjobloguid) {
        this.taskjobloguid = taskjobloguid;
    }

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

    public String getJobuid() {
        return jobuid;
    }

    public void setJobuid(String jobuid) {
        this.jobuid = jobuid;
    }

    public String getFlowuid() {
        return flowuid;
    }

    public void setFlowuid(String flowuid) {
        this.flowuid = flowuid;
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

    public Integer getElapsedtime() {
        return elapsedtime;
    }

    public void setElapsedtime(Integer elapsedtime) {
        this.elapsedtime = elapsedtime;
    }

    public Integer getReturncode() {
        return returncode;
    }

    public void setReturncode(Integer returncode) {
        this.returncode = returncode;
    }

    public String getJobstatus() {
        return jobstatus;
    }

    public void setJobstatus(String jobstatus) {
        this.jobstatus = jobstatus;
    }

    public Integer getRerunstep() {
        return rerunstep;
    }

    public void setRerunstep(Integer rerunstep) {
        this.rerunstep = rerunstep;
    }

    public String getAgentuid() {
        return agentuid;
    }

    public void setAgentuid(String agentuid) {
        this.agentuid = agentuid;
    }
}
