/*
 * One column layout of a meta table, held in public fields and mapped by JAXB under
 * MetadataTableLayout and by Jackson, with unknown properties ignored. It repeats the column
 * fields of MetaTableLayoutHistoryDTO without a version and adds remark and compare_flag, plain
 * strings that nothing here interprets.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "MetadataTableLayout")
public class MetadataTableLayoutDTO {

	
	@XmlElement
	public String 	metatableuid;
	
	@XmlElement
	public String 	layoutname;
	
	@XmlElement
	public String 	description;
	
	@XmlElement
	public Integer 	layoutseq;
	
	@XmlElement
	public String 	layouttype;
	
	@XmlElement
	public String 	dbtype;
	
	@XmlElement
	public String 	keycol;
	
	@XmlElement
	public Integer 	minlength;
	
	@XmlElement
	public Integer 	maxlength;
	
	@XmlElement
	public String 	nullable;
	
	@XmlElement
	public Integer 	scale;
	
	@XmlElement
	public String 	fixedlength;
	
	@XmlElement
	public String 	xmldata;
	
	@XmlElement
	public String remark;
	
	@XmlElement
	public String compare_flag;
	
}
