/*
 * Holds the log of one step of a task run as a mutable Jackson bean with XML root TaskStepLog. It
 * records the task, run, job and step the entry belongs to, the start and end, the elapsed time,
 * the return code and status, and display names for the job, step, category and business entity.
 * Unknown input properties are skipped, and every setter stores its argument unchanged, nulls
 * included.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TaskStepLog")
public class TaskStepLogDTO {

    private String tasksteploguid;
    private String taskuid;
    /**
     * Boxed Integer like every numeric field here, so absent values stay null. Unboxing one into
     * an int without a null check throws a NullPointerException.
     */
    private Integer runningcount;
    private String jobuid;
    private String stepuid;
    private Integer stepseq;
    /**
     * Start and end are split into date and time Integer pairs. elapsedtime is a separate field
     * that is not derived from them here, so it can differ from end minus start if the producer
     * sets them inconsistently.
     */
    private Integer startdate;
    private Integer starttime;
    private Integer enddate;
    private Integer endtime;
    private Integer elapsedtime;
    /**
     * returncode and stepstatus are independent fields, and nothing here derives the status from
     * the code.
     */
    private Integer returncode;
    private String stepstatus;
    /**
     * Kept as a raw String, so its XML content is not parsed or bound to objects. When this bean
     * is serialized as XML, the content is escaped as text inside its element.
     */
    private String xmldata;
    /**
     * jobname, stepname, categoryname and busentityname are plain Strings set independently of
     * jobuid and stepuid. Nothing here keeps a name in step with its uid.
     */
    private String jobname;
    private String stepname;
    private String categoryname;
    private String busentityname;

    public String getTasksteploguid() {
        return tasksteploguid;
    }

    public void setTasksteploguid(String tasksteploguid) {
        this.tasksteploguid = tasksteploguid;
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

    public String getStepuid() {
        return stepuid;
    }

    public void setStepuid(String stepuid) {
        this.stepuid = stepuid;
    }

    public Integer getStepseq() {
        return stepseq;
    }

    public void setStepseq(Integer stepseq) {
        this.stepseq = stepseq;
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

    public String getStepstatus() {
        return stepstatus;
    }

    public void setStepstatus(String stepstatus) {
        this.stepstatus = stepstatus;
    }

    public String getXmldata() {
        return xmldata;
    }

    public void setXmldata(String xmldata) {
        this.xmldata = xmldata;
    }

    public String getJobname() {
        return jobname;
    }

    public void setJobname(String jobname) {
        this.jobname = jobname;
    }

    public String getStepname() {
        return stepname;
    }

    public void setStepname(String stepname) {
        this.stepname = stepname;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

    public String getBusentityname() {
        return busentityname;
    }

    public void setBusentityname(String busentityname) {
        this.busentityname = busentityname;
    }
}
