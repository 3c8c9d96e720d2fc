/*
 * Pairs a jobuid with a brokeruid together with a version, restart option, retry interval, status
 * and keep period. It binds to JSON and to XML under a publishjob root, and each public field has
 * a getter and setter that only read or write it.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "publishjob")
public class PublishJobDTO {

	@XmlElement
	public String jobuid;

	@XmlElement
	public String brokeruid;

	/**
	 * The numeric settings are boxed Integers, so each is null until set, and no range or unit is
	 * enforced in this class.
	 */
	@XmlElement
	public Integer version;

	/**
	 * restartoption and status are plain Strings; their allowed values are not checked here.
	 */
	@XmlElement
	public String restartoption;

	@XmlElement
	public Integer retryinterval;

	@XmlElement
	public String status;

	@XmlElement
	public Integer keepperiod;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getBrokeruid() {
		return brokeruid;
	}

	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getRestartoption() {
		return restartoption;
	}

	public void setRestartoption(String restartoption) {
		this.restartoption = restartoption;
	}

	public Integer getRetryinterval() {
		return retryinterval;
	}

	public void setRetryinterval(Integer retryinterval) {
		this.retryinterval = retryinterval;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getKeepperiod() {
		return keepperiod;
	}

	public void setKeepperiod(Integer keepperiod) {
		this.keepperiod = keepperiod;
	}

	/**
	 * Lists all seven fields in declaration order, with unset ones shown as null.
	 */
	@Override
	public String toString() {
		return "PublishJobDTO [jobuid=" + jobuid + ", brokeruid=" + brokeruid + ", version=" + version
				+ ", restartoption=" + restartoption + ", retryinterval=" + retryinterval + ", status=" + status
				+ ", keepperiod=" + keepperiod + "]";
	}

}
