/*
 * Holds four Long figures for one step uid, the min, max and average time and a count, plus the
 * last update time as text. Jackson and JAXB bind them through plain accessors.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The run-time statistics of one job step: a row of StepStatistic.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "StepStatistic")
public class StepStatisticDTO {
	private String stepuid;
	/**
	 * The figures are boxed, so null can mean that no figure was supplied; nothing here checks
	 * that min does not exceed average or max.
	 */
	private Long mintime;
	private Long maxtime;
	private Long avgtime;
	private Long count;
	/**
	 * Kept as a string, so its time format is whatever the source wrote.
	 */
	private String lastupdatetime;

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public Long getMintime() {
		return mintime;
	}

	public void setMintime(Long mintime) {
		this.mintime = mintime;
	}

	public Long getMaxtime() {
		return maxtime;
	}

	public void setMaxtime(Long maxtime) {
		this.maxtime = maxtime;
	}

	public Long getAvgtime() {
		return avgtime;
	}

	public void setAvgtime(Long avgtime) {
		this.avgtime = avgtime;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public String getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(String lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}
}
