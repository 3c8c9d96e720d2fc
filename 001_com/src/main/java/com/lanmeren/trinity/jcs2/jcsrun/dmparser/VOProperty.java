package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

/**
 * A prop element of a DM plugin: name and value.
 */
public class VOProperty {

	private String prop_name;
	private String prop_value;

	public String getProp_name() {
		return prop_name;
	}

	public void setProp_name(String prop_name) {
		this.prop_name = prop_name;
	}

	public String getProp_value() {
		return prop_value;
	}

	public void setProp_value(String prop_value) {
		this.prop_value = prop_value;
	}

}
