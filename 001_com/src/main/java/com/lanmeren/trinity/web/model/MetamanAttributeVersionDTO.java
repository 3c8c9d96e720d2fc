/*
 * The same attribute fields as MetamanAttributeDTO, plus a version, but without compare_flag and
 * fixedlength. The public fields are mapped by JAXB under MetamanAttributeVersion and by Jackson,
 * which ignores unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanAttributeVersion")

public class MetamanAttributeVersionDTO {

	@XmlElement
	public String entityuuid;
	
	/**
	 * Integer, so a record read without a version keeps null rather than 0, unlike the int version
	 * in MetaTableLayoutHistoryDTO.
	 */
	@XmlElement
	public Integer version;
	
	@XmlElement
	public Integer sequence;
	
	@XmlElement
	public String attributename;
	
	@XmlElement
	public String secondname;
	
	@XmlElement
	public String description;
	
	@XmlElement
	public String attributetype;
	
	@XmlElement
	public String physicaltype;
	
	@XmlElement
	public String key;
	
	@XmlElement
	public String nullable;
	
	@XmlElement
	public Integer size;
	
	@XmlElement
	public Integer decimaldigit;
	
	@XmlElement
	public String defaultvalue;
	
	@XmlElement
	public Integer ordinalposition;
	
	@XmlElement
	public String autoincrement;
	
	@XmlElement
	public String remark;
	
	@XmlElement
	public String extendattribute;
	
	
	
}
