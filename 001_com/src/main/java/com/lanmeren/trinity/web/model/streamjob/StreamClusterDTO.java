/*
 * Describes a cluster record for JSON and for XML, using Jackson's XML annotation so the root
 * element is Cluster rather than a JAXB root. Fields are private and reached only through getters
 * and setters that store and return values without conversion.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.XmlData;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Cluster")
public class StreamClusterDTO {

	private String clusteruid;
	
	private String clustername;
	
	private String description;
	
	/**
	 * maxbrokerinstance is a primitive int, so a payload without it yields 0, not null, and no
	 * lower or upper bound is applied.
	 */
	private int maxbrokerinstance;
	
	/**
	 * xmldata carries the project's XmlData annotation; the setter itself stores any String
	 * unchanged.
	 */
	@XmlData
	private String xmldata;
	
	/**
	 * lastupdatetime is held as text, not as a number or Date.
	 */
	private String lastupdatetime;

	public String getClusteruid() {
		return clusteruid;
	}

	public void setClusteruid(String clusteruid) {
		this.clusteruid = clusteruid;
	}

	public String getClustername() {
		return clustername;
	}

	public void setClustername(String clustername) {
		this.clustername = clustername;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getMaxbrokerinstance() {
		return maxbrokerinstance;
	}

	public void setMaxbrokerinstance(int maxbrokerinstance) {
		this.maxbrokerinstance = maxbrokerinstance;
	}

	public String getXmldata() {
		return xmldata;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public String getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(String lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	@Override
	public String toString() {
		return "StreamClusterDTO [clusteruid=" + clusteruid + ", clustername=" + clustername + ", description="
				+ description + ", maxbrokerinstance=" + maxbrokerinstance + ", xmldata=" + xmldata
				+ ", lastupdatetime=" + lastupdatetime + "]";
	}

	
	
}
