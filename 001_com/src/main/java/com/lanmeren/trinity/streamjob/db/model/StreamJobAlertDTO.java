/*
 * Holds one job alert: the same alert and dismissal fields as the broker alert plus a job id. It
 * is a passive bean bound to a "jobalert" XML root and to JSON whose unknown keys are dropped.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stream job alert, a row of streamjob.jobalert
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "jobalert")
public class StreamJobAlertDTO {

	/**
	 * logid is a boxed Integer, and a null id unboxed to int throws NullPointerException.
	 */
	@XmlElement
	private Integer logid;

	/**
	 * jobuid and brokeruid are independent fields; neither setter requires the other to be set.
	 */
	@XmlElement
	private String jobuid;

	@XmlElement
	private String brokeruid;

	@XmlElement
	private String alertcontent;

	@XmlElement
	private String alerttype;

	/**
	 * dismiss is text, not a boolean, and the code does not tie it to the dismissuser, dismissip,
	 * comment or dismisstime fields that follow.
	 */
	@XmlElement
	private String dismiss;

	@XmlElement
	private Date alerttime;

	@XmlElement
	private String dismissuser;

	@XmlElement
	private String dismissip;

	@XmlElement
	private String comment;

	@XmlElement
	private Date dismisstime;

	public Integer getLogid() {
		return logid;
	}

	public void setLogid(Integer logid) {
		this.logid = logid;
	}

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

	public String getAlertcontent() {
		return alertcontent;
	}

	public void setAlertcontent(String alertcontent) {
		this.alertcontent = alertcontent;
	}

	public String getAlerttype() {
		return alerttype;
	}

	public void setAlerttype(String alerttype) {
		this.alerttype = alerttype;
	}

	public String getDismiss() {
		return dismiss;
	}

	public void setDismiss(String dismiss) {
		this.dismiss = dismiss;
	}

	public Date getAlerttime() {
		return alerttime;
	}

	public void setAlerttime(Date alerttime) {
		this.alerttime = alerttime;
	}

	public String getDismissuser() {
		return dismissuser;
	}

	public void setDismissuser(String dismissuser) {
		this.dismissuser = dismissuser;
	}

	public String getDismissip() {
		return dismissip;
	}

	public void setDismissip(String dismissip) {
		this.dismissip = dismissip;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getDismisstime() {
		return dismisstime;
	}

	/**
	 * The Date passed in is stored as is, with no copy, and getDismisstime returns that same
	 * object.
	 */
	public void setDismisstime(Date dismisstime) {
		this.dismisstime = dismisstime;
	}

}
