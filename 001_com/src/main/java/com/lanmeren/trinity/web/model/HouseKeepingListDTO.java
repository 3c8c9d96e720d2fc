/*
 * Links a housekeeping rule to a target object with an activation flag; the Bean Validation
 * constraints take effect only when a validator runs on the bound instance.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "HouseKeepingList")
public class HouseKeepingListDTO {
	
	@NotBlank
	public String hkruleuid;
	
	@NotBlank
	public String targetobjectuid;
	
	@NotNull
	public String targetobjecttype;
	
	@NotNull @Pattern(regexp="[01]")
	public String activate;

	@Override
	public String toString() {
		return "HouseKeepingListDTO [hkruleuid=" + hkruleuid + ", targetobjectuid=" + targetobjectuid
				+ ", targetobjecttype=" + targetobjecttype + ", activate=" + activate + "]";
	}
}
