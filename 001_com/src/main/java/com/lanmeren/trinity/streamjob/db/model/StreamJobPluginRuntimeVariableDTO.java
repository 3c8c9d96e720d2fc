/*
 * Holds one runtime variable name of a plugin with its sequence number and options text, as a
 * plain bean bound to a "streamjobpluginruntimevariable" XML root and to JSON with unknown keys
 * ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runtime variable of a stream job plugin
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobpluginruntimevariable")
public class StreamJobPluginRuntimeVariableDTO {

	@XmlElement
	private String pluginid;

	@XmlElement
	private String runtimevariable;

	/**
	 * seq is boxed, so it may be null; compare or unbox it only after a null check.
	 */
	@XmlElement
	private Integer seq;

	@XmlElement
	private String options;

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public String getRuntimevariable() {
		return runtimevariable;
	}

	public void setRuntimevariable(String runtimevariable) {
		this.runtimevariable = runtimevariable;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

}
