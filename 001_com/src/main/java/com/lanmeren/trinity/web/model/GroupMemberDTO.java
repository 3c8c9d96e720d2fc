/*
 * Pairs a group uid with a user uid as public strings, mapped by JAXB under root GroupMember and
 * by Jackson as JSON with unknown properties ignored; toString shows both.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="GroupMember")
public class GroupMemberDTO {

	@XmlElement
	public String groupuid;
	@XmlElement
	public String useruid;
	
	@Override
	public String toString() {
		return "GroupMemberDTO [groupuid=" + groupuid + ", useruid=" + useruid + "]";
	}
	
	
}
