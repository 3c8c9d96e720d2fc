/*
 * Describes one step of a job: its uid, setpseq value, name, type and activation flag, its success
 * and overtime rules with their numeric values, an optional step condition, and the min_seconds,
 * max_seconds and avg_seconds values. Fields are public and read directly, with no accessors or
 * checks.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobStep")
public class JobStepDTO {
    @XmlElement
    public String jobuid;

    @XmlElement
    public String stepuid;

    @XmlElement
    public Integer setpseq;

    @XmlElement
    public String stepname;

    @XmlElement
    public String description;

    @XmlElement
    public String activate;

    @XmlElement
    public String steptype;

    @XmlElement
    public String success_rule;

    @XmlElement
    public Integer success_value1;

    @XmlElement
    public Integer success_value2;

    /**
     * Boxed Booleans and numbers stay null when absent, so readers must not unbox them without a
     * null check.
     */
    @XmlElement
    public Boolean collect_statistic;

    @XmlElement
    public String overtime_rule;

    @XmlElement
    public String difference_base;

    @XmlElement
    public Integer difference_value;

    @XmlElement
    public Boolean apply_step_condiction;

    @XmlElement
    public String step_condiction;

    @XmlElement
    public Long min_seconds;

    @XmlElement
    public Long max_seconds;

    @XmlElement
    public Long avg_seconds;
}
