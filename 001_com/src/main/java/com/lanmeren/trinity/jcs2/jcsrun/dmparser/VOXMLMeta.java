/*
 * Holds one meta element, its type, id, select and CDATA text plus its columns as a list, with
 * bean accessors.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

import java.util.List;

/**
 * A DM plugin's xml-meta-input or xml-meta-output; type is the element name.
 */
public class VOXMLMeta {

	private String type;
	private String id;
	private String select;
	private String CDATA;
	private List<VOXMLMetaColumn> column;

	/**
	 * This constructor leaves type null. The other sets only type, so id, select, CDATA and column
	 * stay null until they are set.
	 */
	public VOXMLMeta() {
	}

	public VOXMLMeta(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getCDATA() {
		return CDATA;
	}

	public void setCDATA(String CDATA) {
		this.CDATA = CDATA;
	}

	public List<VOXMLMetaColumn> getColumn() {
		return column;
	}

	/**
	 * The list is stored as given, not copied, so later changes to it show through getColumn.
	 */
	public void setColumn(List<VOXMLMetaColumn> column) {
		this.column = column;
	}

}
