/*
 * Carries a step uid, three boxed Long times and an untyped xmldata value through plain accessors.
 * Jackson binds it with unknown properties ignored, and JAXB writes it under StepStatisticData.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Run-time statistics of one job step, written back into the step's statistic XML.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "StepStatisticData")
public class StepStatisticDataDTO {
	private String stepuid;
	/**
	 * Typed Object, so Jackson fills it with whatever structure the input holds, such as a string,
	 * a map or a list; callers must check its type before using it.
	 */
	private Object xmldata;
	private Long mintime;
	private Long maxtime;
	private Long avgtime;

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public Object getXmldata() {
		return xmldata;
	}

	public void setXmldata(Object xmldata) {
		this.xmldata = xmldata;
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
}
