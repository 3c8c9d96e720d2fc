/*
 * Extends the shared PluginDTO with a plugin category name and a sequence number, and binds to XML
 * under a streamjobplugin root.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.PluginDTO;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name="streamjobplugin")
public class StreamJobPluginDTO extends PluginDTO {
	
	/**
	 * The 32-character Size limit is checked only by a validator, not by the setter.
	 */
	@Size(max=32)
	private String plugincategoryname;
	
	/**
	 * seq is boxed, so it is null until set.
	 */
	private Integer seq;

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
