/*
 * Holds four text values (module, resource name, language code and document body) that JAXB binds
 * to and from an XML element named resdochelp, with getters and setters for other code.
 */
package com.lanmeren.trinity.web.model.help;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="resdochelp")
public class ResDocHelpDTO {
	@XmlElement
	private String module;
	@XmlElement
	private String resname;
	@XmlElement
	private String langcode;
	@XmlElement
	private String document;
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getResname() {
		return resname;
	}
	public void setResname(String resname) {
		this.resname = resname;
	}
	public String getLangcode() {
		return langcode;
	}
	public void setLangcode(String langcode) {
		this.langcode = langcode;
	}
	public String getDocument() {
		return document;
	}
	public void setDocument(String document) {
		this.document = document;
	}
	/**
	 * Prints every field, the full document text included, so the string grows with the size of
	 * the document.
	 */
	@Override
	public String toString() {
		return "ResDocHelpDTO [module=" + module + ", resname=" + resname + ", langcode=" + langcode + ", document="
				+ document + "]";
	}
	
	
}
