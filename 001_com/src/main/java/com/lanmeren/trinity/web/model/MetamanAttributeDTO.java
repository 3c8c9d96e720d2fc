/*
 * Describes one attribute of the entity given by entityuuid: sequence, names, logical and physical
 * types, key and nullability markers, size and decimal digits, default value, ordinal position,
 * auto-increment, remark, extended attribute, compare flag and fixed length. These are public
 * fields for JAXB under MetamanAttribute and for Jackson.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetamanAttribute")

public class MetamanAttributeDTO {

	@XmlElement
	public String entityuuid;
	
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
	
	/**
	 * Because the field is named key, the JSON property and the XML element are also named key.
	 */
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
	
	@XmlElement
	public String compare_flag;
	
	@XmlElement
	public String fixedlength;
	
}
