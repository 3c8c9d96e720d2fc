/*
 * Describes an exclusion that links a job to an exclusion frequency, with the job's full name,
 * entity, category and name for display. It has the same shape as JobDAGExcludeDTO, with job ids
 * in place of job DAG ids, and its public fields are bound by name.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobExclude")
public class JobExcludeDTO
{
    @XmlElement
    public String jobuid;
    @XmlElement
    public String excludefrequencyuid;
    @XmlElement
    public String job_full_name;
    @XmlElement
    public String description;
    @XmlElement
    public String entityName;
    @XmlElement
    public String categoryName;
    @XmlElement
    public String jobName;

    @Override
	public String toString() {
		return "JobExcludeDTO [jobuid=" + jobuid + ", excludefrequencyuid=" + excludefrequencyuid + ", job_full_name=" + job_full_name + ", description=" + description + ", entityName=" + entityName + ", categoryName=" + categoryName + ", jobName=" + jobName + "]";
	}

}
