/*
 * Plain holder of three public string fields, mapped by JAXB to XML under root FileSourceCategory
 * and by Jackson to JSON with unknown properties ignored; toString prints all three, with null
 * ones shown as the text null.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="FileSourceCategory")
public class FileSourceCategoryDTO {
	@XmlElement
	public String fscategoryuid;	
	@XmlElement
	public String fscategoryname;
	@XmlElement
	public String description;
	
	public FileSourceCategoryDTO() {
	}

	@Override
	public String toString() {
		return "FileSourceCategoryDTO [fscategoryuid=" + fscategoryuid + ", fscategoryname=" + fscategoryname
				+ ", description=" + description + "]";
	}

	
		
	
}
