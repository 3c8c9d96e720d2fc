/*
 * Groups a job's execution schedule: the working calendar and holiday ids, the date and time
 * application modes, the last check and done times, and two nested lists of date and time rules.
 * The public fields are bound by name, and the JAXB root is JobExecutionTime rather than the class
 * name.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobExecutionTime")
public class JobExecutionDTO {
    @XmlElement
    public String jobuid;
    @XmlElement
    public String wcalendaruid;
    @XmlElement
    public String activate;
    @XmlElement
    public String apply_date_mode;
    @XmlElement
    public String apply_time_mode;
    /**
     * This is a boxed Boolean, so it may be null as well as true or false.
     */
    @XmlElement
    public Boolean is_allday;
    @XmlElement
    public String last_check_date_time;
    @XmlElement
    public String last_done_date_time;
    /**
     * The nested lists bind as arrays of JobExecutionDateRuleDTO and JobExecutionTimeRuleDTO.
     * Either may be null when absent, and toString prints each element through its own toString.
     */
    @XmlElement
    public List<JobExecutionDateRuleDTO> dateRuleList;
    @XmlElement
    public List<JobExecutionTimeRuleDTO> timeRuleList;
    @XmlElement
    public String holidayuid;
    @XmlElement
    public String conflictrule;

    @Override
    public String toString() {
        return "JobExecutionDTO [jobuid=" + jobuid + ", wcalendaruid=" + wcalendaruid + ", activate=" + activate
                + ", apply_date_mode=" + apply_date_mode + ", apply_time_mode=" + apply_time_mode + ", is_allday="
                + is_allday + ", last_check_date_time=" + last_check_date_time + ", last_done_date_time="
                + last_done_date_time + ", dateRuleList=" + dateRuleList + ", timeRuleList=" + timeRuleList
                + ", holidayuid=" + holidayuid + ", conflictrule=" + conflictrule + "]";
    }

}
