/*
 * Three public string fields mapped by JAXB to XML under root FrequencyCategory and by Jackson to
 * JSON, ignoring unknown properties; with no declared constructor, Java's default no-argument one
 * serves both libraries.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FrequencyCategory")
public class FrequencyCategoryDTO {

	@XmlElement
	public String freqcategoryuid;
	@XmlElement
	public String freqcategoryname;
	@XmlElement
	public String description;
	
	@Override
	public String toString() {
		return "FrequencyCategoryDTO [freqcategoryuid=" + freqcategoryuid + ", freqcategoryname=" + freqcategoryname
				+ ", description=" + description + "]";
	}
	
	
}
