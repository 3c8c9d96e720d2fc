/*
 * Jackson binds the seven string fields through their getters and setters and skips input
 * properties it does not know. JAXB writes the object under the lower-case root element plugin.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A plugin of the DM engine or of stream jobs: a row of Plugin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "plugin")
public class PluginDTO {
	private String pluginid;
	private String plugintype;
	private String pluginname;
	/**
	 * The class name is kept only as text; nothing in this class loads or checks it.
	 */
	private String classname;
	private String jarname;
	/**
	 * Options arrive as one opaque string, and any structure inside it is left to the code that
	 * reads the plugin.
	 */
	private String options;
	private String licensegroup;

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
}
