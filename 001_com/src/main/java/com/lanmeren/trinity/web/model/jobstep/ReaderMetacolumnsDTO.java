/*
 * Holds metadata for one reader column (position, name, type, key flag, size bounds, scale,
 * fixed-length flag, input and output formats and a trim flag), bound from JSON or from XML as
 * ReaderMetacolumns.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="ReaderMetacolumns")
public class ReaderMetacolumnsDTO {
	/**
	 * index is kept as text, not as a number.
	 */
	@XmlElement
	public String index;
	@XmlElement
	public String column_name;
	@XmlElement
	public String column_type;
	@XmlElement
	public Boolean key;
	@XmlElement
	public Integer min;
	@XmlElement
	public Integer max;
	@XmlElement
	public Integer scale;
	@XmlElement
	public Boolean fix_length;
	@XmlElement
	public String in_format;
	@XmlElement
	public String out_format;
	@XmlElement
	public Boolean trim;
	
	

	
	
}
