/*
 * Extends JobStepDTO with resource, memory, mode, encoding and JVM settings, bound from JSON with
 * unknown properties skipped, and from XML as DMJobStep.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.JobStepDTO;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="DMJobStep")
public class DMJobStepDTO extends JobStepDTO{
	@XmlElement
	public String resource_name;
	/**
	 * The numeric and flag fields are wrapper types, so they stay null when the input leaves them
	 * out and must be checked before unboxing.
	 */
	@XmlElement
	public Integer resource_count;
	@XmlElement
	public Boolean debug_mode;
	@XmlElement
	public Integer min_memory;
	@XmlElement
	public Integer max_memory;
	@XmlElement
	public Boolean simple_mode;
	@XmlElement
	public Boolean pushdown;
	@XmlElement
	public String encoding;
	@XmlElement
	public String jvm_option;
	@XmlElement
	public Integer jvm_setting;
	public String toString() {
		return "DMJobStepDTO [resource_name=" + resource_name + ", resource_count=" + resource_count + ", debug_mode="
				+ debug_mode + ", min_memory=" + min_memory + ", max_memory=" + max_memory + ", simple_mode="
				+ simple_mode + ", pushdown=" + pushdown + ", encoding=" + encoding + ", jvm_option=" + jvm_option
				+ ", jvm_setting=" + jvm_setting + "]";
	}
	
	
	
}
