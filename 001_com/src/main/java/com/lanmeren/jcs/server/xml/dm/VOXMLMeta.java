/*
 * Holds XML metadata: a name fixed at construction with no setter, an encoding that starts as "",
 * and a schema, namespace and raw element list that stay null until set.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.util.List;

public class VOXMLMeta {
	private String name;
	private String encoding = "";
	private String schema;
	private List elements;
	private String namespace;
	
	/**
	 * The only constructor, so each instance gets its name here, null included.
	 */
	public VOXMLMeta(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getSchema() {
		return schema;
	}
	
	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	public List getElements() {
		return elements;
	}
	
	public void setElements(List elements) {
		this.elements = elements;
	}
	
	public String getNamespace() {
		return namespace;
	}
	
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
