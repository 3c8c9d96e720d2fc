/*
 * Binds two lists of uid strings to JSON or to XML under root element ExportFrequency; unknown
 * properties are ignored, nothing is validated, and a list absent from the input stays null, so
 * callers need a null check before use.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ExportFrequency")
public class ExportFrequencyDTO {

    private List<String> frequencyuid;

    private List<String> workingcalendaruid;

    public List<String> getFrequencyuid() {
        return frequencyuid;
    }

    public void setFrequencyuid(List<String> frequencyuid) {
        this.frequencyuid = frequencyuid;
    }

    public List<String> getWorkingcalendaruid() {
        return workingcalendaruid;
    }

    public void setWorkingcalendaruid(List<String> workingcalendaruid) {
        this.workingcalendaruid = workingcalendaruid;
    }
}
