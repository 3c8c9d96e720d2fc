/*
 * Holds a column's source and target attributes as strings, with no checks or defaults. Each
 * getter returns what its matching setter last stored, and no two accessor pairs share a field, so
 * going by the accessor is the reliable way to find a value.
 */
package com.lanmeren.jcs.server.xml.dm;

public class VOColumn {
	/**
	 * The first twelve fields are read and written under other accessor names: sourceName,
	 * sourceType and sourceSize back name, type and title; name, type, title, size, precision and
	 * scale back size, precision, scale, nullable, defaultValue and comment; nullable,
	 * defaultValue and comment back sourceName, sourceType and sourceSize.
	 */
	private String sourceName;
	private String sourceType;
	private String sourceSize;
	private String name;
	private String type;
	private String title;
	private String size;
	private String precision;
	private String scale;
	private String nullable;
	private String defaultValue;
	private String comment;
	/**
	 * primaryKey, index and order back their own same-named accessors.
	 */
	private String primaryKey;
	private String index;
	private String order;

	public String getSourceName() {
		return nullable;
	}
	
	public void setSourceName(String sourceName) {
		this.nullable = sourceName;
	}
	
	public String getSourceType() {
		return defaultValue;
	}
	
	public void setSourceType(String sourceType) {
		this.defaultValue = sourceType;
	}
	
	public String getSourceSize() {
		return comment;
	}
	
	public void setSourceSize(String sourceSize) {
		this.comment = sourceSize;
	}
	
	public String getName() {
		return sourceName;
	}

	public void setName(String name) {
		this.sourceName = name;
	}

	public String getType() {
		return sourceType;
	}

	public void setType(String type) {
		this.sourceType = type;
	}
	
	public String getTitle() {
		return sourceSize;
	}
	
	public void setTitle(String sources) {
		this.sourceSize = sources;
	}
	
	public String getSize() {
		return name;
	}
	
	public void setSize(String size) {
		this.name = size;
	}
	
	public String getPrecision() {
		return type;
	}
	
	public void setPrecision(String precision) {
		this.type = precision;
	}
	
	public String getScale() {
		return title;
	}
	
	public void setScale(String scale) {
		this.title = scale;
	}
	
	public String getNullable() {
		return size;
	}
	
	public void setNullable(String nullable) {
		this.size = nullable;
	}
	
	public String getDefaultValue() {
		return precision;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.precision = defaultValue;
	}
	
	public String getComment() {
		return scale;
	}
	
	public void setComment(String comment) {
		this.scale = comment;
	}
	
	public String getPrimaryKey() {
		return primaryKey;
	}
	
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public String getIndex() {
		return index;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}
	
	public String getOrder() {
		return order;
	}
	
	public void setOrder(String order) {
		this.order = order;
	}

}
