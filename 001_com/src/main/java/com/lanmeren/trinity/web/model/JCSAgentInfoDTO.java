/*
 * Holds runtime information reported for an agent: its uid, last update time, agent version, and a
 * parsed info-text payload, with the fields private and reached through getters and setters.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.web.model.xmldata.impl.JCSAgentInfoTextXMLData;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JCSAgentInfo")
public class JCSAgentInfoDTO {
	private String agentuid;
	private String lastupdatetime;
	private String agentversion;
	/**
	 * Jackson builds this field with the deserializer nested in JCSAgentInfoTextXMLData instead of
	 * default bean binding; the annotation covers reading only, so writing uses the default
	 * serializer.
	 */
	@JsonDeserialize(using=JCSAgentInfoTextXMLData.JCSAgentInfoTextXMLDataDeserializer.class)
	private JCSAgentInfoTextXMLData infotext;
	
	
	public String getAgentuid() {
		return agentuid;
	}
	public void setAgentuid(String agentuid) {
		this.agentuid = agentuid;
	}
	public String getLastupdatetime() {
		return lastupdatetime;
	}
	public void setLastupdatetime(String lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}
	public String getAgentversion() {
		return agentversion;
	}
	public void setAgentversion(String agentversion) {
		this.agentversion = agentversion;
	}
	public JCSAgentInfoTextXMLData getInfotext() {
		return infotext;
	}
	public void setInfotext(JCSAgentInfoTextXMLData infotext) {
		this.infotext = infotext;
	}
	
	
	
}
