/*
 * Describes one broker record for JSON through Jackson and for XML through JAXB under a broker
 * root element. Every field is public and annotated @XmlElement and also has a getter and setter
 * that only read or write it, so direct field access and accessor calls have the same effect.
 * Unknown JSON properties are dropped instead of failing the read.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="broker")
public class BrokerDTO {
	
	@XmlElement
	public String brokeruid;

	@XmlElement
	public String brokername;

	@XmlElement
	public String description;

	/**
	 * activate is a free String; no allowed value is checked here.
	 */
	@XmlElement
	public String activate;

	@XmlElement
	public String protocol;

	@XmlElement
	public String brokerip;

	/**
	 * brokerport is a boxed Integer, so a record without a port keeps null rather than 0.
	 */
	@XmlElement
	public Integer brokerport;

	@XmlElement
	public String extendattr;
	
	public String getBrokeruid() {
		return brokeruid;
	}

	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	public String getBrokername() {
		return brokername;
	}

	public void setBrokername(String brokername) {
		this.brokername = brokername;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	public String getActivate() {
		return activate;
	}

	public void setActivate(String activate) {
		this.activate = activate;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getBrokerip() {
		return brokerip;
	}

	public void setBrokerip(String brokerip) {
		this.brokerip = brokerip;
	}

	public Integer getBrokerport() {
		return brokerport;
	}

	public void setBrokerport(Integer brokerport) {
		this.brokerport = brokerport;
	}

	public String getExtendattr() {
		return extendattr;
	}

	public void setExtendattr(String extendattr) {
		this.extendattr = extendattr;
	}

	/**
	 * Prints all eight fields in declaration order, writing unset ones as the text null.
	 */
	@Override
	public String toString() {
		return "BrokerDTO [brokeruid=" + brokeruid + ", brokername=" + brokername + ", description=" + description
				+ ", activate=" + activate + ", protocol=" + protocol + ", brokerip=" + brokerip + ", brokerport="
				+ brokerport + ", extendattr=" + extendattr + "]";
	}

	
	
}
