/*
 * One notification destination (uid, name, type, activate flag) held in public fields. Jackson
 * maps it with unknown properties ignored, and JAXB maps it under the root element
 * MetaReportNotificationList, writing each field as a child element of the same name.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetaReportNotificationList")
public class MetaReportNotificationListDTO {

	@XmlElement
	public String destinationuid;
	@XmlElement
	public String destinationname;
	@XmlElement
	public String destinationtype;
	@XmlElement
	public String activate;
	
	@Override
	public String toString() {
		return "MetaReportNotificationListDTO [destinationuid=" + destinationuid + ", destinationname="
				+ destinationname + ", destinationtype=" + destinationtype + ", activate=" + activate
				+ "]";
	}
	
}
