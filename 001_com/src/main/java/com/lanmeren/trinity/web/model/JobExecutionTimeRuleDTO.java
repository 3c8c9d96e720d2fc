/*
 * Holds one time rule of a job's execution schedule, an element of JobExecutionDTO.timeRuleList.
 * The start and end are each given as separate hour and minute Integers, followed by an interval.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobExecutionTimeRule")
public class JobExecutionTimeRuleDTO {
    /**
     * There is no range check, so values such as hour 24 or minute 61 are accepted.
     */
    @XmlElement
    public Integer start_hour;
    @XmlElement
    public Integer start_minute;
    @XmlElement
    public Integer end_hour;
    @XmlElement
    public Integer end_minute;
    @XmlElement
    public Integer interval;

    @Override
    public String toString() {
        return "JobExecutionTimeRuleDTO [start_hour=" + start_hour + ", start_minute=" + start_minute + ", end_hour="
                + end_hour + ", end_minute=" + end_minute + ", interval=" + interval + "]";
    }

}
