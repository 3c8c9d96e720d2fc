/*
 * Holds a plugin id, name and description as string properties with plain accessors; Jackson binds
 * them and ignores unknown input properties, and JAXB writes them under the root PluginHelp.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The help text of a plugin: a row of help.pluginhelp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PluginHelp")
public class PluginHelpDTO {
	private String pluginid;
	private String pluginname;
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
