/*
 * A job step bean whose xmldata is an object rather than a string. Jackson builds that object with
 * the custom deserializer named on the field, and binds the other fields as plain values through
 * their setters. Unknown JSON keys are ignored, and JAXB names the XML root JobStep.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lanmeren.trinity.web.model.xmldata.impl.JobStepXMLData;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A job step with its XMLData parsed: props (and mail or ftp entries) instead of the stored XML string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobStep")
public class JobStepDTOEx {
	private String stepuid;
	private String jobuid;
	/**
	 * A boxed Integer, so a missing sequence stays null rather than 0. Sorting steps by unboxing
	 * it throws on null.
	 */
	private Integer stepseq;
	private String stepname;
	private String description;
	private String activate;
	private String steptype;
	private String successrule;
	/**
	 * The success values are Integers here but Strings in JobStepVersionDTO. Copying from that
	 * bean needs parsing, which fails on text such as "abc".
	 */
	private Integer successvalue1;
	private Integer successvalue2;
	// Read from the stored XML string, or from JSON.
	@JsonDeserialize(using = JobStepXMLData.JobStepXMLDataDeserializer.class)
	private JobStepXMLData xmldata;

	public String getStepuid() {
		return stepuid;
	}

	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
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

	public Integer getSuccessvalue1() {
		return successvalue1;
	}

	public void setSuccessvalue1(Integer successvalue1) {
		this.successvalue1 = successvalue1;
	}

	public Integer getSuccessvalue2() {
		return successvalue2;
	}

	public void setSuccessvalue2(Integer successvalue2) {
		this.successvalue2 = successvalue2;
	}

	/**
	 * Returns the stored object itself, so a caller that changes it changes this bean too.
	 */
	public JobStepXMLData getXmldata() {
		return xmldata;
	}

	public void setXmldata(JobStepXMLData xmldata) {
		this.xmldata = xmldata;
	}
}
