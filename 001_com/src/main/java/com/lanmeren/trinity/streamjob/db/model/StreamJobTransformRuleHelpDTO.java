/*
 * Carries one entry of transform-rule help for a stream job as plain text fields, filled and read
 * only through its getters and setters and bound to a streamjobtransformrulehelp element; unknown
 * JSON properties are skipped on read instead of failing it.
 */
package com.lanmeren.trinity.streamjob.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Help of a stream job transform rule
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "streamjobtransformrulehelp")
public class StreamJobTransformRuleHelpDTO {

	@XmlElement
	private String rule;

	@XmlElement
	private String type;

	@XmlElement
	private String langcode;

	/**
	 * Held as a String, not a boolean, so the flag text is kept exactly as supplied and stays null
	 * when absent.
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLangcode() {
		return langcode;
	}

	public void setLangcode(String langcode) {
		this.langcode = langcode;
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
