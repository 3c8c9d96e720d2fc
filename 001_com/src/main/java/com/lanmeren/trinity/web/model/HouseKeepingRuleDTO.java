/*
 * Describes a housekeeping rule with its name, type and numeric value, checked by Bean Validation
 * constraints when a validator runs on it.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "HouseKeepingRule")
public class HouseKeepingRuleDTO {
	
	@NotBlank
	public String hkruleuid;
	
	@NotBlank
	public String name;
	
	@NotNull
	public String description;
	
	@NotNull @Pattern(regexp="[01]")
	public String activate;
	
	@NotNull
	public String type;
	
	/**
	 * An Integer wrapper, so an omitted value stays null and is rejected only under validation,
	 * not at binding.
	 */
	@NotNull
	public Integer value;
	
	@Override
	public String toString() {
		return "HouseKeepingRuleDTO [hkruleuid=" + hkruleuid + ", name=" + name + ", description=" + description
				+ ", activate=" + activate + ", type=" + type + ", value=" + value + "]";
	}
	
}
