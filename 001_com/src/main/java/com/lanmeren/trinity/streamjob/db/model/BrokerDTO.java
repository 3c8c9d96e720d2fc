package com.lanmeren.trinity.streamjob.db.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Broker definition
 */
@XmlRootElement(name = "broker")
public class BrokerDTO {
	
	/**
	 * All fields are nullable and unchecked. Nothing here checks that brokerip is an address or
	 * that brokerport is a valid port.
	 */
	@XmlElement
	private String brokeruid;
	
	@XmlElement
	private String brokername;
	
	@XmlElement
	private String description;
	
	/**
	 * activate is a String flag, and no allowed values are enforced here.
	 */
	@XmlElement
	private String activate;
	
	@XmlElement
	private String protocol;
	
	@XmlElement
	private String brokerip;
	
	/**
	 * brokerport is boxed, so an unset port is null, and unboxing it into an int throws
	 * NullPointerException.
	 */
	@XmlElement
	private Integer brokerport;
	
	/**
	 * extendattr is stored as one opaque string that this class never parses.
	 */
	@XmlElement
	private String extendattr;
	
	@XmlElement
	private String clusteruid;

	/**
	 * Get broker UID
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * Set broker UID
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get broker name
	 * @return
	 */
	public String getBrokername() {
		return brokername;
	}

	/**
	 * Set broker name
	 * @param brokername
	 */
	public void setBrokername(String brokername) {
		this.brokername = brokername;
	}

	/**
	 * Get broker description
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set broker description
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get broker activate status
	 * @return
	 */
	public String getActivate() {
		return activate;
	}

	/**
	 * Set broker activate status
	 * @param activate
	 */
	public void setActivate(String activate) {
		this.activate = activate;
	}

	/**
	 * Get protocol
	 * @return
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Set protocol
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Get broker IP address
	 * @return
	 */
	public String getBrokerip() {
		return brokerip;
	}

	/**
	 * Set broker IP address
	 * @param brokerip
	 */
	public void setBrokerip(String brokerip) {
		this.brokerip = brokerip;
	}

	/**
	 * Get broker port
	 * @return
	 */
	public Integer getBrokerport() {
		return brokerport;
	}

	/**
	 * Set broker port
	 * @param brokerport
	 */
	public void setBrokerport(Integer brokerport) {
		this.brokerport = brokerport;
	}

	/**
	 * Get broker's extend attribute
	 * @return
	 */
	public String getExtendattr() {
		return extendattr;
	}

	/**
	 * Set broker's extend attribute
	 * @param extendattr
	 */
	public void setExtendattr(String extendattr) {
		this.extendattr = extendattr;
	}

	/**
	 * Get cluster's UID which current broker belongs to
	 * @return
	 */
	public String getClusteruid() {
		return clusteruid;
	}

	/**
	 * Set cluster's UID which current broker belongs to
	 * @param clusteruid
	 */
	public void setClusteruid(String clusteruid) {
		this.clusteruid = clusteruid;
	}

	@Override
	public String toString() {
		// Prints every field, including extendattr in full.
		return "BrokerDTO [brokeruid=" + brokeruid + ", brokername=" + brokername + ", description=" + description
				+ ", activate=" + activate + ", protocol=" + protocol + ", brokerip=" + brokerip + ", brokerport="
				+ brokerport + ", extendattr=" + extendattr + ", clusteruid=" + clusteruid + "]";
	}
	
}
