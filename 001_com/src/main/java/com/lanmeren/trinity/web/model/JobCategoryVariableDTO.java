/*
 * Holds one name and value variable for a job category, bound through public fields.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobCategoryVariable")
public class JobCategoryVariableDTO {
	
	@XmlElement
	public String categoryuid;
	@XmlElement
	public String variablename;
	@XmlElement
	public String variablevalue;
	
	/**
	 * The output covers only the variable name and value; categoryuid does not appear in it.
	 */
	@Override
	public String toString() {
		return "JobCategoryVariableDTO [variablename=" + variablename + ", variablevalue=" + variablevalue + "]";
	}

}
