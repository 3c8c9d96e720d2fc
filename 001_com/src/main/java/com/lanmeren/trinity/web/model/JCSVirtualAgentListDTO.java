/*
 * One member of a virtual agent: it links a virtualagentuid to an agent's uid and name, with
 * description, activation flag and position, bound through public fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JCSVirtualAgentList")
public class JCSVirtualAgentListDTO {

	@XmlElement
	public String virtualagentuid;
	@XmlElement
	public String agentuid;
	@XmlElement
	public String agentname;
	@XmlElement
	public String description;
	@XmlElement
	public String activate;
	/**
	 * The position is held as a string; nothing here parses it, so any numeric ordering depends on
	 * how callers convert it.
	 */
	@XmlElement
	public String seq;

	@Override
	public String toString() {
		return "JCSVirtualAgentListDTO [virtualagentuid=" + virtualagentuid + ", agentuid=" + agentuid + ", agentname="
				+ agentname + ", description=" + description + ", activate=" + activate + ", seq=" + seq + "]";
	}

}
