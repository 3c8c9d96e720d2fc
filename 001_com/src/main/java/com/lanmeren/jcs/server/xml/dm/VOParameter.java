/*
 * Holds a parameter's name, label, value and type as strings. The four-argument constructor takes
 * them in that order, label before value; the empty one leaves all four null for the setters, and
 * no setter replaces null.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOParameter {
	private String name;
	private String label;
	private String value;
	private String type;
	
	public VOParameter(String name, String label, String value, String type) {
		this.name = name;
		this.label = label;
		this.value = value;
		this.type = type;
	}

	public VOParameter() {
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
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
