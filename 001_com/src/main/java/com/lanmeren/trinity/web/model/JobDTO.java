/*
 * Carries a full job definition: identity and name, ownership ids, retry settings, priority, a
 * daily time window, the transaction-date rule, flags, the online, offline and check-in times, and
 * a referenced job id. The fields are public and marked for JAXB under the root Job, Jackson binds
 * them directly by name, and unknown input properties are skipped. No validation runs here, so
 * ranges and formats are left to the code that fills or reads the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Job")
public class JobDTO {
    @XmlElement
    public String jobuid;
    @XmlElement
    public String jobName;
    @XmlElement
    public String description;
    /**
     * Flags such as activate, retry, bypasserror, status, criticaljob and txdaterule are plain
     * Strings here, whereas JobDAGVersionDTO uses Character for its matching flags, so values must
     * be converted when copying between the two.
     */
    @XmlElement
    public String activate;
    @XmlElement
    public String domainuid;
    @XmlElement
    public String categoryuid;
    @XmlElement
    public String agentuid;
    @XmlElement
    public String frequencyuid;
    @XmlElement
    public String filesourceuid;
    @XmlElement
    public String jobtype;
    @XmlElement
    public String retry;
    /**
     * Boxed Integers stay null when absent, and unboxing one into an int without a check throws
     * NullPointerException.
     */
    @XmlElement
    public Integer retryinterval;
    @XmlElement
    public Integer maxretrytime;
    @XmlElement
    public String retrymode;
    @XmlElement
    public Integer priority;
    /**
     * The window is split into hour and minute fields; for example, 22:30 to 06:00 arrives as
     * begin 22/30 and end 6/0. Nothing here requires the end to come after the begin or the hours
     * to fall within 0 to 23.
     */
    @XmlElement
    public Integer timewindowbegin_hour;
    @XmlElement
    public Integer timewindowbegin_minute;
    @XmlElement
    public Integer timewindowend_hour;
    @XmlElement
    public Integer timewindowend_minute;
    @XmlElement
    public String txdaterule;
    /**
     * This is an Integer here but a Short in JobDAGVersionDTO, so a value above 32767 fits here
     * but not there.
     */
    @XmlElement
    public Integer txoffsetday;
    @XmlElement
    public String bypasserror;
    @XmlElement
    public String status;
    @XmlElement
    public String criticaljob;
    @XmlElement
    public String createuseruid;
    /**
     * The Boolean options are boxed, so each one may be true, false or null.
     */
    @XmlElement
    public Boolean use_step_postcondition;
    @XmlElement
    public Boolean apply_completed_task;
    @XmlElement
    public Boolean dont_save_history;
    @XmlElement
    public Integer waiting_time;
    @XmlElement
    public Boolean skip_missing_task;
    @XmlElement
    public Boolean rerun_from_filesource;
    @XmlElement
    public String online_datetime;
    @XmlElement
    public String offline_datetime;
    @XmlElement
    public String checkin_time;
    @XmlElement
    public String txdate_rule_workingcalendar;
    @XmlElement
    public String ref_jobuid;

    @Override
    public String toString() {
        return "JobDTO [jobuid=" + jobuid + ", jobName=" + jobName + ", description=" + description + ", activate=" + activate
                + ", domainuid=" + domainuid + ", categoryuid=" + categoryuid + ", agentuid=" + agentuid + ", frequencyuid="
                + frequencyuid + ", filesourceuid=" + filesourceuid + ", jobtype=" + jobtype + ", retry=" + retry + ", retryinterval="
                + retryinterval + ", maxretrytime=" + maxretrytime + ", retrymode=" + retrymode + ", priority=" + priority
                + ", timewindowbegin_hour=" + timewindowbegin_hour + ", timewindowbegin_minute=" + timewindowbegin_minute
                + ", timewindowend_hour=" + timewindowend_hour + ", timewindowend_minute=" + timewindowend_minute + ", txdaterule="
                + txdaterule + ", txoffsetday=" + txoffsetday + ", bypasserror=" + bypasserror + ", status=" + status + ", criticaljob="
                + criticaljob + ", createuseruid=" + createuseruid + ", use_step_postcondition=" + use_step_postcondition
                + ", apply_completed_task=" + apply_completed_task + ", dont_save_history=" + dont_save_history + ", waiting_time="
                + waiting_time + ", skip_missing_task=" + skip_missing_task + ", rerun_from_filesource=" + rerun_from_filesource
                + ", online_datetime=" + online_datetime + ", offline_datetime=" + offline_datetime + ", checkin_time=" + checkin_time
                + ", txdate_rule_workingcalendar=" + txdate_rule_workingcalendar+ ", ref_jobuid=" + ref_jobuid + "]";
    }

}
