/*
 * Describes an alias entry with six public String fields. Each field is marked as a JAXB XML
 * element under the root Alias, and unknown JSON properties are ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Alias")
public class ObjectAliasDTO {

	@XmlElement
	public String parentuid;

	@XmlElement
	public String aliasname;

	@XmlElement
	public String aliastype;

	@XmlElement
	public String targetname;

	@XmlElement
	public String targetuid;

	@XmlElement
	public String description;
	
	@Override
	public String toString() {
		// Lists all six fields in declaration order, with null shown as "null".
		return "ObjectAliasDTO [parentuid=" + parentuid + ", aliasname=" + aliasname + ", aliastype=" + aliastype
				+ ", targetname=" + targetname + ", targetuid=" + targetuid + ", description=" + description + "]";
	}

}
