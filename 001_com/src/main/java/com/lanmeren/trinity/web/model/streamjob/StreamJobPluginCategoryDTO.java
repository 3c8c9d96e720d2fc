/*
 * Names a plugin category with an activate character and a type code, bound to JSON and to XML
 * under a streamjobplugincategory root. The jakarta Size limits apply only when a validator checks
 * the object; the setters store any value.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.validation.constraints.FlagChar;

import jakarta.validation.constraints.Size;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name="streamjobplugincategory")
public class StreamJobPluginCategoryDTO {
	
	/**
	 * Size counts characters, at most 32 for the name and at most 1 for type, and a null value
	 * passes it.
	 */
	@Size(max=32)
	private String plugincategoryname;
	
	/**
	 * activate is a boxed Character, so it may be null as well as hold a single character.
	 */
	@FlagChar
	private Character activate;
	
	@Size(max=1)
	private String type;

	public String getPlugincategoryname() {
		return plugincategoryname;
	}

	public void setPlugincategoryname(String plugincategoryname) {
		this.plugincategoryname = plugincategoryname;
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
		return "PluginCategoryDTO [plugincategoryname=" + plugincategoryname + ", activate=" + activate + ", type="
				+ type + "]";
	}

	
}
