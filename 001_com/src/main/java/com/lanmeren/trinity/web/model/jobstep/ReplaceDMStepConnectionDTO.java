/*
 * Names one step by uid together with a reader and a writer connection uid, bound from JSON or
 * from XML as ReplaceDMStepConnection. All three are plain strings, and nothing in this class
 * checks that they refer to existing records.
 */
package com.lanmeren.trinity.web.model.jobstep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name="ReplaceDMStepConnection")
public class ReplaceDMStepConnectionDTO {
	@XmlElement
	public String stepuid;
	@XmlElement
	public String reader_connectionuid;
	@XmlElement
	public String writer_connectionuid;
	@Override
	public String toString() {
		return "ReplaceDMStepConnectionDTO [stepuid=" + stepuid + ", reader_connectionuid=" + reader_connectionuid
				+ ", writer_connectionuid=" + writer_connectionuid + "]";
	}
	

	

	
	
}
