package com.lanmeren.trinity.web.model.xmldata;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * The XMLData of a record: a list of prop elements, each a name and a value. Its implementations
 * add what their kind of record holds beside the props.
 */
public interface XMLData {

	public void setProp(List<Property> prop);

	public List<Property> getProp();

	/**
	 * One prop element. usectrchar "true" marks a value whose control characters are kept.
	 */
	public static class Property {

		@JacksonXmlProperty(isAttribute = true)
		private String name;

		@JacksonXmlProperty(isAttribute = true)
		private String value;

		@JacksonXmlProperty(isAttribute = true)
		private String usectrchar;

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return this.value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getUsectrchar() {
			return this.usectrchar;
		}

		public void setUsectrchar(String usectrchar) {
			this.usectrchar = usectrchar;
		}

		@Override
		public String toString() {
			return "Property [name=" + name + ", value=" + value + ", usectrchar=" + usectrchar + "]";
		}
	}
}
