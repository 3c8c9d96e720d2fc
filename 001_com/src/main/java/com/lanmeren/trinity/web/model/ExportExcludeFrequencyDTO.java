/*
 * Binds one uid string and four lists of uid strings to JSON or to XML under root element
 * ExportExcludeFrequency, ignoring unknown properties on read. Nothing is validated, so any list
 * may be null, empty or hold repeats, and each getter returns the stored list itself.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ExportExcludeFrequency")
public class ExportExcludeFrequencyDTO {

    /**
     * The only single-valued field here; the other four each take a list of uid strings.
     */
    private String excludefrequencyuid;

    private List<String> jobuid;

    private List<String> flowuid;

    private List<String> frequencyuid;

    private List<String> jobdaguid;

    public String getExcludefrequencyuid() {
        return excludefrequencyuid;
    }

    public void setExcludefrequencyuid(String excludefrequencyuid) {
        this.excludefrequencyuid = excludefrequencyuid;
    }

    public List<String> getJobuid() {
        return jobuid;
    }

    public void setJobuid(List<String> jobuid) {
        this.jobuid = jobuid;
    }

    public List<String> getFlowuid() {
        return flowuid;
    }

    public void setFlowuid(List<String> flowuid) {
        this.flowuid = flowuid;
    }

    public List<String> getFrequencyuid() {
        return frequencyuid;
    }

    public void setFrequencyuid(List<String> frequencyuid) {
        this.frequencyuid = frequencyuid;
    }

    public List<String> getJobdaguid() {
        return jobdaguid;
    }

    public void setJobdaguid(List<String> jobdaguid) {
        this.jobdaguid = jobdaguid;
    }
}
