/*
 * Carries rerun options for a task in public fields marked as JAXB XML elements under the root
 * ReRunTask, with unknown JSON properties ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ReRunTask")
public class ReRunTaskDTO {

	@XmlElement
	public String taskuid;
	/**
	 * The Boolean fields are boxed, so each is null when the input omits it, which is distinct
	 * from false.
	 */
	@XmlElement
	public Boolean jobstream;
	@XmlElement
	public Boolean singlestep;
	@XmlElement
	public String virtualsystemdate;
	/**
	 * rerunstep is likewise a boxed Integer that stays null when absent.
	 */
	@XmlElement
	public Integer rerunstep;
	@XmlElement
	public Boolean withsuspend;
	
	@Override
    public String toString() {
        return "ReRunTaskDTO [taskuid=" + taskuid + ", jobstream=" + jobstream + ", singlestep=" + singlestep + ", virtualsystemdate=" + virtualsystemdate + ", rerunstep=" + rerunstep + ", withsuspend=" + withsuspend + "]";
    }

}
