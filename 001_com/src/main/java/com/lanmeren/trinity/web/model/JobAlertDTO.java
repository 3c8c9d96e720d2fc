/*
 * Holds a job's alert settings: whether to check start and finish deadlines, the deadline values,
 * an average-time figure and a referenced job uid, bound through public fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobAlert")
public class JobAlertDTO {
	@XmlElement
	public String jobuid;
	/**
	 * The two check switches are primitive booleans, so an omitted switch reads as false, while
	 * job_alert_avgtime is an Integer that stays null when absent.
	 */
	@XmlElement
	public boolean job_alert_check_startintime;
	@XmlElement
	public boolean job_alert_check_finishintime;
	@XmlElement
	public String job_alert_startintime;
	@XmlElement
	public String job_alert_finishintime;
	@XmlElement
	public Integer job_alert_avgtime;
	@XmlElement
	public String ref_jobuid;
	
	@Override
	public String toString() {
		return "JobAlertDTO [jobuid=" + jobuid + ", job_alert_check_startintime=" + job_alert_check_startintime
				+ ", job_alert_check_finishintime=" + job_alert_check_finishintime + ", job_alert_startintime="
				+ job_alert_startintime + ", job_alert_finishintime=" + job_alert_finishintime + ", job_alert_avgtime="
				+ job_alert_avgtime + ", ref_jobuid=" + ref_jobuid + "]";
	}
	
}
