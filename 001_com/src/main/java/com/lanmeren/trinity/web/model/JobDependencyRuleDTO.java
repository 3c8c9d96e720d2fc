/*
 * Describes one dependency rule between a job and the job it depends on, with a target job id, an
 * activation flag, the rule text, a sync setting and names for display. The fields are public and
 * are bound by name through Jackson and, under the root JobDependencyRule, through JAXB.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobDependencyRule")
public class JobDependencyRuleDTO {
	@XmlElement
	public String jobuid;
	@XmlElement
	public String depjobuid;
	/**
	 * This is a third job id beside jobuid and depjobuid; all three are independent Strings, and
	 * no link between them is enforced here.
	 */
	@XmlElement
	public String target_depjobuid;
	@XmlElement
	public String activate;
	@XmlElement
	public String description;
	@XmlElement
	public String rule;
	@XmlElement
	public String synchronized_setting;
	@XmlElement
	public String major;
	@XmlElement
	public String fullname;
	@XmlElement
	public String busentityname;
	@XmlElement
	public String categoryname;
	@XmlElement
	public String deptname;
	@XmlElement
	public String jobdescription;

	@Override
	public String toString() {
		// The string covers every field except jobdescription.
		return "JobDependencyRuleDTO [jobuid=" + jobuid + ", depjobuid=" + depjobuid + ", target_depjobuid="
				+ target_depjobuid + ", activate=" + activate + ", description=" + description + ", rule=" + rule
				+ ", synchronized_setting=" + synchronized_setting + ", major=" + major + ", fullname=" + fullname
				+ ", busentityname=" + busentityname + ", categoryname=" + categoryname + ", deptname=" + deptname
				+ "]";
	}

}
