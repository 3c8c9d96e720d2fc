/*
 * Holds one checked-in copy of a stream job's definition together with who checked it in, when and
 * from where, as a flat bean whose fields are set and read only through getters and setters.
 * Numeric settings are boxed Integers, so an absent value stays null instead of becoming 0, and
 * unknown JSON properties are skipped rather than rejected.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A checked-in version of a stream job
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobversion")
public class StreamJobVersionDTO {

	@XmlElement
	private String jobuid;

	/**
	 * Boxed, so a version that was never supplied reads as null; a caller that compares versions
	 * must check for null before unboxing or it gets a NullPointerException.
	 */
	@XmlElement
	private Integer version;

	@XmlElement
	private String jobname;

	@XmlElement
	private String description;

	@XmlElement
	private String categoryuid;

	@XmlElement
	private String activate;

	@XmlElement
	private String encoding;

	/**
	 * minmem and maxmem are independent Integers; no ordering between them and no lower bound on
	 * either is enforced here.
	 */
	@XmlElement
	private Integer minmem;

	@XmlElement
	private Integer maxmem;

	@XmlElement
	private String javaoption;

	@XmlElement
	private String joboption;

	/**
	 * The job definition as one XML string; it is stored and returned unchanged, with no parsing
	 * or validation in this class.
	 */
	@XmlElement
	private String jobxml;

	@XmlElement
	private String extendattr;

	/**
	 * Kept apart from version, so the two may hold different numbers; both are nullable Integers.
	 */
	@XmlElement
	private Integer publishversion;

	@XmlElement
	private Integer keepperiod;

	@XmlElement
	private String checkinip;

	@XmlElement
	private String checkinuserid;

	@XmlElement
	private String checkinnote;

	/**
	 * A String rather than a date type, so its format is whatever the producer wrote; it is not
	 * parsed here.
	 */
	@XmlElement
	private String checkindatetime;

	/**
	 * Like activate, a flag held as free text, with no set of values enforced.
	 */
	@XmlElement
	private String scheduleflag;

	public String getJobuid() {
		return jobuid;
	}

	public void setJobuid(String jobuid) {
		this.jobuid = jobuid;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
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

	public String getCheckinip() {
		return checkinip;
	}

	public void setCheckinip(String checkinip) {
		this.checkinip = checkinip;
	}

	public String getCheckinuserid() {
		return checkinuserid;
	}

	public void setCheckinuserid(String checkinuserid) {
		this.checkinuserid = checkinuserid;
	}

	public String getCheckinnote() {
		return checkinnote;
	}

	public void setCheckinnote(String checkinnote) {
		this.checkinnote = checkinnote;
	}

	public String getCheckindatetime() {
		return checkindatetime;
	}

	public void setCheckindatetime(String checkindatetime) {
		this.checkindatetime = checkindatetime;
	}

	public String getScheduleflag() {
		return scheduleflag;
	}

	public void setScheduleflag(String scheduleflag) {
		this.scheduleflag = scheduleflag;
	}

}
