/*
 * Carries a plugin name, plugin id and sequence number under the Jackson root PluginCategoryList,
 * with unknown properties skipped. Its Bean Validation limits apply only when the object is
 * validated.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginCategoryList")
public class PluginCategoryListDTO {

	/**
	 * Both pluginname and pluginid must be non-null and at most 32 characters.
	 */
	@Size(max = 32)
	@NotNull
	private String pluginname;

	@Size(max = 32)
	@NotNull
	private String pluginid;

	@Positive
	private Integer seq;

	public String getPluginname() {
		return pluginname;
	}

	public void setPluginname(String pluginname) {
		this.pluginname = pluginname;
	}

	public String getPluginid() {
		return pluginid;
	}

	public void setPluginid(String pluginid) {
		this.pluginid = pluginid;
	}

	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	@Override
	public String toString() {
		return "PluginCategoryListDTO [pluginname=" + pluginname + ", pluginid=" + pluginid + ", seq=" + seq + "]";
	}

}
