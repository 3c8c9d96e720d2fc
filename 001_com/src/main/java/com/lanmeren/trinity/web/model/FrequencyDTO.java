/*
 * A frequency's header fields as public strings plus a nested list of FrequencyListDTO entries,
 * mapped by JAXB under root Frequency and by Jackson as JSON with unknown properties ignored.
 * Flag-like fields such as activate and manuallyedit are plain strings, so no set of allowed
 * values is enforced here.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="Frequency")
public class FrequencyDTO {
	
	@XmlElement
	public String frequencyuid;
	@XmlElement
	public String frequencyname;
	@XmlElement
	public String description;
	@XmlElement
	public String activate;
	@XmlElement
	public String lastcheckdatetime;
	@XmlElement
	public String manuallyedit;
	@XmlElement
	public String bywcalendar;
	@XmlElement
	public String wcalendaruid;
	@XmlElement
	public String xmldata;
	/**
	 * toString embeds this list through List.toString, which in turn calls each FrequencyListDTO's
	 * own toString.
	 */
	@XmlElement
	public List<FrequencyListDTO> frequencyList;
	
	@Override
	public String toString() {
		return "FrequencyDTO [frequencyuid=" + frequencyuid + ", frequencyname=" + frequencyname + ", description="
				+ description + ", activate=" + activate + ", lastcheckdatetime=" + lastcheckdatetime
				+ ", manuallyedit=" + manuallyedit + ", bywcalendar=" + bywcalendar + ", wcalendaruid=" + wcalendaruid
				+ ", xmldata=" + xmldata + ", frequencyList=" + frequencyList + "]";
	}
	
	

}
