/*
 * Groups a nested JobExecutionDTO with a frequency uid, start and end date-time strings and a
 * target year-month string, bound to JSON or to XML under root ForecastDTO with unknown properties
 * ignored. The dates stay plain strings, so their format is whatever the sender writes and any
 * parsing falls to the code that consumes this object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ForecastDTO")
public class ForecastDTO {

    /**
     * Read as a nested object through JobExecutionDTO's own mapping; stays null when the input
     * omits it.
     */
    private JobExecutionDTO jobExecution;

    private String frequencyuid;

    private String startDateTime;

    private String endDateTime;

    private String targetYearMonth;

    public JobExecutionDTO getJobExecution() {
        return jobExecution;
    }

    public void setJobExecution(JobExecutionDTO jobExecution) {
        this.jobExecution = jobExecution;
    }

    public String getFrequencyuid() {
        return frequencyuid;
    }

    public void setFrequencyuid(String frequencyuid) {
        this.frequencyuid = frequencyuid;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getTargetYearMonth() {
        return targetYearMonth;
    }

    public void setTargetYearMonth(String targetYearMonth) {
        this.targetYearMonth = targetYearMonth;
    }
}
