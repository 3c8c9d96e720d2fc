/*
 * Plain bean of five text fields with a getter and setter each, bound to JSON and to an XML root
 * element. Unknown JSON properties are dropped on reading.
 */
package com.lanmeren.trinity.web.model.help;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The help text of a transformer rule in one language: a row of help.transformrulehelp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "TransformRuleHelp")
public class TransformRuleHelpDTO {
	private String rule;
	private String langcode;
	/**
	 * Held as text, not as a boolean, so whatever value the row stores comes through unchanged.
	 */
	private String needargument;
	/**
	 * Returned as stored; nothing here fills in or checks the template.
	 */
	private String argtemplate;
	private String ruledescription;

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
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
