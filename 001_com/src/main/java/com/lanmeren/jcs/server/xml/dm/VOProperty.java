/*
 * Holds one name and value string pair; DMAttributeUtility matches names ignoring case and changes
 * values in place through setValue.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOProperty {
	private String name;
	private String value;

	public VOProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public VOProperty() {
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
