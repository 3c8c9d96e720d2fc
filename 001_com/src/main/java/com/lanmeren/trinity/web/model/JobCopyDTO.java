/*
 * Describes a request to copy a job: the source is named by entity, category and job name, and the
 * target adds a name, description and the uids of domain, agent, frequency and file source. Fields
 * are public and unknown properties are ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobCopy")
public class JobCopyDTO {
	
	@XmlElement
	public String source_entityName;
	@XmlElement
	public String source_categoryName;
	@XmlElement
	public String source_jobName;
	@XmlElement
	public String target_entityName;
	@XmlElement
	public String target_categoryName;
	@XmlElement
	public String target_jobName;
	@XmlElement
	public String target_jobDescription;
	@XmlElement
	public String target_domainuid;
	@XmlElement
	public String target_agentuid;
	@XmlElement
	public String target_frequencyuid;
	@XmlElement
	public String target_filesourceuid;
	/**
	 * Both options are Boolean wrappers, so either can be null when omitted and must be checked
	 * before unboxing; toString prints them as null in that case.
	 */
	@XmlElement
	public Boolean isDuplicateSteps;
	@XmlElement
	public Boolean isRemoveConnection;

	@Override
	public String toString() {
		return "JobCopyDTO [source_entityName=" + source_entityName + ", source_categoryName=" + source_categoryName
				+ ", source_jobName=" + source_jobName + ", target_entityName=" + target_entityName
				+ ", target_categoryName=" + target_categoryName + ", target_jobName=" + target_jobName
				+ ", target_jobDescription=" + target_jobDescription + ", target_domainuid=" + target_domainuid
				+ ", target_agentuid=" + target_agentuid + ", target_frequencyuid=" + target_frequencyuid
				+ ", target_filesourceuid=" + target_filesourceuid + ", isDuplicateSteps=" + isDuplicateSteps
				+ ", isRemoveConnection=" + isRemoveConnection + "]";
	}
	
}
