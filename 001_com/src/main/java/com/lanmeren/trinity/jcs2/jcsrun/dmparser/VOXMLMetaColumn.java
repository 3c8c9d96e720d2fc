/*
 * Holds one column's id, name and select text as strings. Each is null until its setter runs, and
 * nothing is parsed or checked.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

/**
 * A column of a DM plugin's xml-meta-input.
 */
public class VOXMLMetaColumn {

	private String id;
	private String name;
	private String select;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

}
