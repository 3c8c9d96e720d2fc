/*
 * Holds two lists of identifier strings bound to JSON or to XML under the root element
 * ExportAgent; unknown properties are skipped on read, and a list the input omits stays null, so
 * callers must check before iterating.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ExportAgent")
public class ExportAgentDTO {

    private List<String> agentuid;

    private List<String> virtualagentuid;

    public List<String> getAgentuid() {
        return agentuid;
    }

    public void setAgentuid(List<String> agentuid) {
        this.agentuid = agentuid;
    }

    public List<String> getVirtualagentuid() {
        return virtualagentuid;
    }

    public void setVirtualagentuid(List<String> virtualagentuid) {
        this.virtualagentuid = virtualagentuid;
    }
}
