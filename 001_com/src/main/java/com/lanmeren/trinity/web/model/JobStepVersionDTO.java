/*
 * A flat bean for one step as it stood in one job version. Jackson fills it through the setters
 * and skips unknown keys, and JAXB names the root JobStepVersion. Every value passes through
 * unchanged, and nothing here checks uid format, sequence or flag values.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A job step as it stood in one job version: a row of JobStepVersion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobStepVersion")
public class JobStepVersionDTO {
	private String jobstepversionuid;
	private String jobversionuid;
	private String stepuid;
	/**
	 * The only numeric field. As a boxed Integer it stays null when absent instead of becoming 0.
	 */
	private Integer stepseq;
	private String stepname;
	private String description;
	private String activate;
	private String steptype;
	private String successrule;
	/**
	 * Both success values are Strings here, unlike the Integers in JobStepDTOEx. So "5" and "05"
	 * stay distinct and non-numeric text is kept, while a conversion to that bean's Integer fields
	 * has to parse them and can fail.
	 */
	private String successvalue1;
	private String successvalue2;
	/**
	 * The XML is kept as raw text. Turning it into the parsed form that JobStepDTOEx holds happens
	 * outside this class.
	 */
	private String xmldata;

	public String getJobstepversionuid() {
		return jobstepversionuid;
	}

	public void setJobstepversionuid(String jobstepversionuid) {
		this.jobstepversionuid = jobstepversionuid;
	}

	public String getJobversionuid() {
		return jobversionuid;
	}

	public void setJobversionuid(String jobversionuid) {
		this.jobversionuid = jobversionuid;
	}

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public Integer getStepseq() {
		return stepseq;
	}

	public void setStepseq(Integer stepseq) {
		this.stepseq = stepseq;
	}

	public String getStepname() {
		return stepname;
	}

	public void setStepname(String stepname) {
		this.stepname = stepname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getSteptype() {
		return steptype;
	}

	public void setSteptype(String steptype) {
		this.steptype = steptype;
	}

	public String getSuccessrule() {
		return successrule;
	}

	public void setSuccessrule(String successrule) {
		this.successrule = successrule;
	}

	public String getSuccessvalue1() {
		return successvalue1;
	}

	public void setSuccessvalue1(String successvalue1) {
		this.successvalue1 = successvalue1;
	}

	public String getSuccessvalue2() {
		return successvalue2;
	}

	public void setSuccessvalue2(String successvalue2) {
		this.successvalue2 = successvalue2;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
}
