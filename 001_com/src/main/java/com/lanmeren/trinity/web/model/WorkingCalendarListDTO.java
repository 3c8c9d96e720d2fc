/*
 * Binds one working-calendar entry, a calendar uid with year, month and day numbers, to JSON and
 * to XML, and ignores unknown JSON properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "WorkingCalendarList")
public class WorkingCalendarListDTO {
    @XmlElement
    public String wcalendaruid;
    @XmlElement
    public Integer yearnum;
    @XmlElement
    public Integer monthnum;
    @XmlElement
    public Integer daynum;
}
