/*
 * Holds one scheduled job's definition: name, group, cron expression, job type, XML payload,
 * activation flag and a persisted marker. Several string getters turn an unset field into a
 * default instead of returning null.
 */
package com.lanmeren.ac.dto;

import java.util.UUID;

public class DisScheduleDto {

    private String scheduleuuid;
    private String jobname;
    private String description;
    private String activate;
    private String jobgroup;
    private String cronexpression;
    private String jobtype;
    private String xmldata;
    private boolean persisted;


    public String getScheduleuuid() {
        // When no id is set, each call returns a new random UUID without storing it, so two calls
        // give different values. Set the id explicitly to keep it stable.
        return this.scheduleuuid == null ? UUID.randomUUID().toString() : this.scheduleuuid;
    }

    public void setScheduleuuid(String scheduleuuid) {
        this.scheduleuuid = scheduleuuid;
    }

    public String getJobname() {
        return jobname;
    }

    public void setJobname(String jobname) {
        this.jobname = jobname;
    }

    public String getDescription() {
        return null == description ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActivate() {
        // An unset activation flag reads as 0, and description, jobtype and xmldata read as an
        // empty string. jobname, jobgroup and cronexpression can return null.
        return null == this.activate ? "0" : this.activate;
    }

    public void setActivate(String activate) {
        this.activate = activate;
    }

    public String getJobgroup() {
        return jobgroup;
    }

    public void setJobgroup(String jobgroup) {
        this.jobgroup = jobgroup;
    }

    public String getCronexpression() {
        return cronexpression;
    }

    public void setCronexpression(String cronexpression) {
        this.cronexpression = cronexpression;
    }

    public String getJobtype() {
        return null == jobtype ? "" : jobtype;
    }

    public void setJobtype(String jobtype) {
        this.jobtype = jobtype;
    }

    public String getXmldata() {
        return null == this.xmldata ? "" : this.xmldata;
    }

    public void setXmldata(String xmldata) {
        this.xmldata = xmldata;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

}
