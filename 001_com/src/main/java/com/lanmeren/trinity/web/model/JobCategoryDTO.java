/*
 * Describes a job category with uid, name, description, activation flag and XML data, bound
 * through public fields with unknown properties ignored; toString prints all five fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobCategory")
public class JobCategoryDTO {

	@XmlElement
	public String categoryuid;
	@XmlElement
	public String categoryname;
	@XmlElement
	public String description;
	/**
	 * A free string here; no constraint limits its values.
	 */
	@XmlElement
	public String activate;
	@XmlElement
	public String xmldata;

	@Override
	public String toString() {
		return "JobCategoryDTO [categoryuid=" + categoryuid + ", categoryname=" + categoryname + ", description="
				+ description + ", activate=" + activate + ", xmldata=" + xmldata + "]";
	}

}
