/*
 * Describes one schedule entry. It holds the job's identity and grouping, and date and time
 * patterns with weekly, monthly, hourly-window and selected-time choices. It also names the
 * database and table it works on and carries run status fields. toString prints all of them.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "DisSchedule")
public class DisScheduleDto {
   @XmlElement
	public String scheduleuuid;
    @XmlElement
	public String jobname;
    @XmlElement
	public String description;
    @XmlElement
	public String activate;
    @XmlElement
	public String jobgroup;
    /**
     * Public field names serve as the property names, so the underscores appear unchanged in keys
     * such as date_pattern.
     */
    @XmlElement
	public String date_pattern;
    @XmlElement
	public String time_pattern;
    @XmlElement
	public List<String> weekly;
    @XmlElement
	public List<String> monthly;
    /**
     * The hour and interval values are Integer, so a missing value stays null rather than 0.
     * Nothing here checks that start_hour is at most end_hour.
     */
    @XmlElement
	public Integer start_hour;
    @XmlElement
	public Integer end_hour;
    @XmlElement
	public Integer interval_minutes;
    @XmlElement
	public List<String> select_time;
    @XmlElement
	public String jobtype;
    @XmlElement
	public String databaseuid;
    @XmlElement
	public String tableuid;
    @XmlElement
	public String reader_or_writer;
    /**
     * starttime and endtime are free text; this class enforces no format on them.
     */
    @XmlElement
	public String starttime;
    @XmlElement
	public String endtime;
    @XmlElement
	public String status;
    @XmlElement
	public String joblog;
    
   
    @Override
	public String toString() {
		return "DisScheduleDto [scheduleuuid=" + scheduleuuid + ", jobname=" + jobname + ", description=" + description
				+ ", activate=" + activate + ", jobgroup=" + jobgroup + ", date_pattern=" + date_pattern
				+ ", time_pattern=" + time_pattern + ", weekly=" + weekly + ", monthly=" + monthly + ", start_hour="
				+ start_hour + ", end_hour=" + end_hour + ", interval_minutes=" + interval_minutes + ", select_time="
				+ select_time + ", jobtype=" + jobtype + ", databaseuid=" + databaseuid + ", tableuid=" + tableuid
				+ ", reader_or_writer=" + reader_or_writer + ", starttime=" + starttime + ", endtime=" + endtime
				+ ", status=" + status + ", joblog=" + joblog + "]";
	}
}
