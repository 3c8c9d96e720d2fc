package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The two steps of a job whose places are swapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "SwapJobStep")
public class SwapJobStepDTO {
	@XmlElement
	public String stepuid1;
	@XmlElement
	public String stepuid2;
}
