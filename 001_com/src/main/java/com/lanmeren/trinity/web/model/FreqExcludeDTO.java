/*
 * Four public string fields pairing a frequency uid with an exclude-frequency uid plus a full name
 * and a description, mapped by JAXB to XML under root FreqExclude and by Jackson to JSON with
 * unknown properties ignored; toString lists all four.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FreqExclude")
public class FreqExcludeDTO {

	@XmlElement
	public String frequencyuid;
	@XmlElement
	public String excludefrequencyuid;
	@XmlElement
	public String freq_full_name;
	@XmlElement
	public String description;
	
	public FreqExcludeDTO() {
	}

	@Override
	public String toString() {
		return "FreqExcludeDTO [frequencyuid=" + frequencyuid + ", excludefrequencyuid=" + excludefrequencyuid
				+ ", freq_full_name=" + freq_full_name + ", description=" + description + "]";
	}

	
	
	
}
