/*
 * One entry of a frequency's schedule list: a frequency uid, a sequence number and year, month,
 * day, weekday, hour and minute values, mapped by JAXB under root FrequencyList and by Jackson as
 * JSON with unknown properties ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FrequencyList")
public class FrequencyListDTO {

	@XmlElement
	public String frequencyuid;
	/**
	 * Every numeric field is a boxed Integer, so an omitted part stays null rather than 0, and no
	 * range is checked.
	 */
	@XmlElement
	public Integer seq;
	@XmlElement
	public Integer yearnum;
	@XmlElement
	public Integer monthnum;
	@XmlElement
	public Integer daynum;
	@XmlElement
	public Integer weekdaynum;
	@XmlElement
	public Integer hour;
	@XmlElement
	public Integer minute;
	
	@Override
	public String toString() {
		return "FrequencyListDTO [frequencyuid=" + frequencyuid + ", seq=" + seq + ", yearnum=" + yearnum
				+ ", monthnum=" + monthnum + ", daynum=" + daynum + ", weekdaynum=" + weekdaynum + ", hour=" + hour
				+ ", minute=" + minute + "]";
	}
	
	
	
}
