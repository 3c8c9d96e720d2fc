/*
 * Pairs a pluginletcategoryuid with a pluginletuid as a bean that Jackson maps under the root
 * PluginletRelation, skipping unknown properties. Unlike PluginletCategoryDTO and PluginletDTO,
 * neither field carries a validation constraint, so null or empty uids pass through unchecked.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginletRelation")
public class PluginletRelationDTO {
	
	private String pluginletcategoryuid;

    private String pluginletuid;

	public String getPluginletcategoryuid() {
		return pluginletcategoryuid;
	}

	public void setPluginletcategoryuid(String pluginletcategoryuid) {
		this.pluginletcategoryuid = pluginletcategoryuid;
	}

	public String getPluginletuid() {
		return pluginletuid;
	}

	public void setPluginletuid(String pluginletuid) {
		this.pluginletuid = pluginletuid;
	}

	@Override
	public String toString() {
		return "PluginletRelationDTO [pluginletcategoryuid=" + pluginletcategoryuid + ", pluginletuid=" + pluginletuid
				+ "]";
	}
    
}
