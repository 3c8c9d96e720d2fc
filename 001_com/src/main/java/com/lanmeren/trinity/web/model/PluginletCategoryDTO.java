/*
 * Describes a pluginlet category by uid, name and description. Jackson uses the root
 * PluginletCategory and ignores unknown properties. The field constraints apply only when a
 * validator checks the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginletCategory")
public class PluginletCategoryDTO {
	
    @Uuid
	private String pluginletcategoryuid;
    
    @Size(max = 32)@NotBlank
    private String pluginletcategoryname;
    
    /**
     * The description may be null; any given value must fit in 255 characters.
     */
    @Size(max = 255)
    private String description;
	
	public String getPluginletcategoryuid() {
		return pluginletcategoryuid;
	}
	public void setPluginletcategoryuid(String pluginletcategoryuid) {
		this.pluginletcategoryuid = pluginletcategoryuid;
	}
	public String getPluginletcategoryname() {
		return pluginletcategoryname;
	}
	public void setPluginletcategoryname(String pluginletcategoryname) {
		this.pluginletcategoryname = pluginletcategoryname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Override
	public String toString() {
		return "PluginletCategoryDTO [pluginletcategoryuid=" + pluginletcategoryuid + ", pluginletcategoryname="
				+ pluginletcategoryname + ", description=" + description + "]";
	}   
	
	
}
