/*
 * Carries a plugin category record whose fields bear Bean Validation constraints. These are
 * checked only when a validator runs on the object, for example on a validated request body.
 * Jackson serializes the record under the root PluginCategory and skips unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginCategory")
public class PluginCategoryDTO {
    @Size(max = 32)
    @NotNull
    private String pluginname;

    @FlagChar
    @NotNull
    private Character activate;

    @Size(max = 1)
    private String type;

    public String getPluginname() {
        return pluginname;
    }

    public void setPluginname(String pluginname) {
        this.pluginname = pluginname;
    }

    public Character getActivate() {
        return activate;
    }

    public void setActivate(Character activate) {
        this.activate = activate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

	@Override
	public String toString() {
		return "PluginCategoryDTO [pluginname=" + pluginname + ", activate=" + activate + ", type=" + type + "]";
	}
    
}
