/*
 * Holds one named property of a plugin with its sequence number, default value and options text.
 * Values are stored as given and bound to a "streamjobpluginproperty" XML root and to JSON with
 * unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Property of a stream job plugin
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobpluginproperty")
public class StreamJobPluginPropertyDTO {

	@XmlElement
	private String pluginid;

	@XmlElement
	private String property;

	/**
	 * seq is a boxed Integer that stays null until set, and unboxing null throws
	 * NullPointerException.
	 */
	@XmlElement
	private Integer seq;

	/**
	 * defaultvalue is kept as a String whatever type the property has.
	 */
	@XmlElement
	private String defaultvalue;

	@XmlElement
	private String options;

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

}
