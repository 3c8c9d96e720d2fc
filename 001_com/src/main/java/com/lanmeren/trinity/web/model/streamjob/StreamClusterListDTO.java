/*
 * Pairs a clusteruid with a brokeruid and a last update time held as text, bound to JSON and to
 * Jackson XML under a ClusterList root. The class is marked @Deprecated, so the compiler warns
 * wherever it is used.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ClusterList")
@Deprecated
public class StreamClusterListDTO {

	private String clusteruid;
	
	private String brokeruid;
	
	private String lastupdatetime;

	public String getClusteruid() {
		return clusteruid;
	}

	public void setClusteruid(String clusteruid) {
		this.clusteruid = clusteruid;
	}

	public String getBrokeruid() {
		return brokeruid;
	}

	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	public String getLastupdatetime() {
		return lastupdatetime;
	}

	public void setLastupdatetime(String lastupdatetime) {
		this.lastupdatetime = lastupdatetime;
	}

	@Override
	public String toString() {
		return "StreamClusterListDTO [clusteruid=" + clusteruid + ", brokeruid=" + brokeruid + ", lastupdatetime="
				+ lastupdatetime + "]";
	}

	
	
}
