/*
 * Holds one rule's name, whether it needs an argument, an argument template and a description, all
 * as Strings, in a mutable bean. Its XML root is named through JAXB's XmlRootElement, not
 * Jackson's XML annotation.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A transformer rule that DM steps offer: a row of TransformRule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "TransformerRule")
public class TransformerRuleDTO {
	private String rule;
	/**
	 * Text rather than Boolean, so its value passes through exactly as stored.
	 */
	private String needargument;
	private String argtemplate;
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
