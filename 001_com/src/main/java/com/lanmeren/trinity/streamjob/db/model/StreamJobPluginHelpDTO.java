/*
 * Pairs a plugin id and name with a description text, as a get/set bean bound to a
 * "streamjobpluginhelp" XML root and to JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Help text of a stream job plugin
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobpluginhelp")
public class StreamJobPluginHelpDTO {

	/**
	 * pluginid is the only link to the plugin, and the help text is held as one String.
	 */
	@XmlElement
	private String pluginid;

	@XmlElement
	private String pluginname;

	@XmlElement
	private String description;

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public String getPluginname() {
		return pluginname;
	}

	public void setPluginname(String pluginname) {
		this.pluginname = pluginname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
