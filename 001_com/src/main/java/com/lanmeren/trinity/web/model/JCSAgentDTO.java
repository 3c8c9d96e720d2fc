/*
 * Describes an execution agent: identity, host and port, job limit, OS details, status and tuning
 * values, bound through public fields with unknown properties ignored. toString lists all
 * seventeen fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JCSAgent")
public class JCSAgentDTO {

	@XmlElement
	public String agentuid;
	@XmlElement
	public String agentname;
	@XmlElement
	public String description;
	@XmlElement
	public String host;
	/**
	 * port and maximumjob are Integer wrappers that can be null when omitted; numeric-looking
	 * settings such as deadperiod, memweight and cpuweight are kept as strings and are not parsed
	 * here.
	 */
	@XmlElement
	public Integer port;
	@XmlElement
	public Integer maximumjob;
	@XmlElement
	public String activate;
	@XmlElement
	public String ostype;
	@XmlElement
	public String osname;
	@XmlElement
	public String agentstatus;
	@XmlElement
	public String deadperiod;
	@XmlElement
	public String memweight;
	@XmlElement
	public String compresstransfer;
	@XmlElement
	public String encoding;
	@XmlElement
	public String monitortime;
	@XmlElement
	public String cpuweight;
	/**
	 * A primitive boolean, so an omitted value reads as false and can never be null.
	 */
	@XmlElement
	public boolean ssl;

	@Override
	public String toString() {
		return "JCSAgentDTO [agentuid=" + agentuid + ", agentname=" + agentname + ", description=" + description
				+ ", host=" + host + ", port=" + port + ", maximumjob=" + maximumjob + ", activate=" + activate
				+ ", ostype=" + ostype + ", osname=" + osname + ", agentstatus=" + agentstatus + ", deadperiod="
				+ deadperiod + ", memweight=" + memweight + ", compresstransfer=" + compresstransfer + ", encoding="
				+ encoding + ", monitortime=" + monitortime + ", cpuweight=" + cpuweight + ", ssl=" + ssl + "]";
	}

}
