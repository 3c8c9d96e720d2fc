/*
 * Carries a full pluginlet record: uid, name, type, input and output counts, description, status
 * and activate characters, attribute text, pluginletxml, md5 and a category uid. Jackson maps it
 * through its accessors under the root Pluginlet and skips unknown properties. Only pluginletuid
 * is required, and only when a validator runs on the object. The other constraints are length
 * caps, and each of them passes null.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Pluginlet")
public class PluginletDTO {
	
	@Size(max = 36) @NotBlank
	private String pluginletuid;

    @Size(max = 32)
    private String pluginletname;

    @Size(max = 2)
    private String type;

    /**
     * incount and outcount carry no constraints, so null and negative numbers pass validation.
     */
    private Integer incount;

    private Integer outcount;

    @Size(max = 255)
    private String description;

    private Character status;

    /**
     * attribute is capped at 8196 characters, while pluginletxml below has no length limit.
     */
    @Size(max = 8196)
    private String attribute;

    private String pluginletxml;

    private Character activate;

    /**
     * Only the length is checked, at most 32 characters; nothing here checks the content.
     */
    @Size(max = 32)
    private String md5;

	/**
	 * Carries no constraint; PluginletRelationDTO holds the same pair of uid names as a separate
	 * record.
	 */
	private String pluginletcategoryuid;

	public String getPluginletuid() {
		return pluginletuid;
	}

	public void setPluginletuid(String pluginletuid) {
		this.pluginletuid = pluginletuid;
	}

	public String getPluginletname() {
		return pluginletname;
	}

	public void setPluginletname(String pluginletname) {
		this.pluginletname = pluginletname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getIncount() {
		return incount;
	}

	public void setIncount(Integer incount) {
		this.incount = incount;
	}

	public Integer getOutcount() {
		return outcount;
	}

	public void setOutcount(Integer outcount) {
		this.outcount = outcount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
		this.status = status;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getPluginletxml() {
		return pluginletxml;
	}

	public void setPluginletxml(String pluginletxml) {
		this.pluginletxml = pluginletxml;
	}

	public Character getActivate() {
		return activate;
	}

	public void setActivate(Character activate) {
		this.activate = activate;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPluginletcategoryuid() {
		return pluginletcategoryuid;
	}

	public void setPluginletcategoryuid(String pluginletcategoryuid) {
		this.pluginletcategoryuid = pluginletcategoryuid;
	}

	@Override
	public String toString() {
		// attribute and pluginletxml are printed in full, so a log line can become as long as
		// those texts.
		return "PluginletDTO [pluginletuid=" + pluginletuid + ", pluginletname=" + pluginletname + ", type=" + type
				+ ", incount=" + incount + ", outcount=" + outcount + ", description=" + description + ", status="
				+ status + ", attribute=" + attribute + ", pluginletxml=" + pluginletxml + ", activate=" + activate
				+ ", md5=" + md5 + ", pluginletcategoryuid=" + pluginletcategoryuid + "]";
	}
    
    
}
