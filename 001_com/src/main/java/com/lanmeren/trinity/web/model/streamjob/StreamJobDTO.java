/*
 * Carries a full job definition for JSON and for XML under a streamjob root: identity, category,
 * activation, encoding, memory bounds, Java and job options, the job XML, extension attributes,
 * publish version, keep period, checkout status and a schedule flag. Each public @XmlElement field
 * has a getter and setter that only read or write it, so no conversion or check happens on the way
 * in or out. Unknown JSON properties are skipped, so payloads may carry extra fields.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjob")
public class StreamJobDTO {

	@XmlElement
	public String jobuid;

	@XmlElement
	public String jobname;

	@XmlElement
	public String description;

	@XmlElement
	public String categoryuid;

	@XmlElement
	public String activate;

	@XmlElement
	public String encoding;

	/**
	 * minmem and maxmem are boxed Integers with no ordering check, so a maxmem below minmem, or
	 * either being null, is accepted here.
	 */
	@XmlElement
	public Integer minmem;

	@XmlElement
	public Integer maxmem;

	@XmlElement
	public String javaoption;

	@XmlElement
	public String joboption;

	/**
	 * jobxml holds the job's XML as one String and is not parsed here; when this object is itself
	 * written as XML, the text is escaped as element content.
	 */
	@XmlElement
	public String jobxml;

	@XmlElement
	public String extendattr;

	/**
	 * publishversion and keepperiod are boxed and stay null until set, so unboxing them without a
	 * null test throws.
	 */
	@XmlElement
	public Integer publishversion;

	@XmlElement
	public Integer keepperiod;

	/**
	 * checkoutstatus is a single String, separate from the fuller checkout record class.
	 */
	@XmlElement
	public String checkoutstatus;

	@XmlElement
	public String scheduleflag;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategoryuid() {
		return categoryuid;
	}

	public void setCategoryuid(String categoryuid) {
		this.categoryuid = categoryuid;
	}

	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Integer getMinmem() {
		return minmem;
	}

	public void setMinmem(Integer minmem) {
		this.minmem = minmem;
	}

	public Integer getMaxmem() {
		return maxmem;
	}

	public void setMaxmem(Integer maxmem) {
		this.maxmem = maxmem;
	}

	public String getJavaoption() {
		return javaoption;
	}

	public void setJavaoption(String javaoption) {
		this.javaoption = javaoption;
	}

	public String getJoboption() {
		return joboption;
	}

	public void setJoboption(String joboption) {
		this.joboption = joboption;
	}

	public String getJobxml() {
		return jobxml;
	}

	public void setJobxml(String jobxml) {
		this.jobxml = jobxml;
	}

	public String getExtendattr() {
		return extendattr;
	}

	public void setExtendattr(String extendattr) {
		this.extendattr = extendattr;
	}

	public Integer getPublishversion() {
		return publishversion;
	}

	public void setPublishversion(Integer publishversion) {
		this.publishversion = publishversion;
	}

	public Integer getKeepperiod() {
		return keepperiod;
	}

	public void setKeepperiod(Integer keepperiod) {
		this.keepperiod = keepperiod;
	}

	public String getScheduleflag() {
		return scheduleflag;
	}

	public void setScheduleflag(String scheduleflag) {
		this.scheduleflag = scheduleflag;
	}

	public String getCheckoutstatus() {
		return checkoutstatus;
	}

	public void setCheckoutstatus(String checkoutstatus) {
		this.checkoutstatus = checkoutstatus;
	}

	/**
	 * Includes jobxml whole, so the resulting text can be long.
	 */
	@Override
	public String toString() {
		return "StreamJobDTO [jobuid=" + jobuid + ", jobname=" + jobname + ", description=" + description
				+ ", categoryuid=" + categoryuid + ", activate=" + activate + ", encoding=" + encoding + ", minmem="
				+ minmem + ", maxmem=" + maxmem + ", javaoption=" + javaoption + ", joboption=" + joboption
				+ ", jobxml=" + jobxml + ", extendattr=" + extendattr + ", publishversion=" + publishversion
				+ ", keepperiod=" + keepperiod + ", checkoutstatus=" + checkoutstatus + "]";
	}

}
