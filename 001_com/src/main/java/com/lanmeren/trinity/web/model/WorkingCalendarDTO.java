/*
 * Holds a working calendar's uid, name, description and activate text, with its nested
 * WorkingCalendarListDTO entries, in public XmlElement fields that Jackson reads directly.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "WorkingCalendar")
public class WorkingCalendarDTO {
    @XmlElement
    public String wcalendaruid;
    @XmlElement
    public String wcalendarname;
    @XmlElement
    public String description;
    @XmlElement
    public String activate;
    /**
     * Has no initializer, so it stays null, not empty, when the input omits it.
     */
    @XmlElement
    public List<WorkingCalendarListDTO> workingCalendarList;
}
