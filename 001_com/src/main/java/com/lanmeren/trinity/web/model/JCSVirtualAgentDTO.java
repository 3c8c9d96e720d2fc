/*
 * Describes a virtual agent that groups real agents, with its name, activation flag, job limit,
 * mode and XML data, bound through public fields while unknown properties are ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JCSVirtualAgent")
public class JCSVirtualAgentDTO {

	@XmlElement
	public String virtualagentuid;
	@XmlElement
	public String virtualagentname;
	@XmlElement
	public String description;
	@XmlElement
	public String activate;
	@XmlElement
	public Integer maximumjob;
	@XmlElement
	public String mode;
	@XmlElement
	public String xmldata;
	/**
	 * Each entry is a JCSVirtualAgentListDTO; toString prints this list through its elements' own
	 * toString, and a null list prints as null.
	 */
	@XmlElement
	public List<JCSVirtualAgentListDTO> agentList;

	@Override
	public String toString() {
		return "JCSVirtualAgentDTO [virtualagentuid=" + virtualagentuid + ", virtualagentname=" + virtualagentname
				+ ", description=" + description + ", activate=" + activate + ", maximumjob=" + maximumjob + ", mode="
				+ mode + ", xmldata=" + xmldata + ", agentList=" + agentList + "]";
	}

}
