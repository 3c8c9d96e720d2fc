/*
 * Carries plugin details in public fields marked as JAXB XML elements under the root PluginEx,
 * with unknown JSON properties ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "PluginEx")
public class PluginExDTO {

	@XmlElement
	public String pluginid;

	@XmlElement
	public String plugintype;

	@XmlElement
	public String pluginname;

	@XmlElement
	public String connectionuid;

	@XmlElement
	public String classname;

	@XmlElement
	public String jarname;

	@XmlElement
	public String options;

	/**
	 * Free-form values keyed by name, where each value may be a string, number, list or nested
	 * map.
	 */
	@XmlElement
	public Map<String, Object> properties;

}
