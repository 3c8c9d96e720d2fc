/*
 * Holds a transform rule name, an argument-needed flag string, an argument template and a
 * description. Values are stored as given and bound to a "streamjobtransformrule" XML root and to
 * JSON with unknown keys ignored.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Transform rule of stream jobs
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobtransformrule")
public class StreamJobTransformRuleDTO {

	@XmlElement
	private String rule;

	/**
	 * needargument is a String, not a boolean, and this class does not tie it to argtemplate.
	 */
	@XmlElement
	private String needargument;

	@XmlElement
	private String argtemplate;

	@XmlElement
	private String ruledescription;

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getNeedargument() {
		return needargument;
	}

	public void setNeedargument(String needargument) {
		this.needargument = needargument;
	}

	public String getArgtemplate() {
		return argtemplate;
	}

	public void setArgtemplate(String argtemplate) {
		this.argtemplate = argtemplate;
	}

	public String getRuledescription() {
		return ruledescription;
	}

	public void setRuledescription(String ruledescription) {
		this.ruledescription = ruledescription;
	}

}
