/*
 * Holds metadata for one writer column (position, name, column and database types, key and out
 * flags, maximum size, nullability and null-if settings, output format, trim flag and a rule
 * string), bound from JSON or from XML as WriterMetacolumns.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="WriterMetacolumns")
public class WriterMetacolumnsDTO {
	@XmlElement
	public String index;
	@XmlElement
	public String column_name;
	@XmlElement
	public String column_type;
	@XmlElement
	public String db_type;
	@XmlElement
	public Boolean key;
	@XmlElement
	public Boolean out;
	@XmlElement
	public Integer max;
	@XmlElement
	public Boolean nullable;
	@XmlElement
	public Boolean nullif;
	@XmlElement
	public String nullif_value;
	@XmlElement
	public String out_format;
	@XmlElement
	public Boolean trim;
	@XmlElement
	public String rule;
	/**
	 * Unlike ReaderMetacolumnsDTO, this class overrides toString, so writer column lists print
	 * field by field.
	 */
	@Override
	public String toString() {
		return "WriterMetacolumnsDTO [index=" + index + ", column_name=" + column_name + ", column_type="
				+ column_type + ", db_type=" + db_type + ", key=" + key + ", out=" + out + ", max=" + max
				+ ", nullable=" + nullable + ", nullif=" + nullif + ", nullif_value=" + nullif_value + ", out_format="
				+ out_format + ", trim=" + trim + ", rule=" + rule + "]";
	}
	
	
	
	
}
