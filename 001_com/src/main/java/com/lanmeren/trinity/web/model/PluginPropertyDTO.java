/*
 * Describes one plugin property, keyed by pluginid and property name, with a sequence number, an
 * optional default value and an options string. Jackson uses the root PluginProperty and ignores
 * unknown properties. The constraints below take effect only when a validator checks the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginProperty")
public class PluginPropertyDTO {
	
	 /**
	  * Required, with at most 16 characters; property below is also required, with at most 64
	  * characters.
	  */
	 @Size(max = 16)@NotNull
     private String pluginid;
	 
	 @Size(max = 64)@NotNull
     private String property;
	 
	 /**
	  * Must be present and above zero; as a Short, its largest value is 32767.
	  */
	 @Positive@NotNull
     private Short seq;
	 
	 /**
	  * defaultvalue and options are optional, capped at 128 and 5 characters respectively.
	  */
	 @Size(max = 128)
     private String defaultvalue;
	 
	 @Size(max = 5)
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

	public Short getSeq() {
		return seq;
	}

	public void setSeq(Short seq) {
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

	@Override
	public String toString() {
		return "PluginPropertyDTO [pluginid=" + pluginid + ", property=" + property + ", seq=" + seq
				+ ", defaultvalue=" + defaultvalue + ", options=" + options + "]";
	}	

}
