/*
 * Describes one plugin: id, type, name, class name, jar name, options text, license group,
 * category name and a sequence number. The bean stores them without checks and is bound to a
 * "streamjobplugin" XML root and to JSON with unknown keys skipped.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stream job plugin definition
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobplugin")
public class StreamJobPluginDTO {

	@XmlElement
	private String pluginid;

	@XmlElement
	private String plugintype;

	@XmlElement
	private String pluginname;

	/**
	 * classname and jarname are plain strings; this class neither loads nor checks them.
	 */
	@XmlElement
	private String classname;

	@XmlElement
	private String jarname;

	/**
	 * options is a single string, and any structure inside it is not parsed here.
	 */
	@XmlElement
	private String options;

	@XmlElement
	private String licensegroup;

	@XmlElement
	private String plugincategoryname;

	/**
	 * seq is a boxed Integer, so code that compares or unboxes it must handle null; unboxing a
	 * null throws NullPointerException.
	 */
	@XmlElement
	private Integer seq;

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public String getPlugintype() {
		return plugintype;
	}

	public void setPlugintype(String plugintype) {
		this.plugintype = plugintype;
	}

	public String getPluginname() {
		return pluginname;
	}

	public void setPluginname(String pluginname) {
		this.pluginname = pluginname;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getJarname() {
		return jarname;
	}

	public void setJarname(String jarname) {
		this.jarname = jarname;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getLicensegroup() {
		return licensegroup;
	}

	public void setLicensegroup(String licensegroup) {
		this.licensegroup = licensegroup;
	}

	public String getPlugincategoryname() {
		return plugincategoryname;
	}

	public void setPlugincategoryname(String plugincategoryname) {
		this.plugincategoryname = plugincategoryname;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

}
