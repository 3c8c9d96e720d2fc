/*
 * Table definition with its column layouts nested in layoutList, held in public fields for JAXB
 * under MetadataTable and for Jackson.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetadataTable")
public class MetadataTableDTO {

	@XmlElement
	public String  metatableuid;

	@XmlElement
	public String  metatablename;

	@XmlElement
	public String  description;

	@XmlElement
	public String  tabletype;

	@XmlElement
	public String  metadatabaseuid;

	@XmlElement
	public Integer  versionnumber;

	@XmlElement
	public String  xmldata;

	@XmlElement
	public String  update_time;

	/**
	 * In XML, JAXB writes one layoutList element per entry with no wrapper element, and the list
	 * stays null when it is absent from the input.
	 */
	@XmlElement
	public List<MetadataTableLayoutDTO> layoutList;
	
}
