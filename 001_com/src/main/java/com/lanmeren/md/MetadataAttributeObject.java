/*
 * Describes one attribute of a metadata entity. It holds a name, a Java type that starts as
 * UNKNOWN until set, a size, a count of decimal digits, the source's own type name, and a map of
 * extra string attributes.
 */
package com.lanmeren.md;

import java.util.HashMap;
import java.util.Map;

/** 
 * Metadata attribute object is base object during all transformation procedure
 */
public class MetadataAttributeObject {
	
	private String name;
	/**
	 * Starts as UNKNOWN rather than null, so callers reading the type before it is set get a
	 * usable enum value.
	 */
	private JavaBasicType javaType = JavaBasicType.UNKNOWN;
	private long size;
	private long decimalDigit;
	private String sourceDataType;
	private Map<String, String> attributes = new HashMap<String, String>();
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public JavaBasicType getJavaType() {
		return javaType;
	}
	public void setJavaBasicType(JavaBasicType javaType) {
		this.javaType = javaType;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public long getDecimalDigit() {
		return decimalDigit;
	}
	public void setDecimalDigit(long decimalDigit) {
		this.decimalDigit = decimalDigit;
	}
	public String getSourceDataType() {
		return sourceDataType;
	}
	public void setSourceDataType(String sourceDataType) {
		this.sourceDataType = sourceDataType;
	}
	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}
	public String getAttribute(String key) {
		String value = attributes.get(key);
		// A missing key and a key stored with a null value both come back as an empty string, so
		// callers cannot tell those cases apart.
		return null == value ? "" : value;
	}
	
	@Override
	public String toString() {
		return "MetadataAttributeObject [name=" + name + ", javaType=" + javaType + ", size=" + size + ", decimalDigit="
				+ decimalDigit + ", sourceDataType=" + sourceDataType + "]";
	}
}
