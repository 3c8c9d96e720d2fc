/*
 * Describes an exclusion that links a job DAG to an exclusion frequency, with names for display.
 * The fields are public, so Jackson binds them directly by name with no accessors, and JAXB roots
 * the element at JobDAGExclude.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobDAGExclude")
public class JobDAGExcludeDTO
{
    /**
     * Property names match the field names exactly, so the snake_case jobdag_full_name and the
     * camelCase entityName, categoryName and dagName must be sent as written.
     */
    @XmlElement
    public String jobdaguid;
    @XmlElement
    public String excludefrequencyuid;
    @XmlElement
    public String jobdag_full_name;
    @XmlElement
    public String description;
    @XmlElement
    public String entityName;
    @XmlElement
    public String categoryName;
    @XmlElement
    public String dagName;

	@Override
	public String toString() {
		return "JobDAGExcludeDTO [jobdaguid=" + jobdaguid + ", excludefrequencyuid=" + excludefrequencyuid + ", jobdag_full_name=" + jobdag_full_name + ", description=" + description + ", entityName=" + entityName + ", categoryName=" + categoryName + ", dagName=" + dagName + "]";
	}

}
