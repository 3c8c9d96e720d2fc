/*
 * Base for XML data classes that keeps a Property list written as unwrapped repeated elements.
 */
package com.lanmeren.trinity.web.model.xmldata.impl;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.lanmeren.trinity.web.model.xmldata.XMLData;

import java.util.List;

public abstract class AbstractXMLData implements XMLData {
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<Property> prop;
		
	@Override
	public void setProp(List<Property> prop) {
		// The first call adopts the given list itself, and later calls append to it, so entries
		// from repeated setter calls accumulate instead of replacing each other.
		if (this.prop == null) {
			this.prop = prop;
		} else {
			this.prop.addAll(prop);
		}
	}	
	@Override
	public List<Property> getProp() {
		return this.prop;
	}
}
