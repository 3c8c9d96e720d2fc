/*
 * Holds one group recipient for SQLReportJobStepDTO (a type, a group uid and a send method, all
 * text), bound from JSON or from XML as SQLReportRecipientFromGroup.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="SQLReportRecipientFromGroup")
public class SQLReportRecipientFromGroupDTO {
	@XmlElement
	public String type;
	@XmlElement
	public String groupuid;
	@XmlElement
	public String send_method;
	

}
